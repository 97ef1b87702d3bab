/*
 * Checks, for four bit modes, the pixel width and height DisplaySettings reports when it is built
 * from the same 24 by 16 values, with only the last constructor argument changing.
 */
package com.ti.et.smartview.jsemulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DisplaySettingsTest {

	@ParameterizedTest
	@CsvSource({ "1, 24, 16", "3, 384, 32", "4, 32, 384", "2, 64, 48" })
	void sizeFollowsTheBitMode(int bitMode, int wide, int high) {
		// With these inputs mode 1 reports 24 by 16 unchanged, and mode 4 reports mode 3's 384 and
		// 32 swapped.
		DisplaySettings settings = new DisplaySettings(24, 16, 2, "#FFFFFF", "#000000", bitMode);
		assertEquals(wide, settings.getPixelsWide());
		assertEquals(high, settings.getPixelsHeight());
	}
}
