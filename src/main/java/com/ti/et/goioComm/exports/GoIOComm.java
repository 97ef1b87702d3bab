package com.ti.et.goioComm.exports;

/**
 * Provides low level methods to send data to, and get data from, a Go! Sensor or Interface.
 * 
 * There are three states that a GoIO Sensor or interface can be in:
 * 
 * <br>1- disconnected - the USB cable is disconnected or the USB point where the hub or interface is connected is powered off
 * <br>2- connected not opened - the USB cable is connected, power is applied to the USB point, and no application has opened the device - 
 * i.e. openSensor() has not been called or if it was, closeSensor() was called with no errors
 * <br>3- opened - openSensor() was successful
 *
 */
public interface GoIOComm {

	/**
	 * The Vernier USB vendor id.
	 */
	short VERNIER_USB_VENDOR_ID = 0x08f7;

	/**
	 * Command id to initialize the device.
	 */
	byte SKIP_CMD_ID_INIT = 0x1A;

	/**
	 * Command id to get the sensor name.
	 */
	byte SKIP_CMD_ID_GET_SENSOR_NAME = 0x27;

	/**
	 * Command id to get the sensor id.
	 */
	byte SKIP_CMD_ID_GET_SENSOR_ID = 0x28;

	/**
	 * Command id to set the analog input channel.
	 */
	byte SKIP_CMD_ID_SET_ANALOG_INPUT_CHANNEL = 0x29;

	/**
	 * Command id to stop measurements.
	 */
	byte SKIP_CMD_ID_STOP_MEASUREMENTS = 0x19;

	/**
	 * Performs the 1st level GoIO initialization which sets up basic API function call configuration that is then used when sending commands to, 
	 * and receiving responses from connected GoIO NonPowered Interfaces or GoIO Power Interfaces.
	 * This method must be called before the user performs any other GoIO layer tasks.
	 *   
	 * @return true if the GoIO layer was initialized successfully and false if something happened and the layer was not initialized.
	 */
	boolean init();
									
	/**
	 * Release memory and resources used by the GoIO layer and tells the OS to release the devices the layer was communicating with.
	 * NOTE: this method should be called by the end of the users session with their application. 
	 * 
	 * @return true if the GoIO layer was unInitialized successfully and false if something happened and the layer was not uninitialized.
	 */
	boolean unInit();
		
	/**
	 * Gets a reference to the 1st GoIO Sensor residing currently on an attached GoIO NonPowered Interface or GoIO Power Interface. 
	 * This method should be able to handle the case where more than one GoIO Non-Powered Interface is attached at the same time 
	 * (i.e. a mix of a GoIO Mini Interface (GMI-NPI) and a GoIO High Speed Interface (GHI-NPI) OR two GoIO Mini Interfaces (GMI-NPI)
	 * as long as each interface has at least one GoIO sensor.  
	 * 
	 * @return a GoIOSensor that may or may not already be opened or closed 
	 */
	GoIOSensor getFirstSensor();
		
	/**
	 * Gets a reference to the next sensor after a previous call to getFirstSensor() or getNextSensor(). 
	 * 
	 * As mentioned in the getFirstSensor() comments, this method should be able to handle the case where more than one GoIO Non-Powered Interface 
	 * is attached at the same time (i.e. a mix of a GoIO Mini Interface (GMI-NPI) and a GoIO High Speed Interface (GHI-NPI) OR two 
	 * GoIO Mini Interfaces (GMI-NPI) as long as each interface has at least one GoIO sensor.   
	 * 
	 * @return a reference to the next sensor found (that is currently connected) - it may or may not be open or it may or may not 
	 * have been discovered before.
	 */
	GoIOSensor getNextSensor();
		
	/**
	 * Opens the appropriate device so that communication goes to the right device.
	 * 
	 * @param sensor the GoIOSensor to open a connection to. 
	 * It can have been obtained in previous calls to getFirstSensor() or getNextSensor().
	 * 
	 * @return true if the sensor was opened. 
	 *         Returns false if any other problem occurred. 
	 */
	boolean openSensor(GoIOSensor sensor);
											
	/**
	 * Closes the Sensor so it can no longer be communicated with. 
	 */
	void closeSensor(GoIOSensor sensor);
	

	/**
	 * Sends the GoIO command to the GoIO collection device.  
	 * 
	 * @param sensor the sensor
	 * @param commandPacket the packet to send to the device.
	 * @return true if the command was accepted by GoIO and sent false otherwise.  
	 */
	boolean sendCommandPacket(GoIOSensor sensor, byte[] commandPacket);

	/**
	 * Gets the command response packet - intended to be used when no actual measurement is being done from the sensor.
	 * 
	 * @param sensor the sensor
	 * @param pData - a place to copy the data - if a responsePacket was copied during the call. See the return value.
	 * @param timeOutMS - the time-out in milliseconds to wait. 0 or less means don't wait or time-out.
	 * 
	 * @return the size of the responsePacket if a packet of data was received during the time-out period.
	 *         Return a negative number if the device is no longer connected. 
	 *         Returns 0 if anything else went wrong. This is interpreted as a failure. 
	 */
	int getCommandResponsePacket(GoIOSensor sensor, byte[] pData, int timeOutMS);

	/**Clear the IO tasks and IO requests - i.e. I/O data*/
	void clearIO(GoIOSensor sensor);

	/**
	 * This is not a command response (e.g. setting the period done somewhere else by calling getCommandResponse() )
	 * This just monitors for any data that may come in when data collection is in progress.
	 * 
	 * @param sensor the sensor
	 * 
	 * @param pData  the measurement data
	 * 
	 * @param timeoutMS the time out milliseconds 
	 * 
	 * @return the measurement response packet
	 */
	int getMeasurementResponsePacket(GoIOSensor sensor, byte[] pData, int timeoutMS);
		
	
	/**
	 * Checks whether the given sensor is still connected.
	 * 
	 * @param sensor the sensor
	 * @return true if the sensor is still connected
	 */
	boolean isStillConnected(GoIOSensor sensor);

}
