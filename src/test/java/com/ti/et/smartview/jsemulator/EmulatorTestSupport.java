/*
 * Test helper that starts the JavaFX toolkit once per JVM and serves as the ITIEmulatorApp host
 * for the emulator and the Python manager. startEmulator sets up the factory for an 84CE, creates
 * the emulator, links it to the host both ways, starts it and waits for loading to finish. Static
 * helpers poll a condition, type keys and read the screen text through a debug command. Each host
 * gets its own temporary preferences folder.
 */
package com.ti.et.smartview.jsemulator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.et.smartview.exports.IMetadata;
import com.ti.et.smartview.exports.ITIEmulatorApp;
import com.ti.et.smartview.exports.ITIStateFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Starts the FX toolkit, and the emulator the way the example host joins it.
 */
public final class EmulatorTestSupport implements ITIEmulatorApp {

	/**
	 * Set only by startEmulator; a host from host() leaves it null, and currentEmuSupports82Py
	 * then answers false.
	 */
	private JSEmulator emulator;
	private final String preferencesFolder;

	private EmulatorTestSupport() {
		try {
			// A new folder for each host keeps files written by one test out of the next.
			preferencesFolder = Files.createTempDirectory("prefs").toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void startFx() {
		try {
			// Platform.startup throws IllegalStateException if the toolkit already runs, and
			// turning implicit exit off keeps it alive when no window is open, so later tests can
			// reuse it.
			Platform.startup(() -> Platform.setImplicitExit(false));
		} catch (IllegalStateException alreadyStarted) {
			// started by an earlier test
		}
	}

	/** A host with a preferences folder of its own and no emulator. */
	public static ITIEmulatorApp host() {
		return new EmulatorTestSupport();
	}

	public static JSEmulator startEmulator(JSEmulatorFactory factory) {
		startFx();
		EmulatorTestSupport host = new EmulatorTestSupport();
		factory.init(JSEmulator.EMU_CODE_84CE, "Emulator", false, true);
		host.emulator = (JSEmulator) factory.createEmulator();
		host.emulator.setHostApplication(host);
		host.emulator.start();
		host.emulator.getEmulatorView();
		waitFor(host.emulator::isEmulatorFinishLoading);
		return host.emulator;
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		// Polls every 50 ms for up to 20 seconds. The condition is checked once more after the
		// loop, so it fails with a message and does not end silently.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// Restores the interrupt status for the caller.
				Thread.currentThread().interrupt();
			}
		}
		assertTrue(condition.getAsBoolean(), "condition not met in time");
	}

	public static KeyEvent keyEvent(KeyCode code, boolean shift) {
		// Shift is the only modifier that can be set; control, alt and meta stay false.
		return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, false, false, false);
	}

	/** Presses and releases each key as the PC keyboard would. */
	public static void type(JSEmulator emulator, KeyCode... codes) {
		for (KeyCode code : codes) {
			// A key the emulator does not handle makes keyPressed return false, which fails the
			// helper. The release event is built without shift.
			assertTrue(emulator.keyPressed(keyEvent(code, false)), code + " pressed");
			emulator.keyReleased(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, false, false, false));
		}
	}

	public static String screenText(JSEmulator emulator) {
		// The text is read by evaluating a script in the emulator page.
		return emulator.getEmulatorView().sendDebugCommand("calc_instance.screenText()");
	}

	@Override
	public String getApplicationPreferencesFolder() {
		return preferencesFolder;
	}

	@Override
	public boolean currentEmuSupports82Py() {
		return emulator != null && emulator.is82PyEmulator();
	}

	@Override
	public ITIStateFile getCurrentState() {
		return null;
	}

	@Override
	public IMetadata getMetadata() {
		return field -> emulator.getMetadataInfo().get(field);
	}
}
