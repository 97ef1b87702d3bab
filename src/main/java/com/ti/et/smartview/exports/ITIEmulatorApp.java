package com.ti.et.smartview.exports;

/**
 * The host application, as the emulator plug-in sees it.
 */
public interface ITIEmulatorApp
{
	/**
	 * The example host answers an absolute folder under the user's home.
	 */
	String getApplicationPreferencesFolder();

	boolean currentEmuSupports82Py();

	/**
	 * @return the state the emulator view starts from, or null for none
	 */
	ITIStateFile getCurrentState();

	IMetadata getMetadata();
}
