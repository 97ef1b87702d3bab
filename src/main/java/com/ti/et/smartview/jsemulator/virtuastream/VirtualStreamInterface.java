/*
 * Contract for a two-way byte stream whose read and write calls exchange data as hex strings.
 */
package com.ti.et.smartview.jsemulator.virtuastream;

import java.io.InputStream;
import java.io.OutputStream;

public interface VirtualStreamInterface {

	int openIOStream();
	
	void writeIOStream(String outbuf);
	
	String readIOStream();
	
	void closeIOStream();
	
	InputStream getDataIn();
	
	OutputStream getDataOut();
	
	void setDataIn(OutputStream os);
}
