/*
 * Fires synthetic key events at the translation tool's input field on the FX thread and checks its
 * output: each released combination prints a numbered line with the key first and its modifiers
 * after, then the next number as a prompt.
 */
package com.ti.et.elg.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ti.et.smartview.jsemulator.EmulatorTestSupport;

import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class KeyEventTranslationTest {

	private static void fire(KeyEventTranslation tool, EventType<KeyEvent> type, KeyCode code, boolean control) {
		tool.inputField.fireEvent(new KeyEvent(type, "", "", code, false, control, false, false));
	}

	@Test
	void eachReleasedCombinationPrintsItsLineAndTheNextPrompt() throws Exception {
		EmulatorTestSupport.startFx();
		KeyEventTranslation tool = new KeyEventTranslation();
		FutureTask<String> output = new FutureTask<>(() -> {
			Stage stage = new Stage();
			tool.start(stage);
			// A release with no press before it prints nothing, so numbering starts at 0 with
			// DIGIT0.
			fire(tool, KeyEvent.KEY_RELEASED, KeyCode.B, false);
			fire(tool, KeyEvent.KEY_PRESSED, KeyCode.DIGIT0, false);
			fire(tool, KeyEvent.KEY_RELEASED, KeyCode.DIGIT0, false);
			fire(tool, KeyEvent.KEY_PRESSED, KeyCode.CONTROL, true);
			fire(tool, KeyEvent.KEY_PRESSED, KeyCode.A, true);
			fire(tool, KeyEvent.KEY_RELEASED, KeyCode.A, true);
			stage.close();
			return tool.outputArea.getText();
		});
		// The stage must be built and the events fired on the FX thread; get waits there for the
		// printed text.
		Platform.runLater(output);
		String separator = System.getProperty("line.separator");
		assertEquals("0=20,DIGIT0" + separator + "1=21,A+CONTROL" + separator + "2", output.get());
	}
}
