/*
 * Pairs a ServerTasks.Configuration with a host name so that the pair can act as a value in sets
 * and maps. equals compares the configuration by reference and the host with String.equals, and
 * hashCode combines both. Changing either field through a setter while an instance is in a
 * hash-based collection makes it unfindable there.
 */
package com.dorviza.server.serveradmin.server;

public class SatelliteInfo {

	private ServerTasks.Configuration iConfiguration;
	private String iHost;
	
	
	public SatelliteInfo() {
	}
	
	public SatelliteInfo(ServerTasks.Configuration pConfiguration, String pHost) {
		iConfiguration = pConfiguration;
		iHost = pHost;
	}
	
	public ServerTasks.Configuration getConfiguration() {
		return iConfiguration;
	}
	public void setConfiguration(ServerTasks.Configuration pConfiguration) {
		iConfiguration = pConfiguration;
	}
	public String getHost() {
		return iHost;
	}
	public void setHost(String pHost) {
		iHost = pHost;
	}
	
	@Override
	public String toString() {
		return "SatelliteInfo [iConfiguration=" + iConfiguration + ", iHost=" + iHost + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((iConfiguration == null) ? 0 : iConfiguration.hashCode());
		result = prime * result + ((iHost == null) ? 0 : iHost.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SatelliteInfo other = (SatelliteInfo) obj;
		if (iConfiguration != other.iConfiguration) {
			return false;
		}
		if (iHost == null) {
			if (other.iHost != null) {
				return false;
			}
		}
		else if (!iHost.equals(other.iHost)) {
			return false;
		}
		return true;
	} 
}
