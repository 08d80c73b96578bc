/*
 * Holds either a BS resource string or a table of DB settings, both filled from DOM children by
 * ExtractElementInfo, and turns them into a single DB_TDB on the first Link2DB call. A BS resource
 * takes precedence over the DB table. From the table, the JDBC URL and host go through template
 * resolution, and a DB_TSADB is built with the user and password as properties. Link2DB counts
 * attempts in a shared counter, so only the first call ever tries to connect. SanityCheck reads
 * that counter, and UnLinkDB closes whatever database was linked.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Will encompass all configuration details that either are hardcoded in Java
 * or are dynamically fetched from the model.
 */
public class DB_TConfigurator {
  private static Logger sLogger = Logger.getLogger(DB_TConfigurator.class);

  private String iBSResource;
  private Hashtable iDBInfo;
  private T_TName iTmpl;

  private DB_TDB iDB;
  /**
   * Number of Link2DB calls made while no database was linked. It doubles as the lock object in
   * Link2DB. Zero means no connection was ever requested.
   */
  private BG_TUInt8 iDBConnectAttempts;

  public DB_TConfigurator (T_TName aTmpl) {
    iTmpl = aTmpl;
    iDBConnectAttempts = new BG_TUInt8 (0);
  }

  public void SetBSResource (String aResource) {
    iBSResource = aResource;
  }
  private void SetDBInfo (Hashtable aHt) {
    iDBInfo = aHt;
  }
  void UnLinkDB () {
    if (iDB != null) {
      iDB.CloseDown (false);
    }
  }
  /**
   * With zero attempts, a missing database is accepted. An error is raised only when a connection
   * was attempted and none was kept.
   */
  void SanityCheck () throws Exception {
    // only throw an error if we didn't state "don't connect"
    if ((iDBConnectAttempts.intValue () > 0) && (iDB == null)) {
      throw new Exception ("No connection established.");
    }
  }

  public DB_TDB Link2DB () throws Exception {
    if (iDB == null) {
      String info = null;
      // Concurrent first calls are serialized here. The second caller sees tries = 2, logs the
      // fatal message and returns whatever iDB the first caller set, possibly null.
      synchronized (iDBConnectAttempts) {
        int tries = iDBConnectAttempts.intValue ();
        tries++;
        iDBConnectAttempts.setValue (tries);
        if (tries > 1) { // only a single connection attempt is made
          sLogger.fatal ("Unable to establish connection to " + toString ());
        }
        else {
            if (iDB == null) {
            DB_TDB db = null;
            // One hour and a pool of five are passed to both database kinds alike.
            long timeout = 60*60*1000;
            int pool = 5;
            if (iBSResource != null) {
              db = new DB_TFSDB (iBSResource, timeout, pool);
              info = iBSResource;
            }
            else if (iDBInfo != null) {
              String jdbcDriverClass = (String)iDBInfo.get ("jdbc-driver");
              String jdbcDirs = (String)iDBInfo.get ("jdbc-jars");
              String jdbcUrl = (String)iDBInfo.get ("jdbc-url");
              // Template resolution applies only to the URL and the host; driver, jars, name, user
              // and password are used as read.
              if (jdbcUrl != null && iTmpl != null) {
                jdbcUrl = iTmpl.Resolve (jdbcUrl);
              }
              String type = (String)iDBInfo.get ("Dbms");
              String dbms_host = (String)iDBInfo.get ("Host");
              String dbms_dbname = (String)iDBInfo.get ("Name");
              String dbms_uname = (String)iDBInfo.get ("User");
              String dbms_pwd = (String)iDBInfo.get ("Password");
              if (dbms_host != null && iTmpl != null) {
                dbms_host = iTmpl.Resolve (dbms_host);
              }
              
              db = new DB_TSADB (jdbcUrl, type, timeout, pool, dbms_host, dbms_dbname);
              if (dbms_uname != null) db.AddDBProp ("user", dbms_uname);
              if (dbms_pwd != null) db.AddDBProp ("password", dbms_pwd);

              // The driver is set up after the database object is built and before DoSetup runs.
              DB_TDB.SetupJDBCDriver (jdbcDirs, jdbcDriverClass, jdbcUrl);
              info = jdbcUrl;
            }
            if (db != null) {
              try {
                db.SetDescription (info);
                db.DoSetup ();
                // The candidate is kept only if it starts within 60 s and is then reachable within
                // 1 s. Otherwise iDB stays null, and because the counter is already 1, no later
                // call retries.
                if (db.WaitUntilStarted (60*1000L)) { // 60 secs
                  if (db.WaitUntilReachable (1*1000L)) { // 1 secs
                    iDB = db;
                  }
                }
              }
              finally {
                // Runs both on the normal path and when setup throws, closing any candidate that
                // was not kept. An exception from setup still reaches the caller.
                if (iDB != db) {
                  db.CloseDown (false);
                }
              }
            }
          }
        }
      } // sync
    }
    return iDB;
  }

