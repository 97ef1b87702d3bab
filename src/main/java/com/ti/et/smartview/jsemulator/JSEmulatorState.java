/*
 * Holds a state file's data as a string, set by setData and returned by getData.
 */
package com.ti.et.smartview.jsemulator;

import com.ti.et.smartview.exports.ITIStateFile;

public class JSEmulatorState implements ITIStateFile
{
	private String data;

	public void setData(String value)
	{
		this.data = value;
	}
	
	@Override
	public String getData()
	{
		return this.data;
	}
}
