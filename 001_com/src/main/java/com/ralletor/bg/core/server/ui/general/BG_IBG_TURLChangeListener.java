package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * Hears of the user's changes in a BG_TBG_TURL chooser.
 */
public interface BG_IBG_TURLChangeListener
	{
	/** aURL is the chosen URL (null when none or not a URL), aOutputSpec the output spec. */
	void OutputSpecChanged(BG_TURL aURL,String aOutputSpec) throws Exception;
	}
