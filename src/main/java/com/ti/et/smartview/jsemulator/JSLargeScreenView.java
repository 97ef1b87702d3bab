package com.ti.et.smartview.jsemulator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.EventHandler;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.embed.swing.SwingFXUtils;

import javax.imageio.ImageIO;

/**
 * Generic Class for screen drawing. This class can be used as a Node. It
 * manages its own container.
 *
 */
public class JSLargeScreenView extends Pane {

	/** Canvas used to draw image. **/
	private Canvas displayCanvas = null;

	/** Display settings used. **/
	private DisplaySettings displaySettings;

	/** My logger. **/
	private static Logger logger = Logger.getLogger(JSLargeScreenView.class.getSimpleName());

	/** Image format. **/
	private static String imageFormat = "png";

	/** Last values drawn. **/
	private int[][] previousData = null;

	/** Temp image used to retrieve a snapshot. **/
	private WritableImage snapshotImage;

	/** Offscreen canvas. **/
	private Canvas offscreenCanvas;

	/** Scale currently applied to the canvas. **/
	private double appliedScale;

	/** Current fit scale. **/
	private double fitScale;

	/** Complete redraw needed. **/
	private boolean fullRedraw = true;

	/** Container. **/
	private VBox container = new VBox();

	/** Data format for ITIImage formated data. **/
	private static DataFormat tiImageDataFormat;

	/** When set, frames are only recorded, not painted. **/
	private boolean noRefresh;

	/** Color bean cache. **/
	private HashMap<Integer, Color> colorCache = new HashMap<Integer, Color>();

