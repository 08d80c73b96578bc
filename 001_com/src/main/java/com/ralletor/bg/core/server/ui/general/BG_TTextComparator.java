package com.ralletor.bg.core.server.ui.general;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders values by the text their formatter gives, as the user's language sorts text.
 */
public class BG_TTextComparator implements Comparator<Object>
	{
	private BG_IFormatter iFormatter;
	private Collator iCollator=Collator.getInstance();
	public BG_TTextComparator(BG_IFormatter aFormatter)
		{
		iFormatter=aFormatter;
		}
	public int compare(Object aValue1,Object aValue2)
		{
		return iCollator.compare(iFormatter.getString(aValue1),iFormatter.getString(aValue2));
		}
	}
