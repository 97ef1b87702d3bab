/*
 * Pins down the edge cases of the hex conversions: an odd digit count yields null or false, a size
 * mismatch returns false without writing, and a byte count past the array's end is clamped to its
 * length.
 */
package com.ti.et.elg.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ByteHexStringUtilsTest {

	@Test
	void oddDigitCountIsAnArgumentError() {
		assertNull(ByteHexStringUtils.hexStringToByteArray("abc"));
		assertFalse(ByteHexStringUtils.hexStringToExistingByteArray("abc", new byte[1]));
	}

	@Test
	void sizeMismatchLeavesTheArrayUntouched() {
		byte[] data = { 1, 2, 3 };
		assertFalse(ByteHexStringUtils.hexStringToExistingByteArray("0a0b", data));
		assertArrayEquals(new byte[] { 1, 2, 3 }, data);
	}

	@Test
	void countIsClampedToTheArray() {
		assertEquals("0102", ByteHexStringUtils.byteArrayToHexString(new byte[] { 1, 2 }, 10));
		assertEquals("01", ByteHexStringUtils.byteArrayToHexString(new byte[] { 1, 2 }, 1));
	}

	@Test
	void bytesAbove7fRoundTrip() {
		byte[] data = ByteHexStringUtils.hexStringToByteArray("ff80");
		// 0xff and 0x80 become the signed bytes -1 and -128 and print back as the same lowercase
		// digits.
		assertArrayEquals(new byte[] { -1, -128 }, data);
		assertEquals("ff80", ByteHexStringUtils.byteArrayToHexString(data));
	}
}
