package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;

/**
 * Shows a value as its text; with a unit format, a number (or the text of a plain number) kept
 * in the format's base unit is shown in its display unit. Any other text, such as one with
 * template names, is shown as it is; no value as an empty text.
 */
public class BG_TDefaultFormatter implements BG_IFormatter
	{
	private SN_TUnitFormat iFormat;
	public BG_TDefaultFormatter()
		{
		}
	public BG_TDefaultFormatter(SN_TUnitFormat aFormat)
		{
		iFormat=aFormat;
		}
	public String getString(Object aValue)
		{
		if(aValue==null)
			return "";
		if(iFormat!=null)
			{
			if(aValue instanceof Number)
				return iFormat.format(((Number)aValue).doubleValue());
			try
				{
				return iFormat.format(Double.parseDouble(aValue.toString().trim()));
				}
			catch(NumberFormatException e)
				{
				}
			}
		return aValue.toString();
		}
	}
