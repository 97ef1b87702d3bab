package com.ti.et.goioComm.factory;

import com.ti.et.goioComm.exports.GoIOComm;
import com.ti.et.goioComm.viaHID.Hid4JavaComm;

/**
 * Factory to access the active instance of GoIOComm.
 * 
 * Configure the Factory in test cases by configuring so a mock is returned. 
 *
 */
public class GoIOCommFactory {
	
	/**
	 * Private constructor to avoid instantiation 
	 * 
	 */
	private GoIOCommFactory()
	{
	}
	
	/**
	 * Configure a custom GoIOComm instance
	 * 
	 * @param goIOComm the goIOComm to set. This will likely be a mock
	 * used in testing
	 */
	public static void configureFactory(GoIOComm goIOComm)
	{
		// Replaces the shared instance for every later getGoIOComm() caller; it has no
		// synchronization.
		ConfigHolder.instance = goIOComm;
	}

	/**
	 * Class to hold the instance of {@link GoIOComm}
	 *
	 */
	private static final class ConfigHolder
	{
	    // Hid4JavaComm is the default and is configured to be so until otherwise
	    // overridden via configureFactory
		static GoIOComm instance = new Hid4JavaComm();
	}
	
	/**
	 * Get the instance that is active to the application or tests
	 * 
	 * @return the goIOComm being used by the application
	 */
	public static GoIOComm getGoIOComm()
	{
		// Returns the configured mock when one has been set, otherwise the default HID
		// implementation.
		return ConfigHolder.instance;
	}
}
