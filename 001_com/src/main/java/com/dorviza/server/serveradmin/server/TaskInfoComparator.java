/*
 * Orders task infos by task name, then user, then file name, each with String.compareTo; a null
 * field reached in either argument throws NullPointerException.
 */
package com.dorviza.server.serveradmin.server;

import java.util.Comparator;

public class TaskInfoComparator implements Comparator<TaskInfo> {

    @Override
    public int compare(TaskInfo aO1, TaskInfo aO2) {
        int result = aO1.getTaskName().compareTo(aO2.getTaskName());
        if( result == 0 ) {
            result = aO1.getUser().compareTo(aO2.getUser());
        }
        if( result == 0 ) {
            result = aO1.getFileName().compareTo(aO2.getFileName());
        }
        return result;
    }

}
