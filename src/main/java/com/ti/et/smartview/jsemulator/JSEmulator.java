/*
 * Adapts the host's emulator interface to an EmulatorView, which is created lazily and initialized
 * on first use with a key manager, the large-screen pane, the skin manager, a state file and the
 * current faceplate. Most calls forward to that view, and many are guarded by isEmulatorReady,
 * which needs the view initialized and the finish-loading flag set; guarded calls otherwise return
 * a fallback such as -1, 1, null, true or false. Each initialization clears the finish-loading
 * flag, so readiness waits for a later notifyEmulatorFinishLoading(true). start() forces the next
 * getEmulatorView to re-initialize, and shutdown drops both views. Helpers for mock GoIO sensors
 * and for stopping Python sit alongside.
 */
package com.ti.et.smartview.jsemulator;

import com.ti.et.goioComm.exports.GoIOSensor;
import com.ti.et.goioComm.factory.GoIOCommFactory;
import com.ti.et.goioComm.goioCommManager.GoIOCommManager;
import com.ti.et.goioComm.mock.GoIOCommMock;
import com.ti.et.goioComm.mock.GoIOSensorMock;
import com.ti.et.goioComm.mock.GoIOSensorMockCBR2;
import com.ti.et.goioComm.mock.GoIOSensorMockGoTemp;
import com.ti.et.goioComm.mock.GoIOSensorMockHandDynamometer;
import com.ti.et.pythonComm.PythonCommManager;
import com.ti.et.pythonComm.viaTIPython.TIPythonComm;
import com.ti.et.smartview.exports.IMetadata;
import com.ti.et.smartview.exports.IPluginListener;
import com.ti.et.smartview.exports.ITIEmulator;
import com.ti.et.smartview.exports.ITIEmulatorApp;
import com.ti.et.smartview.exports.ITIImage;
import com.ti.et.smartview.exports.ITIStateFile;
import com.ti.et.smartview.jsemulator.keymapping.JSKeyManager;
import com.ti.et.smartview.jsemulator.keymapping.JSKeyPressHistory;
import com.ti.et.smartview.jsemulator.skins.JSSkinManager;

import java.io.OutputStream;
import java.nio.channels.Pipe;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;

public class JSEmulator implements ITIEmulator
{

    /**
     * Base name of the key map bundle, loaded in the current keyboard locale each time a key
     * manager is built.
     */
    private static String keymapBundleName = "com.ti.et.smartview.jsemulator.keymapping.keymap";
    /**
     * Faceplate bundle, loaded once by the constructor to set up the skin manager.
     */
    private static String faceplateBundleName = "com.ti.et.smartview.jsemulator.faceplate";
    private static Logger LOGGER = Logger.getLogger(JSEmulator.class.getSimpleName());
    
	/**
	 * Emulator codes, compared against the calculator model name; emuCodePrefixes turns each one
	 * into a key-name prefix.
	 */
	protected static final String EMU_CODE_84CE  = "TI84PCE";
	protected static final String EMU_CODE_84CET = "TI84PCET";
	protected static final String EMU_CODE_84P   = "TI84";
	protected static final String EMU_CODE_83CE  = "TI83PCE";
	protected static final String EMU_CODE_82PY  = "TI82PY";
	protected static final String EMU_CODE_30XPLUS = "TI30XPLUS";
	protected static final String EMU_CODE_30XPRO = "TI30XPRO";
	protected static final String EMU_CODE_30XPRIO = "TI30XPRIO";
	protected static final String EMU_CODE_30XB = "TI30XBMV";
	protected static final String EMU_CODE_30MV = "TI30MV";
	protected static final String EMU_CODE_34MV = "TI34MV";

    /**
     * Read with Boolean.getBoolean, so it counts only when this JVM system property is set to
     * "true", ignoring case.
     */
    public static final String SV_FOR_SCIENTIFICS_PROPERTY = "SV_FOR_SCIENTIFICS";

