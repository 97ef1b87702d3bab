/*
 * Caches one JSEmulator and applies the model names and support flags given to init when it is
 * first created. init must come before the first createEmulator, because later init calls do not
 * reach an existing emulator. killEmulator shuts the emulator down and forgets it, so the next
 * createEmulator builds a fresh one.
 */
package com.ti.et.smartview.jsemulator;

import com.ti.et.smartview.exports.IEmulatorFactory;
import com.ti.et.smartview.exports.ITIEmulator;

public class JSEmulatorFactory implements IEmulatorFactory
{
	private JSEmulator emulator = null;
	private String calculatorModelName = "";
	private String calculatorFullName = "";
	private boolean supportsViewCube = false;
	private boolean supportsCommunication = false;
	
	public JSEmulatorFactory() { }

	@Override
	public ITIEmulator createEmulator()
	{
		// Repeat calls return the same emulator without reapplying settings.
		if(emulator == null)
		{
			emulator = new JSEmulator();
			emulator.setCalculatorModelName(calculatorModelName);
			emulator.setCalculatorFullName(calculatorFullName);
			emulator.setSupportsViewCube(supportsViewCube);
			emulator.setSupportsCommunication(supportsCommunication);
		}
		
		return emulator;
	}

	@Override
	public void init(String calculatorModelName, String calculatorFullName, boolean supportsViewCube, boolean supportsCommunication)
	{
		this.calculatorModelName = calculatorModelName;
		this.calculatorFullName  = calculatorFullName;
		this.supportsViewCube = supportsViewCube;
		this.supportsCommunication = supportsCommunication;
	}

	@Override
	public void killEmulator()
	{
		if(emulator != null)
		{
			emulator.shutdown();
		}
		emulator = null;
	}

	@Override
	public String getCalculatorFullName()
	{
		return calculatorFullName;
	}

	@Override
	public ITIEmulator getEmulator()
	{
		return this.emulator;
	}

	}
