package com.ti.et.elg.utils;

/**
 * Provides utility methods to convert byte[] data into a String of hex digits and vice-versa.
 */
public class ByteHexStringUtils {

	/**
	 * Private constructor since this is a pure utility class.
	 */
	private ByteHexStringUtils() {
	}

	/**
	 * Converts a String of hex digits into a byte[]. The order of hex digits is assumed to be most significant byte on the left.
	 * 
	 * @param hexStr
	 *            - a String of hex digits where the first two digits represent the first byte (i.e. most significant byte), etc.
	 * @return a byte[] from the hexStr or <b>null</b> if there was an argument error.
	 */
	public static byte[] hexStringToByteArray(String hexStr) {

		byte data[] = null;

		if (hexStr != null) {
			// An odd digit count, such as "abc", fails the length check in
			// hexStringToExistingByteArray and gives null.
			data = new byte[hexStr.length() / 2];

			if (!hexStringToExistingByteArray(hexStr, data)) {
				data = null;
			}
		}

		return data;
	}

	/**
	 * Converts a String of hex digits into a byte[]. The order of hex digits is assumed to be most significant byte on the left.
	 * 
	 * @param hexStr
	 *            - a String of hex digits where the first two digits represent the first byte (i.e. most significant byte), etc.
	 * @param data
	 *            - the byte array where the conversion will be stored
	 * @return true if successful and false otherwise (due to an argument error).
	 */
	public static boolean hexStringToExistingByteArray(String hexStr, byte[] data) {

		boolean success = false;

		if (hexStr != null) {

			if (data != null) {

				// The digit count must be exactly twice the array length; otherwise nothing is
				// written and false is returned, leaving data untouched.
				if (data.length * 2 == hexStr.length()) {

					success = true;
					// fill in data with new bytes
					for (int i = 0; i < hexStr.length(); i = i + 2) {
						// Two digits per byte: "0aff" becomes {0x0a, (byte)0xff}.
						String hexByteStr = hexStr.substring(i, i + 2);
						// parseInt yields 0..255 and the cast wraps values above 127 to negatives,
						// e.g. "ff" becomes -1.
						data[i / 2] = (byte) Integer.parseInt(hexByteStr, 16);
					}

				}
			}
		}

		return success;
	}

	/**
	 * Converts all of the bytes in a byte[] into a single String of hex characters where byte[0] is the most significant byte on
	 * the left and byte[.length-1] is the least significant byte on the right.
	 * 
	 * @param byteArray
	 *            the byte array to convert to a String of hex characters
	 * @return the String of hex characters or <b>null</b> if the argument is null.
	 */
	public static String byteArrayToHexString(byte[] byteArray) {
		String hexString = null;

		if (byteArray != null) {
			// Converts the whole array; the two-argument form also clamps the count to the array
			// length.
			hexString = byteArrayToHexString(byteArray, byteArray.length);
		}

		return hexString;
	}

	/**
	 * Converts some of the bytes in a byte[] into a single String of hex characters where byte[0] is the most significant byte on
	 * the left and byte[numToConvert-1] is the least significant byte on the right.
	 * 
	 * @param byteArray
	 *            the byte array to convert to a String of hex characters
	 * @param numToConvert
	 *            the number of elements from the byteArray that will be converted to hex characters before stopping.
	 * @return the String of hex characters or <b>null</b> if the byteArray argument is null.
	 */
	public static String byteArrayToHexString(byte[] byteArray, int numToConvert) {
		String hexString = null;

		if (byteArray != null) {

			// don't convert any extra bytes that aren't in byteArray.
			numToConvert = Math.min(byteArray.length, numToConvert);
			// can hold 2 chars per byte
			StringBuilder stringBuilder = new StringBuilder(numToConvert << 1);
			for (int i = 0; i < numToConvert; i++) {
				// Masking with 0xFF keeps the sign from extending, so -1 prints as "ff" rather
				// than "ffffffff".
				stringBuilder.append(String.format("%02x", (0xFF & byteArray[i])));
			}
			hexString = stringBuilder.toString();
		}
		return hexString;

	}

}
