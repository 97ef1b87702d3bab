/*
 * Integration tests of the plug-in's functions through one JSEmulator, started once for the class
 * and killed after all of them. Each test first types DELETE twice, so screen checks start from an
 * empty entry line. The tests cover restart, key mapping, graphing and busy state, skins and
 * display, state files, page debugging, test automation, key history, Python mode and data
 * collection with a mock probe. Tests that change shared settings, such as the skin, set them back
 * at the end.
 */
package com.ti.et.smartview.jsemulator;

import static com.ti.et.smartview.jsemulator.EmulatorTestSupport.keyEvent;
import static com.ti.et.smartview.jsemulator.EmulatorTestSupport.screenText;
import static com.ti.et.smartview.jsemulator.EmulatorTestSupport.startEmulator;
import static com.ti.et.smartview.jsemulator.EmulatorTestSupport.type;
import static com.ti.et.smartview.jsemulator.EmulatorTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.et.goioComm.mock.GoIOSensorMockGoTemp;
import com.ti.et.smartview.exports.IMetadata;
import com.ti.et.smartview.exports.ITIStateFile;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The plug-in's jobs through JSEmulator, against the engine packaged in the jar.
 */
class JSEmulatorIT {

	private static final JSEmulatorFactory factory = new JSEmulatorFactory();
	private static JSEmulator emulator;

	@BeforeAll
	static void start() {
		emulator = startEmulator(factory);
	}

	@AfterAll
	static void kill() {
		factory.killEmulator();
	}

	@BeforeEach
	void clearScreen() {
		type(emulator, KeyCode.DELETE, KeyCode.DELETE);
	}

	@Test
	void startsShutsDownAndStartsAgain() {
		// A factory of its own keeps the shared emulator running while this one is restarted and
		// killed.
		JSEmulatorFactory ownFactory = new JSEmulatorFactory();
		JSEmulator own = startEmulator(ownFactory);
		assertTrue(own.isInitialized());
		// Calling start on a loaded emulator loads it again: loading reports unfinished until
		// done, while isInitialized stays true.
		own.start();
		own.getEmulatorView();
		assertFalse(own.isEmulatorFinishLoading());
		waitFor(own::isEmulatorFinishLoading);
		assertTrue(own.isInitialized());
		assertEquals(1, own.shutdown());
		// After the kill the factory holds no emulator, and a new start creates a different
		// object.
		ownFactory.killEmulator();
		assertNull(ownFactory.getEmulator());
		JSEmulator again = startEmulator(ownFactory);
		assertNotSame(own, again);
		assertTrue(again.isInitialized());
		ownFactory.killEmulator();
	}

	@Test
	void keysDriveTheEngine() {
		// F2 toggles 2nd and F3 toggles alpha, each press switching the state.
		type(emulator, KeyCode.F2);
		assertTrue(emulator.is2ndOn());
		type(emulator, KeyCode.F2);
		assertFalse(emulator.is2ndOn());
		type(emulator, KeyCode.F3);
		assertTrue(emulator.isAlphaOn());
		type(emulator, KeyCode.F3);
		assertFalse(emulator.isAlphaOn());
		type(emulator, KeyCode.DIGIT4, KeyCode.DIGIT2);
		// Shift with 8 types the multiplication sign, and an unmapped key such as Q returns false.
		assertTrue(emulator.keyPressed(keyEvent(KeyCode.DIGIT8, true)));
		assertFalse(emulator.keyPressed(keyEvent(KeyCode.Q, false)));
		// The key sent by its code string completes the line as 42*3, and ENTER then shows 126
		// below it.
		assertTrue(emulator.sendAndReleaseKeyJS("23", 100));
		assertTrue(screenText(emulator).endsWith("42*3_"));
		type(emulator, KeyCode.ENTER);
		assertTrue(screenText(emulator).endsWith("42*3\n126\n_"));
		assertTrue(emulator.sendOnKey());

		assertTrue(emulator.isEmuReadyForKey());
		// The speed is set as a number and read back as a string.
		emulator.setV3GraphSpeed(8);
		assertEquals("8", emulator.getV3GraphSpeed());
		// During the F5 graph the emulator is busy and not ready for keys, though no program is
		// running; it becomes ready again once graphing ends.
		type(emulator, KeyCode.F5);
		assertTrue(emulator.isEmuGraphing());
		assertTrue(emulator.isEmuBusy());
		assertFalse(emulator.isEmuReadyForKey());
		assertFalse(emulator.isExecutingProgram());
		waitFor(() -> !emulator.isEmuGraphing());
		assertTrue(emulator.isEmuReadyForKey());
	}

	@Test
	void skinsSwitchOnlyToKnownIds() {
		// Only these three skins exist. An unknown id returns -1 from setSkin and returns 1 from
		// setLastSVGId, and in both cases the faceplate stays the same.
		assertArrayEquals(new String[] { "black", "blue", "pink" }, emulator.getSkinIds());
		assertEquals(1, emulator.setSkin("blue"));
		assertEquals("blue", emulator.getCurrentFaceplate());
		assertEquals("blue_key_", emulator.getEmulatorSVGKeyPrefix());
		assertEquals(-1, emulator.setSkin("green"));
		assertEquals("blue", emulator.getCurrentFaceplate());
		assertEquals(1, emulator.setLastSVGId("green", false));
		assertEquals("blue", emulator.getCurrentFaceplate());
		// setNoDisplay returns -1 when the display is already in the asked state and 1 when it
		// changes; hiding sets the LCD element's visibility to hidden.
		assertEquals(-1, emulator.setNoDisplay(false));
		assertEquals(1, emulator.setNoDisplay(true));
		assertEquals("hidden", emulator.getEmulatorView().sendDebugCommand("document.getElementById('lcd').style.visibility"));
		assertEquals(1, emulator.setNoDisplay(false));
		// Sets the skin back so later tests see the default faceplate.
		assertEquals(1, emulator.setSkin("black"));
	}

