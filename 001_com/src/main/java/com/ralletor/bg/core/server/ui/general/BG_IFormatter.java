package com.ralletor.bg.core.server.ui.general;

/**
 * Gives the text a value is shown as.
 */
public interface BG_IFormatter
	{
	String getString(Object aValue);
	}