  /**
   * Only element children are read. A later BSResource or DB child overwrites an earlier one, so
   * with two DB children the last one wins.
   */
  public  void ExtractElementInfo (Element anElement) {
    // Process all children of this element
    for(Node child = anElement.getFirstChild(); child != null; 
            child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        String name = child.getNodeName();
        if (name.equals ("BSResource")) {
          SetBSResource (GetElText ((Element)child));
        }
        else if (name.equals ("DB")) {
          Hashtable h = El2Hashtable ((Element)child);
          SetDBInfo (h);
        }
        else {
          sLogger.warn ("not supported:" + name);
        }
      }
    }
  }

  public String toString () {
    StringBuffer sb = new StringBuffer (300);
    if (iBSResource != null) {
      sb.append ("BSResource:");
      sb.append (iBSResource);
      sb.append ("\n\r");
    }
    if (iDBInfo != null) {
      sb.append ("DB:");
      sb.append ("\n\r");
      H2String (sb, iDBInfo, "   ");
      sb.append ("\n\r");
    }
    if (iDB != null) {
      sb.append ("Database instantiated:");
      sb.append ("\n\r");
      H2String (sb, iDB.GetDebugInfo (), "   ");
      sb.append ("\n\r");
    }
    return sb.toString ();
  }

  /**
   * Nested Hashtable values recurse with three more spaces of indent per level. Entries come out
   * in the Hashtable's enumeration order.
   */
  private static void H2String (final StringBuffer aSb, Hashtable h, 
      final String aPrefix) {
    Enumeration keys = h.keys ();
    while (keys.hasMoreElements()) {
      Object k = keys.nextElement ();
      aSb.append (aPrefix);
      aSb.append (k);
      aSb.append (" : ");
      Object v = h.get (k);
      if (v instanceof Hashtable) {
        aSb.append ("\n\r");
        H2String (aSb, (Hashtable)v, aPrefix + "   ");
      }
      else {
        aSb.append (v);
      }
      aSb.append ("\n\r");
    }
  }

  /**
   * Maps each child element's name to its first direct text. Children without text are left out,
   * and for duplicate names the last one wins. For example, <DB><Host>h</Host><User/></DB> yields
   * {Host=h}.
   */
  private static Hashtable El2Hashtable (Element anElement)
  {
    Hashtable result = new Hashtable (5);
    // Process all children of this element
    for(Node child = anElement.getFirstChild(); child != null; 
            child = child.getNextSibling())
    {
       if (child.getNodeType() == Node.ELEMENT_NODE) {
          String name = child.getNodeName();
          String s = GetElText ((Element)child);
          if (s != null) {
            result.put (name, s);
          }
       }
    }
    return result;
  }

  /**
   * If the enclosed element has a text child, the value of the first text
   * element is returned, otherwise <code>null</code> is returned.
   * @param anElement Enveloping element that may contain a text element
   * @return The text, or <code>null</code>
   */
  private static String GetElText (Element anElement) {
     String result = null;
     Text t = GetElTextAsEl (anElement);
     if (t != null) {
       result = t.getNodeValue ();
     }
     return result;
   }

  /**
   * If the enclosed element has text children, the first one is returned,
   * otherwise <code>null</code> is returned.
   * @param anElement Enveloping element that may contain a text element
   * @return The first text element of this children list
   */
  private static Text GetElTextAsEl (Element anElement) {
    Text result = null;

    if (anElement != null) {
      Node nd = anElement.getFirstChild ();
      // Stops at the first direct text child. Text inside nested elements is never examined.
      while ((result == null) && (nd != null)) {
        if (nd.getNodeType () == Node.TEXT_NODE) {
          result = (Text)nd;
        }
        else {
          nd = nd.getNextSibling ();
        }
      }
    }

    return result;
  }

}
