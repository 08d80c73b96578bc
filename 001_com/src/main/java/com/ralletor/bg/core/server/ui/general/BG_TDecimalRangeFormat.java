package com.ralletor.bg.core.server.ui.general;

import java.text.DecimalFormat;
import java.text.ParsePosition;

/**
 * A decimal format that parses only numbers of a range: a text below the minimum value is not
 * a number of this format.
 */
public class BG_TDecimalRangeFormat extends DecimalFormat
	{
	private Double iMinimum;
	public void setMinimumValue(int aMinimum)
		{
		iMinimum=Double.valueOf(aMinimum);
		}
	public Number parse(String aText,ParsePosition aPos)
		{
		int start=aPos.getIndex();
		Number n=super.parse(aText,aPos);
		if(n!=null && iMinimum!=null && n.doubleValue()<iMinimum.doubleValue())
			{
			aPos.setIndex(start);
			aPos.setErrorIndex(start);
			return null;
			}
		return n;
		}
	}
