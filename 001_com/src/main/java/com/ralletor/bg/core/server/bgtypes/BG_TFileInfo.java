package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;

/**
 * The description of a file as the file server hands it out. The tree passes it on without
 * reading its members.
 */
public class BG_TFileInfo implements BG_IPackable
	{
	public void BG_Pack(BG_IOutputStream aStream) throws IOException
		{
		}
	public void BG_UnPack(BG_IInputStream aStream) throws IOException
		{
		}
	}
