package com.ti.et.goioComm.mock;

import com.ti.et.elg.utils.ByteHexStringUtils;
import com.ti.et.goioComm.exports.GoIOSensor;

/**
 * Mock for a Go! Temp
 *
 */

public class GoIOSensorMockGoTemp extends GoIOSensorMock {

    private static final GoIOSensorMockGoTemp instance = new GoIOSensorMockGoTemp();

	
    /**
     * Private constructor
     * 
     */
    private GoIOSensorMockGoTemp() {}
    
	/**
	 * Get the instance
	 * 
	 * @return the instance
	 */
	public static GoIOSensorMockGoTemp getInstance()
	{
		return instance;
	}
	
	@Override
	public String getDisplayableName() {
		return GoIOSensorMock.MOCK_GO_TEMP_NAME;
	}

	@Override
	public int getSensorType() {
		return GoIOSensor.USB_DIRECT_TEMP_DEFAULT_PRODUCT_ID;
	}

	private static int toTicks(int milliPeriod) {
		// Converts using 1000/7812 per millisecond, e.g. 100 gives 12; values below 8 give 0,
		// which makes every poll produce a sample.
		return milliPeriod*1000/7812;
	}
	
	/**
	 * Packets returned one by one for a multi-packet response.
	 */
	private String[] responses =
		{"4f17013c21000007",

				"47050054656d7065",

				"4772617475726500",

				"4700000000000000",

				"470054656d700000",

				"4700000000000000",

				"47340f01cdcccc3e",

				"470000803fb40000",

				"4700010e010000c8",

				"47c10000fa423202",

				"4700103880c3cdcc",

				"47cc420000000028",

				"4743290000000050",

				"47cbd6c3ec513843",

				"4700000000284629",

				"4700000000007f84",

				"4741cdcccc420000",

				"470000284b290000",

				"530000e54b290000"};	

	@Override
	public int getMockedResponse(byte[] pData) {
		
		int numBytes=-1; // assume error
		String s=null;
		
		if(recentCommand != 0x00)
		{
			switch (recentCommand)
			{
			case 0x10:
				s="5c10005301000000";
				break;

			case (byte)0x1d:
				s="5a1d000000000000";
				break;
			case (byte)0x1c:
			{	
								
				s= "5d1c"+String.format("%02x", (measurementPeriod & 0x000000FF))+String.format("%02x", (measurementPeriod  & 0x0000FF00) >> 8)  +"00000000" ;
				
			}
				break;
			case (byte)0x19:
				s="5a19000000000000";
				break;
			case (byte)0x1A:
				s="9a1a000000000000";
				
				break;  
			case (byte)0x1B: 
				s="5a1b000000000000";
				break;
			case (byte)0x18:
				timeOfLastMockedGoIOMeasurement = System.currentTimeMillis(); 
				s="5a18000000000000";
				break;
			case (byte)0x17:
				// Each call serves one packet of responses in order; the last packet clears the
				// pending command.
				if(multiPacketResponseInProgress && multiPacketResponseIndex < responses.length)
				{			
					s = responses[multiPacketResponseIndex++];
					
				}
				
				if(multiPacketResponseIndex >= responses.length)
				{
					multiPacketResponseIndex = 0;
					multiPacketResponseInProgress = false;
					recentCommand = 0;
				}
				break;	
			default:
				return -1;
			}
			
			// 0x17 stays pending so the following calls keep serving packets; once the last packet
			// reset recentCommand to 0 this has no further effect.
			if(recentCommand != 0x17) // keep a multi-packet command active until all its packets are returned
			{
				recentCommand = 0x00;
			}
		}
		else
		{
			if(!collectingData)
			{
				numBytes = 0; // no response ready
			}
			else
			{
				long now = System.currentTimeMillis();
				long diffTime = now-timeOfLastMockedGoIOMeasurement;
				// Compared with > here, unlike the >= used in CBR2, so a sample needs strictly
				// more than one period to pass.
				if(diffTime > toTicks(measurementPeriod))
				{
					timeOfLastMockedGoIOMeasurement += toTicks(measurementPeriod); 
					
					numberOfLastMockedGoIOMeasurement++;
					numberOfLastMockedGoIOMeasurement = numberOfLastMockedGoIOMeasurement % 256; // roll over
					
					s = "01" + String.format("%02x", numberOfLastMockedGoIOMeasurement) + "680b00000000"; // assume a measurement has come in so return something interesting

				}
				else
				{
					numBytes = 0; // tricky: when no mock measurement is ready to return
				}
				
			}
		}
				
		
		// -1 here means a response string was chosen. If s is null, as for 0x17 with no reply in
		// progress, nothing is written but 8 is still returned.
		if(numBytes==-1)
		{
			ByteHexStringUtils.hexStringToExistingByteArray(s, pData);
			
			numBytes=8; // for most all regardless of the byte encoding used
		}
		
		return numBytes;
	}
}