	@Test
	void stateFilesRestoreWhatWasTyped() {
		type(emulator, KeyCode.DIGIT1, KeyCode.DIGIT2);
		ITIStateFile saved = emulator.getStateFile();
		String osVersion = emulator.getFactoryDefaultOSVersion();
		// A valid state yields its metadata, including the OS version, while changing the data
		// makes the check return an empty map.
		assertEquals(osVersion, emulator.verifyChecksumAndGetMetaInfo(saved.getData()).get(IMetadata.Info.OS_VERSION));
		assertTrue(emulator.verifyChecksumAndGetMetaInfo(saved.getData().replace("12", "13")).isEmpty());
		type(emulator, KeyCode.DELETE, KeyCode.DIGIT3);
		assertEquals(1, emulator.setStateFile(saved));
		assertTrue(screenText(emulator).endsWith("12_"));
		JSEmulatorState broken = new JSEmulatorState();
		broken.setData(saved.getData() + "0");
		// One extra character at the end makes the state unusable, and setStateFile returns -1.
		assertEquals(-1, emulator.setStateFile(broken));

		// Metadata set here overrides the reported OS version until restoreDefaultState brings
		// back the factory version and a blank screen.
		emulator.setMetadataInfo("5.9.1");
		assertEquals("5.9.1", emulator.getMetadataInfo().get(IMetadata.Info.OS_VERSION));
		assertEquals("5.9.1", emulator.getEmulatorOSVersion());
		assertEquals(1, emulator.restoreDefaultState());
		assertEquals(osVersion, emulator.getEmulatorOSVersion());
		assertEquals("_", screenText(emulator));
		// Idle, the emulator is safe to close (1); the Python test shows -1 while a program runs.
		assertEquals(1, emulator.isSafeToClose());
	}

	@Test
	void debuggerEvaluatesInThePage() {
		assertEquals("42", emulator.getEmulatorView().sendDebugCommand("6*7"));
		// Errors come back as text starting with the error name, not as an exception.
		assertTrue(emulator.getEmulatorView().sendDebugCommand("6*)").startsWith("SyntaxError"));
	}

	@Test
	void testAutomationCommandCompletesWithTheAnswer() throws Exception {
		// The future completes with the answer's character codes: 42 for a complete expression,
		// and just E for the incomplete 6*.
		assertEquals(List.of((int) '4', (int) '2'), emulator.ta_sendCommand("6*7", 5).get(10, TimeUnit.SECONDS));
		assertEquals(List.of((int) 'E'), emulator.ta_sendCommand("6*", 1).get(10, TimeUnit.SECONDS));
	}

	@Test
	void keyPressHistoryClearsOnce() {
		type(emulator, KeyCode.DIGIT5);
		// Clearing returns 1 when there was history and -1 when it is already empty.
		assertEquals(1, emulator.clearKeyPressHistory());
		assertEquals(-1, emulator.clearKeyPressHistory());
	}

	@Test
	void pythonModeRunsTheInterpreter() {
		// F6 starts Python mode; the prompt shows once the interpreter is up.
		type(emulator, KeyCode.F6);
		waitFor(() -> screenText(emulator).contains(">>> "));
		assertTrue(emulator.hasPythonStarted());
		type(emulator, KeyCode.DIGIT6);
		emulator.keyPressed(keyEvent(KeyCode.DIGIT8, true));
		type(emulator, KeyCode.DIGIT7, KeyCode.ENTER);
		waitFor(() -> screenText(emulator).contains("6*7\n42\n>>> _"));
		// The keys type 9**9**7, which keeps the interpreter busy long enough to check the running
		// state and that closing is refused.
		type(emulator, KeyCode.DIGIT9);
		emulator.keyPressed(keyEvent(KeyCode.DIGIT8, true));
		emulator.keyPressed(keyEvent(KeyCode.DIGIT8, true));
		type(emulator, KeyCode.DIGIT9);
		emulator.keyPressed(keyEvent(KeyCode.DIGIT8, true));
		emulator.keyPressed(keyEvent(KeyCode.DIGIT8, true));
		type(emulator, KeyCode.DIGIT7, KeyCode.ENTER);
		assertTrue(emulator.isExecutingProgram());
		assertEquals(-1, emulator.isSafeToClose());
		// Stopping the interpreter ends the program and clears the prompt from the screen.
		emulator.shutdownPython(false);
		assertFalse(emulator.hasPythonStarted());
		waitFor(() -> !screenText(emulator).contains(">>>"));
		assertFalse(emulator.isExecutingProgram());
	}

	@Test
	void dataCollectionModeShowsMeasurements() {
		emulator.useGoIOCommMock();
		// Probe 2 is the temperature mock, which is then selected by its hash code.
		emulator.goIOConnectMockProbe(2);
		emulator.goIOCommSelectSensorWithUniqueID(GoIOSensorMockGoTemp.getInstance().hashCode());
		emulator.setEasyDataReadSpeed(50);
		// F7 toggles data collection: the first press starts it, and the test waits until a
		// measurement appears on the screen before the second press stops it.
		type(emulator, KeyCode.F7);
		assertTrue(emulator.hasDCStarted());
		waitFor(() -> screenText(emulator).contains("680b00000000"));
		type(emulator, KeyCode.F7);
		assertFalse(emulator.hasDCStarted());
		// Ends the GoIO session so no mock sensor stays active for the tests after this one.
		emulator.shutdownGoIOSession();
	}
}
