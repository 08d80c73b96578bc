package com.ralletor.bg.core.server.gen.Finder;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;

import org.apache.log4j.Logger;

/**
 * Finds the servers of the host this client works with: the host of the daemon BGMD (property
 * bg.bgmd, default localhost). Each proxy is made at the first call and then shared; while a
 * server can't be reached, its proxy is null (the failure is logged) and the next call tries
 * again.
 */
public class Finder
{
  private static final Logger sLogger = Logger.getLogger (Finder.class);

  private static CFS_TProxy sConfigServer;
  private static FS_TProxy sFileServer;
  private static ELM_TProxy sJobServer;

  public static String getHost ()
  {
    return System.getProperty ("bg.bgmd", "localhost");
  }

  /**
   * The proxy of the configuration server.
   */
  public static synchronized CFS_TProxy getConfigServer ()
  {
    if (sConfigServer == null)
    {
      try
      {
        sConfigServer = new CFS_TProxy (getHost ());
      }
      catch (Exception e)
      {
        sLogger.error ("No config server on " + getHost (), e);
      }
    }
    return sConfigServer;
  }

  /**
   * The proxy of the file server, which connects at its first call.
   */
  public static synchronized FS_TProxy getFileServer ()
  {
    if (sFileServer == null)
    {
      sFileServer = new FS_TProxy (getHost ());
    }
    return sFileServer;
  }

  /**
   * The proxy of the job server.
   */
  public static synchronized ELM_TProxy getJobServer ()
  {
    if (sJobServer == null)
    {
      try
      {
        sJobServer = new ELM_TProxy (getHost ());
      }
      catch (Exception e)
      {
        sLogger.error ("No job server on " + getHost (), e);
      }
    }
    return sJobServer;
  }
}
