package com.ralletor.bg.core.server.pilot2.fw;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;

/**
 * Hands the plug-ins of a client (task panels, pilot plug-ins) the proxies of the servers of
 * one host, each made at its first use and then shared.
 */
public class PL_TProxyProvider {
  private String iHost;
  private CFS_TProxy iConfigServer;
  private J_TProxy iJobServer;

  public PL_TProxyProvider(String aHost) {
    iHost = aHost;
  }

  public String GetHost() {
    return iHost;
  }

  public synchronized CFS_TProxy GetConfigServerProxy() throws Exception {
    if (iConfigServer == null) {
      iConfigServer = new CFS_TProxy(iHost);
    }
    return iConfigServer;
  }

  public synchronized J_TProxy GetJobProxy() throws Exception {
    if (iJobServer == null) {
      iJobServer = new J_TProxy(iHost);
    }
    return iJobServer;
  }
}
