package com.dorviza.server.auth.clt;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

/**
 * Client of the authorization server "AuthServer" of a host. The server is looked up at the
 * first call.
 */
public class A_TProxy
{
	private BGM_TClient iAuth;

	public A_TProxy(String pHost)
	{
		iAuth = new BGM_TClient();
		iAuth.SetConnectionAddress(pHost, "AuthServer");
		iAuth.SetDefaultTimeOut(15000);
	}

	/**
	 * Whether the account pUser ("domain\\user" or "user") is an administrator.
	 */
	public boolean isAdmin(String pUser) throws Exception
	{
		return ((Boolean) iAuth.RPC("isAdmin", pUser)).booleanValue();
	}
}
