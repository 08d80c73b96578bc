/*
 * Restarts the web server by launching a batch script found relative to the egwebsrv service's
 * executable, writing the script's output to a time-stamped file in the logs directory. The
 * executable path is read through Service, so a missing service aborts before anything is
 * launched.
 */
package com.dorviza.server.serveradmin.server;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class WebSrvTasks {
    private static final Logger sLogger = Logger.getLogger(WebSrvTasks.class);
    private static final String sWebSrvServiceName = "egwebsrv";
    private static String sRestartCmd = "..\\..\\com_win\\do_websrv_restart.bat";

    public File getLogsDirectory(){
        // With catalina.home unset, the null parent makes this a relative logs directory.
        String catalinaHome = System.getProperty("catalina.home");
        return new File(catalinaHome, "logs");    
    }
    
    public void restartWebServer() throws Service.ServiceDoesNotExistException, IOException {
        File webSrvPath = getWebSrvPath();
        // Climbs two levels from the folder holding the service executable; getCanonicalPath below
        // resolves the .. parts.
        File restartBat = new File(webSrvPath.getParentFile(), sRestartCmd);
        File logsDirectory = getLogsDirectory();
        String scriptName = restartBat.getName();
        // Strips the extension only when the dot is not the first character, so
        // do_websrv_restart.bat yields do_websrv_restart, then day, month, hour, minute, second
        // and .log are added.
        int dotIdx = scriptName.lastIndexOf('.');
        if( dotIdx > 0 ) {
            scriptName = scriptName.substring(0, dotIdx);
        }
        String now = new SimpleDateFormat("_ddMM_HHmmss").format(new Date());
        File logFile = new File(logsDirectory, scriptName + now + ".log");
        
        List<String> command = new ArrayList<String>(1);
        command.add(restartBat.getCanonicalPath());
        command.add("nh");
        command.add("np");
        command.add("\"\"");
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        processBuilder.directory(restartBat.getParentFile());
        processBuilder.redirectErrorStream(true);
        processBuilder.redirectOutput(logFile);
        sLogger.info("Starting " + restartBat.getCanonicalPath());
        // Not waited on: the method returns once the process is launched, with stdout and stderr
        // both going to logFile.
        processBuilder.start();
        sLogger.info("Restart busy. Logfile:" + logFile.getCanonicalPath());
    }
    
 private File getWebSrvPath() throws Service.ServiceDoesNotExistException {
       
        Service service = new Service(sWebSrvServiceName);
        return service.getConfiguration().getBinaryFile();
    }
}
