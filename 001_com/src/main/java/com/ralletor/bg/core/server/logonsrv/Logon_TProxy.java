package com.ralletor.bg.core.server.logonsrv;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Map;

/**
* Proxy for the logon server "LogonServer", found by name through the BGMD of a host.
* Calls are forwarded to the server as remote procedure calls.
*/

public class Logon_TProxy
{
  private BGM_TClient iSrv;

  /**
   * Nothing is connected here; the first call looks the server up with the given connect
   * attempts and lookup mode (see BGM_TClient.StartAsNeeded and the following).
   */
  public Logon_TProxy(String aHost, int aConnectAttempts, int aMode)
  {
    iSrv = new BGM_TClient();
    iSrv.SetConnectAttempts(aConnectAttempts);
    iSrv.SetConnectionAddress(aHost, "LogonServer", 0, aMode);
  }

  public void CancelConnection()
  {
    iSrv.CancelConnection();
  }

  /**
  * New logons are refused until AllowLogon.
  */
  public void RefuseLogon() throws Exception
  {
    iSrv.RPC("RefuseLogon");
  }

  public void AllowLogon() throws Exception
  {
    iSrv.RPC("AllowLogon");
  }

  /**
  * The logged on clients: per IP address one entry per connection, each holding
  * "UserID" (a BG_TUserInfo) and "ApplicationName" (a String).
  */
  @SuppressWarnings("unchecked")
  public Map<String, Map<String, Map<String, Object>>> GetConnections() throws Exception
  {
    return (Map<String, Map<String, Map<String, Object>>>)iSrv.RPC("GetConnections");
  }
}
