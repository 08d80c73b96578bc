package com.ralletor.bg.core.server.bgtypes;

/**
 * A mutable holder of an unsigned 8-bit number.
 */
public class BG_TUInt8 extends Number
	{
	private int iValue;
	public BG_TUInt8(int aValue)
		{
		iValue=aValue&0xFF;
		}
	public void setValue(int aValue)
		{
		iValue=aValue&0xFF;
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
		return (aObj instanceof BG_TUInt8) && ((BG_TUInt8)aObj).iValue==iValue;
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
