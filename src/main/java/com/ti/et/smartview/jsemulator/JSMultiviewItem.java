package com.ti.et.smartview.jsemulator;

import com.ti.et.smartview.exports.ITIMultiviewItem;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * Single image on multiview.
 *
 *
 */
public class JSMultiviewItem implements ITIMultiviewItem {
	/** ID for this item. */
	private int itemId;

	/** Image. */
	private Image image;

	/** Logger. */
	private static Logger logger = Logger.getLogger(JSMultiviewItem.class.getSimpleName());

	/** Raw data associated to the image. */
	private int[][] rawData;

	/** Canvas used for drawing. */
	private Canvas canvas;

	/** Display settings. */
	private DisplaySettings settings;

	/** Image is up to date. */
	private boolean upToDate;

	/** Temporary image to convert the canvas to. */
	private WritableImage snapshotImage;

	/** The generated AWT image. */
	private BufferedImage awtImage;

	/**
	 * Constructor.
	 * 
	 * @param indexNumber
	 *            ID for this item
	 * @param pixelsData
	 *            Raw data for this item
	 * @param displaySettings
	 *            the settings used to interpret the data and the bit mode
	 */
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2")
	public JSMultiviewItem(int indexNumber, int[][] pixelsData,
			DisplaySettings displaySettings) {
		this.itemId = indexNumber;
		// The array is kept, not copied, so later changes by the caller show up in
		// getRawImageData.
		this.rawData = pixelsData;
		this.settings = displaySettings;
		this.canvas = new Canvas(settings.getPixelsWide(),
				settings.getPixelsHeight());
		snapshotImage = new WritableImage(settings.getPixelsWide(),
				settings.getPixelsHeight());
		// Rendering runs on the FX thread, so this constructor must not be called on that thread
		// or it waits out the timeout and the image is null.
		this.image = renderFromData(pixelsData);
	}

	/**
	 * Render the content of the stream.
	 * 
	 * @param pixelsData
	 *            byte array containing the raw data
	 * @return image that needs to be drawn
	 */
	private Image renderFromData(int[][] pixelsData) {
		// The flag is set before rendering and stays true even if rendering fails or times out.
		this.upToDate = true;
		return renderOnFxThread(pixelsData);
	}

	@Override
	public int getId() {
		return this.itemId;
	}

	@Override
	public Image getImage() {
		return this.image;
	}

	@Override
	@SuppressFBWarnings(value = "EI_EXPOSE_REP")
	public int[][] getRawImageData() {
		return this.rawData;
	}

	@Override
	public java.awt.Image getAWTImage() {
		return this.awtImage;
	}
	
	/**
	 * Callable to be used to render.
	 * 
	 */
	private class RetrieveImageFromRawDataCallable implements
			Callable<Image> {
		/**
		 * Raw data to render.
		 */
		private int[][] rawDataArray;
		
		/**
		 * Set the raw data to render.
		 * 
		 * @param array the raw data to render.
		 */
		public void setData(int[][] array) {
			this.rawDataArray = array;
		}
		
		@Override
		public Image call() throws Exception {
			// Runs on the FX thread; the canvas and snapshot buffer are shared by every render of
			// this item.
			drawRawData(rawDataArray, canvas);
			Image snapshot = canvas.snapshot(new SnapshotParameters(), snapshotImage);
			awtImage = SwingFXUtils.fromFXImage(snapshot, awtImage);
			return snapshot;
		}

	}

	/**
	 * Callable use to render the image.
	 */
	private RetrieveImageFromRawDataCallable renderTask = new RetrieveImageFromRawDataCallable();
	
	/**
	 * Rendering of the content on the FX thread.
	 * 
	 * @param rawData
	 *            Raw data array to draw
	 * @return the image as a JavaFx Image
	 */
	private Image renderOnFxThread(int[][] rawData) {
		Image img = null;
		// There is a single task object, so overlapping calls overwrite each other's data before
		// the FX thread runs it.
		renderTask.setData(rawData);
		FutureTask<Image> futureImage;

		Platform.runLater(futureImage = new FutureTask<>(renderTask));

		try {
			// Waits at most one second for the FX thread; on timeout or failure null is returned
			// and the task may still run later.
			img = futureImage.get(1, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException e) {
			logger.log(Level.SEVERE, "Could not retrieve image", e);
		} catch (TimeoutException e) {
			logger.log(Level.SEVERE, " Timeout when trying to get the image",
					e);
		}

		return img;
	}

	/**
	 * Use the raw data calculated and convert it into pixel information drawn on
	 * the supplied Canvas.
	 * 
	 * @param data
	 *            Raw pixel data
	 * @param c
	 *            Canvas object to draw in
	 */
	private void drawRawData(int[][] data, Canvas c) {
		if (this.settings.getBitMode() == 1) {
			int rows = this.settings.getRows();
			int cols = this.settings.getColumns();
			int pixelSize = this.settings.getPixelsPerProcessor();
			GraphicsContext gc = c.getGraphicsContext2D();

			Color color = null;
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					// RGB565 is decoded here without the cache or color overrides used by the
					// large screen view.
					int val = data[i][j];
					color = Color.rgb(((val & 0xf800) >> 11) * 255 / 31,
							((val & 0x07e0) >> 5) * 255 / 63,
							(val & 0x001f) * 255 / 31);

					gc.setFill(color);
					// As in the large view, the row goes on x and the column on y.
					gc.fillRect(i, j, pixelSize, pixelSize);
				}
			}
		} else {
			int rows = this.settings.getRows();
			int columns = this.settings.getColumns();
			int bitmode = this.settings.getBitMode();
			int pixelSize = this.settings.getPixelsPerProcessor();
			Color fgColor = this.settings.getJavaFgColor();
			Color bgColor = this.settings.getJavaBgColor();
			GraphicsContext gc = c.getGraphicsContext2D();
			int value;

			for (int col = 0; col < columns; col++) {
				for (int row = 0; row < rows; row++) {
					value = data[row][col];

					// Each entry draws bitMode pixels left to right, most significant bit first,
					// starting at x = col * bitmode.
					int win = col * bitmode;
					int mask = 1;

					for (int bit_index = bitmode - 1; bit_index >= 0; bit_index--) {
						// a set bit is drawn in the foreground color, a cleared bit in the background color
						if (((value >>> bit_index) & mask) == 1) {
							gc.setFill(fgColor);
						} else {
							gc.setFill(bgColor);
						}

						int xLoc = pixelSize * win;
						int yLoc = pixelSize * row;
						gc.fillRect(xLoc, yLoc, pixelSize, pixelSize);

						// move to the next bit
						// move to the next window
						win++;
					}
				}
			}
		}

	}

	/**
	 * Set the new raw data and render it.
	 * 
	 * @param rawData
	 *            Raw data array to display
	 */
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2")
	public void setPixels(int [][] rawData) {
		this.rawData = rawData;
		image = renderFromData(rawData);
	}

	/**
	 * Is the image already drawn?
	 * 
	 * @return true if drawn
	 */
	public boolean isUpToDate() {
		return upToDate;
	}
	
	/**
	 * Sets the upToDate flag.
	 * 
	 * @param upToDate Up to date flag
	 */
	public void setUpToDate(boolean upToDate) {
		this.upToDate = upToDate;
	}

}
