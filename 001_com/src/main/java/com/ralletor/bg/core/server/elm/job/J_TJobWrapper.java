package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;

/**
 * A job as the job server describes it: its id, its name and the URL of its folder.
 */
public class J_TJobWrapper
	{
	private String iJID;
	private String iName;
	private BG_TURL iUrl;
	/** From the job server's description {"JID", "Name", "Url"}. */
	J_TJobWrapper(Hashtable aInfo)
		{
		iJID=(String)aInfo.get("JID");
		iName=(String)aInfo.get("Name");
		iUrl=(BG_TURL)aInfo.get("Url");
		}
	public String getJID()
		{
		return iJID;
		}
	public String getName()
		{
		return iName;
		}
	public BG_TURL getUrl()
		{
		return iUrl;
		}
	}
