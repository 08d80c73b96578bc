package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;

/**
 * A BG stream that can't be written or read: an unknown type, a bad tag, a frame that doesn't
 * match. Such a failure is not cured by sending again.
 */
public class BG_TStreamException extends IOException
	{
	public BG_TStreamException(String aMsg)
		{
		super(aMsg);
		}
	public BG_TStreamException(String aMsg,Throwable aCause)
		{
		super(aMsg,aCause);
		}
	/**
	 * The message, followed by the kind and the text of the exception; a BG_EException names its
	 * sub-class.
	 */
	public static String MessageFrom(String aMsg,Exception aExc)
		{
		String kind=(aExc instanceof BG_EException) ? ((BG_EException)aExc).GetSubClassName() : aExc.getClass().getSimpleName();
		String text=aExc.getMessage();
		return (aMsg==null ? "" : aMsg)+kind+(text==null ? "" : ": "+text);
		}
	}
