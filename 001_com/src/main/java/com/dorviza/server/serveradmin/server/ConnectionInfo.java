package com.dorviza.server.serveradmin.server;

/**
 * Model. Contains information about a connection.
 */
public class ConnectionInfo {

	/**
	 * ConnectionInfoComparator calls compareTo on all three fields, so none of them may be null
	 * when instances are sorted.
	 */
	private String iHost;
	private String iUserID;
	private String iApplicationName;
	
	
	/**
	 * Constructor
	 * @param pHost
	 * @param pUserID
	 * @param pApplicationName
	 */
	public ConnectionInfo(String pHost, String pUserID, String pApplicationName) {
		iHost = pHost;
		iUserID = pUserID;
		iApplicationName = pApplicationName;
	}
	
	/**
	 * Get the connecting host
	 * @return the host
	 */
	public String getHost() {
		return iHost;
	}
	
	/**
	 * Set the connecting host
	 * @param pHost The hostname
	 */
	public void setHost(String pHost) {
		iHost = pHost;
	}

	/**
	 * Get the userID
	 * @return The userID
	 */
	public String getUserID() {
		return iUserID;
	}

	/**
	 * Set the userID
	 * @param pUserID The userID
	 */
	public void setUserID(String pUserID) {
		iUserID = pUserID;
	}

	/**
	 * Get the application name of the connection.
	 * @return The application name
	 */
	public String getApplicationName() {
		return iApplicationName;
	}

	/**
	 * Set the application name of the connection.
	 * @param pApplicationName The application name
	 */
	public void setApplicationName(String pApplicationName) {
		iApplicationName = pApplicationName;
	}
	
	@Override
	public String toString() {
		return "ConnectionInfo [iHost=" + iHost + ", iUserID=" + iUserID + ", iApplicationName=" + iApplicationName + "]";
	}
}
