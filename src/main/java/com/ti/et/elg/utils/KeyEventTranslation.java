/*
 * Shows a JavaFX window that steps through every key name of a key map resource bundle, in sorted
 * order, and records the key combination the user presses for each one. start builds a Clear
 * button, an output area and an input field, loads the bundle into a sorted map and shows the
 * first name as a prompt. The input field's pressed, typed and released handlers all go through
 * handleKeyEvent. Presses add key names to comboText, and the first release after a press writes
 * the mapped value and the combination, then moves keyIndex to the next name.
 */
package com.ti.et.elg.utils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/**
 * This app loads a key map bundle (resource) and displays a list of key names
 * For each key the press events is displayed (e.g. CONTROL+A)
 *
 */
public class KeyEventTranslation extends Application {

	TextArea outputArea;
	TextField inputField;

	private static String lineSeparator = System.getProperty("line.separator");
	/**
	 * A TreeMap, so the names copied into keyNames come out in sorted key order.
	 */
	private static final TreeMap<String, String> keyMap = new TreeMap<>();
	static final ArrayList<String> keyNames = new ArrayList<>();

	/**
	 * Index into keyNames of the name currently prompted for; once it equals keyNames.size() every
	 * name has been recorded.
	 */
	int keyIndex = 0;
	/**
	 * Set by a press and cleared by the release that records it, so only one release per
	 * combination writes output.
	 */
	private boolean pressed = false;
	/**
	 * Key names pressed so far, each followed by "+", for example "CONTROL+A+".
	 */
	private String comboText = "";

	public static void main(String[] args) {

		launch(args);

	}

	@Override
	public void start(Stage primaryStage) {
		primaryStage.setTitle("Key Translation");
		BorderPane root = new BorderPane();
		Scene scene = new Scene(root, 1000, 600);

		outputArea = new TextArea();
		outputArea.setEditable(false);
		inputField = new TextField();

		inputField.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				handleKeyEvent(event, "KEY PRESSED");
			}
		});

		inputField.setOnKeyTyped(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				handleKeyEvent(event, "KEY TYPED");
			}
		});

		inputField.setOnKeyReleased(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				handleKeyEvent(event, "KEY RELEASED");
			}
		});

		outputArea.setStyle("-fx-background-color: #EEE;" + "-fx-text-fill: BLACK;" + "-fx-font-size: 14pt;");
		inputField.setStyle("-fx-background-color: #FFD;" + "-fx-text-fill: BLACK;" + "-fx-font-size: 14pt;");

		Button clearButton = new Button();
		clearButton.setText("Clear");
		clearButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				inputField.setText("");
				outputArea.setText("");
				// Re-shows the current prompt only while names remain.
				if (keyIndex < keyNames.size()) {
					outputArea.appendText(keyNames.get(keyIndex));
				}
				inputField.requestFocus();
			}
		});

		root.setTop(clearButton);
		root.setCenter(outputArea);
		root.setBottom(inputField);

		primaryStage.setScene(scene);
		primaryStage.sizeToScene();
		primaryStage.show();

		ResourceBundle bundle = ResourceBundle.getBundle("com.ti.et.smartview.jsemulator.ti84pce.keymap");
		Enumeration<String> keysEnum = bundle.getKeys();
		while (keysEnum.hasMoreElements()) {
			String key = keysEnum.nextElement();
			String value = bundle.getString(key);
			keyMap.put(key, value);
		}

		// start expects the bundle to hold at least one key, since the first prompt reads index 0
		// right after this.
		keyNames.addAll(keyMap.keySet());

		outputArea.appendText(keyNames.get(keyIndex));
		inputField.requestFocus();
	}

	private void handleKeyEvent(KeyEvent event, String currentEvent) {

		KeyCode keyCode = event.getCode();

		switch (currentEvent) {
		case "KEY PRESSED":
			pressed = true;
			String name = keyCode.getName();
			switch (name) {
			case "Windows":
			case "Command":
				name = "META";
				break;
			case "Alt":
				name = "ALT";
				break;
			case "Shift":
				name = "SHIFT";
				break;
			case "Ctrl":
				name = "CONTROL";
				break;
			default:
				// Other keys use the KeyCode constant name, for example "A" or "DIGIT1", matching
				// the modifier names mapped above.
				name = keyCode.name();
				break;
			}
			comboText += name + "+";

			break;
		case "KEY TYPED":

			break;
		case "KEY RELEASED":
			// A release without a tracked press, such as a key held before focus, is ignored, so
			// no line is written twice; so is any release once every name has been recorded.
			if(!pressed || keyIndex >= keyNames.size()) {
				break;
			}
			pressed = false;

			outputArea.appendText("=");
			// Trace: pressing Ctrl then A builds "CONTROL+A+"; releasing A writes "=value," then
			// "A+CONTROL", and the later Ctrl release is ignored because pressed is false.
			outputArea.appendText(keyMap.get(keyNames.get(keyIndex)));
			outputArea.appendText(",");
			comboText = comboText.toUpperCase();
			// Every name is a KeyCode constant name, so KeyCode.valueOf finds it.
			String[] split = comboText.split("\\+");
			StringBuffer mod = new StringBuffer();
			StringBuffer other = new StringBuffer();
			for (int i = 0; i < split.length; i++) {
				KeyCode code = KeyCode.valueOf(split[i]);
				if (code.isModifierKey()) {
					mod.append(split[i] + "+");
				} else {
					other.append(split[i] + "+");
				}
			}

			// non-modifier keys first, then modifiers; drop the trailing "+"
			comboText = (other.toString() + mod.toString());
			// The text is never empty here, because a release only gets this far after at least
			// one press added a name.
			comboText = comboText.substring(0, comboText.length() - 1);

			outputArea.appendText(comboText + lineSeparator);
			keyIndex++;
			comboText = "";
			// Once all names have been recorded no new prompt is shown.
			if(keyIndex < keyNames.size()) {
				outputArea.appendText(keyNames.get(keyIndex));
			}
			break;
		}

	}

}
