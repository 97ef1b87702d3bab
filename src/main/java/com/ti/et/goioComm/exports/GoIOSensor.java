package com.ti.et.goioComm.exports;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a GoIO Sensor. 
 */
public interface GoIOSensor {

	/**
	 * Default product id of a USB direct temperature sensor.
	 */
	public static int USB_DIRECT_TEMP_DEFAULT_PRODUCT_ID = 0x0000002; 
	
	/**
	 * Default product id of a SKIP interface.
	 */
	public static int SKIP_DEFAULT_PRODUCT_ID = 0x0000003; 

	/**
	 * Default product id of a Cyclops (motion) sensor.
	 */
	public static int CYCLOPS_DEFAULT_PRODUCT_ID = 0x0000004;

	/**
	 * A map that can be used by clients to identify a Sensor's long name based on its sensor ID.
	 */
	public static Map<Integer, String> sensorID2sensorLongName = Collections
			.unmodifiableMap(new HashMap<Integer, String>()
			{
				// The map is built in an anonymous HashMap subclass's initializer, which is why it
				// declares a serialVersionUID.
				private static final long serialVersionUID = 1L;

				{
				    // Several IDs share a name (0x05 and 0x10 are both "Extra Long Temp"), so
				    // looking up by name is not one-to-one.
				    put(0x00, "unknown");
				    put(0x01, "Thermocouple");
				    put(0x02, "Voltage +/-10");
				    put(0x03, "Current");
				    put(0x04, "Resistance");
				    put(0x05, "Extra Long Temp");
				    put(0x06, "CO2 Gas");
				    put(0x07, "Oxygen Gas");
				    put(0x08, "Voltage");
				    put(0x09, "unknown");
				    put(0x0A, "Temperature");
				    put(0x0B, "Voltage +/-30");
				    put(0x0C, "TI Light");
				    put(0x0D, "Ex Heart Rate");
				    put(0x0E, "unknown");
				    put(0x0F, "EKG");
				    put(0x10, "Extra Long Temp");
				    put(0x11, "CO2 Gas");
				    put(0x12, "Oxygen Gas");

				    put(0x13, "Sound Level");
				}
			});

	/**
	 * Map that can be used by clients to identify a Sensor's short name based on its sensor ID.
	 */
	public static Map<Integer, String> sensorID2sensorShortName = Collections
			.unmodifiableMap(new HashMap<Integer, String>()
			{
				// Same IDs as the long-name map; a new sensor ID should go into both maps.
				private static final long serialVersionUID = 1L;

				{
					put(0x00, "unknown");
					put(0x01, "Temp");
					put(0x02, "Voltage"); // 10v
					put(0x03, "Current");
					put(0x04, "Resist");
					put(0x05, "Temp");
					put(0x06, "CO2 Gas");
					put(0x07, "O2 Gas");
					put(0x08, "Voltage");
					put(0x09, "unknown");
					put(0x0A, "Temp");
					put(0x0B, "Voltage"); //30v
					put(0x0C, "Light");
					put(0x0D, "Heart rt");
					put(0x0E, "unknown");
					put(0x0F, "EKG");
					put(0x10, "Temp");
					put(0x11, "CO2 Gas");
					put(0x12, "O2 Gas");
					put(0x13, "Sound");
				}
			});
												
	/**
	 * Gets the name of this sensor that is suitable to display to an end user.
	 * 
	 * @return the user displayable name of this GoIOSensor.
	 */
	public String getDisplayableName();

	/**
	 * Gets the sensor's type.
	 * 
	 * @return the sensor type
	 */
	public int getSensorType();
}
