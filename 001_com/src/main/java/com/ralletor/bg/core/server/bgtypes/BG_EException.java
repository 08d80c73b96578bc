package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The exception that travels over the BG streams. It carries the simple name of the class that
 * raised it (its sub-class name), a message and optional data, so a client that lacks the
 * class still learns what went wrong.
 */
public class BG_EException extends Exception implements BG_IPackable
	{
	private String iSubClassName;
	private String iMessage;
	private Hashtable iData;
	public BG_EException()
		{
		iSubClassName=getClass().getSimpleName();
		}
	/**
	 * Gives the throwable as a BG_EException: a BG_EException as it is, anything else wrapped,
	 * named after its class.
	 */
	public static BG_EException ThrowExc(Throwable aThrowable)
		{
		if(aThrowable instanceof BG_EException)
			return (BG_EException)aThrowable;
		BG_EException exc=new BG_EException();
		if(aThrowable!=null)
			{
			exc.iSubClassName=aThrowable.getClass().getSimpleName();
			exc.iMessage=aThrowable.getMessage()!=null ? aThrowable.getMessage() : aThrowable.toString();
			exc.initCause(aThrowable);
			}
		return exc;
		}
	public String GetSubClassName()
		{
		return iSubClassName;
		}
	public void SetSubClassName(String aName)
		{
		iSubClassName=aName;
		}
	public void SetMessage(String aMsg)
		{
		iMessage=aMsg;
		}
	public void SetData(Hashtable aData)
		{
		iData=aData;
		}
	public Hashtable GetData()
		{
		return iData;
		}
	public String getMessage()
		{
		if(iMessage!=null)
			return iMessage;
		return iData!=null ? iData.toString() : null;
		}
	public String toString()
		{
		String msg=getMessage();
		return iSubClassName+(msg==null ? "" : ": "+msg);
		}
	public void BG_Pack(BG_IOutputStream aStream) throws IOException
		{
		aStream.WriteObject(iSubClassName);
		aStream.WriteObject(iMessage==null ? (Object)BG_TAnyNull.sInstance : iMessage);
		aStream.WriteObject(iData==null ? (Object)BG_TAnyNull.sInstance : iData);
		}
	public void BG_UnPack(BG_IInputStream aStream) throws IOException
		{
		Object o=aStream.ReadObject();
		iSubClassName=(o instanceof String) ? (String)o : getClass().getSimpleName();
		o=aStream.ReadObject();
		iMessage=(o instanceof String) ? (String)o : null;
		o=aStream.ReadObject();
		iData=(o instanceof Hashtable) ? (Hashtable)o : null;
		}
	}
