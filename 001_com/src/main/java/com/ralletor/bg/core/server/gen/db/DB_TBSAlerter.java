package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TStreamException;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * DB-specific alert utility class.
 */
class DB_TBSAlerter implements DB_IAlerter {
  /**
   * Messages from this class are logged under this class's name, and every alert is logged here
   * before it is sent.
   */
  private static Logger sLogger = Logger.getLogger(DB_TBSAlerter.class);

  /**
   * This default stays in place when the constructor or SetDescription receives null.
   */
  private String iDBDesc = "BS db";
  private String iDBUrl;
  private String iLineSep;

  /**
   * Constructor for derived classes. The DB description is only used
   * for messaging purposes.
   * @param aDBDesc Description of the DB for controlling replicas of
   *                a database. May be <CODE>null</CODE>.
   */
  DB_TBSAlerter (final String aDBDesc) {
    SetDescription (aDBDesc);
    iLineSep = System.getProperty ("line.separator");
  }

  /**
   * Use this to override a DB descripiton string that was specified in the
   * constructor.
   * @param aDBDesc DB description
   */
  void SetDescription (final String aDBDesc) {
    if (aDBDesc != null) {
      iDBDesc = Securify (aDBDesc);
    }
  }

  /**
   * Optionally provide a DB-URL that is typically mentioned when alerting.
   * Not shown to friends.
   * @param aDBUrl The DB URL possibly including 'pass="pizza"'-like attrs
   */
  void SetDBUrl (final String aDBUrl) {
    // A null URL stays null, so the URL line is left out of both the log and the alert.
    iDBUrl = Securify (aDBUrl);
  }
  
  /* 
   * If we find "pass" in the String, truncate it at pass's position and
   * append "...".
   */
  private String Securify (final String anOptionalValue) {
    String result = anOptionalValue;
    int p = (anOptionalValue != null) ? anOptionalValue.indexOf ("pass") : -1;
    if (p >= 0) {
      result = anOptionalValue.substring (0, p) + "...";
    }
    return result;
  }


  /**
   * Sends alert off to interested friends.
   * @param aType Alert type
   * @param anOptionalContext Part of a server bodyguard description
   * @param aRecipients Query path to select recipients, typically from
   *                    the CF-Server.
   * @param anOptionalMsg Optional message giving more info about the cause
   * @param aData Arbitrary data which is converted to text for easy reporting
   * @param e Optional (SQL)Exception which caused the problem
   */
  public void SendAlert (final String aType, final String anOptionalContext, 
               final Vector aRecipients, final String anOptionalMsg,
               final Vector aData, final Exception e) {
    // The full alert goes to the log first, so its details survive even when sending fails further
    // down.
    sLogger.info ("ALERT =================");
    if (iDBDesc != null) sLogger.info (iDBDesc);
    if (iDBUrl != null) sLogger.info (iDBUrl);
    if (anOptionalMsg != null) sLogger.info (anOptionalMsg);
    if (aData != null) sLogger.info (BG_THumanReadableOutputStream.AsString (aData));
    if (e != null) sLogger.info ("", (Throwable) e);
    sLogger.info ("=======================");
    String context = (anOptionalContext != null) ? anOptionalContext : "Database problem ";
    try {
      // copy of context before adding DBUrl:
      final String title = context;
      context = (iDBDesc != null) ? iDBDesc + iLineSep : "";
      if (iDBUrl != null) context = context + iDBUrl + iLineSep;
      // With no exception, the optional message is appended as is, so a null message becomes the
      // text "null".
      final String msg = context + ((e == null) ? anOptionalMsg : BG_TStreamException.MessageFrom(anOptionalMsg, e));
      // The target server comes from the "bg.server" system property and defaults to localhost.
      final String server = System.getProperty("bg.server", "localhost");
      new EB_TSender (server).Alert (aType, title, aRecipients, msg, aData);
    }
    catch (Exception alertEx) {
      sLogger.error ("", alertEx);
    }
  }

}