	/**
	 * Maps an emulator code to the prefix handed to JSKeyManager, for example "TI84" to "TI84SE";
	 * a code not in the map gives a null prefix.
	 */
	private static final HashMap<String, String> emuCodePrefixes;
	static {
    	emuCodePrefixes = new HashMap<>();
    	emuCodePrefixes.put(EMU_CODE_84CE,  "TI84CE");
    	emuCodePrefixes.put(EMU_CODE_84P,   "TI84SE");
    	emuCodePrefixes.put(EMU_CODE_83CE,  "TI83CE");
    	emuCodePrefixes.put(EMU_CODE_82PY,  "TI82ADVPY");
    	emuCodePrefixes.put(EMU_CODE_30XPLUS,"TI30XPLUS");
    	emuCodePrefixes.put(EMU_CODE_30XPRO,"TI30XPRO");
    	emuCodePrefixes.put(EMU_CODE_30XPRIO,"TI30XPRIO");
    	emuCodePrefixes.put(EMU_CODE_30XB,"TI30XB");
    	emuCodePrefixes.put(EMU_CODE_30MV,"TI30XS");
    	emuCodePrefixes.put(EMU_CODE_34MV,"TI34MV");
    	emuCodePrefixes.put(EMU_CODE_84CET, "TI84CET");
	}

	private String calculatorModelName = "";
	private String calculatorFullName = "";
	/**
	 * Skin id in use; it changes only when setSkin succeeds or setLastSVGId finds a known id.
	 */
	private String currentFaceplate = "";
	private EmulatorView  emulatorView = null;
	private JSLargeScreenView largeScreenView = null;
	private ITIEmulatorApp hostApplication = null;
	private JSKeyPressHistory keyPressHistory = null;
	/**
	 * Passed to view init and to every skin change; setNoDisplay re-applies the skin when it
	 * changes.
	 */
	private boolean noDisplay = true;
	private JSSkinManager skinManager = null;
	private SimpleBooleanProperty dataCollectionStarted = new SimpleBooleanProperty(false);
	/**
	 * False means the next getEmulatorView call runs initEmulatorView; start() clears it to force
	 * a fresh init.
	 */
	protected boolean isEmulatorViewInitialized = false;
	private boolean supportsViewCube = false;
	private boolean supportsCommunication = false;
	/**
	 * Part of the readiness check; initialization resets it to false.
	 */
	private SimpleBooleanProperty emulatorFinishLoading = new SimpleBooleanProperty(false); 
	/**
	 * Chooses which localized key map createKeyManager loads.
	 */
	private Locale keyboardLocale = Locale.ENGLISH;

	/**
	 * Loads the faceplate bundle and takes its default skin, so currentFaceplate is valid before
	 * any view exists.
	 */
	public JSEmulator()
	{
	    if(skinManager == null)
		{
			skinManager = new JSSkinManager();
			skinManager.init(ResourceBundle.getBundle(JSEmulator.faceplateBundleName));
			this.currentFaceplate = skinManager.getDefaultSkin();
		}
	}

	/**
	 * Returns 1 when the view reports a cleared highlight and -1 otherwise, including when the
	 * emulator is not ready.
	 */
	@Override
	public int clearKeyPressHistory() {
    	Boolean wasHighlightCleared = Boolean.FALSE;
		if (isEmulatorReady()) {
			wasHighlightCleared = getEmulatorView().clearHighlightedKey();
		}

    	if (wasHighlightCleared) {
    		return 1;
    	} else {
    		return -1;
    	}
	}

	public String getCalculatorModelName() {
		return calculatorModelName;
	}

	public String getCalculatorFullName() {
		return calculatorFullName;
	}

	protected void createEmulatorView()
	{
		emulatorView = new EmulatorView();
	}

	/**
	 * Uses the host's current state, so setHostApplication must come first or this fails with a
	 * NullPointerException.
	 */
	protected void initEmulatorView()
	{
		initEmulatorView(hostApplication.getCurrentState());
	}

