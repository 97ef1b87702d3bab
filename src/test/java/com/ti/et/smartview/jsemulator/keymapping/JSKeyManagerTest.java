/*
 * Checks that JSKeyManager turns a pressed JavaFX KeyEvent into a calculator key code string, or
 * null, after init loads a resource bundle for one model. Checks also that the key-history config
 * and each image it names can be read. Each manager is created and given its bundle before
 * getKeyCode is called.
 */
package com.ti.et.smartview.jsemulator.keymapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.ListResourceBundle;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;

class JSKeyManagerTest {

	/**
	 * Alt and meta are always false and the character and text are empty, so only the key and the
	 * shift and control flags change the lookup.
	 */
	private static KeyEvent press(KeyCode code, boolean shift, boolean control) {
		return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, control, false, false);
	}

	@Test
	void shippedKeymapMatchesModifiersExactly() {
		JSKeyManager keys = new JSKeyManager();
		keys.init(ResourceBundle.getBundle("com.ti.et.smartview.jsemulator.keymapping.keymap"), "TI84CE");
		// The same key gives three results, "28", "13" and null, so the mapping must match the
		// full modifier set and not just the key.
		assertEquals("28", keys.getKeyCode(press(KeyCode.DIGIT8, false, false)));
		assertEquals("13", keys.getKeyCode(press(KeyCode.DIGIT8, true, false)));
		assertNull(keys.getKeyCode(press(KeyCode.DIGIT8, false, true)));
		assertNull(keys.getKeyCode(press(KeyCode.Q, false, false)));
	}

	@Test
	void otherModelsAndBadEntriesAreNotMapped() {
		JSKeyManager keys = new JSKeyManager();
		keys.init(new ListResourceBundle() {
			@Override
			protected Object[][] getContents() {
				return new Object[][] { { "M.SHIFTKEY", "99,SHIFT" }, { "M.BAD", "98,NOKEY" }, { "M.SHORT", "97" },
						{ "N.A", "96,A" }, { "M.CTRLA", "95,A+CONTROL" } };
			}
		}, "M");
		// A real Shift press reports shift as true, and entry "99,SHIFT" must still match it.
		assertEquals("99", keys.getKeyCode(press(KeyCode.SHIFT, true, false)));
		assertEquals("95", keys.getKeyCode(press(KeyCode.A, false, true)));
		assertNull(keys.getKeyCode(press(KeyCode.A, false, false)));
	}

	@Test
	void keyPressHistoryResourcesExist() throws Exception {
		JSKeyPressHistory history = new JSKeyPressHistory();
		Properties images = new Properties();
		try (InputStream config = new URL(history.getKeyHistoryConfigFileLocation()).openStream()) {
			images.load(config);
		}
		assertTrue(images.containsKey("ENTER"));
		for (Object image : images.values()) {
			try (InputStream in = new URL(history.getImagesLocation() + image).openStream()) {
				// A first byte of at least 0 shows that the image file exists and is not empty.
				assertTrue(in.read() >= 0);
			}
		}
	}
}
