package com.ralletor.bg.core.server.ui.general;

/**
 * A reference to the job or folder (JF) the user works in, as {name, URL, type, JID, wrapper};
 * the type of a job is sTypeJF. Without one all five are null.
 */
public class BG_TJFRef
	{
	public static final String sTypeJF="JF";
	private Object[] iRef;
	public BG_TJFRef(Object[] aRef)
		{
		iRef=aRef;
		}
	/** The id of the job, null without one. */
	public String GetJID()
		{
		return (String)iRef[3];
		}
	}
