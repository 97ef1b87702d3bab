/*
 * Stands in for the device layer by keeping a list of connected sensor mocks and passing each call
 * on to the GoIOSensorMock it is given. connect and disconnect decide which sensors getFirstSensor
 * and getNextSensor return and what isStillConnected reports. Response reads return -1 for a
 * sensor that is not in the list; otherwise they return whatever the mock produces. init and
 * unInit return public flags that tests can set.
 */
package com.ti.et.goioComm.mock;

import com.ti.et.elg.utils.ByteHexStringUtils;
import com.ti.et.goioComm.exports.GoIOComm;
import com.ti.et.goioComm.exports.GoIOSensor;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The GoIOComm implementation class used for testing with mocked sensors. 
 *
 */
public class GoIOCommMock implements GoIOComm
{
	private ArrayList<GoIOSensor> sensors = new ArrayList<>();	
	/**
	 * Position of the sensor getNextSensor returns next; with two connected, getFirstSensor
	 * returns the first, getNextSensor the second, then null.
	 */
	private int sensorIndex = 0;
	
	public boolean initValue = true;
	public boolean unInitValue = true;
	
	/**
	 * Connect the specified sensor. A newly connected sensor is reset to closed and not failing to open.
	 * 
	 * @param sensor the sensor
	 */
	public void connect(GoIOSensor sensor)
	{
		if(!sensors.contains(sensor))
		{
			// Sensors passed in must be GoIOSensorMock instances, since they are cast to set their
			// open state.
			sensors.add(sensor);
			((GoIOSensorMock)sensor).failOpen = false;
			((GoIOSensorMock)sensor).isOpen = false; 
		}
	}

	/**
	 * Disconnect the specified sensor
	 * 
	 * @param sensor the sensor
	 */
	public void disconnect(GoIOSensor sensor)
	{
		if(sensors.contains(sensor))
		{
			sensors.remove(sensor);
		}
	}


	@Override
	public boolean init() {
		return initValue;
	}

	@Override
	public boolean unInit() {
		return unInitValue;
	}

	@Override
	public GoIOSensor getFirstSensor() {
		sensorIndex = 0;
		return getNextSensor();
	}

	@Override
	public GoIOSensor getNextSensor() {
		if(sensorIndex < sensors.size())
		{
			return sensors.get(sensorIndex++); 
		}
		else
		{
			return null;		
		}
	}

	@Override
	public boolean openSensor(GoIOSensor sensor) {
		// Gives false both when the mock is set to fail and when the sensor was already open.
		return ((GoIOSensorMock)sensor).open(); 
	}

	@Override
	public void closeSensor(GoIOSensor sensor) {
		((GoIOSensorMock)sensor).close();		
	}

	@Override
	public boolean sendCommandPacket(GoIOSensor sensor, byte[] commandPacket)
	{
		boolean success = ((GoIOSensorMock)sensor).sendMockedCommand(commandPacket);
		// The level check keeps the hex string from being built unless FINEST logging is on.
		if(success && logger.isLoggable(Level.FINEST))
		{
			logger.log(Level.FINEST, "MOCK sendCommandPacket: " + ByteHexStringUtils.byteArrayToHexString(commandPacket));
		}
		return success;
	}
	
	@Override
	public int getCommandResponsePacket(GoIOSensor sensor, byte[] pData, int timeoutMS) {
	
		// Stays -1 for a disconnected sensor, the negative value that means no longer connected.
		int numBytes = -1;
		
		if(isStillConnected(sensor))
		{
			numBytes =  ((GoIOSensorMock)sensor).getMockedResponse(pData);
			if(numBytes>0 && logger.isLoggable(Level.FINEST))
			{
				logger.log(Level.FINEST, "MOCK getCommandResponsePacket: " + ByteHexStringUtils.byteArrayToHexString(pData));
			}
		}
		
		return numBytes;
	}

	@Override
	public int getMeasurementResponsePacket(GoIOSensor sensor, byte[] pData, int timeoutMS) {
	
		int numBytes = -1;
		
		if(isStillConnected(sensor))
		{
			numBytes = ((GoIOSensorMock)sensor).getMockedResponse(pData);
			if(numBytes>0 && logger.isLoggable(Level.FINEST))
			{
				logger.log(Level.FINEST, "MOCK getMeasurementResponsePacket: " + ByteHexStringUtils.byteArrayToHexString(pData));
			}
		}
		return numBytes;
	}

	@Override
	public void clearIO(GoIOSensor sensor)
	{
		// nothing to do for mock
	}
	

	private static Logger logger = Logger.getLogger(GoIOCommMock.class.getSimpleName());

	@Override
	public boolean isStillConnected(GoIOSensor sensor)
	{
		return sensors.contains(sensor);
	}

}
