package com.ralletor.bg.core.server.ticket;

import java.util.Arrays;
import java.util.Vector;

/**
 * A value chosen from a list: the values and, by index, the captions the user sees for them.
 * A smart popup also takes a text with template names ("[name]") for its value.
 */
public class AT_TPopupType implements AT_ITypeInfo
	{
	private Vector<Object> iValues;
	private Vector<String> iCaptions;
	private boolean iSmart;
	/** The lists themselves are kept, so that values and captions can still be added to them. */
	public AT_TPopupType(Vector<Object> aValues,Vector<String> aCaptions)
		{
		iValues=aValues;
		iCaptions=aCaptions;
		}
	public AT_TPopupType(String[] aCaptions,Vector<String> aValues)
		{
		this(new Vector<Object>(aValues),new Vector<String>(Arrays.asList(aCaptions)));
		}
	public Vector<Object> getValues()
		{
		return iValues;
		}
	public Vector<String> getCaptions()
		{
		return iCaptions;
		}
	public void setSmart(boolean aSmart)
		{
		iSmart=aSmart;
		}
	public String toString()
		{
		return "Popup"+(iSmart ? "(smart)" : "")+iValues;
		}
	}
