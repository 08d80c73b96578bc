package com.dorviza.server.serveradmin.server;

import java.util.Comparator;

/**
 * A Comparator of ConnectionInfo objects.  This can be used when sorting collections of ConnectionInfo objects.
 */
public class ConnectionInfoComparator implements Comparator<ConnectionInfo> {
    @Override
    public int compare(ConnectionInfo a, ConnectionInfo b) {
    	// Sorts by host, then user ID, then application name, using case-sensitive String order.
    	int comparison = a.getHost().compareTo(b.getHost());
    	
    	if(comparison == 0)
    		comparison = a.getUserID().compareTo(b.getUserID());
    	
    	if(comparison == 0)
    		comparison = a.getApplicationName().compareTo(b.getApplicationName());
    	
    	return comparison;
    }
}
