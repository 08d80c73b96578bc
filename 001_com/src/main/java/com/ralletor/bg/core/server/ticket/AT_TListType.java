package com.ralletor.bg.core.server.ticket;

import java.util.Vector;

/**
 * A list of rows, each row a Hashtable: the keys of a row, the caption of each key and the type
 * of its value, by index.
 */
public class AT_TListType implements AT_ITypeInfo
	{
	private Vector<String> iKeys;
	private Vector<String> iLabels;
	private Vector<AT_ITypeInfo> iTypes;
	private AT_ITypeInfo iItemType;
	/** A list whose items are still to be told (setItemInfo or setItemType). */
	public AT_TListType()
		{
		}
	public AT_TListType(Vector<String> aKeys,Vector<String> aLabels,Vector<AT_ITypeInfo> aTypes)
		{
		iKeys=aKeys;
		iLabels=aLabels;
		iTypes=aTypes;
		}
	/** The items are rows: their keys, the caption of each key and the type of its value. */
	@SuppressWarnings("unchecked")
	public void setItemInfo(Vector<String> aKeys,Vector<String> aLabels,Vector aTypes)
		{
		iKeys=aKeys;
		iLabels=aLabels;
		iTypes=aTypes;
		}
	/** The items are single values of the type aType. */
	public void setItemType(AT_ITypeInfo aType)
		{
		iItemType=aType;
		}
	public String toString()
		{
		if(iKeys==null)
			return "List("+iItemType+")";
		StringBuilder sb=new StringBuilder("List(");
		for(int i=0;i<iKeys.size();i++)
			sb.append(i==0 ? "" : ", ").append(iKeys.get(i)).append(" \"").append(iLabels.get(i)).append("\": ").append(iTypes.get(i));
		return sb.append(")").toString();
		}
	}
