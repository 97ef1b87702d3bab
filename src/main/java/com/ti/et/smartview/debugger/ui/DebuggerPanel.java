/*
 * Lazily builds a single debugger window whose input field sends commands to an EmulatorView and
 * appends each command and its reply to a read-only output area. showDebuggerPanel rebinds the
 * view on every call, so the key handler always uses the view passed most recently.
 */
package com.ti.et.smartview.debugger.ui;

import com.ti.et.smartview.jsemulator.EmulatorView;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class DebuggerPanel {

	/**
	 * Created on the first showDebuggerPanel call and reused afterwards, so the window keeps its
	 * output history.
	 */
	private static DebuggerPanel instance = null;

	private Stage stage = null;

	TextArea outputArea = null;

	TextField inputField = null;

	EmulatorView emulatorView = null;

	String lastCommand = "";

	public static void showDebuggerPanel(EmulatorView emulatorView) {

		if (DebuggerPanel.instance == null)
			instance = new DebuggerPanel();

		DebuggerPanel.instance.emulatorView = emulatorView;

		DebuggerPanel.instance.stage.show();
	}

	private DebuggerPanel() {
		super();

		this.stage = new Stage(StageStyle.DECORATED);
		this.stage.setTitle("Emulator Debugger");
		this.stage.setWidth(850);
		this.stage.setHeight(500);

		BorderPane borderPane = new BorderPane();
		outputArea = new TextArea();
		outputArea.setEditable(false);
		outputArea.setStyle("-fx-font-size: 12pt; -fx-font-family: 'Courier New';");
		borderPane.setCenter(outputArea);

		inputField = new TextField();
		borderPane.setBottom(inputField);

		final Scene scene = new Scene(borderPane);
		this.stage.setScene(scene);

		inputField.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {

			@Override
			public void handle(final KeyEvent event) {

				if (event.getCode() == KeyCode.ENTER) {
					// Consumed so ENTER does not travel on to other handlers.
					event.consume();

					// an empty input repeats the last command
					if (!inputField.getText().isEmpty())
						lastCommand = inputField.getText();

					// If the field is empty and nothing has been sent yet, the empty initial
					// command is sent.
					String resp = emulatorView.sendDebugCommand(lastCommand);
					// For command "r" with reply "ok", this appends "r\n    ok\n".
					outputArea.setText(outputArea.getText() + lastCommand + "\n" + "    " + resp + "\n");
					inputField.clear();

					// scroll to the end once the text area has been updated
					new Thread() {
						public void run() {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
							}
							// setScrollTop must run on the JavaFX application thread, not on this
							// sleeping worker.
							Platform.runLater(new Runnable() {
								@Override
								public void run() {
									outputArea.setScrollTop(Double.MAX_VALUE);
								}
							});
						}
					}.start();

				}
			}
		});

	}
}
