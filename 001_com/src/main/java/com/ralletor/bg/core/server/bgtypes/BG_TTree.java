package com.ralletor.bg.core.server.bgtypes;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The BG tree: a node with an optional datum and named children, in the order they were added.
 * Paths name a child of a child with a separator, e.g. "Servers/CFS/Properties" with '/'.
 */
public class BG_TTree
	{
	private Object iData;
	private Vector<String> iNames;
	private Hashtable<String,BG_TTree> iChildren;
	public BG_TTree()
		{
		this(4);
		}
	public BG_TTree(int aCapacity)
		{
		iNames=new Vector<String>(Math.max(aCapacity,1));
		iChildren=new Hashtable<String,BG_TTree>(Math.max(aCapacity,1));
		}
	public BG_TTree(Object aData)
		{
		this(4);
		iData=aData;
		}
	public Object GetData()
		{
		return iData;
		}
	public void SetData(Object aData)
		{
		iData=aData;
		}
	/**
	 * Adds the child under the name; a child of that name is replaced in its place.
	 */
	public void Add(String aName,BG_TTree aChild)
		{
		if(iChildren.put(aName,aChild)==null)
			iNames.addElement(aName);
		}
	/** The child of that name, or null. */
	public BG_TTree GetChild(String aName)
		{
		return iChildren.get(aName);
		}
	/** The node at the path, or null. Empty parts of the path are skipped. */
	public BG_TTree GetChild(String aPath,int aSeparator)
		{
		BG_TTree node=this;
		int from=0;
		int len=aPath.length();
		while(node!=null && from<=len)
			{
			int to=aPath.indexOf(aSeparator,from);
			if(to<0)
				to=len;
			if(to>from)
				node=node.GetChild(aPath.substring(from,to));
			from=to+1;
			}
		return node;
		}
	public Object GetDataOfChild(String aName)
		{
		BG_TTree child=GetChild(aName);
		return child==null ? null : child.iData;
		}
	public Object GetDataOfChild(String aPath,int aSeparator)
		{
		BG_TTree child=GetChild(aPath,aSeparator);
		return child==null ? null : child.iData;
		}
	public String[] GetChildrenList()
		{
		return iNames.toArray(new String[iNames.size()]);
		}
	/** Removes the child of that name and returns it, or null. */
	public BG_TTree Remove(String aName)
		{
		BG_TTree child=iChildren.remove(aName);
		if(child!=null)
			iNames.removeElement(aName);
		return child;
		}
	/**
	 * Copies the datum and the whole structure of aSource into aTarget, with new nodes, so that
	 * changing one tree leaves the other alone. The data themselves are shared.
	 */
	public static void ImposeStructure(BG_TTree aSource,BG_TTree aTarget)
		{
		aTarget.iData=aSource.iData;
		for(String name:aSource.iNames)
			{
			BG_TTree copy=new BG_TTree();
			ImposeStructure(aSource.iChildren.get(name),copy);
			aTarget.Add(name,copy);
			}
		}
	public boolean equals(Object aObj)
		{
		if(!(aObj instanceof BG_TTree))
			return false;
		BG_TTree o=(BG_TTree)aObj;
		return (iData==null ? o.iData==null : iData.equals(o.iData)) && iChildren.equals(o.iChildren);
		}
	public int hashCode()
		{
		return iChildren.keySet().hashCode();
		}
	public String toString()
		{
		return BG_THumanReadableOutputStream.AsString(this);
		}
	}
