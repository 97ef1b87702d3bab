/*
 * Tests the GoIO sensor manager in two setups: the emulator's mock probes, and the hid4java
 * transport on a machine with no sensors attached. The mock test connects probes through
 * JSEmulator and selects one by its hash code. It then sends hex command packets through the
 * manager, polls measurement packets for about a second, and disconnects and shuts down, checking
 * the active sensor and the open state after each step. The manager comes from getInstance and is
 * held by every test, so each session is ended afterwards and the next test starts with no active
 * sensor.
 */
package com.ti.et.goioComm.goioCommManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.et.goioComm.factory.GoIOCommFactory;
import com.ti.et.goioComm.mock.GoIOSensorMockGoTemp;
import com.ti.et.goioComm.mock.GoIOSensorMockHandDynamometer;
import com.ti.et.goioComm.viaHID.Hid4JavaComm;
import com.ti.et.smartview.jsemulator.JSEmulator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The sensor jobs of JSEmulator, with the mock sensors and with hid4java on a machine without
 * sensors.
 */
class GoIOCommManagerTest {

	/**
	 * The packets sent below reach the sensor the emulator selected, so the test relies on the
	 * emulator and this field acting on the same manager.
	 */
	private final GoIOCommManager manager = GoIOCommManager.getInstance();

	@AfterEach
	void endSession() {
		manager.endSession();
	}

	@Test
	void mockProbesAreListedSelectedMeasuredAndDisconnected() throws Exception {
		GoIOSensorMockGoTemp temp = GoIOSensorMockGoTemp.getInstance();
		GoIOSensorMockHandDynamometer force = GoIOSensorMockHandDynamometer.getInstance();
		JSEmulator emulator = new JSEmulator();
		emulator.useGoIOCommMock();
		emulator.goIOConnectMockProbe(2);
		emulator.goIOConnectMockProbe(3);
		// Only two sensors are listed afterwards, temperature first and force second, so
		// connecting probe 7 adds none to the list.
		emulator.goIOConnectMockProbe(7);
		List<Map.Entry<Integer, String>> sensors = emulator.goIOCommGetCurrentAvailableSensors();
		// The list keys are the mock instances' hash codes, and those same values serve as the
		// unique IDs passed to goIOCommSelectSensorWithUniqueID.
		assertEquals(List.of(temp.hashCode(), force.hashCode()), sensors.stream().map(Map.Entry::getKey).collect(Collectors.toList()));
		assertEquals("Mock Go! Link - Force", sensors.get(1).getValue());

		emulator.goIOCommSelectSensorWithUniqueID(force.hashCode());
		assertEquals(force.hashCode(), emulator.goIOGetCurrentActiveSensor().getKey());
		assertTrue(force.isOpen());

		// a period of 100 ms, which this mock counts in milliseconds
		assertEquals(0, manager.sendCommandPacket("1b64000000000000"));
		assertEquals("5a1b000000000000", manager.getCommandResponsePacket(50));
		assertEquals(0, manager.sendCommandPacket("1800000000000000"));
		// The acknowledgement of this command is read from the measurement channel, not from the
		// command channel used just above.
		assertEquals("5a18000000000000", manager.getMeasurementResponsePacket(0));
		List<String> measurements = new ArrayList<>();
		// At one packet per 100 ms, a 1050 ms window should yield about ten packets, and the 9 to
		// 11 bound allows one more or one fewer for timing. An empty string means nothing has
		// arrived yet, so it is skipped.
		long end = System.currentTimeMillis() + 1050;
		while (System.currentTimeMillis() < end) {
			String packet = manager.getMeasurementResponsePacket(0);
			if (!packet.isEmpty()) {
				measurements.add(packet);
			}
			Thread.sleep(5);
		}
		assertTrue(measurements.size() >= 9 && measurements.size() <= 11, measurements.toString());
		// Only the second byte of the first measurement may vary, which the two dots match.
		assertTrue(measurements.get(0).matches("01..e58500000000"));

		emulator.goIODisconnectMockProbe(3);
		assertEquals(1, emulator.goIOCommGetCurrentAvailableSensors().size());
		// With the selected probe disconnected, measurements come back as null, not as the empty
		// string seen while polling.
		assertNull(manager.getMeasurementResponsePacket(0));
		manager.pickDifferentSensor(force);
		assertNull(emulator.goIOGetCurrentActiveSensor());

		emulator.goIOCommSelectSensorWithUniqueID(temp.hashCode());
		assertTrue(temp.isOpen());
		// Shutting the session down closes the open sensor and clears the active one.
		emulator.shutdownGoIOSession();
		assertFalse(temp.isOpen());
		assertNull(emulator.goIOGetCurrentActiveSensor());
	}

	@Test
	void hidCommWithoutSensorsListsNone() {
		Hid4JavaComm hid = new Hid4JavaComm();
		// With no device attached, init still succeeds and no first sensor is found.
		assertTrue(hid.init());
		assertNull(hid.getFirstSensor());
		GoIOCommFactory.configureFactory(hid);
		assertTrue(manager.getConnectedSensors().isEmpty());
		// A send with no active sensor returns 1, against 0 for the accepted sends in the mock
		// test.
		assertEquals(1, manager.sendCommandPacket("1800000000000000"));
	}
}
