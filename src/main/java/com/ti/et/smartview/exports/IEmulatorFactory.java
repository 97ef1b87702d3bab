package com.ti.et.smartview.exports;

/**
 * Entry point of an emulator plug-in: the host configures it, then asks it for the emulator.
 */
public interface IEmulatorFactory
{
	/**
	 * The host calls this before createEmulator, as the example host does.
	 */
	void init(String calculatorModelName, String calculatorFullName, boolean supportsViewCube, boolean supportsCommunication);

	ITIEmulator createEmulator();

	ITIEmulator getEmulator();

	void killEmulator();

	String getCalculatorFullName();
}
