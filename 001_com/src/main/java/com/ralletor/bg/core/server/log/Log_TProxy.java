package com.ralletor.bg.core.server.log;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * Client of the log server "LogServer" of a host, which hands out logs and other text files of
 * the host's shares in blocks, so that a client reads them without a share of its own. The
 * server keeps a file open from its first read until CloseUrl.
 */
public class Log_TProxy
	{
	private BGM_TClient iLog;
	/**
	 * Binds to the remote service named "LogServer" on host H with a default timeout of 15000.
	 */
	public Log_TProxy(String H) throws Exception
		{
		iLog=new BGM_TClient(H,"LogServer");
		iLog.SetDefaultTimeOut(15000);
		}
	/** The size of the file aURL in bytes. */
	public int SizeUrl(BG_TURL aURL) throws Exception
		{
		return ((Integer)iLog.RPC("SizeUrl",aURL)).intValue();
		}
	/** The bytes of the file aURL from aStart up to and with aEnd. */
	public BG_TDataBlock ReadBlockUrl(BG_TURL aURL,int aStart,int aEnd) throws Exception
		{
		return (BG_TDataBlock)iLog.RPC("ReadBlockUrl",aURL,Integer.valueOf(aStart),Integer.valueOf(aEnd));
		}
	/** Tells the server that the file aURL is read. */
	public void CloseUrl(BG_TURL aURL) throws Exception
		{
		iLog.RPC("CloseUrl",aURL);
		}
	}
