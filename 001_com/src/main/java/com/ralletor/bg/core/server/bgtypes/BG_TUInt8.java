package com.ralletor.bg.core.server.bgtypes;

/**
 * A mutable holder of an unsigned 8-bit number.
 */
public class BG_TUInt8 extends BG_TUInt
	{
	public BG_TUInt8(int aValue)
		{
		super(aValue,0xFF);
		}
	}
