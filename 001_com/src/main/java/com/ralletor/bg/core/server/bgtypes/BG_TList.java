package com.ralletor.bg.core.server.bgtypes;

import java.util.Vector;

/**
 * The BG list: a Vector, mostly of Strings.
 */
public class BG_TList extends Vector
	{
	public BG_TList()
		{
		super();
		}
	/**
	 * The index of the first element whose text equals the given one, ignoring case, or -1.
	 */
	public int indexOf2(String aText)
		{
		for(int i=0;i<size();i++)
			{
			Object o=elementAt(i);
			if(o!=null && o.toString().equalsIgnoreCase(aText))
				return i;
			}
		return -1;
		}
	}
