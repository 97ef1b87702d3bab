package com.ti.et.goioComm.mock;

import com.ti.et.goioComm.exports.GoIOSensor;

/**
 * Abstract super class for sensor mocking. 
 * Unit tests that interact with GoIO sensors (devices) can extend/customize this class as needed. 
 * 
 */
public abstract class GoIOSensorMock implements GoIOSensor {

	// variables to hold state common to all sensors / devices.  
	protected long timeOfLastMockedGoIOMeasurement = 0;				// substitute of the time when a normal GoIO measurement was done
	protected int numberOfLastMockedGoIOMeasurement = 0;			// substitute for the counter used for measurements
	protected byte recentCommand = 0;								// the last command that was sent to this sensor
	protected boolean collectingData = false; 						// the collectingData state of the sensor.
	protected int measurementPeriod = 0;							// measurement period in the encoding used for GoIO.
	protected boolean multiPacketResponseInProgress = false;		// true if a multi-packet response is underway.
	protected int multiPacketResponseIndex = 0; 	                // data member to keep track of the response index so successive calls to getCommandResponsePacket can be supported for a multi-packet response.
	protected boolean isOpen = false;								// true if this sensor is open. False if closed and false right after instantiation. 
	public boolean failOpen = false; 
	
	// Constants for the user displayable names
	public static final String MOCK_GO_TEMP_NAME = "Mock Go! Temp";
	public static final String MOCK_GO_LINK_FORCE_NAME = "Mock Go! Link";
	public static final String MOCK_GO_MOTION_NAME = "Mock Go! Motion";
	
	/**
	 * Open this sensor and set the state to isOpen. 
	 * 
	 * @return true if this sensor was open correctly and false otherwise (e.g. it was currently opened or the 
	 *         mock is set up to fail).
	 */
	public boolean open()
	{
		
		if(failOpen)
		{
			isOpen = false; 
			return false;
		}
		else
		{
			boolean isPreviouslyOpen=isOpen;
			isOpen = true;
						
			// A second open while already open returns false but leaves the sensor open.
			return !isPreviouslyOpen;
		}
	}
	
	/**
	 * Close this sensor and set the state to be isOpen==false.
	 */
	public void close()
	{
		isOpen=false;
	}
	
	/**
	 * @return the isOpen property for this sensor.
	 */
	public boolean isOpen()
	{
		return isOpen;
	}
	
	/**
	 * 
	 * Simulates the sending of a command packet to the given sensor mock.
	 * 
	 * @param pData the 8 byte command
	 * @return true if the command byte[] was successfully sent to the sensor mock and false otherwise.
	 * For the mock extenders this implementation remembers the command for later.
	 */
	public boolean sendMockedCommand(byte[] pData)
	{
		boolean success = false;
		
		// Only 8-byte packets are accepted; anything else returns false and leaves all state
		// unchanged.
		if(pData != null && pData.length==8)
		{
			success = true;
			
			recentCommand = pData[0];
			
			switch (recentCommand)
			{
			case(byte)0x18:
				collectingData = true;
				break;
			case (byte)0x19: 
				collectingData = false;
				break;
			case (byte)0x1B:
				// Little-endian: pData[1] is the low byte and pData[2] the high byte, so {..,
				// 0x10, 0x27} gives 10000. The high byte is not masked, so values of 0x80 or more
				// go negative.
				measurementPeriod = ((pData[2] << 8) | (pData[1] & 0x00FF));
				break;
			case (byte)0x17:
			case (byte)0x27:
				// Both 0x17 and 0x27 start a multi-packet reply from index 0; each subclass
				// decides how to serve it.
				multiPacketResponseInProgress = true;
				multiPacketResponseIndex=0;
				break;	
			// 0x1A, the init command, also stops collection.
			case (byte)0x1A:
				collectingData = false;
				break;
			default:
				break;
			}
		}
		
		return success;
	}

	/**
	 * Simulates reading the sensor's next packet: the answer to the last command or, while
	 * collecting data, a measurement.
	 *
	 * @param pData the 8 byte buffer the packet is copied to
	 * @return the number of bytes of the packet, 0 when none is ready, -1 for an unknown command
	 */
	public abstract int getMockedResponse(byte[] pData);

}
