/*
 * Wraps a byte array, taking null as an empty one, and compares and hashes by content, so two
 * blocks with equal bytes are equal keys.
 */
package com.ralletor.bg.core.server.bgtypes;

/**
 * A block of raw bytes.
 */
public class BG_TDataBlock
	{
	private byte[] iData;
	public BG_TDataBlock(byte[] aData)
		{
		iData=(aData==null) ? new byte[0] : aData;
		}
	public byte[] GetData()
		{
		return iData;
		}
	public int GetSize()
		{
		return iData.length;
		}
	public boolean equals(Object aObj)
		{
		return (aObj instanceof BG_TDataBlock) && java.util.Arrays.equals(iData,((BG_TDataBlock)aObj).iData);
		}
	public int hashCode()
		{
		return java.util.Arrays.hashCode(iData);
		}
	}
