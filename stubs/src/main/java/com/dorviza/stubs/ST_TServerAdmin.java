/*
 * Runs one admin command given on the command line. The first argument is the BGMD host for
 * ServerTasks, the second picks the command, and any later ones are its arguments; progress
 * messages from ServerTasks and AppSrvTasks are printed indented as they arrive. Most commands
 * store what the library returns and print it, the commands that return nothing print "done", and
 * the ServerTasks is disposed after printing. Appsrv subcommands other than status, start, stop,
 * activate and deploy list the log file and then every entry of each log folder, closing each
 * directory stream once it has been read.
 */
package com.dorviza.stubs;

import com.dorviza.server.serveradmin.server.AppSrvTasks;
import com.dorviza.server.serveradmin.server.ServerProperties;
import com.dorviza.server.serveradmin.server.ServerTasks;
import com.dorviza.server.serveradmin.server.TaskCapabilities;
import com.dorviza.server.serveradmin.server.TaskInfos;
import com.dorviza.server.serveradmin.server.WebSrvTasks;
import com.dorviza.server.serveradmin.server.WindowsUtils;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

import java.nio.file.DirectoryStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Example host for the server-admin library: it does the part of the ServerAdmin web application,
 * which is not in the tree, calling ServerTasks, AppSrvTasks, WebSrvTasks, WindowsUtils and
 * ServerProperties as that application does and printing what they return; progress messages
 * are printed as they come.
 * java -Dserveradminnative.state=state.txt -cp ... com.dorviza.stubs.ST_TServerAdmin bgmdhost command [arguments]
 * Commands: status | info [host] | connections | tasks | capabilities [canRun viewServer maxViewServers]
 * | satellites [cleanup] | removesatellite host | configure configuration [master] | preparestop
 * | undopreparestop | resourcehosts | redirect host | account [user domain password] (user BGSYSTEM:
 * the default account) | start | stop | activate | appsrv status|start|stop|activate|logs|deploy parameters
 * | websrv restart|logs | logon user domain password | registry hkey key [value] | properties
 */
public class ST_TServerAdmin
{
    public static void main(String[] aArgs) throws Exception
    {
        ServerTasks tasks = new ServerTasks(aArgs[0]);
        tasks.addObserver((o, aMsg) -> System.out.println("  " + aMsg));
        String a2 = (aArgs.length > 2) ? aArgs[2] : null;
        Object result = "done";
        switch (aArgs[1])
        {
        case "status":
            // the configuration is asked only of a running server
            ServerTasks.Status status = tasks.getStatus();
            result = (status != ServerTasks.Status.RUNNING) ? status
                : status + " " + tasks.getConfiguration() + ", master " + tasks.getMasterServerName();
            break;
        case "info":
            result = (a2 == null) ? tasks.getServerInfo() : tasks.getServerInfo(a2);
            break;
        case "connections":
            result = tasks.getConnections();
            break;
        case "tasks":
            TaskInfos infos = tasks.getTasks();
            result = (infos == null) ? null : infos.getExecutingTasks() + ", waiting: " + infos.getNrOfWaitingTasks();
            break;
        case "capabilities":
            if (a2 != null)
            {
                TaskCapabilities caps = new TaskCapabilities();
                caps.setCanRunTasks(Boolean.parseBoolean(a2));
                caps.setViewServerEnabled(Boolean.parseBoolean(aArgs[3]));
                caps.setMaxViewServers(Integer.parseInt(aArgs[4]));
                tasks.setTaskCapabilities(caps);
            }
            result = tasks.getTaskCapabilities();
            break;
        case "satellites":
            result = tasks.getSatellites(a2 != null);
            break;
        case "removesatellite":
            tasks.removeSatellite(a2);
            break;
        case "configure":
            result = tasks.changeConfiguration(ServerTasks.Configuration.valueOf(a2), (aArgs.length > 3) ? aArgs[3] : null);
            break;
        case "preparestop":
            tasks.prepareStop();
            break;
        case "undopreparestop":
            tasks.undoPrepareStop();
            break;
        case "resourcehosts":
            result = tasks.getResourceHosts();
            break;
        case "redirect":
            tasks.redirectCentralResources(a2);
            break;
        case "account":
            result = (a2 == null) ? tasks.getSystemAccount()
                : tasks.modifySystemAccount(a2.equals("BGSYSTEM") ? null : new BG_TUserInfo(a2, aArgs[3], null, null), aArgs[4]);
            break;
        case "start":
            tasks.startServer();
            break;
        case "stop":
            tasks.stopServer();
            break;
        case "activate":
            result = tasks.activateServer();
            break;
        case "appsrv":
            result = AppSrv(a2, (aArgs.length > 3) ? aArgs[3] : null);
            break;
        case "websrv":
            if (a2.equals("restart"))
                new WebSrvTasks().restartWebServer();
            else
                result = new WebSrvTasks().getLogsDirectory();
            break;
        case "logon":
            result = WindowsUtils.logon(a2, aArgs[3], aArgs[4]) + ", administrator: " + WindowsUtils.isLocalAdministrator(a2)
                + ", BG administrator: " + WindowsUtils.isBGAdministrator(a2);
            break;
        case "registry":
            WindowsUtils.HKEY hkey = WindowsUtils.HKEY.valueOf(a2);
            result = (aArgs.length > 4) ? WindowsUtils.getRegistryStringValue(hkey, aArgs[3], aArgs[4])
                : String.join(", ", WindowsUtils.getRegistryKeys(hkey, aArgs[3]));
            break;
        case "properties":
            result = new ServerProperties();
            break;
        default:
            result = "no command " + aArgs[1];
        }
        System.out.println(result);
        tasks.dispose();
    }

    private static Object AppSrv(String aCommand, String aParameter) throws Exception
    {
        AppSrvTasks appsrv = new AppSrvTasks();
        appsrv.addObserver((o, aMsg) -> System.out.println("  " + aMsg));
        switch (aCommand)
        {
        case "status":
            return appsrv.getApplicationServerStatus();
        case "start":
            return appsrv.startApplicationServer();
        case "stop":
            return appsrv.stopApplicationServer();
        case "activate":
            return appsrv.activateApplicationServer();
        case "deploy":
            return appsrv.deployOnApplicationServer(aParameter);
        default:
            List<Object> logs = new ArrayList<Object>();
            logs.add(appsrv.getApplicationServerLogFile());
            for (Map.Entry<String, DirectoryStream<Path>> e : appsrv.getApplicationServerLogs().entrySet())
                try (DirectoryStream<Path> files = e.getValue())
                {
                    for (Path p : files)
                        logs.add(e.getKey() + ": " + p);
                }
            return logs;
        }
    }
}
