package com.ralletor.bg.core.server.gen.Finder;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;

/**
 * Finds the servers of the host this client works with: the host of the daemon BGMD (property
 * bg.bgmd, default localhost).
 */
public class Finder
{
  private static CFS_TProxy sConfigServer;

  /**
   * The proxy of the configuration server, made at the first call and then shared.
   */
  public static synchronized CFS_TProxy getConfigServer () throws Exception
  {
    if (sConfigServer == null)
    {
      sConfigServer = new CFS_TProxy (System.getProperty ("bg.bgmd", "localhost"));
    }
    return sConfigServer;
  }
}
