/*
 * Tests how JSLargeScreenView and JSMultiviewItem turn integer frames into pixels. View work runs
 * on the FX thread through onFx, which posts a FutureTask and blocks until it returns. A frame's
 * outer array is indexed by column: FRAME[1][0] is the pixel at x 1, y 0. Expected colors follow
 * from RGB565, with each channel scaled down to 8 bits.
 */
package com.ti.et.smartview.jsemulator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.image.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * How the large screen view and the multiview items turn raw frames into pixels.
 */
class JSLargeScreenViewTest {

	/** 0xF800 is red from the color cache, 0x8410 is decoded. */
	private static final int[][] FRAME = { { 0xF800 }, { 0x8410 } };

	@BeforeAll
	static void startFx() {
		EmulatorTestSupport.startFx();
	}

	private static <T> T onFx(Callable<T> work) throws Exception {
		FutureTask<T> task = new FutureTask<>(work);
		Platform.runLater(task);
		// get blocks the test thread until the FX thread has run the work, and rethrows any
		// failure wrapped in an ExecutionException.
		return task.get();
	}

	private static JSLargeScreenView view() throws Exception {
		return onFx(() -> {
			JSLargeScreenView view = new JSLargeScreenView();
			view.init();
			// The settings make a 2 by 1 screen in bit mode 1, matching FRAME.
			view.setDisplaySettings(new DisplaySettings(2, 1, 1, "#FFFFFF", "#000000", 1));
			return view;
		});
	}

	@Test
	void nothingToCaptureBeforeTheFirstFrame() throws Exception {
		JSLargeScreenView view = view();
		assertNull(onFx(view::getDraggableImage));
		// Before the first drawScreen there is no image, and the data array is empty.
		assertEquals(0, onFx(view::getLastImageDataArray).length);
	}

	@Test
	void rgb565FramesAreDecoded() throws Exception {
		JSLargeScreenView view = view();
		Image image = onFx(() -> {
			view.drawScreen(FRAME);
			return view.getDraggableImage();
		});
		assertEquals(0xffff0000, image.getPixelReader().getArgb(0, 0));
		// 0x8410 splits into red 16, green 32 and blue 16. Scaled by 255/31, 255/63 and 255/31 and
		// truncated, these give 131, 129 and 131, which is 0x838183.
		assertEquals(0xff838183, image.getPixelReader().getArgb(1, 0));
		// The PNG is base64-encoded, and iVBOR is how the PNG signature begins in base64.
		assertTrue(onFx(view::getLastARGBDataAsString).startsWith("2,1,iVBOR"), "width, height, then the PNG");
	}

	@Test
	void newSettingsPaintTheNextFrame() throws Exception {
		JSLargeScreenView view = view();
		int[] painted = onFx(() -> {
			// Applying new settings and resizing before drawing makes the canvas 2 by 2. Column 0
			// is red and column 1 is gray, so the bottom row read here shows both colors.
			view.setDisplaySettings(new DisplaySettings(2, 2, 1, "#FFFFFF", "#000000", 1));
			view.resize(2, 2);
			view.drawScreen(new int[][] { { 0xF800, 0xF800 }, { 0x8410, 0x8410 } });
			Image shot = view.lookup("#canvasEmulatorLargeDisplay").snapshot(null, null);
			return new int[] { shot.getPixelReader().getArgb(0, 1), shot.getPixelReader().getArgb(1, 1) };
		});
		assertArrayEquals(new int[] { 0xffff0000, 0xff838183 }, painted);
	}

	@Test
	void multiviewItemsDrawTheirData() {
		JSMultiviewItem rgb = new JSMultiviewItem(3, FRAME, new DisplaySettings(2, 1, 1, "#FFFFFF", "#000000", 1));
		assertEquals(0xffff0000, rgb.getImage().getPixelReader().getArgb(0, 0));
		assertEquals(0xff838183, rgb.getImage().getPixelReader().getArgb(1, 0));
		// The AWT image carries the same pixels as the FX image.
		BufferedImage awt = (BufferedImage) rgb.getAWTImage();
		assertArrayEquals(new int[] { 2, 1, 0xff838183 }, new int[] { awt.getWidth(), awt.getHeight(), awt.getRGB(1, 0) });
		// two bits a cell, the most significant bit leftmost
		JSMultiviewItem bits = new JSMultiviewItem(4, new int[][] { { 2 } }, new DisplaySettings(1, 1, 1, "#FFFFFF", "#000000", 2));
		// 2 is binary 10, so the left pixel has its bit set and is drawn black, and the right
		// pixel is clear and drawn white.
		assertArrayEquals(new int[] { 0xff000000, 0xffffffff },
				new int[] { bits.getImage().getPixelReader().getArgb(0, 0), bits.getImage().getPixelReader().getArgb(1, 0) });
	}
}
