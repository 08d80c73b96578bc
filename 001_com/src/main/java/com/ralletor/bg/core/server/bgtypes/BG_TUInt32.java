package com.ralletor.bg.core.server.bgtypes;

/**
 * A mutable holder of an unsigned 32-bit number.
 */
public class BG_TUInt32 extends Number
	{
	private long iValue;
	public BG_TUInt32(int aValue)
		{
		iValue=aValue&0xFFFFFFFFL;
		}
	public BG_TUInt32(long aValue)
		{
		iValue=aValue&0xFFFFFFFFL;
		}
	public void setValue(int aValue)
		{
		iValue=aValue&0xFFFFFFFFL;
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
		return (aObj instanceof BG_TUInt32) && ((BG_TUInt32)aObj).iValue==iValue;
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
