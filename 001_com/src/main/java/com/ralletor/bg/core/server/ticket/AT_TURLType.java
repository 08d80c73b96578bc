package com.ralletor.bg.core.server.ticket;

/**
 * A file or a folder. A smart URL is the text of a path, which may hold template names
 * ("[name]"); otherwise the value is a BG_TURL.
 */
public class AT_TURLType implements AT_ITypeInfo
	{
	private boolean iFile;
	private String iExtension;
	private boolean iSmart;
	/**
	 * aFile: a file (else a folder); aExtension: the extension the file must have, null for
	 * any.
	 */
	public AT_TURLType(boolean aFile,String aExtension,boolean aSmart)
		{
		iFile=aFile;
		iExtension=aExtension;
		iSmart=aSmart;
		}
	public boolean isSmart()
		{
		return iSmart;
		}
	public String toString()
		{
		return (iFile ? "File" : "Folder")+(iExtension==null ? "" : "(*"+iExtension+")")+(iSmart ? "(smart)" : "");
		}
	}
