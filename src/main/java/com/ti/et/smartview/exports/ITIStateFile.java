package com.ti.et.smartview.exports;

/**
 * A calculator state as the host stores it.
 */
public interface ITIStateFile
{
	/**
	 * EmulatorView passes this string to the engine unchanged to restore the state.
	 */
	String getData();
}
