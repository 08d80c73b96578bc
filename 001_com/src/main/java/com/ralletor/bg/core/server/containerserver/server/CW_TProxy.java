package com.ralletor.bg.core.server.containerserver.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;

/**
 * Client of the container server "ContainerServer", which keeps the job containers: the
 * folders in which jobs are made.
 */
public class CW_TProxy
	{
	private BGM_TClient iCW;
	/**
	 * Binds to the remote service named "ContainerServer" on host H with a default timeout of
	 * 15000.
	 */
	public CW_TProxy(String H) throws Exception
		{
		iCW=new BGM_TClient(H,"ContainerServer");
		iCW.SetDefaultTimeOut(15000);
		}
	public void CancelConnection()
		{
		iCW.CancelConnection();
		}
	/**
	 * Creates the example job container. The reply holds "Result" (BG_TUInt32: 0 done, 24
	 * failed) and, on failure, "AddInfo" (BG_TUInt32: 2 its folder cannot be made, 14 it exists
	 * already, ...).
	 */
	public Hashtable CreateDefaultContainer() throws Exception
		{
		return (Hashtable)iCW.RPC("CreateDefaultContainer");
		}
	/** Whether aURL lies in a job container. */
	public boolean InJobContainer(BG_TURL aURL) throws Exception
		{
		return ((Boolean)iCW.RPC("InJobContainer",aURL)).booleanValue();
		}
	}
