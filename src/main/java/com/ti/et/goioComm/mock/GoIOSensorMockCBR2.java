package com.ti.et.goioComm.mock;

import com.ti.et.elg.utils.ByteHexStringUtils;
import com.ti.et.goioComm.exports.GoIOSensor;

/**
 * Mock for a CBR that echos predefined responses to the commands sent to it.
 *
 */
public class GoIOSensorMockCBR2 extends GoIOSensorMock {

	/**
	 * The instance of this mock
	 */
    private static final GoIOSensorMockCBR2 instance = new GoIOSensorMockCBR2(); 
        
    /**
     * Private Constructor
     * 
     */
    private GoIOSensorMockCBR2() {}
    
	/**
	 * Get the instance of this class
	 * 
	 * @return the instance
	 */
	public static GoIOSensorMockCBR2 getInstance()
	{
		return instance;
	}
	
	@Override
	public String getDisplayableName() {
		return GoIOSensorMock.MOCK_GO_MOTION_NAME;
	}

	@Override
	public int getSensorType() {
		return GoIOSensor.CYCLOPS_DEFAULT_PRODUCT_ID;
	}

	@Override
	public int getMockedResponse(byte[] pData) {
		
		int numBytes=-1; // assume error
		String s="";
		
		// A pending command is answered once and then cleared; after that, calls report streamed
		// measurements or 0.
		if(recentCommand != 0x00)
		{
			numBytes=8; // every known command response is 8 bytes
			switch (recentCommand)
			{
			case 0x10:
				s="5e10000201002100";
				break;
			case (byte)0x1c:
				// Echoes the stored period little-endian, low byte first, to mirror how 0x1B
				// decoded it.
				s= "5d1c"+String.format("%02x", (measurementPeriod & 0x000000FF))+String.format("%02x", (measurementPeriod  & 0x0000FF00) >> 8) +
					
				"00000000" ;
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
			case (byte)0x18: // start of data collection
				timeOfLastMockedGoIOMeasurement = System.currentTimeMillis();
				s="5a18000000000000";
				break;
			case 0x30:
				s="5f30020100000000";
				break;
			case 0x31:	
				s="4f3102aa520d00cc";
				break;
			default:
				// Unknown commands return -1 and stay pending, so every later call also returns -1
				// until a known command is sent.
				return -1;
			}
			
			recentCommand = 0x00;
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
				if(diffTime >= measurementPeriod)
				{
					// Advancing by the period rather than setting it to now keeps the cadence
					// steady even when polling is late.
					timeOfLastMockedGoIOMeasurement += measurementPeriod; 
					
					numberOfLastMockedGoIOMeasurement++;
					// The measurement counter is one byte, so it wraps 255 to 0.
					numberOfLastMockedGoIOMeasurement = numberOfLastMockedGoIOMeasurement % 256; // roll over
					
					s = "01" + String.format("%02x", numberOfLastMockedGoIOMeasurement) + "b3480d000000"; // assume a measurement has come in so return something interesting
	
					numBytes = 8;
				}
				else
				{
					numBytes = 0; // tricky: when no mock measurement is ready to return
				}
				
			}
		}
								
		// This write is skipped when pData is not exactly 8 bytes, or when s is "" (the 0-byte
		// case).
		ByteHexStringUtils.hexStringToExistingByteArray(s, pData);
		
		return numBytes;
	}

}
