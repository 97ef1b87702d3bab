package com.ti.et.smartview.jsemulator;

import com.ti.et.goioComm.goioCommManager.GoIOCommManager;
import com.ti.et.pythonComm.PythonCommManager;
import com.ti.et.smartview.exports.IMetadata;
import com.ti.et.smartview.exports.IPluginListener;
import com.ti.et.smartview.exports.ITIImage;
import com.ti.et.smartview.exports.ITIMultiviewItem;
import com.ti.et.smartview.exports.ITIStateFile;
import com.ti.et.smartview.jsemulator.keymapping.JSKeyManager;
import com.ti.et.smartview.jsemulator.skins.JSSkinManager;
import com.ti.et.smartview.jsemulator.virtuastream.VirtualStreamInterface;
import com.ti.et.smartview.jsemulator.virtuastream.impl.JavaPluginVirtualStream;
import com.ti.et.smartview.jsemulator.virtuastream.impl.JavaPluginVirtualStreamChannel;
import com.ti.et.smartview.jsemulator.virtuastream.impl.TCPClientVirtualStream;

import java.io.File;
import java.io.OutputStream;
import java.nio.channels.Pipe;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

/**
 * The emulator as a JavaFX node: a WebView in which the calculator engine runs as JavaScript,
 * extracted from the plug-in's jar. Every question to the engine is a call to calc_instance on
 * the FX thread; the engine calls back through the Java objects put on its window.
 */
public class EmulatorView extends StackPane {

	/**
	 * System property naming the link stream: JavaPluginVirtualStream or TCPClientVirtualStream;
	 * JavaPluginVirtualStreamChannel is used otherwise.
	 */
	public static final String VIRTUAL_STREAM_PROPERTY = "jsemulator.virtualStream";

	private static Logger logger = Logger.getLogger(EmulatorView.class.getSimpleName());

	private WebView webView = null;
	private JSEmulator emulator = null;
	private JSKeyManager keyManager = null;
	private JSLargeScreenView largeScreenView = null;
	private JSSkinManager skinManager = null;
	private ITIStateFile stateFile = null;
	private String faceplate = "";
	private boolean noDisplay = true;

	/** True once the page has loaded and the Java objects are on its window. FX thread only. */
	private boolean loaded = false;

	/**
	 * Volatile: set on the caller's thread, read on the FX thread when the page loads.
	 */
	private volatile VirtualStreamInterface virtualStream = null;

	/** Held here because the engine keeps only weak references to the objects it is given. */
	private final EngineCallbacks callbacks = new EngineCallbacks();

