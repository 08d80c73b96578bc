package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;

/**
 * The description of a file as the file server hands it out: the file's URL. The tree passes it
 * on without reading its members.
 */
public class BG_TFileInfo implements BG_IPackable
	{
	private BG_TURL iURL;
	public BG_TFileInfo()
		{
		}
	public BG_TFileInfo(BG_TURL aURL)
		{
		iURL=aURL;
		}
	public BG_TURL GetURL()
		{
		return iURL;
		}
	public void BG_Pack(BG_IOutputStream aStream) throws IOException
		{
		aStream.WriteObject(iURL);
		}
	public void BG_UnPack(BG_IInputStream aStream) throws IOException
		{
		iURL=(BG_TURL)aStream.ReadObject();
		}
	}
