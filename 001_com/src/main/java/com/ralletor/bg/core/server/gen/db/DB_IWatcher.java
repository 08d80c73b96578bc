package com.ralletor.bg.core.server.gen.db;

/**
 * Told about the events of a database it was added to with DB_TDB.AddDBWatcher.
 */
public interface DB_IWatcher
{
  public void HandleEvent (DB_TEvent aEvent);
}
