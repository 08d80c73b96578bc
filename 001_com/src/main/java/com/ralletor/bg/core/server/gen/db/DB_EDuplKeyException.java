package com.ralletor.bg.core.server.gen.db;

import java.sql.SQLException;

/**
 * A statement failed because a row with the same unique key exists already. The connection it
 * ran on stays usable.
 */
public class DB_EDuplKeyException extends SQLException
{
  public DB_EDuplKeyException (String aMessage)
  {
    super (aMessage);
  }
}