	/**
	 * Builds a new key manager from the current locale and model name, then clears the
	 * finish-loading flag so guarded calls wait until loading is reported again.
	 */
	protected void initEmulatorView(ITIStateFile stateFile)
	{
	    emulatorView.init(this, createKeyManager(JSEmulator.keymapBundleName, calculatorModelName), (JSLargeScreenView)getLargeScreenView(), skinManager, stateFile, currentFaceplate, noDisplay);
	    emulatorView.setCommunicationSupport(supportsCommunication);
	    isEmulatorViewInitialized = true;
	    notifyEmulatorFinishLoading(false);
	}
	
	/**
	 * Unlike initEmulatorView, this re-initializes even when already initialized, passes no state
	 * file and leaves communication support unset.
	 */
	public void forcedInitEmulatorView() {
		if (emulatorView == null) {
			createEmulatorView();
	    }
	    emulatorView.init(this, createKeyManager(JSEmulator.keymapBundleName, calculatorModelName), (JSLargeScreenView)getLargeScreenView(), skinManager, null, currentFaceplate, noDisplay);
	    isEmulatorViewInitialized = true;
	    notifyEmulatorFinishLoading(false);
	}

	/**
	 * Calling this has side effects: it creates the view when absent and initializes it when the
	 * flag is clear.
	 */
	@Override
	public EmulatorView getEmulatorView()
	{
		if (emulatorView == null)
		{
			createEmulatorView();
		}

		if (!isEmulatorViewInitialized) {
			initEmulatorView();
	    }

		return emulatorView;
	}

	/**
	 * The state file is used only if initialization happens during this call; otherwise it is
	 * ignored.
	 */
	@Override
	public EmulatorView getEmulatorView(ITIStateFile stateFile)
	{
		if (emulatorView == null)
		{
			createEmulatorView();
		}

		if (!isEmulatorViewInitialized) {
			initEmulatorView(stateFile);
	    }

		return emulatorView;
	}
	
	public boolean isEmulatorViewPresent()
	{
		if (emulatorView != null) {
			return true;
		} else {
			return false;
		}
	}
	protected void createLargeScreenView()
	{
		largeScreenView = new JSLargeScreenView();
		largeScreenView.init();
	}

	/**
	 * Created and initialized on first request, so initEmulatorView always receives a pane.
	 */
	public Pane getLargeScreenView()
	{
		if (largeScreenView == null)
		{
			createLargeScreenView();
		}

		return largeScreenView;
	}

	@Override
	public ITIImage getScreenCapture() {
		ITIImage screenCapture = null;
		if (isEmulatorReady()) {
			screenCapture = getEmulatorView().getScreenCapture();
		}
		return screenCapture;
	}

	@Override
	public String[] getSkinIds()
	{
		return this.skinManager.getSkinIds();
	}

