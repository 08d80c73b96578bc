/*
 * Carries a server's configuration, version and build number, with equality and hashing over all
 * three fields.
 */
package com.dorviza.server.serveradmin.server;

public class ServerInfo {
    private ServerTasks.Configuration iConfiguration;
    private String iVersion;
    private String iBuildNumber;
    
    public ServerInfo() {
    }
    public ServerInfo(ServerTasks.Configuration aConfiguration, String aVersion, String aBuildNumber) {
        iConfiguration = aConfiguration;
        iVersion = aVersion;
        iBuildNumber = aBuildNumber;
    }
    public ServerTasks.Configuration getConfiguration() {
        return iConfiguration;
    }
    public void setConfiguration(ServerTasks.Configuration aConfiguration) {
        iConfiguration = aConfiguration;
    }
    public String getVersion() {
        return iVersion;
    }
    public void setVersion(String aVersion) {
        iVersion = aVersion;
    }
    public String getBuildNumber() {
        return iBuildNumber;
    }
    public void setBuildNumber(String aBuildNumber) {
        iBuildNumber = aBuildNumber;
    }
    @Override
    public String toString() {
        return "ServerInfo [iConfiguration=" + iConfiguration + ", iVersion=" + iVersion + ", iBuildNumber="
                + iBuildNumber + "]";
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((iBuildNumber == null) ? 0 : iBuildNumber.hashCode());
        result = prime * result + ((iConfiguration == null) ? 0 : iConfiguration.hashCode());
        result = prime * result + ((iVersion == null) ? 0 : iVersion.hashCode());
        return result;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj){
            return true;
        }
        if (obj == null){
            return false;
        }
        if (getClass() != obj.getClass()){
            return false;
        }
        ServerInfo other = (ServerInfo) obj;
        if (iBuildNumber == null) {
            if (other.iBuildNumber != null){
                return false;
            }
        } else if (!iBuildNumber.equals(other.iBuildNumber)){
            return false;
        }
        // Compared by identity with !=, so two distinct configuration objects count as different
        // even when equal by value.
        if (iConfiguration != other.iConfiguration){
            return false;
        }
        if (iVersion == null) {
            if (other.iVersion != null){
                return false;
            }
        } else if (!iVersion.equals(other.iVersion)){
            return false;
        }
        return true;
    }
}
