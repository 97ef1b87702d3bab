/*
 * Checks the JSSkinManager queries after init loads a bundle: background colours, skin ids, the
 * default skin, the theme-switch script and theme names.
 */
package com.ti.et.smartview.jsemulator.skins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class JSSkinManagerTest {

	/**
	 * Every query needs init to have run first, so each test builds its manager here.
	 */
	private static JSSkinManager manager(ResourceBundle bundle) {
		JSSkinManager manager = new JSSkinManager();
		manager.init(bundle);
		return manager;
	}

	@Test
	void backgroundColorFallsBackToWhite() {
		JSSkinManager manager = manager(new ListResourceBundle() {
			@Override
			protected Object[][] getContents() {
				return new Object[][] { { "a_background_color", "#123456" }, { "a_background_color_nodisplay", "" } };
			}
		});
		assertEquals("#123456", manager.getBGColor("a", false));
		// For "a" with true, the bundle value is empty and the result is white. An unknown id also
		// gives white.
		assertEquals("#FFFFFF", manager.getBGColor("a", true));
		assertEquals("#FFFFFF", manager.getBGColor("missing", false));
	}

	@Test
	void themeScriptComesFromTheShippedBundle() {
		JSSkinManager manager = manager(ResourceBundle.getBundle("com.ti.et.smartview.jsemulator.faceplate"));
		assertArrayEquals(new String[] { "black", "blue", "pink" }, manager.getSkinIds());
		assertEquals("black", manager.getDefaultSkin());
		// The script puts the skin id in quotes and passes the flag as a literal.
		assertEquals("calc_instance.switchTheme('blue',true)", manager.generateSwitchFaceplateScript("blue", true));
		assertEquals("#A9C4E8", manager.getBGColor("blue", true));
	}

	@Test
	void emptyThemeNameFallsBackToTheDefaultFaceplate() {
		JSSkinManager manager = manager(new ListResourceBundle() {
			@Override
			protected Object[][] getContents() {
				return new Object[][] { { "default_faceplate", "a" }, { "a_name", "Alpha" }, { "b_name", "" } };
			}
		});
		// "b_name" is empty, so the name comes from default_faceplate "a": "Alpha" is returned in
		// lower case.
		assertEquals("alpha", manager.getThemeName("b"));
	}
}
