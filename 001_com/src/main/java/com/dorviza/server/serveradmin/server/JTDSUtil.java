package com.dorviza.server.serveradmin.server;

import org.apache.log4j.Logger;

/**
 * Builds jTDS JDBC URLs for SQL Server, using either Windows or SQL authentication.
 */
public class JTDSUtil
{
  private static final Logger sLogger = Logger.getLogger(JTDSUtil.class);
  
  //We need to register the Driver when the class is loaded.
  static {
    // Loading the driver class registers it. A failure is only logged, and the class still loads.
    try {
      Class.forName("net.sourceforge.jtds.jdbc.Driver");
    } catch (ClassNotFoundException e) {
      sLogger.error("Failed to load jtds jdbc driver", e);
    }
  }
  
  /**
   * Create JDBC Connection URL for Windows Authentication
   */
  public static String makeJDBCUrlWindowsAuth(String pHostName)
  {
    return makeJDBCUrlWindowsAuth(pHostName, -1);
  }

  /**
   * Create JDBC Connection URL for Windows Authentication and explicit port
   * number
   */
  public static String makeJDBCUrlWindowsAuth(String pHostName, int pPort)
  {
    StringBuffer sb = new StringBuffer(50);

    sb.append("jdbc:jtds:sqlserver://");
    sb.append(pHostName);
    // Only -1 is treated as no port; any other int is appended, e.g. db1:1433;useNTLMv2=true.
    if (pPort != -1) {
      sb.append(":");
      sb.append(pPort);
    }
    sb.append(";useNTLMv2=true");

    return sb.toString();
  }

  /**
   * Create JDBC Connection URL for Windows Authentication.
   */
  public static String makeJDBCUrlWindowsAuth(String pHostName, String pInstanceName)
  {
    StringBuffer sb = new StringBuffer(50);

    sb.append("jdbc:jtds:sqlserver://");
    sb.append(pHostName);
    if (pInstanceName != null) {
      sb.append(";instance=");
      sb.append(pInstanceName);
    }
    sb.append(";useNTLMv2=true");

    return sb.toString();
  }

  /**
   * Create JDBC Connection URL for Windows Authentication
   *
   */
  @Deprecated
  public static String makeJDBCUrlWindowsAuth(String pHostName, String pInstanceName, int pPort)
  {
    /*
     * An explicit port takes precedence; the instance name is then not used
     * at all.
     */
    if (pPort != -1) {
      return makeJDBCUrlWindowsAuth(pHostName, pPort);
    } else {
      return makeJDBCUrlWindowsAuth(pHostName, pInstanceName);
    }
  }

  /**
   * Create JDBC Connection URL MS SQL specific with SQL authentication
   * 
   * @param pHostName
   *            database host name for the connection
   * 
   * @param pUser
   *            database user for the connection
   * @param pPassword
   *            database password for the connection
   */
  public static String makeJDBCUrlSQLAuth(String pHostName, String pUser, String pPassword)
  {
    // SQL authentication URLs carry no useNTLMv2 property.
    return makeJDBCUrlSQLAuth(pHostName, -1, pUser, pPassword);
  }

  /**
   * Create JDBC Connection URL for an explicit port
   * 
   * @param pHostName
   *            database host name for the connection
   * 
   * @param pUser
   *            database user for the connection
   * @param pPassword
   *            database password for the connection
   */
  public static String makeJDBCUrlSQLAuth(String pHostName, int pPort, String pUser, String pPassword)
  {
    StringBuffer sb = new StringBuffer(60);

    sb.append("jdbc:jtds:sqlserver://");
    sb.append(pHostName);
    if (pPort != -1) {
      sb.append(":");
      sb.append(pPort);
    }
    sb.append(";user=");
    sb.append(pUser);
    sb.append(";password=");
    sb.append(pPassword);

    return sb.toString();
  }

  /**
   * Creates JDBC Connection URL for a Sqlserver instance
   * 
   * @param pHostName
   *            database host name for the connection
   * 
   * @param pUser
   *            database user for the connection
   * @param pPassword
   *            database password for the connection
   */
  public static String makeJDBCUrlSQLAuth(String pHostName, String pInstance, String pUser, String pPassword)
  {
    StringBuffer sb = new StringBuffer(60);

    sb.append("jdbc:jtds:sqlserver://");
    sb.append(pHostName);
    // A null instance is left out, as in the Windows authentication variant.
    if (pInstance != null) {
      sb.append(";instance=");
      sb.append(pInstance);
    }
    sb.append(";user=");
    sb.append(pUser);
    sb.append(";password=");
    sb.append(pPassword);

    return sb.toString();
  }

  /**
   * Creates JDBC Connection URL for a Sqlserver instance and explicit port
   * number
   * 
   * @param pHostName
   *            database host name for the connection
   * 
   * @param pUser
   *            database user for the connection
   * @param pPassword
   *            database password for the connection
   */
  @Deprecated
  public static String makeJDBCUrlSQLAuth(String pHostName, String pInstance, int pPort, String pUser, String pPassword)
  {
    /*
     * An explicit port takes precedence; the instance name is then not used
     * at all.
     */
    if (pPort != -1) {
      return makeJDBCUrlSQLAuth(pHostName, pPort, pUser, pPassword);
    } else {
      return makeJDBCUrlSQLAuth(pHostName, pInstance, pUser, pPassword);
    }

  }
}
