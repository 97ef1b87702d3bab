package com.ti.et.smartview.exports;

/**
 * One screen of the multiview, with the raw data it was drawn from.
 */
public interface ITIMultiviewItem extends ITIImage
{
	int getId();

	int[][] getRawImageData();

	/**
	 * The same screen as getImage, for code that draws with AWT.
	 */
	java.awt.Image getAWTImage();
}