	/**
	 * The faceplate is recorded only when the view accepts the change; when not ready, nothing
	 * changes and -1 is returned.
	 */
	@Override
	public int setSkin(String skinId)
	{
		Boolean skinChangeProcessed = Boolean.FALSE;
		if (isEmulatorReady()) {
			skinChangeProcessed = getEmulatorView().setSkin(skinId, noDisplay);
		}

		if (skinChangeProcessed) {
			this.currentFaceplate = skinId;
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Not guarded by readiness, so this and the next few calls may create and initialize the view.
	 */
	public void setMetadataInfo(String metadata) {
		getEmulatorView().setMetadataInfo(metadata);
	}

	@Override
	public Map<IMetadata.Info, String> getMetadataInfo() {
		return getEmulatorView().getCurrentMetadata();
	}

	@Override
	public Map<IMetadata.Info, String> verifyChecksumAndGetMetaInfo(String stateFileData) {
		return getEmulatorView().verifyChecksumAndGetMetaInfo(stateFileData);
	}

	public String getFactoryDefaultOSVersion() {
		return getEmulatorView().getFactoryDefaultOSVersion();
	}

	@Override
	public ITIStateFile getStateFile() {
		ITIStateFile stateFile = null;
		if (isEmulatorReady()) {
			stateFile = getEmulatorView().getCurrentState();
		}
		return stateFile;
	}

	/**
	 * Reports safe (1) while the emulator is not ready.
	 */
	@Override
	public int isSafeToClose() {
		Boolean isSafeToClose = Boolean.TRUE;
		if (isEmulatorReady()) {
			isSafeToClose = getEmulatorView().getIsSafeToClose();
		}

		if (isSafeToClose) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * Reports busy while the emulator is not ready.
	 */
	public boolean isEmuBusy() {
		boolean isEmuBusy = true;
		if (isEmulatorReady()) {
			isEmuBusy = getEmulatorView().isEmuBusy();
		}
		return isEmuBusy;
	}

	private boolean isEmulatorReady() {
		
		// getEmulatorView runs first and may initialize the view, which clears the finish-loading
		// flag, so a first call on a fresh view returns false.
		return (getEmulatorView() != null) && isEmulatorFinishLoading() && isEmulatorViewInitialized;
	}

	@Override
	public int pressKey(String keyname, boolean isPress) {
		return 0;
	}

	@Override
	public int restoreDefaultState() {
		return getEmulatorView().restoreDefaultState();
	}

	/**
	 * The host is also given to the shared Python communication manager.
	 */
	@Override
	public int setHostApplication(ITIEmulatorApp hostApp) {
		this.hostApplication = hostApp;
    	PythonCommManager.getInstance().setHostApplication(hostApp);
		return 1;
	}

	@Override
	public int setCalculatorModelName(String modelName) {
		this.calculatorModelName = modelName;
		return 1;
	}

	@Override
	public int setCalculatorFullName(String fullName) {
		this.calculatorFullName = fullName;
		return 1;
	}

	@Override
	public int setStateFile(ITIStateFile calcState) {
		boolean isStateFileUploaded = false;
		if (isEmulatorReady()) {
			isStateFileUploaded = getEmulatorView().setStateFile(calcState);
		}

		if (isStateFileUploaded) {
			return 1;
		} else {
			return -1;
		}
	}

	/**
	 * isEmulatorViewInitialized is left as is, so a later getEmulatorView creates a fresh view but
	 * initializes it only once start() has cleared the flag.
	 */
	@Override
	public int shutdown() {
		if (this.emulatorView != null) {
			this.emulatorView.shutDown();
			this.emulatorView = null;
		}
		this.largeScreenView = null;
		return 1;
	}

	/**
	 * Does not build the view; it only clears the flag so the next getEmulatorView re-runs init.
	 */
	@Override
	public int start() {
		if (isEmulatorViewInitialized) {
			LOGGER.log(Level.INFO, "Will reinitialize web view due to new call to start");
			isEmulatorViewInitialized = false;
		}
		return 1;
	}

	@Override
	public ITIImage getKeyImage(String keyname) {
		return null;
	}

	@Override
	public ITIEmulatorApp getHostApplication() {
		return this.hostApplication;
	}

	@Override
	public String toString() {
		return getCalculatorModelName();
	}

	/**
	 * Returns false, leaving the event unconsumed, while the emulator is not ready.
	 */
	public boolean keyPressed(KeyEvent ke) {
		if (isEmulatorReady()) {
			return getEmulatorView().keyPressed(ke);
		} else {
			return false;
		}
	}

	public boolean keyReleased(KeyEvent ke) {
		if (isEmulatorReady()) {
			return getEmulatorView().keyReleased(ke);
		} else {
			// Consume the key event while the emulator is not ready.
			return true;
		}
	}

	private JSKeyManager createKeyManager(String bundlePath, String emuCode)
	{
		JSKeyManager keyManager = new JSKeyManager();
		// The custom control keeps the lookup from falling back to the JVM default locale; an
		// unmapped emulator code gives the key manager a null prefix.
		keyManager.init(ResourceBundle.getBundle(bundlePath, keyboardLocale, new BundleLocaleControl()), JSEmulator.getEmuCodePrefix(emuCode));
		return keyManager;
	}

	// Looks up only the requested locale, then falls back to the root bundle.
	private final class BundleLocaleControl extends ResourceBundle.Control {
		@Override
		public final List<Locale> getCandidateLocales(String baseName, Locale locale) {
			// For example, fr_CA yields fr_CA then the root bundle, skipping fr.
			List<Locale> list = new ArrayList<Locale>();
			list.add(locale);
			list.add(Locale.ROOT);
			return list;
		}
	}

	/**
	 * Returns null for any code not in the map; "TI84PCET", for example, gives "TI84CET".
	 */
	private static String getEmuCodePrefix(String emuCode)
	{
		LOGGER.log(Level.FINE, " emuCode: " + emuCode + ", prefix: " + JSEmulator.emuCodePrefixes.get(emuCode));
		return JSEmulator.emuCodePrefixes.get(emuCode);
	}
	
	/**
	 * The constructor already builds a skin manager, so resBundleName is used only if skinManager
	 * has since become null.
	 */
	protected JSSkinManager createSVSkinManager(String resBundleName){
		if(skinManager == null){
			skinManager = new JSSkinManager();
			skinManager.init(ResourceBundle.getBundle(resBundleName));
			this.currentFaceplate = skinManager.getDefaultSkin();
		}
		return skinManager;
	}

	/**
	 * The key press history object is created on first use and shared with the config-file getter
	 * below.
	 */
	public String getKPHImagesLocation() {
		if (keyPressHistory == null) {
			keyPressHistory = new JSKeyPressHistory();
		}

    	return keyPressHistory.getImagesLocation();
	}

	public String getKPHConfigFileLocation() {
		if (keyPressHistory == null) {
			keyPressHistory = new JSKeyPressHistory();
		}

    	return keyPressHistory.getKeyHistoryConfigFileLocation();
	}

	public String getCurrentFaceplate() {
		return currentFaceplate;
	}

	/**
	 * Returns -1 when the value is unchanged; otherwise the new value is stored before re-applying
	 * the skin, so it stays even if setSkin returns -1.
	 */
	public int setNoDisplay(boolean noDisplay) {

		int ret = -1;

		if (this.noDisplay != noDisplay) {
			this.noDisplay = noDisplay;
			ret = setSkin(this.currentFaceplate);
		}

    	return ret;
	}

	/**
	 * Null while the emulator is not ready; setDataIn below silently drops its stream in that
	 * case.
	 */
	public OutputStream getDataOut()
    {
		if (isEmulatorReady()) {
			return getEmulatorView().getDataOut();
		} else {
			return null;
		}
    }

    public Pipe getPipe()
    {
    	if (isEmulatorReady()) {
			return getEmulatorView().getPipe();
		} else {
			return null;
		}
    }

    public void setDataIn(OutputStream out)
    {
    	if (isEmulatorReady()) {
    		getEmulatorView().setDataIn(out);
    	}
    }

	/**
	 * Keeps the current faceplate when lastId is null or not a known skin id; the skin is only
	 * recorded, not applied to the view, and noDisplay is set either way.
	 */
	@Override
	public int setLastSVGId(String lastId, boolean noDisplay)
	{
		if (lastId != null) {
	    	for (String id : this.getSkinIds())
	    	{
	    		if (id.equals(lastId))
	    		{
	    			this.currentFaceplate = lastId;
	    			break;
	    		}
	    	}
		}

		this.noDisplay = noDisplay;
		return 1;
	}

	@Override
	public int commStart() {

		// Starting communication counts as failed (-1) when not ready, while commEnd below reports
		// success (1) in that case.
		int ret = -1;

		if (isEmulatorReady()) {
			ret = getEmulatorView().commStart();
		}

		return ret;

	}

	@Override
	public int commEnd() {

		int ret = 1;

		if (isEmulatorReady()) {
			ret = getEmulatorView().commEnd();
		}

		return ret;
	}

	protected boolean getNoDisplay() {
		return this.noDisplay;
	}

	/**
	 * Uses the field directly, so the view must already exist; the same holds for the next two
	 * methods.
	 */
	@Override
	public boolean getMultiviewItems(String onDemandRefresh) {
		return this.emulatorView.getMultiviewItems(onDemandRefresh);
	}

	@Override
	public void cancelMultiviewRefresh() {
		this.emulatorView.cancelMultiviewRefresh();

	}

	@Override
	public void setMultiviewShutdownSignal() {

		this.emulatorView.setMultiviewShutdownSignal();
	}

	@Override
	public boolean isInitialized() {
		return getEmulatorView().isInitialized();
	}

	@Override
	public void setSupportsViewCube(boolean value) {
		this.supportsViewCube = value;		
	}

	@Override
	public boolean getSupportsViewCube(boolean value) {
		return this.supportsViewCube;		
	}

	@Override
	public boolean supportsViewCube() {		
		return this.supportsViewCube;
	}

	@Override
	public void setSupportsCommunication(boolean enable) {
		this.supportsCommunication = enable;
	}
	
	@Override
	public boolean supportsCommunication() {		
		return this.supportsCommunication;
	}

	/**
	 * Not guarded; returns 1 when the view starts the transfer and -1 otherwise.
	 */
	public int commTrnsStart() {
		if (getEmulatorView().commTrnsStart()) {
			return 1;
		} else {
			return -1;
		}
	}

	public int commTrnsEnd() {
		if (getEmulatorView().commTrnsEnd()) {
			return 1;
		} else {
			return -1;
		}
	}

	@Override
	public void setV3GraphSpeed(int graphSpeed)
	{
		// Needs an existing view; no lazy creation here.
		emulatorView.setV3GraphSpeed(graphSpeed);		
	}


	/**
	 * Makes goIO call into mock objects instead of the real communication.
	 */
	
//CHECKSTYLE:OFF

	public void useGoIOCommMock() {
		// Must run before the mock probe methods below, which do nothing unless the factory holds
		// a GoIOCommMock.
		GoIOCommFactory.configureFactory(new GoIOCommMock()); 
	}
	
	/**
	 * Exposed as a property so observers can react when data collection starts or stops.
	 */
	public BooleanProperty getDataCollectionStartedProperty() {
		return dataCollectionStarted;
	}

	public boolean hasDCStarted() {
		return dataCollectionStarted.get();
	}
	
	public void shutdownGoIOSession() {	
		GoIOCommManager.getInstance().endSession();
	}
	
	public boolean hasPythonStarted() {
		if (PythonCommManager.getInstance().pythonState() == TIPythonComm.PYTHON_STATE_ACTIVE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * When a script is running and the Python app is not being exited, the ON key is sent and the
	 * script is polled up to 5 times at 100 ms, then a further 500 ms pass, so the wait is at most
	 * about one second before pythonFinish.
	 */
	public void shutdownPython(boolean exitingPythonApp) {

		if (!exitingPythonApp && PythonCommManager.getInstance().isPythonScriptRunning()) {
			int timeoutToStopPython = 5;
			//send the on key to stop the running python script
			sendOnKey();
			// wait till python is ended
			for(; PythonCommManager.getInstance().isPythonScriptRunning() && timeoutToStopPython > 0;timeoutToStopPython--) {
				LOGGER.log(Level.INFO, "Waiting for Py app to halt execution...");
				try {
					// An interrupt is logged and the loop goes on counting down.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					LOGGER.log(Level.SEVERE, e.getMessage());
				}
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				LOGGER.log(Level.SEVERE, e.getMessage());
			}
		}
		PythonCommManager.getInstance().pythonFinish(exitingPythonApp);
	}

	public void setHasDCStarted(boolean hasDCStarted) {
		dataCollectionStarted.set(hasDCStarted);
	}
	
	public void goIOCommSelectSensorWithUniqueID(int hash) {
		
		// The id is the sensor hash code, as listed by goIOCommGetCurrentAvailableSensors;
		// pickDifferentSensor is called for every match.
		for (GoIOSensor sensor: GoIOCommManager.getInstance().getConnectedSensors()) {
			if (sensor.hashCode() == hash) {
				GoIOCommManager.getInstance().pickDifferentSensor(sensor);
			}
		}
	}
	
	public List<Map.Entry<Integer,String>> goIOCommGetCurrentAvailableSensors() {
		
		List<GoIOSensor> sensors = GoIOCommManager.getInstance().getConnectedSensors();
		List<Map.Entry<Integer,String>> results = new ArrayList<>();
		
		for (GoIOSensor sensor: sensors) {
			// The hash code serves as the id that goIOCommSelectSensorWithUniqueID accepts.
			results.add(new AbstractMap.SimpleEntry<Integer,String> (sensor.hashCode(), sensor.toString()));
		}
		
		return results;
	}

	public void goIOConnectMockProbe(int sensorID) {

		if (GoIOCommFactory.getGoIOComm() instanceof GoIOCommMock) {
			GoIOCommMock mockHook = (GoIOCommMock) GoIOCommFactory.getGoIOComm();
			// Each known product id connects its mock singleton; any other id is ignored.
			switch(sensorID) {
			case GoIOSensor.USB_DIRECT_TEMP_DEFAULT_PRODUCT_ID:
				mockHook.connect(GoIOSensorMockGoTemp.getInstance());
				break;
			case GoIOSensor.SKIP_DEFAULT_PRODUCT_ID:
				mockHook.connect(GoIOSensorMockHandDynamometer.getInstance());
				break;
			case GoIOSensor.CYCLOPS_DEFAULT_PRODUCT_ID:
				mockHook.connect(GoIOSensorMockCBR2.getInstance());
				break;
			default:
				break;
			}
		}
	}
	
	public void goIODisconnectMockProbe(int sensorNum) {
		
		if (GoIOCommFactory.getGoIOComm() instanceof GoIOCommMock) {
			List<GoIOSensor> sensors = GoIOCommManager.getInstance().getConnectedSensors();
			
			for(GoIOSensor sensor: sensors) {
				// Matches on sensor type rather than hash code, disconnects each match and sets
				// its failOpen flag.
				if (sensor.getSensorType() == sensorNum) {
					((GoIOCommMock)GoIOCommFactory.getGoIOComm()).disconnect(sensor);
					((GoIOSensorMock)sensor).failOpen = true;
				}
			}
		}
	}
	
	/**
	 * Returns null unless mock communication is in use and a current sensor exists.
	 */
	public Map.Entry<Integer,String> goIOGetCurrentActiveSensor() {
		
		Map.Entry<Integer,String> results = null;

		if (GoIOCommFactory.getGoIOComm() instanceof GoIOCommMock) {
			GoIOSensor sensor = GoIOCommManager.getInstance().getCurrentSensor();
			if (sensor != null) {
				results = new AbstractMap.SimpleEntry<Integer,String> (sensor.hashCode(), sensor.toString());
			}
		}
		
		return results;
	}		
//CHECKSTYLE:ON

	@Override
	public String getV3GraphSpeed()
	{
		// Like setEasyDataReadSpeed, this needs an existing view.
		return this.emulatorView.getV3GraphSpeed();
	}

	@Override
	public void setEasyDataReadSpeed(int instPerRead)
	{
		this.emulatorView.setEasyDataReadSpeed(instPerRead);
	}

	@Override
	public boolean sendOnKey()
	{
		return getEmulatorView().sendOnKey();
	}

	@Override
	public boolean isEmuReadyForKey()
	{
		// Both the view's own key readiness and the finish-loading flag must hold.
		return (getEmulatorView().isEmuReadyForKey() && isEmulatorFinishLoading());
	}

	@Override
	public boolean isAlphaOn()
	{
		return getEmulatorView().isAlphaOn();
	}

	@Override
	public boolean is2ndOn()
	{
		return getEmulatorView().is2ndOn();
	}

	@Override
	public boolean isEmuGraphing()
	{
		return getEmulatorView().isEmuGraphing();
	}

	@Override
	public boolean sendAndReleaseKeyJS(String kc, long timeout) {
		return getEmulatorView().sendAndReleaseKeyJS(kc, timeout);
	}

	@Override
	public boolean isExecutingProgram() {
		return getEmulatorView().isExecutingProgram();
	}

	/**
	 * Protected so the loading state can be reported from outside initialization; only true lets
	 * guarded calls through.
	 */
	protected void notifyEmulatorFinishLoading(boolean value) {
		this.emulatorFinishLoading.set(value);
	}

	public boolean isEmulatorFinishLoading() {
		return this.emulatorFinishLoading.get();
	}

	public void registerBrowserListener(IPluginListener listener) {
		getEmulatorView().registerBrowserListener(listener);
	}

	public void unregisterBrowserListener(IPluginListener listener) {
		getEmulatorView().unregisterBrowserListener(listener);
	}

	/**
	 * Waits a short while for the OS version to show up in the host application's metadata
	 * when the emulator supports user state files.
	 *
	 * @return the OS Version contained in the Metadata
	 */
	@Override
	public String getEmulatorOSVersion() {

		int count;
		// Needs the host application; the metadata object is re-read on each pass.
		IMetadata metadata = hostApplication.getMetadata();
		// With user state files the wait is 40 tries of 100 ms, about 4 seconds; otherwise the
		// field is read once with no wait.
		if (supportsUserStatefiles()) {
			count = 40;
		} else {
			count = 0;
		}
		while (metadata.getField(IMetadata.Info.OS_VERSION) == null && count > 0) {
			// No OS version yet; retry every 100ms.
			LOGGER.log(Level.INFO, "getEmulatorOSVersion internal retry");
			count--;
			try {
				// Interrupts are ignored and the loop keeps counting down.
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}

		return metadata.getField(IMetadata.Info.OS_VERSION);
	}

	/**
	 * True when the model name contains "PCE" or "82PY": "TI84PCET" gives true, "TI84" gives
	 * false.
	 */
	public boolean isELGEmulator() {
		if (getCalculatorModelName() != null && !getCalculatorModelName().isEmpty() &&
				(getCalculatorModelName().contains("PCE") || getCalculatorModelName().contains("82PY")))
		{
			return true;
		}
		return false;
	}

	public boolean is82PyEmulator() {
		if (getCalculatorModelName() != null && !getCalculatorModelName().isEmpty() &&
				getCalculatorModelName().contains("82PY"))
		{
			return true;
		}
		return false;	
	}

	public String getEmulatorSVGKeyPrefix() { return getEmulatorView().getEmulatorSVGKeyPrefix(); }

	/**
	 * Emulators that pass isELGEmulator always support user state files; others do only when the
	 * system property is set.
	 */
	public boolean supportsUserStatefiles() {
		if (isELGEmulator()) {
			return true;
		}
		return Boolean.getBoolean(JSEmulator.SV_FOR_SCIENTIFICS_PROPERTY);
	}

	@Override
	public void setCurrentKeyboardLayoutLocale(Locale l) {
		LOGGER.log(Level.INFO, "AHL: Setting the keyboardLayout to L=" + l);
		keyboardLocale = l;
	}

	@Override
	public CompletableFuture<List<Integer>> ta_sendCommand(String command, int length) {
		// Forwards to the view, creating and initializing it if needed.
		return getEmulatorView().ta_sendCommand(command, length);
	}
}
