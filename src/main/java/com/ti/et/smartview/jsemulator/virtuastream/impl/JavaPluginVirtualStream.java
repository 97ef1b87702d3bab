/*
 * Carries bytes over a java.io pipe while callers pass data as hex strings. writeIOStream decodes
 * each two-digit pair into a byte and writes it to a PipedOutputStream that openIOStream creates
 * lazily. readIOStream encodes whatever the PipedInputStream holds back into lowercase hex. The
 * read side is attached separately through setDataIn, which must receive a PipedOutputStream or
 * the cast fails. The connected flag is set once the output stream exists and is never cleared,
 * because closeIOStream does nothing.
 */
package com.ti.et.smartview.jsemulator.virtuastream.impl;

import com.ti.et.smartview.jsemulator.virtuastream.VirtualStreamInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JavaPluginVirtualStream implements VirtualStreamInterface 
{
    //Objects needed to manipulate the pipe
    private PipedInputStream inputStream = null;
    private PipedOutputStream outputStream = null;
    private boolean connected = false;

    private Logger logger = Logger.getLogger(JavaPluginVirtualStream.class.getSimpleName());
  
    @Override
	public void closeIOStream() {
	}
    
    @Override
	public void writeIOStream(String outbuf) {
		//Check to see if pipe is open, if not then open it
        if (connected == false) {
            logger.log(Level.INFO, "Connecting in writeIOStream!");
            // Opening always sets connected, so the check below passes even on the first call.
            openIOStream();
        }
        
        if (connected == true) {
            logger.log(Level.INFO, "Write " + outbuf.length() + " bytes to the server.");
            
            logger.log(Level.INFO, "write " + outbuf);
            
            //Convert hex string to byte array
            byte[] buf = hexToBytes(outbuf);
            
            if (buf != null) {
                try {
                    outputStream.write(buf);
                    outputStream.flush();
                    logger.log(Level.INFO, "Bytes written");
                } catch (IOException e) {
                    logger.log(Level.SEVERE, e.getMessage());
                }
            } else {
                logger.log(Level.SEVERE, "Conversion from Hex string to byte array failed!");
            }
        }
    }

	private byte[] hexToBytes(String outbuf) {
		
	StringBuilder builder = new StringBuilder();
      for( int i = 0 ; i < outbuf.length() ; i+=2 ) {
          // Each pair yields a char in 0..255, e.g. "0aff" gives chars 0x0A and 0xFF.
          builder.append((char)Integer.parseInt( outbuf.substring(i, i+2), 16 ));
      }

      String sCommand = builder.toString();
      byte[] buf = null;
		try {
			// ISO-8859-1 maps chars 0..255 one-to-one onto bytes, so "0aff" becomes {0x0A,
			// (byte)0xFF}.
			buf = sCommand.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			logger.log(Level.SEVERE, e.getMessage());
		}
		return buf;
	}
    
    @Override
	public String readIOStream()
    {
        byte[] buf = new byte[1024];
        int bytes_read = 0;

        try {
            // Checking available() first keeps the call from blocking; with no input stream
            // attached or no data waiting it returns "".
            if ( inputStream != null && inputStream.available() > 0 ) {
                
            	//Read up to 1024 bytes from the pipe
                bytes_read = inputStream.read(buf, 0, 1024);
      
            	//Convert data read to hex string
            	StringBuilder builder = new StringBuilder();
            	for (int i = 0; i < bytes_read; i++) {
            	    // %02x on a byte prints its unsigned value, so -1 becomes "ff" and 10 becomes
            	    // "0a", mirroring hexToBytes.
            	    builder.append(String.format("%02x", buf[i]));
            	}
            	String result = builder.toString();
                
                logger.log(Level.INFO, "readIOStream return " + result);
                
                return result;
            } else {
            	//nothing to read
            	return "";
            }
        } catch (IOException e) {
        	logger.log(Level.SEVERE, "readIOStream exception ");
            logger.log(Level.SEVERE, e.getMessage());
            return "";
        }
    }
	
    @Override
	public int openIOStream()
    {
        //Check to see if pipe is already open
        if (outputStream == null) {
            logger.log(Level.INFO, "openIOStream");       
        	// The stream is created unconnected, and later calls keep the existing one.
        	outputStream = new PipedOutputStream();
            connected = true;
        }

        return 1;//Always return true
    }

	@Override
	public InputStream getDataIn() {
		return inputStream;
	}

	@Override
	public OutputStream getDataOut() {
		return outputStream;
	}
	
	@Override
	public void setDataIn(OutputStream os) {
		try {
			logger.log(Level.INFO, "setDataIn");       
			// Connecting to an output stream that already has a reader raises IOException; it is
			// logged and inputStream keeps its earlier value.
			this.inputStream = new PipedInputStream((PipedOutputStream) os);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "setDataIn IOException");	
			logger.log(Level.SEVERE, e.getMessage());
		}
	}
}
