package com.ralletor.bg.core.server.ui.general;

/**
 * Tells whether a value is the one the user types: its formatter's text begins with the typed
 * text, in either case.
 */
public class BG_TMatcher
	{
	private BG_IFormatter iFormatter;
	public BG_TMatcher(BG_IFormatter aFormatter)
		{
		iFormatter=aFormatter;
		}
	public boolean Matches(Object aValue,String aTyped)
		{
		String text=iFormatter.getString(aValue);
		return text.regionMatches(true,0,aTyped,0,aTyped.length());
		}
	}
