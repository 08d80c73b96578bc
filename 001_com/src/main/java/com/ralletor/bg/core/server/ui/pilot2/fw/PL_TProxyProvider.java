package com.ralletor.bg.core.server.ui.pilot2.fw;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;

import java.util.Hashtable;

/**
 * Hands the plug-ins of a client (task panels, pilot plug-ins) the proxies of the servers of
 * one host, each made at its first use and then shared.
 */
public class PL_TProxyProvider {
  private String iHost;
  private CFS_TProxy iConfigServer;
  private J_TProxy iJobServer;
  private FS_TProxy iFileServer;
  private Hashtable<String, Object> iResources = new Hashtable<String, Object>();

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

  public synchronized FS_TProxy GetFileServerProxy() throws Exception {
    if (iFileServer == null) {
      iFileServer = new FS_TProxy(iHost);
    }
    return iFileServer;
  }

  /**
   * An object the plug-ins share under the name aName (such as the proxy of a server the
   * provider does not make itself), or null when none was registered.
   */
  public Object GetResource(String aName) {
    return iResources.get(aName);
  }

  public void RegisterResource(String aName, Object aResource) {
    iResources.put(aName, aResource);
  }
}
