package com.ralletor.bg.core.server.ui.general;

/**
 * The answers of the client's dialogs.
 */
public class BG_TOptionPane
	{
	/** The button a dialog was closed with. */
	public enum Option
		{
		YES
		}
	}
