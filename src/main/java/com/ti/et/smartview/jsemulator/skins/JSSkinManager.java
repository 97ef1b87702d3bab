/*
 * Reads skin settings from a ResourceBundle supplied through init, which must be called before any
 * getter because every lookup goes through that bundle. Per-faceplate values sit under keys built
 * from the faceplate id plus a suffix. For faceplate "x", the theme name is under "x_name" and the
 * colours are under "x_background_color" and "x_background_color_nodisplay". The theme name feeds
 * the JavaScript call string that generateSwitchFaceplateScript returns.
 */
package com.ti.et.smartview.jsemulator.skins;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JSSkinManager {
	private String skinIdsKey;
	private String backgroundColorKey;
	private String backgroundColorNoDisplayKey;
	private String defaultFaceplateKey;
	private String imageBasePath;

	private ResourceBundle resourceBundle = null;
	private Logger logger = Logger.getLogger(JSSkinManager.class.getSimpleName());

	public JSSkinManager() {
		skinIdsKey = "faceplate_keys";
		backgroundColorKey = "background_color";
		backgroundColorNoDisplayKey = "background_color_nodisplay";
		defaultFaceplateKey = "default_faceplate";
		imageBasePath = "/com/ti/et/smartview/jsemulator/images/";
	}

	public void init(ResourceBundle prop) {
		resourceBundle = prop;
	}

	public String[] getSkinIds() {
		String skinIds = resourceBundle.getString(skinIdsKey);

		// Entries are not trimmed, so a value "a, b" yields "a" and " b".
		return skinIds.split(",");
	}

	public String getDefaultSkin() {
		return resourceBundle.getString(defaultFaceplateKey);
	}

	public String getThemeName(String faceplateID) {
		String name = resourceBundle.getString(faceplateID + "_name").toLowerCase();
		// An empty name falls back to the name of the faceplate listed under default_faceplate; a
		// missing key throws MissingResourceException instead.
		if (name == null || name.equals("")) {
			return resourceBundle.getString(getDefaultSkin() + "_name").toLowerCase();
		}
		return name;
	}

	public String generateSwitchFaceplateScript(String faceplateID, boolean nodisplay) {
		logger.log(Level.INFO, "calc_instance.switchFaceplate/theme");
		String theme = getThemeName(faceplateID);
		// With theme "blue" and nodisplay true this yields calc_instance.switchTheme('blue',true).
		String result = "calc_instance.switchTheme('" + theme + "'," + nodisplay + ")";
		logger.log(Level.INFO, "calc_instance.switchTheme('" + theme + "'," + nodisplay + ")");
		return result;
	}

	public String getBGColor(String faceplate, boolean nodisplay) {
		String color = "#FFFFFF";
		// A missing key rethrown by readProperty lands in the catch below, leaving the white
		// default in place.
		try {
			if (nodisplay) {
				color = readProperty(faceplate + "_" + backgroundColorNoDisplayKey);
			} else {
				color = readProperty(faceplate + "_" + backgroundColorKey);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to read properties ", e);
		}
		// Empty values also map to white, so callers get a non-empty colour string.
		if (color.equals("")) {
			color = "#FFFFFF";
		}
		return color;
	}

	/*
	 * Helper method to read properties. Rethrows a missing key; returns an empty
	 * String if reading fails for any other reason.
	 */
	private String readProperty(String propertyKey) throws MissingResourceException {
		String result = "";
		try {
			result = resourceBundle.getString(propertyKey);
		} catch (MissingResourceException e) {
			throw e;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to read properties " + propertyKey, e);
		}

		return result;
	}

}
