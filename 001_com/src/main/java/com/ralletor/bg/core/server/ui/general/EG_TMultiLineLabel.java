package com.ralletor.bg.core.server.ui.general;

/**
 * A label of several lines: the text wraps at words to the width it is given.
 */
public class EG_TMultiLineLabel extends BG_TInfoTextArea
	{
	public EG_TMultiLineLabel(String aText)
		{
		super(aText);
		}
	}
