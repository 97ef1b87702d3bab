package com.ti.et.smartview.exports;

import javafx.scene.image.Image;

/**
 * An image handed from the emulator to the host.
 */
public interface ITIImage
{
	/**
	 * EmulatorView hands a copy, which later frames do not change.
	 */
	Image getImage();
}
