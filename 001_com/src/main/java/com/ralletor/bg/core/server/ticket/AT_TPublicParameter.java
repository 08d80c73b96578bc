package com.ralletor.bg.core.server.ticket;

import java.util.List;
import java.util.Vector;

/**
 * An option of a task that the launching user sets: the option's id and the name the user
 * sees, with the types of its values when they are more than a simple text. One public parameter
 * may set several options (of several actions) at once: the option names, their display names,
 * their types and the values each may take (null: any) are lists by index, the first being the
 * option the parameter was made for.
 */
public class AT_TPublicParameter
	{
	private String iId;
	private String iName;
	private String iUserDisplayName;
	private List iTypeInfos;
	private Vector<String> iOptionNames=new Vector<String>();
	private Vector<String> iDisplayNames=new Vector<String>();
	private Vector<Object> iRestrictedValues=new Vector<Object>();
	public AT_TPublicParameter(String aId,String aName)
		{
		iId=aId;
		iName=aName;
		iOptionNames.add(aId);
		iDisplayNames.add(aName);
		iRestrictedValues.add(null);
		}
	public String getDisplayName()
		{
		return iName;
		}
	/** The name the user gave the parameter, null when none. */
	public String getUserDisplayName()
		{
		return iUserDisplayName;
		}
	public void setUserDisplayName(String aName)
		{
		iUserDisplayName=aName;
		}
	public List<String> getOptionNames()
		{
		return iOptionNames;
		}
	public List<String> getDisplayNames()
		{
		return iDisplayNames;
		}
	public List getTypeInfos()
		{
		return iTypeInfos;
		}
	public void setTypeInfos(List aTypeInfos)
		{
		iTypeInfos=aTypeInfos;
		}
	public List<Object> getRestrictedValues()
		{
		return iRestrictedValues;
		}
	public String toString()
		{
		return iId+" \""+iName+"\""+(iTypeInfos==null ? "" : " "+iTypeInfos);
		}
	}