	/** Shadow effect. **/
	private DropShadow dropShadow = new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.3), 5.0, 0, 0, 1.0);

	/** AWT based buffer image. **/
	private BufferedImage awtBuffer;

	/**
	 * Initializes drag and drop format information.
	 */
	static {
		// DataFormat instances are registered globally, and constructing a second one with the
		// same identifier throws, so an existing registration is reused when present.
		DataFormat testFormat = DataFormat.lookupMimeType("com.ti.et.smartview.exports.ITIImage");

		if (testFormat == null) {
			tiImageDataFormat = new DataFormat("com.ti.et.smartview.exports.ITIImage");
		} else {
			tiImageDataFormat = DataFormat.lookupMimeType("com.ti.et.smartview.exports.ITIImage");
		}
	}

	/**
	 * Constructor.
	 */
	public JSLargeScreenView() {
		super();
	}

	/**
	 * Setter for the display settings.
	 *
	 * @param displaySettings display configuration of the screen
	 */
	public void setDisplaySettings(DisplaySettings displaySettings) {
		this.displaySettings = displaySettings;

		if (this.displaySettings != null) {
			logger.log(Level.INFO, "creating canvas " + displaySettings.getPixelsWide() + " x "
					+ displaySettings.getPixelsHeight() + " @" + displaySettings.getPixelsPerProcessor());

			// The canvas is sized in device pixels; fitting it to the pane is done later by
			// scaling in drawScreen, not by resizing the canvas.
			displayCanvas = new Canvas(displaySettings.getPixelsWide(), displaySettings.getPixelsHeight());
			displayCanvas.setId("canvasEmulatorLargeDisplay");

			// Clearing first keeps repeated calls from stacking old frames and canvases inside the
			// container.
			container.getChildren().clear();

			// This rectangle is the hover frame; it is unmanaged so the VBox does not lay it out
			// above the canvas, and its position comes only from the listener below.
			final Rectangle rec = new Rectangle(0, 0, Color.TRANSPARENT);
			rec.setStroke(Color.TRANSPARENT);
			rec.setStrokeWidth(2);
            rec.setManaged(false);
			displayCanvas.boundsInParentProperty().addListener(
					(obs, oldB, newB) -> {
							// The frame tracks the canvas bounds including scale and translation,
							// with a 6 pixel margin on every side, so a 100 x 50 bounds gives a
							// 112 x 62 frame.
							rec.setLayoutX(displayCanvas.getBoundsInParent().getMinX() - 6);
							rec.setLayoutY(displayCanvas.getBoundsInParent().getMinY() - 6);
							rec.setWidth(displayCanvas.getBoundsInParent().getWidth() + 12);
							rec.setHeight(displayCanvas.getBoundsInParent().getHeight() + 12);
					});

			// Hovering swaps the shadow for the grey frame; leaving restores the shadow and hides
			// the frame.
			displayCanvas.setOnMouseEntered((e) -> {
				rec.setStroke(Color.rgb(0x97, 0x97, 0x97));
				displayCanvas.setEffect(null);
			});

			displayCanvas.setOnMouseExited((e) -> {
				rec.setStroke(Color.TRANSPARENT);
				displayCanvas.setEffect(dropShadow);
			});

			container.getChildren().add(rec);
			container.getChildren().add(displayCanvas);

			// The container is added once; later calls refill it, and the new canvas starts from a
			// fresh frame and scale.
			if (!this.getChildren().contains(container)) {
				this.getChildren().add(container);
			}
			previousData = null;
			fullRedraw = true;
			appliedScale = 0;

			// The offscreen canvas and snapshot buffer share the display size so captures happen
			// at native resolution, independent of the on-screen scale.
			offscreenCanvas = new Canvas(this.displaySettings.getPixelsWide(), this.displaySettings.getPixelsHeight());
			snapshotImage = new WritableImage(this.displaySettings.getPixelsWide(), this.displaySettings.getPixelsHeight());
		}
	}

	/**
	 * Display settings used currently.
	 *
	 * @return the displaySettings
	 */
	public DisplaySettings getDisplaySettings() {
		return displaySettings;
	}
	
	/**
	 * Setup the container.
	 */
	public void init() {
		container.setId("canvasContainer");
		container.setEffect(dropShadow);

		// One drag offers three forms of the current screen: a JavaFX image, a temporary PNG file
		// and the width,height,base64 string in the custom format.
		this.setOnDragDetected(new EventHandler<MouseEvent>() {
			@Override
			public final void handle(MouseEvent event) {
				Dragboard db = startDragAndDrop(TransferMode.COPY);

				db.clear();
				ClipboardContent content = new ClipboardContent();
				List<File> fileList = new ArrayList<File>();
				Image imgToDrag = getDraggableImage();
				File fileToDrag = getDraggableFile();
				if (imgToDrag == null || fileToDrag == null) {
					// nothing drawn yet, so there is nothing to drag
					return;
				}

				content.put(DataFormat.IMAGE, imgToDrag);
				fileList.add(fileToDrag);
				content.putFiles(fileList);
				content.put(getTIImageDataFormat(), getLastARGBDataAsString());
				db.setContent(content);

				event.consume();
			}
		});

		// setup color map cache
		this.colorCache.put(0x07FF, Color.CYAN);
		this.colorCache.put(0x001f, Color.BLUE);
		this.colorCache.put(0xf800, Color.RED);
		this.colorCache.put(0x0000, Color.BLACK);
		this.colorCache.put(0xf81f, Color.MAGENTA);
		this.colorCache.put(0x04e0, Color.rgb(0, 0x9f, 0));
		this.colorCache.put(0xfc64, Color.rgb(0xff, 0x8d, 0x20));
		this.colorCache.put(0xb100, Color.rgb(180, 0x20, 0));
		this.colorCache.put(0x0010, Color.rgb(0, 0, 0x83));
		this.colorCache.put(0x049F, Color.rgb(0, 0x91, 0xff));
		this.colorCache.put(0xffe0, Color.YELLOW);
		this.colorCache.put(0xffff, Color.WHITE);
		this.colorCache.put(0xe71c, Color.rgb(230, 226, 230));
		this.colorCache.put(0xc618, Color.rgb(197, 194, 197));
		this.colorCache.put(0x8c51, Color.rgb(139, 137, 139));
		this.colorCache.put(0x52aa, Color.rgb(82, 85, 82));
		this.colorCache.put(0xbf59, Color.rgb(189, 234, 205));
		this.colorCache.put(0x6f1f, Color.rgb(106, 226, 255));
	}

	/**
	 * Get the image that can be used as an argument in the startDragAndDrop
	 * method.
	 *
	 * @return the image that is currently on display
	 */
	public Image getDraggableImage() {
		// return the content of our screen on display at the current time
		return captureImage();
	}

	/**
	 * Get the a temporary file that can be used as an argument in the
	 * startDragAndDrop method.
	 *
	 * @return the file with the content of our screen on display at the current
	 *         time
	 */
	public File getDraggableFile() {
		File tempFileImage = null;

		try {
			Image imageFX = captureImage();
			if (imageFX != null) {
				// awtBuffer is passed as the target to reuse; fromFXImage may return a new image
				// when it is null or does not fit.
				BufferedImage bi = SwingFXUtils.fromFXImage(imageFX, awtBuffer);
				if (bi != null) {
					// create a temporary file
					tempFileImage = File.createTempFile("tismartview", "." + imageFormat);
					// write the content of the buffer to the file
					ImageIO.write(bi, imageFormat, tempFileImage);

					// mark them as temporary
					tempFileImage.deleteOnExit();
				}
			}

		} catch (Exception e) {
			// Any failure yields null rather than a partial file, so callers must handle a null
			// file.
			logger.log(Level.SEVERE, "Error creating draggable content", e);
			// If anything goes wrong
			tempFileImage = null;
		}

		// return the temp file
		return tempFileImage;
	}

	/**
	 * Get last image data array.
	 *
	 * @return the byte array of the raw image data
	 */
	public byte[] getLastImageDataArray() {

		// Returns an empty array when nothing has been drawn yet or encoding fails, and null if
		// conversion returns no BufferedImage.
		byte[] lastImage = null;

		// Return the array getBytes from the buffer
		try {
			Image imageFX = captureImage();
			if (imageFX != null) {
				BufferedImage bi = SwingFXUtils.fromFXImage(imageFX, awtBuffer);

				if (bi != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ImageIO.write(bi, imageFormat, baos);
					lastImage = baos.toByteArray();
				}
			} else {
				lastImage = new byte[0];
			}
		} catch (IOException e) {
			logger.severe("Error while retrieving images from screen");
			lastImage = new byte[0];
		}
		return lastImage;
	}

	/**
	 * Captures the last drawn data as an image.
	 *
	 * @return a capture of the image
	 */
	private Image captureImage() {
		WritableImage imageFX = null;

		// Forcing a full redraw makes the incremental draw routines repaint every cell on the
		// offscreen canvas, not only cells that changed since the last frame.
		this.fullRedraw = true;

		if (this.previousData != null) {
			// Redraws from previousData, the last frame drawn, which these routines also update,
			// so this capture is the same frame again.
			drawByBitMode(this.previousData, this.offscreenCanvas, true);

			imageFX = this.offscreenCanvas.snapshot(new SnapshotParameters(), this.snapshotImage);
		} else {
			// Before the first drawScreen there is nothing to capture, and null is returned.
			logger.info("Screen is not ready to capture yet");
		}

		return imageFX;
	}

	/**
	 * Get last ARGB data.
	 *
	 * @return string with the contents to a base64 string
	 */
	public String getLastARGBDataAsString() {
		// Requires display settings to be set; the PNG bytes are prefixed with width and height,
		// for example "320,240," followed by the base64 text.
		return this.displaySettings.getPixelsWide() + "," + this.displaySettings.getPixelsHeight() + ","
				+ Base64.getEncoder().encodeToString(getLastImageDataArray());
	}

	/**
	 * Get the TI image DataFormat.
	 *
	 * @return the ITI image format
	 */
	public DataFormat getTIImageDataFormat() {
		return JSLargeScreenView.tiImageDataFormat;
	}

	/**
	 * The data arrives as raw data, need to unpack them before drawing. Sets the
	 * color based on the values.
	 *
	 * @param data
	 *            Array of pixel values to draw.
	 * @param c
	 *            The canvas.
	 */
	private void drawBytePacked(int[][] data, Canvas c) {
		GraphicsContext gc = c.getGraphicsContext2D();
		Color fgColor = this.displaySettings.getJavaFgColor();
		Color bgColor = this.displaySettings.getJavaBgColor();
		int pixelSize = this.displaySettings.getPixelsPerProcessor();

		int pWide = this.displaySettings.getPixelsWide();
		int pHeight = this.displaySettings.getPixelsHeight();
		int rows = this.displaySettings.getRows();
		int cols = this.displaySettings.getColumns();

		// previousData is allocated once from the first frame's dimensions; later frames are
		// assumed to have the same shape.
		if ((this.previousData == null) && (data.length > 0) && (data[0] != null)) {
			this.previousData = new int[data.length][data[0].length];
		}

		for (int i = 0; i < data.length; i++) {
			// Every row is copied using the length of row 0, so all rows must be at least that
			// long.
			System.arraycopy(data[i], 0, this.previousData[i], 0, data[0].length);
		}

		gc.setFill(bgColor);
		gc.fillRect(0, 0, pWide, pHeight);
		gc.setFill(fgColor);

		int value = 0;
		int mask = 0;

		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				// Data is indexed as [row][col], and each row entry covers 8 horizontal pixels, so
				// x is row*8 plus the bit index.
				value = data[row][col];
				mask = 1;

				for (int i = 0; i < 8; i++) {
					// a set bit is drawn in the background color, a cleared bit in the foreground color
					if (((value >> i) & mask) == 1) {
						gc.setFill(bgColor);
					} else {
						gc.setFill(fgColor);
					}

					// Bit 0 is the leftmost pixel of each group of 8, at x = (row*8 + 0) *
					// pixelSize.
					gc.fillRect(((row << 3) + i) * pixelSize, col * pixelSize, pixelSize, pixelSize);
				}
			}
		}
	}

	/**
	 * The data arrives as raw data, need to unpack them before drawing. Sets the
	 * color based on the values.
	 *
	 * @param data
	 *            Array of pixel values to draw.
	 * @param c
	 *            The canvas.
	 */
	private void drawBytePackedVertical(int[][] data, Canvas c) {
		// Same packing as drawBytePacked, but each entry spans 8 vertical pixels and the colors
		// are swapped: the fill is foreground and set bits paint background.
		GraphicsContext gc = c.getGraphicsContext2D();
		Color fgColor = this.displaySettings.getJavaFgColor();
		Color bgColor = this.displaySettings.getJavaBgColor();
		int pixelSize = this.displaySettings.getPixelsPerProcessor();

		int pWide = this.displaySettings.getPixelsWide();
		int pHeight = this.displaySettings.getPixelsHeight();
		int rows = this.displaySettings.getRows();
		int cols = this.displaySettings.getColumns();

		if ((this.previousData == null) && (data.length > 0) && (data[0] != null)) {
			this.previousData = new int[data.length][data[0].length];
		}

		for (int i = 0; i < data.length; i++) {
			System.arraycopy(data[i], 0, this.previousData[i], 0, data[0].length);
		}

		gc.setFill(fgColor);
		gc.fillRect(0, 0, pWide, pHeight);
		gc.setFill(bgColor);

		int value = 0;
		int mask = 0;

		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				value = data[row][col];
				mask = 1;

				for (int i = 0; i < 8; i++) {
					// we need to fill the pixel only when a 1 is found
					if (((value >> i) & mask) == 1) {
						// With row 2 and bit 3, this cell lands at y = (16 + 3) * pixelSize.
						gc.fillRect(col * pixelSize, ((row << 3) + i) * pixelSize, pixelSize, pixelSize);
					}
				}
			}
		}
	}

	/**
	 * Draw the multibit pixel. This is a simple program where the contents in each
	 * pixel are checked and filled as needed.
	 */
	private void drawMultiBitPixels(int[][] data, Canvas c) {
		// "color" pixel where a byte is converted into bits that are drawn
		// as pixels. Each bit of the byte turns to a pixel with a actual value of
		// either 0 or 1.
		int rows = this.displaySettings.getRows();
		int cols = this.displaySettings.getColumns();
		int bitMode = this.displaySettings.getBitMode();
		int pixelSize = this.displaySettings.getPixelsPerProcessor();
		Color fgColor = this.displaySettings.getJavaFgColor();
		Color bgColor = this.displaySettings.getJavaBgColor();
		GraphicsContext gc = c.getGraphicsContext2D();

		int value = 0;

		if ((this.previousData == null) && (data.length > 0) && (data[0] != null)) {
			this.previousData = new int[data.length][data[0].length];
		}

		// Each entry holds bitMode pixels, most significant bit leftmost, so column col starts at
		// pixel col * bitMode.
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows; row++) {
				value = data[row][col];

				// all rows need to be drawn if the full redraw is set
				if (fullRedraw || previousData[row][col] != value) {
					// store this value
					previousData[row][col] = value;

					int win = col * bitMode;
					int mask = 1;

					for (int bit_index = bitMode - 1; bit_index >= 0; bit_index--) {
						// a set bit is drawn in the foreground color, a cleared bit in the background color
						if (((value >>> bit_index) & mask) == 1) {
							gc.setFill(fgColor);
						} else {
							gc.setFill(bgColor);
						}

						int xPos = pixelSize * win;
						int yPos = pixelSize * row;
						gc.fillRect(xPos, yPos, pixelSize, pixelSize);

						// move to the next bit
						// move to the next window
						win++;
					}
				}
			}
		}
		// Later frames paint incrementally until setNoRefresh or a capture sets fullRedraw again.
		fullRedraw = false;
	}

	/**
	 * Draw the data as RGB pixels.
	 *
	 * @param data
	 *            to paint in g
	 * @param c
	 *            the canvas to draw in.
	 * @param paint
	 *            true = paint, false calculate
	 */
	private void drawRgb565Pixels(int[][] data, Canvas c, boolean paint) {
		int rows = this.displaySettings.getRows();
		int cols = this.displaySettings.getColumns();
		int pixelSize = this.displaySettings.getPixelsPerProcessor();

		GraphicsContext gc = c.getGraphicsContext2D();

		int lastVal = 0;
		Color lastColor = Color.BLACK;

		if ((this.previousData == null) && (data.length > 0) && (data[0] != null)) {
			this.previousData = new int[data.length][data[0].length];
		}

		// Seeds a one-entry color memo so runs of the same value skip the map lookup; this also
		// requires a non-empty first row.
		lastVal = data[0][0];
		lastColor = decodeRgb565(lastVal);

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				Color color = null;
				int val = data[row][col];

				if (fullRedraw || previousData[row][col] != val) {
					if (lastVal != val) {
						color = decodeRgb565(val);
						lastVal = val;
						lastColor = color;
					} else {
						color = lastColor;
					}

					// With paint false only previousData is updated, so the canvas falls behind
					// until the next full redraw.
					if (paint) {
						gc.setFill(color);
						// The row goes on the x axis and the column on the y axis, one canvas
						// pixel per cell step regardless of pixelSize.
						gc.fillRect(row, col, pixelSize, pixelSize);
					}

					previousData[row][col] = val;
				}
			}
		}

		fullRedraw = false;
	}

	/**
	 * RGB565 to RGB conversion. using a color bean cache.
	 *
	 * @param aRGB565
	 *            the RGB color value
	 * @return the converted color value
	 */
	private Color decodeRgb565(final int aRGB565) {
		// Only the low 16 bits count, so values differing above bit 15 share one cache entry.
		final int rgb2 = aRGB565 & 0xFFFF;
		Color rtn = this.colorCache.get(Integer.valueOf(rgb2));

		if (rtn == null) {
			// Each channel is scaled to 0..255; pure red 0xF800 gives 31*255/31 = 255, and green
			// uses 63 because it has 6 bits.
			rtn = Color.rgb(((rgb2 & 0xf800) >> 11) * 255 / 31, ((rgb2 & 0x07e0) >> 5) * 255 / 63,
					(rgb2 & 0x001f) * 255 / 31);

			this.colorCache.put(Integer.valueOf(rgb2), rtn);
		}

		return rtn;
	}

	/**
	 * The data arrives as raw data, need to unpack them before drawing. Selects the
	 * proper method based on the bit mode.
	 *
	 * @param data
	 *            data in int format that needs to be translated into pixels
	 * @param c
	 *            Canvas object to draw on
	 * @param paint
	 *            true = paint, false calculate
	 */
	private void drawByBitMode(int[][] data, Canvas c, boolean paint) {

		// data byte packed need to be unpacked
		int bitmode = this.displaySettings.getBitMode();

		// Mode 1 is RGB565, 3 and 4 are horizontal and vertical byte packing, and every other
		// value is treated as bits per cell.
		if (bitmode == 1) {
			drawRgb565Pixels(data, c, paint);
		} else if (bitmode == 3) {
			drawBytePacked(data, c);
		} else if (bitmode == 4) {
			drawBytePackedVertical(data, c);
		} else {
			drawMultiBitPixels(data, c);
		}
	}

	/**
	 * Draw the screen.
	 *
	 * @param data
	 *            data in in format that needs to be translated into pixels
	 */
	public void drawScreen(int[][] data) {
		if (this.displaySettings != null) {
			// start calculating the scale that would fit this dimension
			double fitScaleHeight = this.heightProperty().getValue() / this.displaySettings.getPixelsHeight();
			double fitScaleWidth = this.widthProperty().getValue() / this.displaySettings.getPixelsWide();

			// With noRefresh set the frame is only recorded, not painted.
			drawByBitMode(data, this.displayCanvas, !this.noRefresh);

			this.fitScale = Math.min(fitScaleHeight, fitScaleWidth);

			// only rescale when the fit scale has changed
			if (Math.abs(this.appliedScale - this.fitScale) > 0.001) {
				this.appliedScale = this.fitScale;

				this.displayCanvas.setScaleX(this.appliedScale);
				this.displayCanvas.setScaleY(this.appliedScale);

				this.displayCanvas.setTranslateY((this.displayCanvas.heightProperty().getValue()
						- this.displaySettings.getPixelsHeight()) / 2.0);

				// This overrides the previous translate; it shifts the scaled canvas so its top
				// lines up with where the layout placed the canvas.
				this.displayCanvas.setTranslateY(-this.displayCanvas.getBoundsInParent().getMinY()
						+ (this.displayCanvas.getScaleY() * this.displaySettings.getPixelsHeight()
								- this.displayCanvas.getBoundsInParent().getHeight()) / 2.0);
			}

			// Horizontal centering is reapplied on every frame, even when the scale did not
			// change.
			this.displayCanvas.setTranslateX((this.widthProperty().getValue() - this.displaySettings.getPixelsWide())
					/ 2.0);
		}
	}

	/**
	 * Optimized refresh.
	 *
	 * @param noDisplay
	 *            true to only record the frames drawn, without painting them
	 */
	public void setNoRefresh(final boolean noDisplay) {
		// A full redraw is forced so the next frame repaints every cell under the new paint mode.
		this.fullRedraw = true;
		this.noRefresh = noDisplay;
	}

}
