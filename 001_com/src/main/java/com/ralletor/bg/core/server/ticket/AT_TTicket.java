package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A task ticket: the named set of parameters a task is launched with, the output contexts the
 * task routes its results to, and who owns and locks it. Tickets are stored as BG streams (the
 * first object of a ticket file, binary at the ticket server, text in the tickets folder of a
 * program tree). The name has the form "jft://host/task/name". The time dependent entries (such
 * as "Created" and "Modified" dates) are kept apart from the parameters, so that two tickets can
 * be compared without them.
 */
public class AT_TTicket implements BG_IPackable
	{
	private String iName;
	private boolean iBuiltin;
	private Hashtable iParameters=new Hashtable();
	private String[] iOutputContextDefinitions;
	private Hashtable iOutputContextDefinitionInfo=new Hashtable();
	private BG_TUserInfo iUserName;
	private boolean iLocked;
	private BG_TUserInfo iLockedBy;
	private Hashtable iTimeDependentEntries=new Hashtable();
	public AT_TTicket()
		{
		}
	public String Name()
		{
		return iName;
		}
	/** A built-in ticket ships with the product; the installer does not replace an installed one. */
	public boolean isBuiltin()
		{
		return iBuiltin;
		}
	/** The parameters themselves, not a copy: changes go into the ticket. */
	public Hashtable Parameters()
		{
		return iParameters;
		}
	/** The names of the output contexts, in the order of their index; null for none at all. */
	public void SetOutputContextDefinitions(String[] aNames)
		{
		iOutputContextDefinitions=aNames;
		}
	/** The description ("Name", "Type", ...) of the output context aName. */
	public void SetOutputContextDefinitionInfo(String aName,Hashtable aInfo)
		{
		iOutputContextDefinitionInfo.put(aName,aInfo);
		}
	public void SetUserName(BG_TUserInfo aUser)
		{
		iUserName=aUser;
		}
	public boolean Locked()
		{
		return iLocked;
		}
	public void SetLocked(boolean aLocked)
		{
		iLocked=aLocked;
		}
	public BG_TUserInfo LockedBy()
		{
		return iLockedBy;
		}
	public void SetLockedBy(BG_TUserInfo aUser)
		{
		iLockedBy=aUser;
		}
	public void removeTimeDependentEntries()
		{
		iTimeDependentEntries.clear();
		}
	/** A copy of this ticket without the time dependent entries; this ticket is left as it is. */
	public AT_TTicket withoutTimeDependentEntries()
		{
		AT_TTicket t=new AT_TTicket();
		t.iName=iName;
		t.iBuiltin=iBuiltin;
		t.iParameters=iParameters;
		t.iOutputContextDefinitions=iOutputContextDefinitions;
		t.iOutputContextDefinitionInfo=iOutputContextDefinitionInfo;
		t.iUserName=iUserName;
		t.iLocked=iLocked;
		t.iLockedBy=iLockedBy;
		return t;
		}
	public void BG_Pack(BG_IOutputStream O) throws IOException
		{
		O.WriteObject(iName);
		O.WriteObject(Boolean.valueOf(iBuiltin));
		O.WriteObject(iParameters);
		O.WriteObject(iOutputContextDefinitions);
		O.WriteObject(iOutputContextDefinitionInfo);
		O.WriteObject(iUserName);
		O.WriteObject(Boolean.valueOf(iLocked));
		O.WriteObject(iLockedBy);
		O.WriteObject(iTimeDependentEntries);
		}
	public void BG_UnPack(BG_IInputStream I) throws IOException
		{
		iName=(String)I.ReadObject();
		iBuiltin=Boolean.TRUE.equals(I.ReadObject());
		iParameters=(Hashtable)I.ReadObject();
		Object[] ocd=(Object[])I.ReadObject();
		iOutputContextDefinitions=null;
		if(ocd!=null)
			{
			iOutputContextDefinitions=new String[ocd.length];
			for(int i=0;i<ocd.length;i++)
				iOutputContextDefinitions[i]=(String)ocd[i];
			}
		iOutputContextDefinitionInfo=(Hashtable)I.ReadObject();
		iUserName=(BG_TUserInfo)I.ReadObject();
		iLocked=Boolean.TRUE.equals(I.ReadObject());
		iLockedBy=(BG_TUserInfo)I.ReadObject();
		iTimeDependentEntries=(Hashtable)I.ReadObject();
		}
	}
