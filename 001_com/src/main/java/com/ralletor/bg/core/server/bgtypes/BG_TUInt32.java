package com.ralletor.bg.core.server.bgtypes;

/**
 * A mutable holder of an unsigned 32-bit number.
 */
public class BG_TUInt32 extends BG_TUInt
	{
	public BG_TUInt32(int aValue)
		{
		super(aValue&0xFFFFFFFFL,0xFFFFFFFFL);
		}
	public BG_TUInt32(long aValue)
		{
		super(aValue,0xFFFFFFFFL);
		}
	}
