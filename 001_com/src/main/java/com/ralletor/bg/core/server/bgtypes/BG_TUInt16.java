package com.ralletor.bg.core.server.bgtypes;

/**
 * A mutable holder of an unsigned 16-bit number.
 */
public class BG_TUInt16 extends Number
	{
	private int iValue;
	public BG_TUInt16(int aValue)
		{
		iValue=aValue&0xFFFF;
		}
	public void setValue(int aValue)
		{
		iValue=aValue&0xFFFF;
		}
	public int intValue()
		{
		return iValue;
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
		return (aObj instanceof BG_TUInt16) && ((BG_TUInt16)aObj).iValue==iValue;
		}
	public int hashCode()
		{
		return iValue;
		}
	public String toString()
		{
		return String.valueOf(iValue);
		}
	}
