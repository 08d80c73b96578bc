package com.ralletor.bg.core.server.fileserver;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;

/**
 * Client of the file server "FileServer" of a host, which serves the files of the host's shares.
 * It connects at its first call.
 */
public class FS_TProxy
	{
	private BGM_TClient iFS;
	/**
	 * Binds to the remote service named "FileServer" on host H with a default timeout of 15000.
	 */
	public FS_TProxy(String H)
		{
		iFS=new BGM_TClient();
		iFS.SetConnectionAddress(H,"FileServer");
		iFS.SetDefaultTimeOut(15000);
		}
	public void CancelConnection()
		{
		iFS.CancelConnection();
		}
	/**
	 * The names of the files and folders in the folder aURL; a folder that can't be listed (not
	 * there, no folder) gives a BG_EException.
	 */
	public BG_TList Children(BG_TURL aURL) throws Exception
		{
		return (BG_TList)iFS.RPC("Children",aURL);
		}
	/**
	 * What the file server knows of the file aURL: an entry for each key asked in aWhat (its value
	 * BG_TAnyNull), such as "Info", the file's BG_TFileInfo.
	 */
	public Hashtable Query(BG_TURL aURL,Hashtable aWhat) throws Exception
		{
		return (Hashtable)iFS.RPC("Query",aURL,aWhat);
		}
	/** Writes aData to the file aURL, after what it holds with aAppend, else in its place. */
	public void Write(BG_TURL aURL,BG_TDataBlock aData,boolean aAppend) throws Exception
		{
		iFS.RPC("Write",aURL,aData,Boolean.valueOf(aAppend));
		}
	}
