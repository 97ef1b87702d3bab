package com.ti.et.smartview.jsemulator.keymapping;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Maps PC key combinations to the engine's key codes. It reads the entries of one model from a
 * keymap bundle, "prefix.keyName=engineKeyCode,COMBINATION", where the combination is written as
 * KeyEventTranslation prints it: the key first, then its modifiers, joined by "+".
 */
public class JSKeyManager {

	/**
	 * combinationName and getKeyCode both rely on this order.
	 */
	private static final KeyCode[] MODIFIERS = { KeyCode.SHIFT, KeyCode.CONTROL, KeyCode.ALT, KeyCode.META };

	private static Logger logger = Logger.getLogger(JSKeyManager.class.getSimpleName());

	/** Engine key codes by combination, as combinationName writes it. */
	private Map<String, String> keyCodes = new HashMap<>();

	public void init(ResourceBundle bundle, String prefix) {
		keyCodes.clear();
		for (String key : bundle.keySet()) {
			// Only entries of this prefix: "p" takes "p.x" but not "px.x".
			if (!key.startsWith(prefix + ".")) {
				continue;
			}
			String[] entry = bundle.getString(key).split(",");
			// Entries without a comma or with an unknown key name throw, and are skipped with a
			// warning.
			try {
				String[] keys = entry[1].split("\\+");
				boolean[] down = new boolean[MODIFIERS.length];
				// keys[0] is the key; a later name that is not a modifier is parsed but sets
				// nothing.
				for (int i = 1; i < keys.length; i++) {
					KeyCode modifier = KeyCode.valueOf(keys[i]);
					for (int m = 0; m < MODIFIERS.length; m++) {
						down[m] |= MODIFIERS[m] == modifier;
					}
				}
				// A combination mapped twice keeps one entry; which wins depends on the bundle's
				// key order.
				keyCodes.put(combinationName(KeyCode.valueOf(keys[0]), down), entry[0]);
			} catch (RuntimeException e) {
				logger.log(Level.WARNING, "Ignoring key map entry " + key + "=" + bundle.getString(key));
			}
		}
		logger.log(Level.FINE, keyCodes.size() + " keys mapped for " + prefix);
	}

	/**
	 * @return the engine key code of the event's combination, or null when it is not mapped
	 */
	public String getKeyCode(KeyEvent ke) {
		// In the order of MODIFIERS.
		boolean[] down = { ke.isShiftDown(), ke.isControlDown(), ke.isAltDown(), ke.isMetaDown() };
		return keyCodes.get(combinationName(ke.getCode(), down));
	}

	/**
	 * The key, then each modifier held down in a fixed order; a modifier pressed alone is its own
	 * key, so "SHIFT" and a press of SHIFT give the same name.
	 */
	private static String combinationName(KeyCode key, boolean[] down) {
		StringBuilder name = new StringBuilder(key.name());
		for (int m = 0; m < MODIFIERS.length; m++) {
			// Skipped so a lone SHIFT press, which also reports shift down, gives "SHIFT"; A with
			// CONTROL and SHIFT gives "A+SHIFT+CONTROL".
			if (down[m] && MODIFIERS[m] != key) {
				name.append('+').append(MODIFIERS[m].name());
			}
		}
		return name.toString();
	}
}
