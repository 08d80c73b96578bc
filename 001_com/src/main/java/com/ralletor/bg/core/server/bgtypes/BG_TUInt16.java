package com.ralletor.bg.core.server.bgtypes;

/**
 * A mutable holder of an unsigned 16-bit number.
 */
public class BG_TUInt16 extends BG_TUInt
	{
	public BG_TUInt16(int aValue)
		{
		super(aValue,0xFFFF);
		}
	}
