package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

/**
 * Client of the element server "ElemServer" (the job server) for its own settings.
 */
public class ELM_TProxy
	{
	private BGM_TClient iElm;
	/**
	 * Binds to the remote service named "ElemServer" on host H with a default timeout of 15000.
	 */
	public ELM_TProxy(String H) throws Exception
		{
		iElm=new BGM_TClient(H,"ElemServer");
		iElm.SetDefaultTimeOut(15000);
		}
	/**
	 * Makes the job server read the settings of its viewer-file generation (VFG) again from the
	 * config tree.
	 */
	public void ReconfigureVFG() throws Exception
		{
		iElm.RPC("ReconfigureVFG");
		}
	}
