/*
 * Snapshot of executing tasks and the count of waiting ones, built only within this package; the
 * set is stored and returned as passed in, so later changes to it show through.
 */
package com.dorviza.server.serveradmin.server;

import java.util.Set;

public class TaskInfos {
    private final Set<TaskInfo> iExecutingTasks;
    private final int iNrOfWaitingTasks;
    
    TaskInfos(Set<TaskInfo> aExecutingTasks, int aNrOfWaitingTasks) {
        iExecutingTasks = aExecutingTasks;
        iNrOfWaitingTasks = aNrOfWaitingTasks;
    }

    public Set<TaskInfo> getExecutingTasks() {
        return iExecutingTasks;
    }

    public int getNrOfWaitingTasks() {
        return iNrOfWaitingTasks;
    }
    
}
