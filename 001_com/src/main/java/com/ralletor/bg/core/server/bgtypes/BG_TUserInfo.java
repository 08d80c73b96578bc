package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;

/**
 * A user account: the user's id and the host or domain it belongs to, with an optional full
 * name and description. Two infos are equal when id and host are, ignoring case.
 */
public class BG_TUserInfo implements BG_IPackable
	{
	private String iUserId;
	private String iHost;
	private String iFullName;
	private String iDescription;
	public BG_TUserInfo()
		{
		}
	public BG_TUserInfo(String aUserId,String aHost,String aFullName,String aDescription)
		{
		iUserId=aUserId;
		iHost=aHost;
		iFullName=aFullName;
		iDescription=aDescription;
		}
	public String GetUserId()
		{
		return iUserId;
		}
	/** The account as host, a backslash and user, or the user alone when no host is known. */
	public String toString2()
		{
		return (iHost==null || iHost.length()==0) ? iUserId : iHost+"\\"+iUserId;
		}
	public String toString()
		{
		return toString2();
		}
	public boolean equals(Object aObj)
		{
		if(!(aObj instanceof BG_TUserInfo))
			return false;
		BG_TUserInfo o=(BG_TUserInfo)aObj;
		return Same(iUserId,o.iUserId) && Same(iHost,o.iHost);
		}
	public int hashCode()
		{
		return iUserId==null ? 0 : iUserId.toLowerCase().hashCode();
		}
	private static boolean Same(String a,String b)
		{
		return (a==null) ? b==null : a.equalsIgnoreCase(b);
		}
	public void BG_Pack(BG_IOutputStream aStream) throws IOException
		{
		aStream.WriteObject(Or(iUserId));
		aStream.WriteObject(Or(iHost));
		aStream.WriteObject(Or(iFullName));
		aStream.WriteObject(Or(iDescription));
		}
	public void BG_UnPack(BG_IInputStream aStream) throws IOException
		{
		iUserId=Str(aStream.ReadObject());
		iHost=Str(aStream.ReadObject());
		iFullName=Str(aStream.ReadObject());
		iDescription=Str(aStream.ReadObject());
		}
	private static Object Or(String aText)
		{
		return aText==null ? (Object)BG_TAnyNull.sInstance : aText;
		}
	private static String Str(Object aObj)
		{
		return (aObj instanceof String) ? (String)aObj : null;
		}
	}
