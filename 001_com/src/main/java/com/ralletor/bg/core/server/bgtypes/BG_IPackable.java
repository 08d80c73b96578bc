package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;

/**
 * An object that writes its fields to a BG stream and reads them back in the same order. The
 * streams re-create a packable by its class name through its no-argument constructor.
 */
public interface BG_IPackable
	{
	public void BG_Pack(BG_IOutputStream aStream) throws IOException;
	public void BG_UnPack(BG_IInputStream aStream) throws IOException;
	}
