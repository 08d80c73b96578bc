/*
 * Holds whether a server can run tasks, whether a view server is enabled and the maximum number of
 * view servers, with equality and hashing over all three.
 */
package com.dorviza.server.serveradmin.server;

public class TaskCapabilities {

    private boolean iCanRunTasks;
    private boolean iViewServerEnabled;
    private int iMaxViewServers;
    
    public void setCanRunTasks(boolean canRunTasks) {
        iCanRunTasks = canRunTasks;
    }
    public void setViewServerEnabled(boolean viewServerEnabled) {
        iViewServerEnabled = viewServerEnabled;
    }
    public void setMaxViewServers(int maxViewServers) {
        iMaxViewServers = maxViewServers;
    }
    
    public boolean isCanRunTasks() {
        return iCanRunTasks;
    }
    public boolean isViewServerEnabled() {
        return iViewServerEnabled;
    }
    public int getMaxViewServers() {
        return iMaxViewServers;
    }
    @Override
    public String toString() {
        return "TaskCapabilities [iCanRunTasks=" + iCanRunTasks + ", iViewServerEnabled=" + iViewServerEnabled
                + ", iMaxViewServers=" + iMaxViewServers + "]";
    }
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (iCanRunTasks ? 1231 : 1237);
        result = prime * result + iMaxViewServers;
        result = prime * result + (iViewServerEnabled ? 1231 : 1237);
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
        TaskCapabilities other = (TaskCapabilities) obj;
        if (iCanRunTasks != other.iCanRunTasks){
            return false;
        }
        if (iMaxViewServers != other.iMaxViewServers){
            return false;
        }
        if (iViewServerEnabled != other.iViewServerEnabled){
            return false;
        }
        return true;
    }
    
}
