/*
 * Follows the same hex-string contract as the java.io pipe variant, but outgoing bytes go into a
 * java.nio Pipe whose source end other code obtains through getPipe. Incoming bytes still come
 * from a PipedInputStream attached with setDataIn. openIOStream builds the pipe lazily and
 * rebuilds it whenever the source end has been closed, so a reader that closes its channel gets a
 * fresh pipe on its next getPipe call. getDataOut exposes no stream, and closeIOStream does
 * nothing.
 */
package com.ti.et.smartview.jsemulator.virtuastream.impl;

import com.ti.et.smartview.jsemulator.virtuastream.VirtualStreamInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JavaPluginVirtualStreamChannel implements VirtualStreamInterface 
{
    //Object needed to manipulate channel(pipe)
    private PipedInputStream inputStream = null;
    private Pipe.SinkChannel sinkChannel = null;
    private Pipe pipe = null;
    private boolean connected = false;

    private Logger logger = Logger.getLogger(JavaPluginVirtualStreamChannel.class.getSimpleName());
  
    @Override
	public void closeIOStream() {
	}
    
    @Override
	public void writeIOStream(String outbuf) {
		//Check to see if pipe is open, if not then open it
        if (connected == false) {
            logger.log(Level.FINEST, "Connecting in writeIOStream!");
            // openIOStream sets connected once the pipe and its sink are built.
            openIOStream();
        }
        
        if (connected == true) {
            
            //Convert hex string to byte array
            byte[] buf = fromHexString(outbuf);
            
            if (buf != null) {
                try {
                    ByteBuffer src = ByteBuffer.wrap(buf);
                    // The sink is in blocking mode, so the write returns only after every
                    // remaining byte of src is in the pipe.
                    sinkChannel.write(src);
                	logger.log(Level.FINEST, "\nVirtual_I/O[output] -- writeIOStream[" + buf.length + "]\n" + outbuf );
                } catch (IOException e) {
                    logger.log(Level.SEVERE, e.getMessage());
                }
            } else {
                logger.log(Level.SEVERE, "Conversion from Hex string to byte array failed!");
            }
        }
    }

	public byte[] fromHexString(String outbuf) {
		
	StringBuilder builder = new StringBuilder();
      for( int i = 0 ; i < outbuf.length() ; i+=2 ) {
          builder.append((char)Integer.parseInt( outbuf.substring(i, i+2), 16 ));
      }

      String sCommand = builder.toString();
      byte[] buf = null;
		try {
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
            // The available() guard avoids blocking; the method returns "" with no stream
            // attached, with no data waiting, or on IOException.
            if ( inputStream != null && inputStream.available() > 0 ) {
                
            	//Read from the pipe
                bytes_read = inputStream.read(buf, 0, 1024);
      
            	//Convert data read to hex string
            	StringBuilder builder = new StringBuilder();
            	for (int i = 0; i < bytes_read; i++) {
            	    // Each byte becomes two lowercase unsigned hex digits, the inverse of
            	    // fromHexString.
            	    builder.append(String.format("%02x", buf[i]));
            	}
            	String result = builder.toString();
                 
            	logger.log(Level.FINEST, "\nVirtual_I/O[input] -- readIOStream[" + bytes_read + "]\n" + result );
                return result;
            } else {
            	//nothing to read
            	return "";
            }
        } catch (IOException e) {
        	logger.log(Level.SEVERE, "readIOStream exception ");
            return "";
        }
    }
	
    @Override
	public int openIOStream()
    {
        //Check to see if pipe(channel) is already open
    	boolean re_Open = false;
    	
        // The checks run in order, so pipe.sink() and pipe.source() are only called once pipe is
        // known to be non-null.
        if (pipe == null) { 
        	re_Open = true;
        } else if ( pipe.sink() == null) {
        	re_Open = true;
        } else if ( pipe.source() == null) {
        	re_Open = true;
        } else if ( ! pipe.source().isOpen() ) {
        	re_Open = true;
        }
        
        if (re_Open) {
        	// Clearing sinkChannel makes the block below create a new pipe; the old sink is closed
        	// and the attached input stream is kept.
        	if (sinkChannel != null) {
        		try {
        			sinkChannel.close();
        		} catch (IOException e) {
        			logger.log(Level.SEVERE, e.getMessage());
        		}
        	}
        	sinkChannel = null;
        	pipe = null;
        }
    	
        if (sinkChannel == null) { 
            logger.log(Level.INFO, "openIOStream Channel");
            try {	
        	pipe = Pipe.open();
        	} catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage());
            }
        	// Only the sink of the new pipe is kept; its source is reached only through getPipe.
        	sinkChannel = pipe.sink();
        	
              try {	
        	    // Blocking mode is what lets writeIOStream deliver the whole buffer with a single
        	    // write call.
        	    sinkChannel.configureBlocking(true);
              } catch (IOException e) {
                   logger.log(Level.SEVERE, e.getMessage(), e);
              }
            // connected is never cleared, so writeIOStream calls openIOStream only the first time;
            // later rebuilds happen through getPipe or direct openIOStream calls.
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
		// Writes go only through sinkChannel, so no OutputStream is exposed.
		return null;
	}
	
	@Override
	public void setDataIn(OutputStream os) {
		try {
			logger.log(Level.INFO, "setDataIn");       
			// The argument must be a PipedOutputStream; one that already has a reader raises
			// IOException, which is logged, and the previous inputStream stays.
			this.inputStream = new PipedInputStream((PipedOutputStream) os);
		} catch (IOException e) {
			logger.log(Level.SEVERE, "setDataIn IOException");	
			logger.log(Level.SEVERE, e.getMessage());
		}
	}

	public Pipe getPipe() {
		// Opening first means callers get the current pipe, rebuilt if its source end had been
		// closed.
		openIOStream();
		return pipe;
	}
}
