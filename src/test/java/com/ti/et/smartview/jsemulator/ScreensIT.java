/*
 * Tests the engine's frames as screen captures, as PNG data from the large screen view, and as
 * multiview items sent to listeners. One emulator serves the class, started once with its screen
 * cleared and killed after all tests. Screen changes are checked by counting black pixels or by
 * comparing images with the capture, not against fixed images.
 */
package com.ti.et.smartview.jsemulator;

import static com.ti.et.smartview.jsemulator.EmulatorTestSupport.startEmulator;
import static com.ti.et.smartview.jsemulator.EmulatorTestSupport.type;
import static com.ti.et.smartview.jsemulator.EmulatorTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ti.et.smartview.exports.IPluginListener;
import com.ti.et.smartview.exports.ITIMultiviewItem;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The engine's frames on the large screen view, in screen captures and in multiview items.
 */
class ScreensIT {

	private static final JSEmulatorFactory factory = new JSEmulatorFactory();
	private static JSEmulator emulator;

	@BeforeAll
	static void start() {
		emulator = startEmulator(factory);
		type(emulator, KeyCode.DELETE, KeyCode.DELETE);
	}

	@AfterAll
	static void kill() {
		factory.killEmulator();
	}

	/**
	 * Copies the whole image into an ARGB array row by row, with the image width as the row
	 * stride.
	 */
	private static int[] argb(Image image) {
		int width = (int) image.getWidth();
		int height = (int) image.getHeight();
		int[] pixels = new int[width * height];
		image.getPixelReader().getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), pixels, 0, width);
		return pixels;
	}

	private static long darkPixels(int[] pixels) {
		// A pixel counts as dark only when its RGB is exactly zero, whatever its alpha.
		return java.util.Arrays.stream(pixels).filter(p -> (p & 0xffffff) == 0).count();
	}

	@Test
	void captureShowsTypedKeys() {
		int[] before = argb(emulator.getScreenCapture().getImage());
		type(emulator, KeyCode.DIGIT8, KeyCode.DIGIT8);
		int[] after = argb(emulator.getScreenCapture().getImage());
		// The capture is 320 by 240 pixels.
		assertEquals(320 * 240, after.length);
		assertTrue(darkPixels(after) > darkPixels(before));
	}

	@Test
	void framesReachTheLargeScreenView() throws Exception {
		type(emulator, KeyCode.DELETE, KeyCode.DELETE, KeyCode.DIGIT8);
		JSLargeScreenView largeScreenView = (JSLargeScreenView) emulator.getLargeScreenView();
		// getLastARGBDataAsString runs on the FX thread, so it is posted there and its result
		// awaited.
		FutureTask<String> drag = new FutureTask<>(largeScreenView::getLastARGBDataAsString);
		Platform.runLater(drag);
		// Base64 never contains a comma, so the split gives exactly the width, the height and the
		// PNG data.
		String[] parts = drag.get().split(",");
		assertEquals("320", parts[0]);
		assertEquals("240", parts[1]);
		BufferedImage png = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(parts[2])));
		// The point at 300, 200 lies in the blank area and is white.
		assertEquals(0xffffffff, png.getRGB(300, 200));
		assertEquals(0xff000000, png.getRGB(2, 14), "top of the 8 on the first text row");
	}

	@Test
	void multiviewItemsGoToRegisteredListeners() {
		type(emulator, KeyCode.DIGIT7);
		List<List<ITIMultiviewItem>> received = new CopyOnWriteArrayList<>();
		List<List<ITIMultiviewItem>> unregistered = new CopyOnWriteArrayList<>();
		// A listener that is registered and then removed must receive nothing, while the one that
		// stays registered gets the items.
		IPluginListener removed = unregistered::add;
		emulator.registerBrowserListener(removed);
		emulator.registerBrowserListener(received::add);
		emulator.unregisterBrowserListener(removed);
		// Items are delivered later, not during the call, hence the wait.
		assertTrue(emulator.getMultiviewItems("true"));
		waitFor(() -> !received.isEmpty());
		assertTrue(unregistered.isEmpty());
		ITIMultiviewItem item = received.get(0).get(0);
		// The first item's image matches the current screen capture pixel for pixel.
		assertArrayEquals(argb(emulator.getScreenCapture().getImage()), argb(item.getImage()));

		emulator.setMultiviewShutdownSignal();
		// After the shutdown signal the request returns false and nothing more is delivered, so
		// the one list received before is all there is.
		assertFalse(emulator.getMultiviewItems("true"));
		assertEquals(1, received.size());
	}
}
