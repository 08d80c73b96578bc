package com.ralletor.bg.core.server.ticket;

import java.util.Vector;

/**
 * Public parameters shown together under a name, such as the parameters of one action of an
 * action list.
 */
public class AT_TPublicParameterGroup
	{
	private String iName;
	private Vector<AT_TPublicParameter> iChildren=new Vector<AT_TPublicParameter>();
	public AT_TPublicParameterGroup(String aName)
		{
		iName=aName;
		}
	public String getName()
		{
		return iName;
		}
	/** The parameters of the group, the list itself. */
	public Vector<AT_TPublicParameter> getChildren()
		{
		return iChildren;
		}
	public String toString()
		{
		return iName+" "+iChildren;
		}
	}
