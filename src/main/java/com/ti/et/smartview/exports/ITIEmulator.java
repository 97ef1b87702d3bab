/*
 * Declares how the host drives an emulator: it gives the emulator its host and names, starts it
 * and takes its views, then feeds it keys, state files, skins, link sessions and multiview
 * requests, and finally shuts it down. Key and mode checks answer as booleans, and metadata comes
 * as a map keyed by IMetadata.Info.
 */
package com.ti.et.smartview.exports;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.scene.Node;

/**
 * The emulator as the host drives it. Methods returning int answer 1 for success and -1 for
 * failure.
 */
public interface ITIEmulator
{
	int setHostApplication(ITIEmulatorApp hostApp);

	ITIEmulatorApp getHostApplication();

	int setCalculatorModelName(String modelName);

	int setCalculatorFullName(String fullName);

	int start();

	int shutdown();

	boolean isInitialized();

	Node getEmulatorView();

	Node getEmulatorView(ITIStateFile stateFile);

	ITIImage getScreenCapture();

	ITIImage getKeyImage(String keyname);

	String[] getSkinIds();

	int setSkin(String skinId);

	/**
	 * The example host calls this with a null id before start, then changes the display later
	 * through setNoDisplay on JSEmulator.
	 */
	int setLastSVGId(String lastId, boolean noDisplay);

	ITIStateFile getStateFile();

	int setStateFile(ITIStateFile calcState);

	int restoreDefaultState();

	Map<IMetadata.Info, String> getMetadataInfo();

	Map<IMetadata.Info, String> verifyChecksumAndGetMetaInfo(String stateFileData);

	String getEmulatorOSVersion();

	int isSafeToClose();

	int pressKey(String keyname, boolean isPress);

	int clearKeyPressHistory();

	boolean sendOnKey();

	boolean sendAndReleaseKeyJS(String kc, long timeout);

	boolean isEmuReadyForKey();

	boolean isAlphaOn();

	boolean is2ndOn();

	boolean isEmuGraphing();

	boolean isExecutingProgram();

	void setCurrentKeyboardLayoutLocale(Locale l);

	int commStart();

	int commEnd();

	boolean getMultiviewItems(String onDemandRefresh);

	void cancelMultiviewRefresh();

	void setMultiviewShutdownSignal();

	void setSupportsViewCube(boolean value);

	boolean getSupportsViewCube(boolean value);

	boolean supportsViewCube();

	void setSupportsCommunication(boolean enable);

	boolean supportsCommunication();

	void setV3GraphSpeed(int graphSpeed);

	String getV3GraphSpeed();

	void setEasyDataReadSpeed(int instPerRead);

	/**
	 * Completes later with a list of integers, so the caller chooses whether to wait on the future
	 * or chain onto it.
	 */
	CompletableFuture<List<Integer>> ta_sendCommand(String command, int length);
}
