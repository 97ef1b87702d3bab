/*
 * Hosts the emulator plug-in in a standalone JavaFX window. main starts the FX runtime and builds
 * the stage on its thread. show configures the factory before it creates the emulator, hands the
 * emulator this host before start, and lays the faceplate view and the large screen view side by
 * side. A scene filter routes the PC keyboard to the emulator, and closing the window shuts Python
 * down, kills the emulator and ends the FX runtime.
 */
import com.ti.et.smartview.debugger.ui.DebuggerPanel;
import com.ti.et.smartview.exports.IMetadata;
import com.ti.et.smartview.exports.ITIEmulatorApp;
import com.ti.et.smartview.exports.ITIStateFile;
import com.ti.et.smartview.jsemulator.JSEmulator;
import com.ti.et.smartview.jsemulator.JSEmulatorFactory;

import java.io.File;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Example host of the emulator plug-in, standing in for the host application: it shows the
 * emulator beside its large screen view and passes the PC keyboard to it. F12 opens the debugger,
 * F11 switches the display between the faceplate and the large screen view.
 */
public class ExampleHost implements ITIEmulatorApp {

	private final JSEmulatorFactory factory = new JSEmulatorFactory();
	private JSEmulator emulator;
	private boolean noDisplay = false;

	public static void main(String[] args) {
		Platform.startup(() -> new ExampleHost().show(new Stage()));
	}

	private void show(Stage stage) {
		factory.init("TI84PCE", "Emulator", false, true);
		emulator = (JSEmulator) factory.createEmulator();
		emulator.setHostApplication(this);
		emulator.setLastSVGId(null, noDisplay);
		emulator.start();
		emulator.getEmulatorView().setPrefSize(400, 660);
		emulator.getLargeScreenView().setPrefSize(640, 480);
		Scene scene = new Scene(new HBox(emulator.getEmulatorView(), emulator.getLargeScreenView()));
		// A filter sees keys before the focused node does, so consuming a press the emulator
		// accepted keeps it from also reaching the views.
		scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
			if (e.getCode() == KeyCode.F12) {
				DebuggerPanel.showDebuggerPanel(emulator.getEmulatorView());
			} else if (e.getCode() == KeyCode.F11) {
				noDisplay = !noDisplay;
				emulator.setNoDisplay(noDisplay);
			} else if (emulator.keyPressed(e)) {
				e.consume();
			}
		});
		// Releases are passed on without being consumed, whatever the emulator answers.
		scene.addEventFilter(KeyEvent.KEY_RELEASED, e -> emulator.keyReleased(e));
		stage.setOnCloseRequest(e -> {
			emulator.shutdownPython(true);
			factory.killEmulator();
			Platform.exit();
		});
		stage.setTitle("Emulator");
		stage.setScene(scene);
		stage.show();
	}

	@Override
	public String getApplicationPreferencesFolder() {
		return new File(System.getProperty("user.home"), ".jsemulator").getAbsolutePath();
	}

	@Override
	public boolean currentEmuSupports82Py() {
		// Answers only after show has set the emulator field.
		return emulator.is82PyEmulator();
	}

	@Override
	public ITIStateFile getCurrentState() {
		return null;
	}

	@Override
	public IMetadata getMetadata() {
		// Reads the emulator's metadata at each query, so each lookup sees the value current at
		// that moment.
		return field -> emulator.getMetadataInfo().get(field);
	}
}
