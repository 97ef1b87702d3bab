/*
 * Drives the three mock sensors directly through a fresh GoIOCommMock, without the manager, to
 * check the exact bytes each answers. The helper command sends a hex packet, asserts that the send
 * was accepted and reads one 8-byte answer. The helper response turns a negative size into
 * "refused" and otherwise hex-encodes just the size bytes, so an empty string means the sensor has
 * nothing left to send. A sensor must be connected on this comm before it answers anything but a
 * refusal.
 */
package com.ti.et.goioComm.mock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.et.elg.utils.ByteHexStringUtils;
import com.ti.et.goioComm.exports.GoIOSensor;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The packets the mock sensors answer, through GoIOCommMock.
 */
class GoIOSensorMockTest {

	private final GoIOCommMock comm = new GoIOCommMock();
	private final List<GoIOSensor> mocks = List.of(GoIOSensorMockGoTemp.getInstance(),
			GoIOSensorMockHandDynamometer.getInstance(), GoIOSensorMockCBR2.getInstance());

	private String command(GoIOSensor sensor, String packet) {
		assertTrue(comm.sendCommandPacket(sensor, ByteHexStringUtils.hexStringToByteArray(packet)));
		return response(sensor);
	}

	private String response(GoIOSensor sensor) {
		byte[] packet = new byte[8];
		int size = comm.getCommandResponsePacket(sensor, packet, 0);
		// A size of 0 yields "", which the multi-packet test uses to detect the end of an answer.
		return size < 0 ? "refused" : ByteHexStringUtils.byteArrayToHexString(packet, size);
	}

	@Test
	void periodIsTakenLowByteFirstAndEchoed() {
		for (GoIOSensor sensor : mocks) {
			comm.connect(sensor);
			// The two bytes after command 1b, 10 and 27, come back in the same order after the
			// 5d1c header when the period is read with 1c.
			assertEquals("5a1b000000000000", command(sensor, "1b10270000000000"));
			assertEquals("5d1c102700000000", command(sensor, "1c00000000000000"), sensor.getDisplayableName());
		}
	}

	@Test
	void multiPacketAnswersEndAfterTheirLastPacket() {
		GoIOSensor temp = GoIOSensorMockGoTemp.getInstance();
		GoIOSensor force = GoIOSensorMockHandDynamometer.getInstance();
		comm.connect(temp);
		comm.connect(force);
		// Command 19 is sent first, and its answer is read and dropped by command, so the next
		// reads start at the multi-packet answers.
		command(temp, "1900000000000000");
		command(force, "1900000000000000");
		assertEquals("4f17013c21000007", command(temp, "1700000000000000"));
		assertEquals("4f27014300000008", command(force, "2700000000000000"));
		// Each loop pass reads packets 2 to 18 from both sensors in turn, showing that each keeps
		// its own place. Counting the first packet, the reads at 150 and 151 are packet 19, the
		// last.
		for (int i = 2; i < 19; i++) {
			response(temp);
			response(force);
		}
		assertEquals("530000e54b290000", response(temp));
		assertEquals("5300002e6b672900", response(force));
		assertEquals("", response(temp));
		assertEquals("", response(force));
	}

	@Test
	void unknownCommandsAndShortPacketsAreRefused() {
		for (GoIOSensor sensor : mocks) {
			comm.connect(sensor);
			// Command 55 is accepted by sendCommandPacket but answered with a negative size,
			// whereas the 7-byte packet is rejected at the send itself.
			assertEquals("refused", command(sensor, "5500000000000000"));
			assertFalse(comm.sendCommandPacket(sensor, new byte[7]));
			comm.disconnect(sensor);
			// After disconnect, a command that worked before still sends but its answer is
			// refused.
			assertEquals("refused", command(sensor, "1900000000000000"));
		}
	}
}
