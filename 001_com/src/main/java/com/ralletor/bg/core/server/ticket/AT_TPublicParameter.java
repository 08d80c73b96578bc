package com.ralletor.bg.core.server.ticket;

import java.util.List;

/**
 * An option of a task that the launching user sets: the option's id and the name the user
 * sees, with the types of its values when they are more than a simple text.
 */
public class AT_TPublicParameter
	{
	private String iId;
	private String iName;
	private List<AT_ITypeInfo> iTypeInfos;
	public AT_TPublicParameter(String aId,String aName)
		{
		iId=aId;
		iName=aName;
		}
	public String getDisplayName()
		{
		return iName;
		}
	public void setTypeInfos(List<AT_ITypeInfo> aTypeInfos)
		{
		iTypeInfos=aTypeInfos;
		}
	public String toString()
		{
		return iId+" \""+iName+"\""+(iTypeInfos==null ? "" : " "+iTypeInfos);
		}
	}
