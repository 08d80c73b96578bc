package com.ralletor.bg.core.server.ui.general;

/**
 * A numeric text field of whole numbers, or with setFloat also of fractions.
 */
public class BG_TNumericEdit extends BG_TNumericTextField
	{
	public BG_TNumericEdit(int aColumns)
		{
		super(aColumns);
		SetParseIntegerOnly(true);
		}
	public void setFloat(boolean aFloat)
		{
		SetParseIntegerOnly(!aFloat);
		}
	}
