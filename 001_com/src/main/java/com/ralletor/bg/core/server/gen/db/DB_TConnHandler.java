/*
 * Keeps one connection pool per external database id, each built lazily from configuration that
 * ReInit fetches from the config server. BorrowConnection creates a pool on first use and gives it
 * that database's subtree and the shared TJDBCHandler. The pool's CreateResource reads jdbctype,
 * jdbcurl, jdbcdriver and jdbcjar from the subtree, asks the handler to register the driver, then
 * opens a connection through DriverManager. GetInfo, BorrowConnection and TestConnection use
 * iExtDBs and iJDBCHandler, which only ReInit sets. Connections go back through ReturnConnection
 * or are dropped through GiveUpConnection.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class DB_TConnHandler {
  private static Logger sLogger = Logger.getLogger(DB_TConnHandler.class);

  private static final String sJdbcType = "jdbctype";
  private static final String sJdbcDriver = "jdbcdriver";
  private static final String sJdbcJar = "jdbcjar";
  private static final String sJdbcUrl = "jdbcurl";

  private Hashtable<String,TConnectionPool> iConnPerDB;
  private TJDBCHandler iJDBCHandler;
  private BG_TTree iExtDBs;
  /**
   * Becomes true only after both config lookups succeed. While it is false, the next ReInit builds
   * a new JDBC handler.
   */
  private boolean iInited = false;

  public DB_TConnHandler () {
    iConnPerDB = new Hashtable<String,TConnectionPool> (10);
  }

  public boolean IsInited () {
    return iInited;
  }
  /**
   * @param aProxy non-<code>null</code> Configserver to be used.
   */
  public void ReInit (CFS_TProxy aProxy) {
    sLogger.info ("ReInit-ing...");
    // stop existing connections/threads
    synchronized(iConnPerDB) { // should not happen very often ...
      Iterator<TConnectionPool> it = iConnPerDB.values().iterator();
      while (it.hasNext()) {
        TConnectionPool p = it.next();
        p.ShutDown (false);
      }
      iConnPerDB.clear();

      try {
        if (iJDBCHandler == null || !iInited) {
          iJDBCHandler = new TJDBCHandler();
          // init jdbc libs
          BG_TTree t = (BG_TTree)aProxy.Get ("/Resources/Java/JDBCS");
          iJDBCHandler.setJDBCInfo (t);
        }
        
        iExtDBs = (BG_TTree)aProxy.Get ("/Resources/DatabasesExternal");
        iInited = true;
      }
      catch (Throwable t) {
        // Failures are only logged; by this point the pools are already cleared, and iInited keeps
        // its earlier value.
        sLogger.error ("Problem while fetching external databases info.", t);
      }
    }
  }

  /**
   * Forces driver preparation by passing true, then opens and closes one connection. Returns TRUE
   * on success; on any failure it throws an Exception naming the URL, with the cause attached.
   */
  public Object TestConnection (String aJdbcType, String aJdbcDriver,
                                String aJdbcDir, String aJdbcUrl)
         throws Exception {
    Connection con = null;
    try {
      iJDBCHandler.PrepareDriver (true, aJdbcType, aJdbcDriver, aJdbcDir, aJdbcUrl);
      con = DriverManager.getConnection (aJdbcUrl);
    }
    catch (Throwable t) {
      sLogger.error ("", t);
      throw new Exception ("Problem connecting to " + aJdbcUrl, t);
    }
    finally {
      // Errors while closing are swallowed so they cannot replace the outcome of the test.
      try {
        if (con != null) con.close ();
        con = null;
      }
      catch (Throwable t2) {
        ;
      }
    }
    return Boolean.TRUE;
  }

  /**
   * Return info about the DB.
   * @param aDbId   ID of the DB
   * @param aName   If <code>null</code>, config data for the DB is returned,
   *                otherwise info about the item having the specified name.
   * @return If <code>null</code> was specified as aName, config data for
   *         the DB. Otherwise the value of the item having the specified name.
   */
  public Object GetInfo (String aDbId, String aName) {
    Object result = null;
    BG_TTree t = iExtDBs.GetChild (aDbId);
    // With a null name, the subtree for the id is returned as is, or null if the id is unknown.
    if (aName == null) {
      result = t;
    }
    else if (t != null) {
      t = t.GetChild (aName, 47);
      if (t != null) {
        result = t.GetData ();
      }
    }
    return result;
  }

  public Connection BorrowConnection (String aDbId)
         throws Exception {
    TConnectionPool cp;
    // Lookup and creation happen under the map lock, so two callers with the same id share one
    // pool. CheckOut runs after the lock is released, so using one pool does not hold the map.
    synchronized (iConnPerDB) {
      cp = iConnPerDB.get (aDbId);
      if (cp == null) {
        BG_TTree t = iExtDBs.GetChild (aDbId);
        if (t == null) {
          throw new Exception ("No info available for external database " + aDbId);
        }
        // Each pool is created with a six-minute keep-alive and both minimum and maximum size set
        // to three.
        long keepAliveMsecs = 6*60*1000; // 6 mins
        int minInPool = 3;
        int maxInPool = 3;
        cp = new TConnectionPool (keepAliveMsecs, minInPool, maxInPool);
        cp.setInfo (t);
        cp.setJDBCHandler (iJDBCHandler);
        iConnPerDB.put (aDbId, cp);
      }
    }
    return (Connection)cp.CheckOut ();
  }
  /**
   * Unknown ids and null connections are silently ignored, as they are in GiveUpConnection.
   */
  public void ReturnConnection (String aDbId, Connection aConn) {
    TConnectionPool cp = iConnPerDB.get (aDbId);
    if (cp != null) {
      if (aConn != null) {
        cp.CheckIn (aConn);
      }
    }
  }
  public void GiveUpConnection (String aDbId, Connection aConn) {
    TConnectionPool cp = iConnPerDB.get (aDbId);
    if (cp != null) {
      if (aConn != null) {
        cp.ThrowOut (aConn);
      }
    }
  }

  /*
   * One per DB-pool
   */
  private static class TConnectionPool extends DB_TResourcePool {

    private BG_TTree iInfo;
    private TJDBCHandler iJDBCHandler;

    protected TConnectionPool (long aKeepAlive, int aMinPoolSize, int aMaxPoolsize) {
      super (aKeepAlive, aMinPoolSize, aMaxPoolsize);
    }

    private void setInfo (BG_TTree aT) {
      iInfo = aT;
    }
    private void setJDBCHandler (TJDBCHandler aHandler) {
      iJDBCHandler = aHandler;
    }

    /**
     * Missing entries leave their field null. Any failure while reading or connecting is logged,
     * and null is returned to the pool instead of an exception. Passing false means the driver is
     * set up only the first time.
     */
    public Object CreateResource() {
      String jdbcUrl = null;
      String jdbcType = null;
      String jdbcDriver = null;
      String jdbcJar = null;

      try {
        BG_TTree t = iInfo.GetChild (sJdbcType, 47);
        if (t != null) {
          jdbcType = (String)t.GetData ();
        }
        t = iInfo.GetChild (sJdbcUrl, 47);
        if (t != null) {
          jdbcUrl = (String)t.GetData ();
        }
        t = iInfo.GetChild (sJdbcDriver, 47);
        if (t != null) {
          jdbcDriver = (String)t.GetData ();
        }
        t = iInfo.GetChild (sJdbcJar, 47);
        if (t != null) {
          jdbcJar = (String)t.GetData ();
        }
      }
      catch (Throwable t) {
        sLogger.error ("", t);
      }
      Connection result = null;
      try {
        iJDBCHandler.PrepareDriver (false, jdbcType, jdbcDriver, jdbcJar, jdbcUrl);
        result = DriverManager.getConnection (jdbcUrl);
      }
      catch (Throwable t) {
        sLogger.error ("", t);
      }

      return result;
    }

    /**
     * A connection counts as valid while it is not closed. A failing cast or isClosed call marks
     * it invalid.
     */
    public boolean ValidateResource(Object aResource) {
      boolean result = true;
      try {
        Connection con = (Connection)aResource;
        result = !con.isClosed();
      }
      catch (Exception ex) {
        result = false;
        sLogger.error ("",ex);
      }
      return result;
    }

    public void ExpireResource(Object aResource) {
      sLogger.debug ("ExpireResource");
      try {
        if (aResource != null) {
          Connection con = (Connection)aResource;
          con.close ();
          con = null;
        }
      }
      catch (Exception ex) {
        sLogger.error ("",ex);
      }
    }
  }

  private static class TJDBCHandler {
    private BG_TTree iJDBCInfo;
    private Hashtable<String, Boolean> iInitializedDrivers = new Hashtable<String, Boolean> (10);

    private void setJDBCInfo (BG_TTree aT) {
      iJDBCInfo = aT;
    }
    
    /**
     * The driver class is the explicit aJdbcDriver if it is non-empty; otherwise it is the
     * "driver" entry under the type's node. Preparation runs when aAlways is true or the driver is
     * not yet recorded. When no driver class is found, nothing is done.
     */
    private void PrepareDriver (boolean aAlways, String aJdbcType, 
            String aJdbcDriver, String aJdbcDir, String aJdbcUrl) {
      BG_TTree driverInfo = null;
      String driver = aJdbcDriver;
      if (driver == null || driver.length() <= 0) {
        driverInfo = iJDBCInfo.GetChild (aJdbcType);
        if (driverInfo != null) {
          driver = (String)driverInfo.GetDataOfChild ("driver", 47);
        }
      }
      boolean prep = aAlways;
      boolean registered = (driver != null && Boolean.TRUE.equals (iInitializedDrivers.get (driver)));
      if (!aAlways) {
        prep = !registered;
      }
      if (driver != null && prep) {
        if (driverInfo == null) {
          driverInfo = iJDBCInfo.GetChild (aJdbcType);
        }
        // A configured type takes its jars from the "jars" entry, and setup is skipped if the
        // driver is already registered, even when forced. Otherwise each ';'-separated part of
        // aJdbcDir becomes a local file URL, so "a.jar;b.jar" gives two URLs. Any conversion
        // failure falls back to an empty array.
        if (driverInfo != null) {
          if (!registered) {
            String dirs = (String)driverInfo.GetDataOfChild ("jars", 47);
            DB_TDB.SetupJDBCDriver (dirs, driver, aJdbcUrl);
          }
        }
        else {
          // None configured, do new classloader thingy
          URL[] loc = null;
          try {
            String[] libs = aJdbcDir.split (";");
            loc = new URL[libs.length];
            for (int i = 0; i<libs.length; i++) {
              BG_TURL url = BG_TURL.FromString2 (libs[i]);
              File f = new File (url.LocalName ());
              loc[i] = f.toURL ();
            }
          }
          catch (Throwable t) {
            sLogger.error ("Problem loading jar-files for driver.", t); 
            loc = new URL[0];
          }
          DB_TDB.SetupJDBCDriver (loc, driver, aJdbcUrl);
        }
        // The driver is recorded after any setup attempt here, so later unforced calls skip it.
        iInitializedDrivers.put (driver, Boolean.TRUE);
      }
    }


  }

}
