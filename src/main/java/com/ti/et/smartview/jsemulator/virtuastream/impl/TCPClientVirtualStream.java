package com.ti.et.smartview.jsemulator.virtuastream.impl;

import com.ti.et.smartview.jsemulator.virtuastream.VirtualStreamInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Client for a TCP server on localhost port 6789; each operation connects on demand when not yet
 * connected.
 */
public class TCPClientVirtualStream implements VirtualStreamInterface 
{
    private Socket socket = null;
    private boolean connected = false;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    
    private Logger logger = Logger.getLogger(TCPClientVirtualStream.class.getSimpleName());

	public String toHexString(byte[] buf, int bytes_read) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0 ; i < bytes_read; i++) {
			// %02x on a Byte gives the unsigned value, e.g. -1 becomes "ff".
			builder.append(String.format("%02x", buf[i]));
		}
		String result = builder.toString();
		return result;
	}
	
	@Override
	public int openIOStream() {
        //Try to create Socket to TCP server, unless already connected
		if (connected == false) {
			connectToTCPServer();
		}
		// Returns 1 even when the connection attempt failed.
		return 1;
	}

	@Override
	public String readIOStream() {
		// Checking available first keeps the read from blocking.
		if (getNumberOfBytesAvailableFromTCPServer() > 0) {

			//read up to 1024 bytes and return them as a hex string
			return readBytesFromTCPServer();

		} else {
			//nothing to read
			return "";
		}
	}

	@Override
	public void writeIOStream(String outbuf) {
		writeBytesToTCPServer(outbuf);
	}

	@Override
	public void closeIOStream() {
		disconnectFromTCPServer();
	}
    
    /**
     * Accepts a Hex string and converts it to a byte[] array. 
     * @param outbuf String, hex string to convert to array
     */
    
    public byte[] fromHexString(String outbuf) {
	    StringBuilder builder = new StringBuilder();
	    // Odd lengths throw StringIndexOutOfBoundsException; each pair must be valid hex.
	    for( int i = 0; i < outbuf.length(); i += 2 ) {
	    	builder.append((char) Integer.parseInt( outbuf.substring(i, i + 2), 16 ));
	    }
	    
	    byte[] buf = null;
	    String sCommand = builder.toString();
		try {
			buf = sCommand.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			logger.log(Level.SEVERE, e.getMessage());
		}
		return buf;
	}
    
    
    /**
     * Opens a TCP connection and sets up the Input and Output Streams.
     */
    public void connectToTCPServer() {
        try { //Local Host port 6789
            // On failure connected stays false, so reads find nothing and the next call tries
            // again.
            this.socket = new Socket("localhost", 6789);
            this.inputStream = socket.getInputStream();
            this.outputStream = socket.getOutputStream();
            this.connected = true; 
            logger.log(Level.INFO, "Connected to TCPServer.");
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
    }
    
    /**
     * Reads up to 1024 bytes from the TCP connection's InputStream and 
     * returns them as a hex string.
     *
     * @return the bytes read, as a hex string
     */
    public String readBytesFromTCPServer() {
        String result = "";
        byte[] buf = new byte[1024];

        if (connected == false) {
            logger.log(Level.INFO, "Connecting in readBytesFromTCPServer!");
            connectToTCPServer();
        }
        
        try {
        	// Returns -1 at end of stream, and toHexString then produces an empty string.
        	int bytes_read = connected ? inputStream.read(buf, 0, 1024) : 0;
            result = toHexString(buf, bytes_read);
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Returns the number of bytes available from the TCP server
     * 
     * @return the number of available bytes 
     */
    public int getNumberOfBytesAvailableFromTCPServer() {
        int result = 0;
        
        if (connected == false) {
            logger.log(Level.INFO, "Connecting in getNumberOfBytesAvailableFromTCPServer!");
            connectToTCPServer();
        }

        try {
            // Zero here leads readIOStream to return an empty string without blocking.
            result = connected ? inputStream.available() : 0;
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.getMessage());
        }

        return result;
    }

    /**
     * Writes the given hex string as bytes to the TCP socket OutputStream
     * 
     * @param outbuf hex string of the bytes to write
     * 
     */
    public void writeBytesToTCPServer(String outbuf) {      
        
        //Check to see if connection is open, if not then open connection
        if (connected == false) {
            logger.log(Level.INFO, "Connecting in writeBytesToTCPServer!");
            connectToTCPServer();
        }
        
        if (connected == true) {
            //Convert hex string to byte array
            byte[] buf = fromHexString(outbuf);
            
            if (buf != null) {
                try {
                    outputStream.write(buf);
                } catch (IOException e) {
                    logger.log(Level.SEVERE, e.getMessage());
                }
            } else {
                logger.log(Level.INFO, "Conversion from Hex string to byte array failed!");
            }
        }
    }
    
    /**
     * Closes the TCP connection on the open socket 
     */
    public void disconnectFromTCPServer() {
        if (connected == true) {
            try {
                this.socket.close();
                logger.log(Level.INFO, "Disconnected from the TCPServer");
            } catch (IOException e) {
                logger.log(Level.SEVERE, e.getMessage());
            }
            // The stream fields keep the closed socket's streams until the next connect replaces
            // them.
            connected = false;
        }
    }

	@Override
	public InputStream getDataIn() {
		return this.inputStream;
	}
	
	@Override
	public void setDataIn(OutputStream os) {
		//not used in this stream
	}
	
	@Override
	public OutputStream getDataOut() {
		return this.outputStream;
	}
}
