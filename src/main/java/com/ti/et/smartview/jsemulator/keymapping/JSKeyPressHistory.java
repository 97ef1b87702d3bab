package com.ti.et.smartview.jsemulator.keymapping;

/**
 * Locations of the resources that the key press history shows: the key images, and the file that
 * lists the image of each key.
 */
public class JSKeyPressHistory {

	private static final String IMAGES_PATH = "/com/ti/et/smartview/jsemulator/images/";

	private static final String CONFIG_FILE_PATH = IMAGES_PATH + "keypresshistory.properties";

	/**
	 * @return the URL of the folder holding the key images
	 */
	public String getImagesLocation() {
		// The leading slash resolves from the class path root; a missing folder throws
		// NullPointerException.
		return JSKeyPressHistory.class.getResource(IMAGES_PATH).toExternalForm();
	}

	/**
	 * @return the URL of the file that maps each key name to its image
	 */
	public String getKeyHistoryConfigFileLocation() {
		// Same as the folder: a missing file throws NullPointerException.
		return JSKeyPressHistory.class.getResource(CONFIG_FILE_PATH).toExternalForm();
	}
}
