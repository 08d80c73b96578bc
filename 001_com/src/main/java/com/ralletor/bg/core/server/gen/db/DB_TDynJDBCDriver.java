package com.ralletor.bg.core.server.gen.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Artefact to get around the JDBC driver loading
 */
final class DB_TDynJDBCDriver implements Driver {
  private Driver iDriver;

  DB_TDynJDBCDriver (final Driver aDriver) {
    iDriver = aDriver;
  }

  Driver getDriver () {
    return iDriver;
  }

  // ------------- implemented to JDBC -------------------------

  public boolean acceptsURL(String anURL) throws SQLException {
    return iDriver.acceptsURL (anURL);
  }
  
  public Connection connect(String anURL, Properties theProps) throws SQLException {
    return iDriver.connect (anURL, theProps);
  }
  
  public int getMajorVersion() {
    return iDriver.getMajorVersion ();
  }
  
  public int getMinorVersion() {
    return iDriver.getMinorVersion ();
  }
  
  public DriverPropertyInfo[] getPropertyInfo(String anURL, Properties theProps) throws SQLException {
    return iDriver.getPropertyInfo (anURL, theProps);
  }
  
  public boolean jdbcCompliant() {
    return iDriver.jdbcCompliant ();
  }

  /**
   * The method is looked up by name on the wrapped driver's runtime class, so drivers lacking it
   * throw SQLFeatureNotSupportedException, as do drivers whose method fails when invoked.
   */
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    Logger result = null;
    // JDBC-7 is likely not supported, but the DBMS driver may have a 
    // suitable replacement
    Method m = null;
    try {
      m = iDriver.getClass().getMethod ("getParentLogger");
    }
    catch (Throwable t) {
      ;
    }
    if (m != null) {
      try {
        result = (Logger)m.invoke(iDriver);
      }
      catch (Throwable t) {
        Throwable cause = (t instanceof InvocationTargetException && t.getCause() != null) ? t.getCause() : t;
        if (cause instanceof SQLFeatureNotSupportedException)
          throw (SQLFeatureNotSupportedException)cause;
        throw new SQLFeatureNotSupportedException ("getParentLogger failed in wrapped driver", cause);
      }
    }
    else {
      throw new SQLFeatureNotSupportedException ("java 6 Driver not yet implementing Java 7 interface");
    }
    return result;
  }
  
}
