package com.ti.et.smartview.exports;

import java.util.List;

/**
 * Registered by the host to receive the multiview items of each refresh.
 */
public interface IPluginListener
{
	/**
	 * EmulatorView calls this on its multiview thread, not the FX thread.
	 */
	void multiviewItemsRefreshed(List<ITIMultiviewItem> items);
}
