package com.ralletor.bg.core.server.ui.general;

/**
 * The chooser of a BG_TURL (a file or folder of a server share).
 */
public class BG_TBG_TURL
	{
	/** What the chooser lets the user pick. */
	public enum BrowseMode
		{
		FILES_ONLY, DIRECTORIES_ONLY, FILES_AND_DIRECTORIES
		}
	}
