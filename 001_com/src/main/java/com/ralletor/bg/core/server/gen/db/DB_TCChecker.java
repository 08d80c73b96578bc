package com.ralletor.bg.core.server.gen.db;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Simple helper class for issuing DBCC checks that can be configured via 
 * the XML model.
 */
public class DB_TCChecker implements Runnable {
  private static Logger sLogger = Logger.getLogger(DB_TCChecker.class);

  private DB_TDB iDB;
  private String iXML;
  private String iElm;

  public DB_TCChecker (DB_TDB aDB, String anXmlPath, String anElmName) {
    iDB = aDB;
    iXML = anXmlPath;
    iElm = anElmName;
  }
  
  public void run ()  {
    try {
      // get an XML-element describing the DBCCs that need to be run.
      // (eg. a command dump ...)
      Document doc = iDB.ParseDBXmlFile (iXML);
      Element elm = doc.getRootElement ();
      elm = elm.getChild (iElm);
      List cEls = elm.getChildren ();
      Iterator cIt = cEls.iterator ();
      while (cIt.hasNext ()) {
        Element cEl = (Element)cIt.next ();
        Attribute at = cEl.getAttribute ("dbms");
        // A child with a "dbms" attribute runs only when that attribute matches the DB's DBMS,
        // ignoring case. A child without the attribute runs for every DBMS.
        if (at != null) {
          String s = at.getValue ();
          if (!s.equalsIgnoreCase (iDB.GetDBMS ())) {
            continue;
          }
        }
        String s = cEl.getText ();
        sLogger.info ("Running DBCC:" + s);
        iDB.RunStatement (s);
      }
    }
    catch (Throwable t) { // every throwable may happen here. Catch !
      // Any failure, including a missing iElm element, stops the remaining statements and is only
      // logged.
      sLogger.error ("Problem checking Database consistency for " + iDB.GetDBUrl (), t);
    }
  }

}
