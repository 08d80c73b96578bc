package com.ralletor.bg.core.server.gen.db;

import java.util.Vector;

/**
 * Sends the alerts of a database (see DB_TDB.SendAlert) to whoever must know.
 */
public interface DB_IAlerter
{
  /**
   * @param aType Alert type
   * @param anOptionalContext Short description of the context, or null
   * @param aRecipients Who receives the alert, or null
   * @param anOptionalMsg Message giving more info about the cause, or null
   * @param aData Data reported with the alert, or null
   * @param e Exception that caused the problem, or null
   */
  public void SendAlert (String aType, String anOptionalContext, Vector aRecipients, String anOptionalMsg, Vector aData, Exception e);
}