	/**
	 * Copy-on-write, since the multiview thread iterates while others register.
	 */
	private final List<IPluginListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * One thread, so refreshes run one after another in order; daemon, so it never keeps the JVM
	 * alive.
	 */
	private final ExecutorService multiviewExecutor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "multiview");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Set from any thread and polled by the multiview thread.
	 */
	private volatile boolean multiviewCancelled = false;
	private volatile boolean multiviewShutdown = false;

	/**
	 * Loads the engine; when the page is ready it gets the Java objects it calls, the faceplate
	 * and the state file, and the emulator is told that it finished loading.
	 */
	public void init(JSEmulator emulator, JSKeyManager keyManager, JSLargeScreenView largeScreenView,
			JSSkinManager skinManager, ITIStateFile stateFile, String faceplate, boolean noDisplay) {
		this.emulator = emulator;
		this.keyManager = keyManager;
		this.largeScreenView = largeScreenView;
		this.skinManager = skinManager;
		this.stateFile = stateFile;
		this.faceplate = faceplate;
		this.noDisplay = noDisplay;
		onFxThread(() -> {
			// The WebView and its load listener are made once; a new init reloads into the same
			// view.
			if (webView == null) {
				webView = new WebView();
				webView.setPageFill(Color.TRANSPARENT);
				getChildren().add(webView);
				webView.getEngine().getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
					// Only a finished page whose location ends in .htm counts; the null location
					// after shutDown reads as "null" and never does.
					if (newState == Worker.State.SUCCEEDED && String.valueOf(webView.getEngine().getLocation()).endsWith(".htm")) {
						engineLoaded();
					}
				});
			}
			// Calls answer null while the new page loads, until engineLoaded runs.
			loaded = false;
			EmulatorResourceExtractor extractor = EmulatorResourceExtractor.getInstance();
			// When extraction fails no page loads, loaded stays false, and every call answers
			// null, false or -1.
			if (extractor.extractEmulatorContent()) {
				webView.getEngine().load(new File(extractor.getEmulatorHTML()).toURI().toString());
			} else {
				logger.log(Level.SEVERE, "The emulator could not be extracted");
			}
			return null;
		});
	}

	private void engineLoaded() {
		JSObject window = (JSObject) webView.getEngine().executeScript("window");
		// The field keeps the callbacks alive; the engine's own reference is weak.
		window.setMember("emulatorView", callbacks);
		window.setMember("emulator", emulator);
		window.setMember("pythonComm", PythonCommManager.getInstance());
		window.setMember("goioComm", GoIOCommManager.getInstance());
		window.setMember("linkStream", virtualStream);
		// Set before the state file is sent, since call answers null until it is true.
		loaded = true;
		applySkin();
		if (stateFile != null) {
			setStateFile(stateFile);
		}
		logger.log(Level.INFO, "Emulator loaded");
		// Told last, once skin and state are in place.
		emulator.notifyEmulatorFinishLoading(true);
	}

	private void applySkin() {
		setStyle("-fx-background-color: " + skinManager.getBGColor(faceplate, noDisplay) + ";");
		// The large screen view refreshes only while noDisplay is true.
		largeScreenView.setNoRefresh(!noDisplay);
		webView.getEngine().executeScript(skinManager.generateSwitchFaceplateScript(faceplate, noDisplay));
	}

	/**
	 * Runs the work on the FX thread, directly when already on it, and waits for its result.
	 *
	 * @return the result, or null when the work failed
	 */
	private <T> T onFxThread(Callable<T> work) {
		FutureTask<T> task = new FutureTask<>(work);
		// Run directly on the FX thread: queueing it and then waiting there would block the thread
		// forever.
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
		try {
			// Blocks the caller until the FX thread has run the work.
			return task.get();
		} catch (InterruptedException | ExecutionException e) {
			logger.log(Level.SEVERE, "Emulator call failed: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Calls calc_instance.function(args) in the engine.
	 *
	 * @return the engine's answer, or null while no engine is loaded or when the call failed
	 */
	private Object call(String function, Object... args) {
		// loaded is read on the FX thread, where it is written.
		return onFxThread(() -> loaded ? ((JSObject) webView.getEngine().executeScript("calc_instance")).call(function, args) : null);
	}

	private boolean callForBoolean(String function, Object... args) {
		// null, false and any non-Boolean answer all give false.
		return Boolean.TRUE.equals(call(function, args));
	}

	private int callForInt(String function, Object... args) {
		Object answer = call(function, args);
		// A JavaScript number such as 1.0 gives 1; anything else gives -1, the failure code of
		// ITIEmulator.
		return (answer instanceof Number) ? ((Number) answer).intValue() : -1;
	}

	private String callForString(String function, Object... args) {
		Object answer = call(function, args);
		return (answer instanceof String) ? (String) answer : null;
	}

	private Map<IMetadata.Info, String> callForMetadata(String function, Object... args) {
		Map<IMetadata.Info, String> metadata = new EnumMap<>(IMetadata.Info.class);
		String osVersion = callForString(function, args);
		// An empty or missing version leaves the field out of the map rather than empty.
		if (osVersion != null && !osVersion.isEmpty()) {
			metadata.put(IMetadata.Info.OS_VERSION, osVersion);
		}
		return metadata;
	}

	/**
	 * @return the pixels of a frame in hex, four digits a pixel, row after row, as [x][y]
	 */
	private static int[][] toPixels(String rgb565Hex, int width, int height) {
		// Pixel i sits at x = i % width, y = i / width, from digits 4i to 4i+4: at width 320,
		// pixel 321 is x 1, y 1, digits 1284 to 1288. A shorter string throws.
		int[][] pixels = new int[width][height];
		for (int i = 0; i < width * height; i++) {
			pixels[i % width][i / width] = Integer.parseInt(rgb565Hex, i * 4, i * 4 + 4, 16);
		}
		return pixels;
	}

	/**
	 * Makes the link stream when communication is supported; the engine gets it through its
	 * window. This does not wait for the FX thread, so that the page cannot finish loading
	 * before the emulator has marked it as loading.
	 */
	public void setCommunicationSupport(boolean supported) {
		if (!supported) {
			virtualStream = null;
		} else if (virtualStream == null) {
			String streamName = System.getProperty(VIRTUAL_STREAM_PROPERTY, "");
			if ("JavaPluginVirtualStream".equals(streamName)) {
				virtualStream = new JavaPluginVirtualStream();
			} else if ("TCPClientVirtualStream".equals(streamName)) {
				virtualStream = new TCPClientVirtualStream();
			} else {
				virtualStream = new JavaPluginVirtualStreamChannel();
			}
			logger.log(Level.INFO, "Link stream: " + virtualStream.getClass().getSimpleName());
		}
		// Not awaited; a page still loading gets the stream from engineLoaded instead.
		Platform.runLater(() -> {
			if (loaded) {
				((JSObject) webView.getEngine().executeScript("window")).setMember("linkStream", virtualStream);
			}
		});
	}

	public String sendDebugCommand(String command) {
		return callForString("debugCommand", command);
	}

	public boolean keyPressed(KeyEvent ke) {
		String keyCode = keyManager.getKeyCode(ke);
		// Unmapped keys answer false without reaching the engine, so the host lets the event
		// through.
		return keyCode != null && callForBoolean("keyPressed", keyCode);
	}

	public boolean keyReleased(KeyEvent ke) {
		String keyCode = keyManager.getKeyCode(ke);
		return keyCode != null && callForBoolean("keyReleased", keyCode);
	}

	public boolean sendAndReleaseKeyJS(String kc, long timeout) {
		return callForBoolean("sendAndReleaseKeyJS", kc, (double) timeout);
	}

	public boolean sendOnKey() {
		return callForBoolean("sendOnKey");
	}

	public boolean clearHighlightedKey() {
		return callForBoolean("clearHighlightedKey");
	}

	public boolean isInitialized() {
		return callForBoolean("isInitialized");
	}

	public boolean isEmuReadyForKey() {
		return callForBoolean("isEmuReadyForKey");
	}

	public boolean isEmuBusy() {
		return callForBoolean("isEmuBusy");
	}

	public boolean isEmuGraphing() {
		return callForBoolean("isEmuGraphing");
	}

	public boolean isExecutingProgram() {
		return callForBoolean("isExecutingProgram");
	}

	public boolean is2ndOn() {
		return callForBoolean("is2ndOn");
	}

	public boolean isAlphaOn() {
		return callForBoolean("isAlphaOn");
	}

	public boolean getIsSafeToClose() {
		return callForBoolean("getIsSafeToClose");
	}

	/**
	 * Unknown skin ids are refused and leave the faceplate as it is.
	 */
	public boolean setSkin(String skinId, boolean noDisplay) {
		if (!Arrays.asList(skinManager.getSkinIds()).contains(skinId)) {
			return false;
		}
		this.faceplate = skinId;
		this.noDisplay = noDisplay;
		// False while no page is loaded; the faceplate is still kept and applied when the page
		// loads.
		return Boolean.TRUE.equals(onFxThread(() -> {
			applySkin();
			return loaded;
		}));
	}

	public String getEmulatorSVGKeyPrefix() {
		return callForString("getEmulatorSVGKeyPrefix");
	}

	public ITIStateFile getCurrentState() {
		String data = callForString("getCurrentState");
		if (data == null) {
			return null;
		}
		JSEmulatorState state = new JSEmulatorState();
		state.setData(data);
		return state;
	}

	public boolean setStateFile(ITIStateFile calcState) {
		// A null state answers false without calling the engine.
		return calcState != null && callForBoolean("setStateFile", calcState.getData());
	}

	public int restoreDefaultState() {
		return callForInt("restoreDefaultState");
	}

	public Map<IMetadata.Info, String> getCurrentMetadata() {
		return callForMetadata("getCurrentMetadata");
	}

	public Map<IMetadata.Info, String> verifyChecksumAndGetMetaInfo(String stateFileData) {
		return callForMetadata("verifyChecksumAndGetMetaInfo", stateFileData);
	}

	public void setMetadataInfo(String metadata) {
		call("setMetadataInfo", metadata);
	}

	public String getFactoryDefaultOSVersion() {
		return callForString("getFactoryDefaultOSVersion");
	}

	public void setV3GraphSpeed(int graphSpeed) {
		call("setV3GraphSpeed", graphSpeed);
	}

	public String getV3GraphSpeed() {
		return callForString("getV3GraphSpeed");
	}

	public void setEasyDataReadSpeed(int instPerRead) {
		call("setEasyDataReadSpeed", instPerRead);
	}

	/**
	 * The engine answers the command with character codes, of which it keeps at most length.
	 */
	public CompletableFuture<List<Integer>> ta_sendCommand(String command, int length) {
		// Run off the caller's thread, since the engine call waits on the FX thread.
		return CompletableFuture.supplyAsync(() -> {
			List<Integer> answer = new ArrayList<>();
			String codes = callForString("ta_sendCommand", command, length);
			if (codes != null && !codes.isEmpty()) {
				// "65,66" gives [65, 66]; a code that is not a number completes the future
				// exceptionally.
				for (String code : codes.split(",")) {
					answer.add(Integer.valueOf(code));
				}
			}
			return answer;
		});
	}

	/**
	 * @return a copy of the screen as the large screen view shows it, or null before the first
	 *         frame
	 */
	public ITIImage getScreenCapture() {
		Image capture = onFxThread(() -> {
			Image image = largeScreenView.getDraggableImage();
			// Copied so that later frames do not change the capture.
			return (image == null) ? null : new WritableImage(image.getPixelReader(), (int) image.getWidth(), (int) image.getHeight());
		});
		return (capture == null) ? null : () -> capture;
	}

	public void registerBrowserListener(IPluginListener listener) {
		listeners.add(listener);
	}

	public void unregisterBrowserListener(IPluginListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Asks the engine for its screens and, off the FX thread, hands them as multiview items to
	 * the registered listeners.
	 *
	 * @return true when a refresh was started
	 */
	public boolean getMultiviewItems(String onDemandRefresh) {
		if (multiviewShutdown) {
			return false;
		}
		String screens = callForString("getMultiviewItems", onDemandRefresh);
		DisplaySettings settings = largeScreenView.getDisplaySettings();
		// Nothing is refreshed before the first frame has set the display settings.
		if (screens == null || screens.isEmpty() || settings == null) {
			return false;
		}
		// Clears an earlier cancel so this refresh can run.
		multiviewCancelled = false;
		multiviewExecutor.execute(() -> {
			List<ITIMultiviewItem> items = new ArrayList<>();
			// Screens are separated by ';', each in the form toPixels reads, all at the first
			// frame's size.
			String[] frames = screens.split(";");
			for (int i = 0; i < frames.length && !multiviewCancelled; i++) {
				items.add(new JSMultiviewItem(i, toPixels(frames[i], settings.getPixelsWide(), settings.getPixelsHeight()), settings));
			}
			for (IPluginListener listener : listeners) {
				// Checked before each listener, so a cancel stops the remaining deliveries.
				if (!multiviewCancelled && !multiviewShutdown) {
					listener.multiviewItemsRefreshed(items);
				}
			}
		});
		return true;
	}

	public void cancelMultiviewRefresh() {
		multiviewCancelled = true;
	}

	public void setMultiviewShutdownSignal() {
		multiviewShutdown = true;
		multiviewCancelled = true;
	}

	public int commStart() {
		return callForInt("commStart");
	}

	public int commEnd() {
		return callForInt("commEnd");
	}

	public boolean commTrnsStart() {
		return callForBoolean("commTrnsStart");
	}

	public boolean commTrnsEnd() {
		return callForBoolean("commTrnsEnd");
	}

	public OutputStream getDataOut() {
		return (virtualStream == null) ? null : virtualStream.getDataOut();
	}

	/**
	 * Only the channel stream has a pipe.
	 */
	public Pipe getPipe() {
		return (virtualStream instanceof JavaPluginVirtualStreamChannel) ? ((JavaPluginVirtualStreamChannel) virtualStream).getPipe() : null;
	}

	public void setDataIn(OutputStream out) {
		if (virtualStream != null) {
			virtualStream.setDataIn(out);
		}
	}

	/**
	 * Stops the engine's work, then unloads it; the view can be initialized again.
	 */
	public void shutDown() {
		// Signalled first so no refresh is delivered once the engine stops.
		setMultiviewShutdownSignal();
		// The engine is told to stop while the page can still answer.
		call("shutDown");
		onFxThread(() -> {
			// Cleared before unloading so calls answer null from here on.
			loaded = false;
			if (webView != null) {
				webView.getEngine().load(null);
			}
			return null;
		});
	}

	/**
	 * The methods the engine calls on this view.
	 */
	public final class EngineCallbacks {

		/**
		 * Draws a new LCD frame on the large screen view, whose display settings come from the
		 * first frame.
		 *
		 * @param rgb565Hex the pixels, four hex digits a pixel, row after row
		 */
		public void lcdFrame(int width, int height, String rgb565Hex) {
			// Runs on the FX thread, as the engine does. The first frame fixes the settings; later
			// sizes do not change them.
			if (largeScreenView.getDisplaySettings() == null) {
				largeScreenView.setDisplaySettings(new DisplaySettings(width, height, 1, "#FFFFFF", "#000000", 1));
			}
			largeScreenView.drawScreen(toPixels(rgb565Hex, width, height));
		}

		public void log(String message) {
			logger.log(Level.WARNING, "Engine: " + message);
		}
	}
}
