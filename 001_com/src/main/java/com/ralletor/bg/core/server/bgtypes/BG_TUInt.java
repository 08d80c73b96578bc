package com.ralletor.bg.core.server.bgtypes;

/**
 * A mutable holder of an unsigned number of as many bits as its mask holds; the base of
 * BG_TUInt8, BG_TUInt16 and BG_TUInt32. Holders of other widths are never equal.
 */
abstract class BG_TUInt extends Number
	{
	private final long iMask;
	private long iValue;
	BG_TUInt(long aValue,long aMask)
		{
		iMask=aMask;
		iValue=aValue&aMask;
		}
	public void setValue(int aValue)
		{
		iValue=aValue&iMask;
		}
	public int intValue()
		{
		return (int)iValue;
		}
	public long longValue()
		{
		return iValue;
		}
	public float floatValue()
		{
		return iValue;
		}
	public double doubleValue()
		{
		return iValue;
		}
	public boolean equals(Object aObj)
		{
		return aObj!=null && aObj.getClass()==getClass() && ((BG_TUInt)aObj).iValue==iValue;
		}
	public int hashCode()
		{
		return (int)iValue;
		}
	public String toString()
		{
		return String.valueOf(iValue);
		}
	}
