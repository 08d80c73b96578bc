/*
 * Mutable holder for a task's file name, task name and user. It defines neither equals nor
 * hashCode, so sets and maps treat two instances with the same values as different;
 * TaskInfoComparator orders instances by these fields.
 */
package com.dorviza.server.serveradmin.server;

public class TaskInfo {
    private String iFileName;
    private String iTaskName;
    private String iUser;
    
    public TaskInfo(String aFileName, String aTaskName, String aUser) {
        iFileName = aFileName;
        iTaskName = aTaskName;
        iUser = aUser;
    }
    
    public String getFileName() {
        return iFileName;
    }
    public void setFileName(String aFileName) {
        iFileName = aFileName;
    }
    public String getTaskName() {
        return iTaskName;
    }
    public void setTaskName(String aTaskName) {
        iTaskName = aTaskName;
    }
    public String getUser() {
        return iUser;
    }
    public void setUser(String aUser) {
        iUser = aUser;
    }
    @Override
    public String toString() {
        return "TaskInfo [iFileName=" + iFileName + ", iTaskName=" + iTaskName + ", iUser=" + iUser + "]";
    }
    
    
}
