/*
 * Administers a BGMD server node through proxies held by a ServerContext, and through temporary
 * proxies to other hosts. It reports status and role, starts and stops the service, and prepares
 * or undoes a shutdown by blocking logons and telling the master's task manager. It also lists
 * connections, tasks and satellites, switches the node between master and satellite roles,
 * rewrites resource root paths in CFS, and changes service accounts across hosts. Progress text
 * reaches observers through notifyObservers. Temporary proxies are cancelled in finally blocks.
 * changeConfiguration and stopServer destroy the shared context.
 */
package com.dorviza.server.serveradmin.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.configserver.CFS_TLink;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Provide server tasks
 */
public class ServerTasks extends Observable {
    private static Logger sLogger;
    /**
     * Only the debug level of this logger is used: the static block reads it once, when the class
     * loads, to switch RPC logging on or off for the client layer.
     */
    private static Logger sRPCLogger;

    static {
        // The static block runs once, before any instance exists. The client identification and
        // the RPC logging flag are therefore set before any ServerTasks creates its ServerContext.
        sLogger = Logger.getLogger(ServerTasks.class.getName());
        sRPCLogger = Logger.getLogger(ServerTasks.class.getName() + ".RPCLogger");

        // Put the client identification.
        BGM_TClient.SetClientIdentification("ServerAdminWeb");

        // Set the RPC logging if required.
        BGM_TClient.SetRPCLogging(sRPCLogger.isDebugEnabled());
    }

    /**
     * Defines the configuration of a server
     */
    public enum Configuration {
        /**
         * Run as slave.
         */
        RunAsSlave,

        /**
         * Run as fail safe
         */
        RunAsFailSafe,

        /**
         * Run as slave fail safe
         */
        RunAsSlaveFailSafe,

        /**
         * Run as master
         */
        RunAsMaster,

        /**
         * Run without license
         */
        RunAsNoLicense,

        /**
         * Run idle
         */
        RunAsIdle,
        
	    /**
	     * Constants are matched by exact name against role strings returned by servers through
	     * Configuration.valueOf. Renaming any of them breaks that parsing, and an unknown role
	     * string makes valueOf throw IllegalArgumentException. gretriever is one of the four roles
	     * that getSatellites treats as satellites.
	     */
	    gretriever
    }

    /**
     * Defines the status of a BGMD service.
     */
    public enum Status {
        /**
         * Service is running
         */
        RUNNING,

        /**
         * Service is stopped
         */
        STOPPED;
    }

    /**
     * getTaskCapabilities reads these CFS keys and setTaskCapabilities writes them. An unset or
     * illegal path falls back to true, true and 4 respectively.
     */
    private static final String sCanRunTasksPath = "/Tasks/CanRunTasks";
    private static final String sViewServerEnabledPath = "/Servers/BGMD/Servers/ViewServer/Enabled";
    private static final String sMaxViewServersPath = "/Resources/Viewer/SessionLimit";

    /**
     * sBGMDServiceName is controlled by startServer, stopServer and activateServer.
     * sAppSrvServiceName is only probed for existence in modifyAppSrvAccount. sWebSrvServiceName
     * is probed and then adopted in modifyTomcatAccount.
     */
    private static final String sBGMDServiceName = "BGMD";
    private static final String sAppSrvServiceName = "EG Application Server";
    private static final String sWebSrvServiceName = "egwebsrv";

    /**
     * The current server connection
     */
    private final ServerContext iServerContext;

    /**
     * Create the server tasks
     */
    public ServerTasks() {
        // The exact string "localhost" is later turned into a null host by startServer and
        // activateServer when they build a Service.
        this("localhost");
    }

    /**
     * Create the server tasks
     * 
     * @param aBgmdHost
     *            the host on which the BGMD server is running
     */
    public ServerTasks(String aBgmdHost) {
        // Each instance owns its own context. dispose releases it together with the client
        // resources.
        iServerContext = new ServerContext(aBgmdHost);
    }

    /**
     * Dispose of the tasks.Evict server context.
     */
    public void dispose() {
        // The context's proxies are destroyed first, and the remaining client resources are freed
        // after that.
        iServerContext.destroy();

        BGM_TClient.FreeResources(); // Free the remaining client resources
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Observable#notifyObservers(java.lang.Object)
     */
    @Override
    public void notifyObservers(Object arg) {
        // Observable only delivers when its changed flag is set, so setting it here makes every
        // call broadcast. That includes messages relayed from CmdStart and AppSrvTasks observers.
        setChanged();
        super.notifyObservers(arg);
    }

    /**
     * Never throws. Any exception from getBGMD is logged at debug level and reported as STOPPED,
     * and a null proxy counts as STOPPED too.
     */
    public Status getStatus() {
        BGM_TProxy bgmd = null;

        try {
            bgmd = iServerContext.getBGMD();
        } catch (Exception e) {
            sLogger.debug("Server is stopped", e);
        }

        return (bgmd == null) ? Status.STOPPED : Status.RUNNING;
    }

    /**
     * Retrieve the server configuration
     * 
     * @return the server configuration
     * @throws Exception
     *             when configuration can not be read
     */
    public Configuration getConfiguration() throws Exception {
        // Unlike getStatus, a failure to reach BGMD is rethrown after logging. null is returned
        // only when getBGMD yields null without throwing.
        Configuration config = null;

        BGM_TProxy bgmd = null;

        try {
            bgmd = iServerContext.getBGMD();
        } catch (Exception e) {
            sLogger.debug("Failed to retrieve the server configuration", e);
            throw e;
        }

        if (bgmd != null) {
            // An unknown role string makes valueOf throw IllegalArgumentException, which
            // propagates to the caller.
            config = Configuration.valueOf(bgmd.GetServerConfiguration());
        }

        return config;
    }

    public void startServer() throws Service.ServiceDoesNotExistException {
        String server = iServerContext.getBGMDHost();
        // Works on a stopped server because the host comes from the context rather than from a
        // live proxy. "localhost" is mapped to a null host and any other name is passed as is.
        Service service = new Service("localhost".equals(server) ? null : server, sBGMDServiceName);

        sLogger.debug("Starting BGMD service on host " + server);
        service.start();
        sLogger.debug("BGMD service on host " + server + " is started");
    }

    public void stopServer() throws Exception {
        // The name comes from the running BGMD itself, so this throws if the server is
        // unreachable. It is read before the context is destroyed, because the proxy is gone
        // afterwards.
        String server = iServerContext.getBGMD().ServerName();

        // Destroy the BGM proxy before shutting down!
        iServerContext.destroy();

        // The server-reported name is passed unchanged; unlike startServer, there is no mapping of
        // "localhost" to null.
        Service service = new Service(server, sBGMDServiceName);

        sLogger.debug("Stopping BGMD service on host " + server);
        service.stop();
        sLogger.debug("BGMD service on host " + server + " is stopped");
    }

    /**
     * Nothing is done for RunAsIdle and RunAsNoLicense. A master first refuses new logons. Every
     * remaining role then sends a shutdown alert to the master's event broker, and only if that
     * succeeds is the task manager told. Connection errors are logged and swallowed, while other
     * exceptions propagate.
     */
    public void prepareStop() throws Exception {
        Configuration config = getConfiguration();

        if (Configuration.RunAsIdle == config || Configuration.RunAsNoLicense == config) {
            return;
        }

        if (Configuration.RunAsMaster == config) {
            Logon_TProxy logon = null;

            try {
                // Only connection-type failures are caught here, so the shutdown preparation
                // continues even when the logon server cannot be reached.
                logon = iServerContext.getLogonProxy();

                if (logon != null) {
                    logon.RefuseLogon();
                }
            } catch (ConnectException | SocketTimeoutException | BGM_TProxy.BGM_EServerNotFound e) {
                sLogger.debug("Refusing logon failed", e);
            }
        }

        boolean failed = false;
        // This server's name is used both as the single alert parameter and as the task
        // implementor name to unregister.
        String server = iServerContext.getBGMD().ServerName();
        EB_TSender sender = null;

        try {
            String masterServer = getMasterServerName();

            // With no master name, no alert can be sent, and marking failed also skips the task
            // manager step below.
            if (null == masterServer || masterServer.isEmpty()) {
                failed = true;
            } else {
                // The sender is opened for this single alert only and is cancelled in the finally
                // block whether or not Alert succeeds.
                sender = new EB_TSender(masterServer, 1, 2);

                Vector<Object> parameters = new Vector<Object>(1);
                parameters.add(server);

                // The two strings after the source name are message keys; the Vector carries the
                // server name as their only parameter.
                sender.Alert("ServerAdmin",
                        "serveradminwizard.shutdown",
                        parameters,
                        "serveradminwizard.msg.shutdown",
                        null);
            }
        } catch (ConnectException | SocketTimeoutException | BGM_TProxy.BGM_EServerNotFound e) {
            sLogger.debug("Sending shutdown alert to " + getMasterServerName() + " failed", e);
            failed = true;
        } finally {
            if (sender != null) {
                sender.CancelConnection();
            }
        }

        // The task manager is only contacted once the master has been alerted. A failed or skipped
        // alert leaves task scheduling untouched.
        if (!failed) {
            try {
                TM_TProxy tm = iServerContext.getTMProxy();

                if (null != tm) {
                    // A master prepares the whole task manager for shutdown. Every other role that
                    // gets here only withdraws its own server name as a task implementor.
                    switch (config) {
                    case RunAsMaster:
                        tm.PrepareShutdown();
                        break;

                    default:
                        tm.UnRegisterTaskImplementor(server);
                        break;
                    }
                }
            } catch (ConnectException | SocketTimeoutException | BGM_TProxy.BGM_EServerNotFound e) {
                sLogger.debug("Preparing TaskManager on " + getMasterServerName() + " of server shutdown failed",
                        e);
            }
        }
    }

    /**
     * Reverses prepareStop in the opposite order: the task manager is restored first, and logons
     * are re-allowed afterwards. Satellites re-register through a plain "RegisterTaskManager" RPC
     * to "LoadServer" on their own server, rather than through the task manager proxy.
     */
    public void undoPrepareStop() throws Exception {
        Configuration config = getConfiguration();

        try {
            switch (config) {
            case RunAsMaster:
                TM_TProxy tm = iServerContext.getTMProxy();

                if (null != tm) {
                    tm.UndoPrepareShutdown();
                }
                break;

            case RunAsIdle:
                // do nothing
                break;

            case RunAsNoLicense:
                // do nothing
                break;

            default:
                // Register the TaskManager again
                BGM_TClient client = new BGM_TClient(iServerContext.getBGMD().ServerName(), "LoadServer");

                // The client connection is cancelled even when the RPC throws. The exception still
                // reaches the catch below only if it is one of the connection types.
                try {
                    client.RPC("RegisterTaskManager");
                } finally {
                    client.CancelConnection();
                }
                break;
            }
        } catch (ConnectException | SocketTimeoutException | BGM_TProxy.BGM_EServerNotFound e) {
            sLogger.debug("Undo preparing TaskManager on " + getMasterServerName() + " of server shutdown failed",
                    e);
        }

        // Logon is re-enabled only for a master, mirroring prepareStop. It runs even when the task
        // manager step failed with a connection error.
        if (Configuration.RunAsMaster == config) {
            try {
                Logon_TProxy logon = iServerContext.getLogonProxy();

                if (logon != null) {
                    logon.AllowLogon();
                }
            } catch (ConnectException | SocketTimeoutException | BGM_TProxy.BGM_EServerNotFound e) {
                sLogger.debug("Allowing logon on " + getMasterServerName() + " failed", e);
            }
        }
    }

    /**
     * Flattens a map of client address to inner entries, each holding an info map, into one
     * ConnectionInfo per inner entry; the inner keys themselves are dropped. For example,
     * {"hostA": {"k1": {UserID: u, ApplicationName: "Viewer"}}} yields ("hostA", u.GetUserId(),
     * "Viewer"). null is returned when there is no logon proxy, when the server returns null, or
     * when the connection fails before the set is built.
     */
    public Set<ConnectionInfo> getConnections() throws Exception {
        Set<ConnectionInfo> connections = null;

        try {
            Logon_TProxy logon = iServerContext.getLogonProxy();

            if (null == logon) {
                return null;
            }

            Map<String, Map<String, Map<String, Object>>> clients = logon.GetConnections();

            if (null == clients) {
                return null;
            }

            connections = new HashSet<ConnectionInfo>();

            for (Map.Entry<String, Map<String, Map<String, Object>>> entry : clients.entrySet()) {
                String ipAddress = entry.getKey();
                Set<Map.Entry<String, Map<String, Object>>> users = entry.getValue().entrySet();

                for (Map.Entry<String, Map<String, Object>> user : users) {
                    Map<String, Object> userInfo = user.getValue();

                    // A missing UserID gives a null user name instead of an exception.
                    // ApplicationName is cast directly and may also be null.
                    BG_TUserInfo userID = (BG_TUserInfo) userInfo.get("UserID");
                    String userName = userID == null ? null : userID.GetUserId();
                    String applicationName = (String) userInfo.get("ApplicationName");

                    connections.add(new ConnectionInfo(ipAddress, userName, applicationName));
                }
            }
        } catch (ConnectException | SocketTimeoutException | BGM_TProxy.BGM_EServerNotFound e) {
            sLogger.debug("Failed to connect to LogonServer", e);
        }

        return connections;
    }

    /**
     * Walks every queue and every entry in it. Entries whose State is "3" are listed when they
     * belong to this server, and entries whose State is "2" are only counted into the second
     * TaskInfos argument. null is returned only without a task manager proxy. A connection error
     * mid-walk returns what was collected so far.
     */
    public TaskInfos getTasks() throws Exception {
        Set<TaskInfo> tasks = new HashSet<TaskInfo>();
        int nActiveTasks = 0;

        try {
            TM_TProxy tm = iServerContext.getTMProxy();
            if (tm == null) {
                return null;
            }
            Configuration config = null;
            String serverName = iServerContext.getBGMD().ServerName();

            Enumeration<?> qNames = tm.GetQueues().elements();
            while (qNames.hasMoreElements()) {
                // Each queue name triggers a separate GetQueueEntries call, and each entry its own
                // GetTaskInfo call, so the cost grows with the total number of tasks.
                Vector<String> tasksInQ = tm.GetQueueEntries((String) qNames.nextElement());
                for (String task : tasksInQ) {
                    Map<String, String> taskInfo = tm.GetTaskInfo(task);
                    String state = taskInfo.get("State");
                    String host = taskInfo.get("Host");

                    if ("3".equals(state)) {
                        // The configuration is fetched lazily, at most once, and only when the
                        // first State "3" entry appears. A queue set without such entries costs no
                        // extra call.
                        if (config == null) {
                            config = getConfiguration();
                        }
                        boolean isLocalTask = false;

                        // On a master every State "3" task is listed. Elsewhere the task's Host
                        // must match this server's name ignoring case; for example, server "NODE1"
                        // with Host "node1" is listed, while Host "NODE2" is not.
                        switch (config) {
                        case RunAsMaster: {
                            isLocalTask = true;
                            break;
                        }

                        default: {
                            isLocalTask = (isLocalTask || serverName.equalsIgnoreCase(host));
                            break;
                        }
                        }

                        if (isLocalTask) {
                            String name = taskInfo.get("Name");
                            String description = taskInfo.get("TaskName");
                            String user = taskInfo.get("UserName");
                            tasks.add(new TaskInfo(name, description, user));
                        }
                    } else if ("2".equals(state)) {
                        nActiveTasks += 1;
                    }
                }
            }
        } catch (ConnectException | SocketTimeoutException | BGM_TProxy.BGM_EServerNotFound e) {
            sLogger.debug("Failed to connect to TaskManager", e);
        }

        return new TaskInfos(tasks, nActiveTasks);
    }

    /**
     * The default is substituted only when the value is unset or the path is illegal, and such a
     * failure is logged at trace level only. Any other exception propagates. A null returned by
     * Get is passed back as is, which is why callers null-check again.
     */
    private Object readCFSKey(CFS_TProxy cfsProxy, String path, Object defaultValue) throws Exception {
        Object value = null;

        try {
            value = cfsProxy.Get(path);
        } catch (CFS_TProxy.CFS_EValueNotSet | CFS_TProxy.CFS_EIllegalPath e) {
            value = defaultValue;
            sLogger.trace("Failed to read CFS path " + path + ". Returning default value " + defaultValue, e);
        }

        return value;
    }

    public TaskCapabilities getTaskCapabilities() throws Exception {
        CFS_TProxy cfsProxy = iServerContext.getCFSProxy();
        TaskCapabilities taskCapabilities = new TaskCapabilities();

        // Both an unset key and a null value end up as true here. For example, a fresh CFS without
        // /Tasks/CanRunTasks reports that tasks can run.
        Boolean booleanValue = (Boolean) readCFSKey(cfsProxy, sCanRunTasksPath, Boolean.TRUE);
        taskCapabilities.setCanRunTasks(null == booleanValue ? true : booleanValue.booleanValue());

        booleanValue = (Boolean) readCFSKey(cfsProxy, sViewServerEnabledPath, Boolean.TRUE);
        taskCapabilities.setViewServerEnabled(null == booleanValue ? true : booleanValue.booleanValue());

        // The fallback of 4 applies twice: when readCFSKey substitutes its default and when Get
        // itself returns null.
        Number number = (Number) readCFSKey(cfsProxy, sMaxViewServersPath, new Integer(4));
        taskCapabilities.setMaxViewServers(null == number ? new Integer(4).intValue() : number.intValue());

        return taskCapabilities;
    }

    /**
     * The three writes are separate SetAt calls. An exception on a later write leaves the earlier
     * values stored. The session limit is wrapped in BG_TUInt8 before writing.
     */
    public void setTaskCapabilities(TaskCapabilities aTaskCapabilities) throws Exception {
        CFS_TProxy cfsProxy = iServerContext.getCFSProxy();

        cfsProxy.SetAt(sCanRunTasksPath, aTaskCapabilities.isCanRunTasks());
        cfsProxy.SetAt(sViewServerEnabledPath, aTaskCapabilities.isViewServerEnabled());
        cfsProxy.SetAt(sMaxViewServersPath, new BG_TUInt8(aTaskCapabilities.getMaxViewServers()));
    }

    /**
     * Lists every host this BGMD knows (pattern "*") and keeps those whose role is RunAsSlave,
     * RunAsFailSafe, RunAsSlaveFailSafe or gretriever. In cleanup mode, satellites that now report
     * another master are also removed from this server and dropped from the result.
     */
    public Set<SatelliteInfo> getSatellites(boolean aCleanupMode) throws Exception {
        Set<SatelliteInfo> satellites = new HashSet<SatelliteInfo>();

        BGM_TProxy bgmd = iServerContext.getBGMD();
        List<Configuration> satelliteConfigs = Arrays.asList(Configuration.RunAsSlave,
                Configuration.RunAsFailSafe,
                Configuration.RunAsSlaveFailSafe,
                Configuration.gretriever);

        Enumeration<?> e = bgmd.GetHosts("*").elements();
        while (e.hasMoreElements()) {
            @SuppressWarnings("unchecked")
            Map<String, String> entry = (Map<String, String>) e.nextElement();

            String host = entry.get("Name");
            // An unknown ServerConfiguration string makes valueOf throw, which aborts the whole
            // listing rather than skipping that host.
            Configuration config = Configuration.valueOf(entry.get("ServerConfiguration"));

            if (satelliteConfigs.contains(config)) {
                satellites.add(new SatelliteInfo(config, host));
            }
        }

        if (aCleanupMode) {
            cleanInvalidSatellites(satellites);
        }

        return satellites;
    }

    /**
     * Asks BGMD on every call, so the result reflects role changes made since the last call.
     */
    public String getMasterServerName() throws Exception {
        return iServerContext.getBGMD().MasterServerName();
    }

    public ServerInfo getServerInfo() throws Exception {
        return getServerInfo(iServerContext.getBGMD());
    }

    /**
     * Uses a temporary proxy to aHost, which is cancelled in finally on every path. Connection and
     * timeout failures return null, while any other exception propagates.
     */
    public ServerInfo getServerInfo(String aHost) throws Exception {
        ServerInfo serverInfo = null;

        BGM_TProxy bgmd = null;

        try {
            // Create a new BGMD for a temporary connection
            bgmd = iServerContext.createBGMProxy(aHost);

            serverInfo = getServerInfo(bgmd);
        } catch (ConnectException | SocketTimeoutException e) {
            sLogger.debug("Failed to connect to BGMD on host " + aHost, e);
        } finally {
            if (bgmd != null) {
                bgmd.CancelConnection();
                bgmd = null;
            }
        }

        return serverInfo;
    }

    /**
     * An unknown role string makes valueOf throw IllegalArgumentException after version and build
     * number were already read.
     */
    private ServerInfo getServerInfo(BGM_TProxy aBGMDProxy) throws Exception {
        ServerInfo serverInfo = new ServerInfo();

        String version = aBGMDProxy.GetServerVersion();
        String buildNumber = aBGMDProxy.GetBuildNumber();

        serverInfo.setVersion(version);
        serverInfo.setBuildNumber(buildNumber);
        serverInfo.setConfiguration(Configuration.valueOf(aBGMDProxy.GetServerConfiguration()));

        return serverInfo;
    }

    /**
     * Removes server the master specified with name
     * 
     * @param aBGMDProxy
     *            the BGMD proxy
     * @param aOldMasterProxy
     *            the master BGMD proxy to remove
     * @throws Exception
     *             in case BGMD proxy does not allow to be altered
     */
    private void removeMaster(BGM_TProxy aBGMDProxy, BGM_TProxy aOldMasterProxy) throws Exception {

        // The old master name is read from this server before it is removed there. The reverse
        // link on the old master is removed only when a proxy to it exists. Observers hear each
        // step before it runs, so a failure shows the step that was being attempted.
        String oldMaster = aBGMDProxy.MasterServerName();
        String serverName = aBGMDProxy.ServerName();
        StringBuffer msg = new StringBuffer(80);
        msg.append("Removing old master ").append(oldMaster).append(" from configuration of ").append(serverName);
        String message = msg.toString();
        notifyObservers(message);
        sLogger.debug(message);
        aBGMDProxy.RemoveHost(oldMaster);
        if (aOldMasterProxy != null) {
            msg = new StringBuffer(80);
            msg.append("Removing ").append(serverName).append(" from old master ").append(oldMaster);
            message = msg.toString();
            notifyObservers(message);
            sLogger.debug(message);
            aOldMasterProxy.RemoveHost(serverName);
        }
    }

    /**
     * Add a server master specified with name
     * 
     * @param aBGMDProxy
     *            the BGMD proxy
     * @param aNewMasterProxy
     *            the master BGMD proxy to add
     * @param aConfiguration
     *            the role of added server to new master
     * @throws Exception
     *             in case BGMD proxy doesn't allow to be altered
     */
    private void addMaster(BGM_TProxy aBGMDProxy, BGM_TProxy aNewMasterProxy, Configuration aConfiguration)
            throws Exception {
        // Never let a slave point to a new master without having
        // configured the server within the master as the configuration
        // detection detects each inconsistency!!!!!
        String newMaster = aNewMasterProxy.MasterServerName();
        // Order matters: this server first records the new master as RunAsMaster, and only then
        // does the new master record this server with the requested role. Both AddHost calls pass
        // Boolean.TRUE.
        String serverName = aBGMDProxy.ServerName();
        StringBuffer msg = new StringBuffer(80);
        msg.append("Adding new master ").append(newMaster).append(" to configuration of ").append(serverName);
        String message = msg.toString();
        notifyObservers(message);
        sLogger.debug(message);
        aBGMDProxy.AddHost(newMaster, Configuration.RunAsMaster.name(), Boolean.TRUE);
        // Now configure master
        msg = new StringBuffer();
        msg.append("Adding ").append(serverName).append(" as ").append(aConfiguration.name()).append(" to new master ").append(newMaster);
        message = msg.toString();
        notifyObservers(message);
        sLogger.debug(message);
        // The server is registered under the same name that serverName holds, with
        // aConfiguration's constant name as its role string.
        aNewMasterProxy.AddHost(aBGMDProxy.ServerName(), aConfiguration.name(), Boolean.TRUE);
    }

    /**
     * Clean the specified set of satellites from invalid satellites
     * 
     * @param aSatellites
     *            the set of satellites to clean
     * @throws Exception
     *             in case something goes wrong while cleaning
     */
    private void cleanInvalidSatellites(Set<SatelliteInfo> aSatellites) throws Exception {
        // Each satellite is asked, through a temporary proxy, which master it follows. If that
        // name differs from ours ignoring case, the satellite is removed from this master and from
        // aSatellites. A failure for one satellite is logged and leaves it in the set, and the
        // loop moves on to the next.
        BGM_TProxy bgmd = iServerContext.getBGMD();
        String masterServer = bgmd.MasterServerName();

        Iterator<SatelliteInfo> iter = aSatellites.iterator();
        while (iter.hasNext()) {
            SatelliteInfo satellite = iter.next();
            BGM_TProxy bgmdSat = null;
            try {
                bgmdSat = iServerContext.createBGMProxy(satellite.getHost());
                // For example, with master "M1", a satellite reporting "m1" is kept, and one
                // reporting "M2" is removed.
                if (!masterServer.equalsIgnoreCase(bgmdSat.MasterServerName())) {
                    bgmd.RemoveHost(satellite.getHost());
                    // Removing through the iterator keeps the ongoing iteration valid while the
                    // set shrinks.
                    iter.remove();
                    sLogger.debug("Removed invalid satellite " + satellite.getHost());
                    notifyObservers("Removed invalid satellite "
                            + satellite.getHost()
                            + " from master "
                            + masterServer);
                }
            } catch (Exception ex) {
                sLogger.debug("Failed to remove invalid satellite", ex);
            } finally {
                if (bgmdSat != null) {
                    bgmdSat.CancelConnection();
                    bgmdSat = null;
                }
            }
        }
    }

    /**
     * Change the server configuration
     * 
     * @param aNewConfig
     *            the new server configuration
     * @param aNewMaster
     *            the name of the new master (if empty, the current master is used)
     * @return false in case changing server configuration failed and reconfiguration to old state the master is
     *         succeeded
     * @throws Exception
     *             in case changing server configuration failed and back-configuring master fails too
     * @throws NotAMasterException
     *             in case requested new master ist not a master
     * @throws MasterHasSatellitesException
     *             in case we already have a master that has satellites and our new role is not master or idle
     */
    public boolean changeConfiguration(Configuration aNewConfig, String aNewMaster) throws NotAMasterException,
            MasterHasSatellitesException, Exception {
        // Runs in order: validate the target, relink masters (step 1), set the role (step 2), and
        // roll the links back if BGMD refuses (step 3). Validation throws NotAMasterException or
        // MasterHasSatellitesException before any link is edited. However, getSatellites(true) can
        // already remove invalid satellites from this master's host list.
        boolean is_ok = false;
        String serverName = null;

        BGM_TProxy oldMasterProxy = null;
        BGM_TProxy newMasterProxy = null;

        try {
            boolean isOldMaster = false;

            // Determine the old state of the server
            BGM_TProxy bgmd = iServerContext.getBGMD();
            String oldMaster = bgmd.MasterServerName();
            Configuration oldConfig = Configuration.valueOf(bgmd.GetServerConfiguration());

            // This server is a satellite of an old master
            if (oldConfig != Configuration.RunAsMaster && oldConfig != Configuration.RunAsIdle) {
                // The flag is set even when the proxy below cannot be created. removeMaster then
                // still drops the old master locally, only without the reverse removal.
                isOldMaster = true;
                try {
                    oldMasterProxy = iServerContext.createBGMProxy(oldMaster);
                } catch (Exception ex) {
                    serverName = bgmd.ServerName();
                    StringBuffer msg = new StringBuffer(80);
                    msg.append("Failed to remove ").append(serverName).append(" from master ").append(oldMaster);
                    String message = msg.toString();
                    sLogger.warn(message, ex);
                    // Failing to reach the old master only produces a warning and an observer
                    // message; the reconfiguration continues.
                    notifyObservers(message + ":" + ex.getMessage());
                }
            }

            // Are we going to be a satellite
            if (aNewConfig != Configuration.RunAsMaster && aNewConfig != Configuration.RunAsIdle) {
                if (aNewMaster == null || aNewMaster.length() == 0) {
                    // An empty new master keeps the current one. For example, a slave of M1
                    // changing to RunAsFailSafe with "" stays attached to M1.
                    aNewMaster = oldMaster;
                }
                newMasterProxy = iServerContext.createBGMProxy(aNewMaster);

                // Is the new master a master?
                String configName = newMasterProxy.GetServerConfiguration();
                // The candidate must itself report RunAsMaster; any other role string aborts
                // before any link is edited.
                if (!Configuration.RunAsMaster.name().equals(configName)) {
                    throw new NotAMasterException(aNewMaster + " is not a master:" + configName);
                }

                // New role is slave or failsafe, but we are a master,
                // check if we have no satellites
                if (oldConfig == Configuration.RunAsMaster) {
                    // A master may only become a satellite once it has no satellites left. Cleanup
                    // mode first discards satellites that already follow another master, so they
                    // do not block the change.
                    Set<SatelliteInfo> slaves = getSatellites(true);
                    if (!slaves.isEmpty()) {
                        MasterHasSatellitesException ex = new MasterHasSatellitesException("The master " + oldMaster
                                + " still has satellites");
                        ex.setSatellites(slaves);
                        throw ex;
                    }
                }
            }

            /*-----------------------------------------------
                Step 1: Add new and remove old master config
            ------------------------------------------------*/

            if (isOldMaster) {
                // Never let a slave point to a new master without having
                // configured the server within the master as the configuration
                // detection detects each inconsistency!!!!!
                removeMaster(bgmd, oldMasterProxy);
            }

            // newMasterProxy stays null for RunAsMaster and RunAsIdle targets, so becoming master
            // or idle adds no master link.
            if (newMasterProxy != null) {
                addMaster(bgmd, newMasterProxy, aNewConfig);
            }

            /*---------------------------
                Step 2: Change config
            ----------------------------*/

            StringBuffer msg = new StringBuffer(80);
            msg.append("Changing server configuration of ")
                    .append(bgmd.ServerName())
                    .append(" from ")
                    .append(oldConfig.name())
                    .append(" to ")
                    .append(aNewConfig.name());
            String message = msg.toString();
            notifyObservers(message);
            sLogger.debug(message);

            // SetServerConfiguration reports success as a boolean. A false result does not throw;
            // it leads into the rollback below.
            is_ok = aNewMaster == null ? bgmd.SetServerConfiguration(aNewConfig.name()) : bgmd.SetServerConfiguration(aNewConfig.name());

            /*----------------------------------------------
                Step 3: Roll-back in case of BGMD failure
            -----------------------------------------------*/

            if (!is_ok) {
                // BGMD setting config failed. Set back to old master settings.
                String message2 = "Changing server configuration failed.  Rolling back";
                notifyObservers(message2);
                sLogger.info(message2);

                // Rollback undoes step 1: the new master links are removed and the old master is
                // re-added with the old role. For example, a slave of M1 that fails to become
                // failsafe of M2 loses its M2 links and gets M1 back as RunAsSlave. An unreachable
                // old master is not re-added, and exceptions here propagate.
                if (newMasterProxy != null) {
                    removeMaster(bgmd, newMasterProxy);
                }

                if (oldMasterProxy != null) {
                    addMaster(bgmd, oldMasterProxy, oldConfig);
                }
            } else {
                String message3 = "Successfully changed server configuration";
                notifyObservers(message3);
                sLogger.info(message3);
            }
        } finally {
            // Runs on success, rollback and exceptions alike. The temporary proxies are cancelled,
            // and the shared context is destroyed so its BGMD proxy is not reused after the role
            // change.
            if (oldMasterProxy != null) {
                oldMasterProxy.CancelConnection();
            }

            if (newMasterProxy != null) {
                newMasterProxy.CancelConnection();
            }

            // Destroy the BGM proxy and close the connection
            iServerContext.destroy();
        }

        return is_ok;
    }

    /**
     * Removes satellite identified by host
     * 
     * @param aHost
     *            the host to remove
     * @throws Exception
     *             in case BGMD proxy does not allow to be altered or satellite shutdown fails
     */
    public void removeSatellite(String aHost) throws Exception {
        // The satellite is removed from this master first and unconditionally. Its own
        // configuration is then edited only if it still names this server as master ignoring case,
        // in which case the link is removed and the satellite is set to RunAsIdle. A failure
        // reaching the satellite propagates after the master side is already changed.
        BGM_TProxy bgmd = iServerContext.getBGMD();
        bgmd.RemoveHost(aHost);
        // Edit satellite as well
        BGM_TProxy satBGMD = null;

        try {
            satBGMD = iServerContext.createBGMProxy(aHost);

            String server = bgmd.ServerName();
            String satServer = satBGMD.MasterServerName();

            if (server.equalsIgnoreCase(satServer)) {
                satBGMD.RemoveHost(server);
                satBGMD.SetServerConfiguration(Configuration.RunAsIdle.name());
            }
        } finally {

            if (satBGMD != null) {
                satBGMD.CancelConnection();

                satBGMD = null;
            }
        }
    }

    /**
     * Returns a collection of all resource hosts
     * 
     * @return a collection of all resource hosts
     * @throws Exception
     *             in case cfs cannot be read
     */
    public Collection<String> getResourceHosts() throws Exception {
        // URL root directories contribute their own host. Link root directories point at this
        // server, so they contribute this server's name, which is fetched once and only when the
        // first link is met. The case-insensitive TreeSet merges "Host" and "HOST" and returns
        // them sorted.
        CFS_TProxy cfsProxy = iServerContext.getCFSProxy();
        String host = null;
        Map<String, Object> paths = buildResourcesMap(cfsProxy);
        TreeSet<String> hosts = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        for (Object value : paths.values()) {
            if (value instanceof BG_TURL) {
                hosts.add(((BG_TURL) value).GetHost());
            } else if (value instanceof CFS_TLink) {
                if (null == host) {
                    host = iServerContext.getBGMD().ServerName();
                }
                hosts.add(host);
            }
        }

        return hosts;
    }

    /**
     * Redirect the local resource paths to a new host. Every resource path pointing to the local server is redirected
     * to the new host and changed to a file URL (in case of CFS_TLink).
     * 
     * @param aNewHost
     *            The host to redirect to
     * @throws NotAMasterException
     *             in case this server is a satellite
     * @throws Exception
     *             in case of error while cfs is altered
     */
    public void redirectCentralResources(String aNewHost) throws NotAMasterException, Exception {
        // Only a master may redirect; for anything else NotAMasterException carries the context
        // host. When the target is this server (to_local), URL roots become links with their share
        // name. Otherwise URLs on other hosts are relocated, and links become file URLs. Only
        // changed entries are written back.
        BGM_TProxy bgmd = iServerContext.getBGMD();
        Configuration config = Configuration.valueOf(bgmd.GetServerConfiguration());

        if (Configuration.RunAsMaster != config) {
            throw new NotAMasterException(iServerContext.getBGMDHost());
        }

        // For example, on server "NODE1", a target of "node1" is local, and every URL root is
        // turned into a link.
        boolean to_local = bgmd.ServerName().equalsIgnoreCase(aNewHost);
        CFS_TProxy cfsProxy = iServerContext.getCFSProxy();

        Map<String, Object> cfsRootDirs = buildResourcesMap(cfsProxy);

        // the process : first select a resource. check the
        // resource type. if it points us already we need a conversion to
        // link. only then we need a relocateshare (if it's another server)

        for (Map.Entry<String, Object> entry : cfsRootDirs.entrySet()) {

            Object value = entry.getValue();
            boolean changed = false;

            // The map's keys are the referenced resource names from buildResourcesMap, which is
            // why the write-back path below is built from them.
            if (value instanceof BG_TURL) {

                // we have a url resource type

                BG_TURL url = (BG_TURL) value;

                String host = url.GetHost();
                String sharename = url.ShareName();

                if (to_local) {
                    changed = true;
                    value = new CFS_TLink(2, "rootdirplugin.dll", sharename);
                } else if (!host.equalsIgnoreCase(aNewHost)) {
                    changed = true;
                    // RelocateShare changes the url object in place, and value still refers to
                    // that object, so the SetAt below writes the relocated URL.
                    url.RelocateShare(host, aNewHost, null, null);
                }
            } else if (value instanceof CFS_TLink) {

                // we have a link resource type
                CFS_TLink link = (CFS_TLink) value;

                String options = (String) link.getOptions();

                if (!to_local) {
                    changed = true;
                    value = new BG_TURL("file://" + aNewHost + "/" + options);
                }
            }

            if (changed) {
                cfsProxy.SetAt("Resources/" + entry.getKey() + "/RootDirectory", value);
            }
        }
    }

    /**
     * Locates the BGMD service binary, runs cmd.dat from the same directory through CmdStart, and
     * relays CmdStart's messages to this object's observers. The observers are detached once exec
     * returns, and exec's exit value is returned.
     */
    public int activateServer() throws IOException, InterruptedException, Service.ServiceDoesNotExistException, TimeoutException {
        String server = iServerContext.getBGMDHost();
        Service bgmd = new Service("localhost".equals(server) ? null : server, sBGMDServiceName);
        // The service binary path may be quoted and followed by arguments. The quoted path, or else
        // the first whitespace-separated token, with quotes stripped, gives the directory of cmd.dat,
        // e.g. "\"C:\bg\bgmd.exe\" -svc" gives C:\bg\bgmd.exe and C:\bg\cmd.dat.
        File file = bgmd.getConfiguration().getBinaryFile();
        CmdStart cmdStart = new CmdStart(new File(file.getParent(), "cmd.dat"));
        // The anonymous observer forwards each CmdStart message through this object's
        // notifyObservers, so callers only need to observe ServerTasks.
        cmdStart.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                notifyObservers(arg);
            }
        });
        int exitValue = cmdStart.exec(600000L);
        cmdStart.deleteObservers();
        return exitValue;
    }

    /**
     * Returns null when the service runs as BGSYSTEM on this server, so null means the default
     * account. modifyBGMDAccount builds the same BGSYSTEM value from a null user. A null therefore
     * round-trips between the getter and modifySystemAccount.
     */
    public BG_TUserInfo getSystemAccount() throws BGM_TProxy.BGM_ECannotQueryService, Exception {
        BGM_TProxy bgmd = iServerContext.getBGMD();
        BG_TUserInfo serviceAccount = bgmd.GetServiceAccount();

        if (new BG_TUserInfo("BGSYSTEM", bgmd.ServerName(), null, null).equals(serviceAccount)) {
            serviceAccount = null;
        }

        return serviceAccount;
    }

    public List<OperationResult> modifySystemAccount(BG_TUserInfo aUserInfo, String aPassword) throws BGM_TProxy.BGM_ECannotChangeService, Exception {
        // Passing the password as its own confirmation skips any separate confirmation input.
        return modifySystemAccount(aUserInfo, aPassword, aPassword);
    }

    /**
     * BGMD on this server is changed first, and an EXCEPTION result is rethrown at once. On
     * success, the web service here is adopted; on a master, each satellite's BGMD and web service
     * are changed; and finally the application server is handled. Every host that these steps
     * touch is removed from both host sets. Every host still left is reported as
     * NEEDSINTERVENTION.
     */
    public List<OperationResult> modifySystemAccount(BG_TUserInfo aUserInfo, String aPassword, String aConfirmation) throws BGM_TProxy.BGM_ECannotChangePassword, BGM_TProxy.BGM_ECannotChangeService, Exception {
        List<OperationResult> results = new ArrayList<OperationResult>();
        // Both sets are mutable, case-insensitive TreeSets that the helper methods shrink. For
        // example, resource hosts {M, F} with master M and satellite S end up as {F}, giving one
        // RESOURCE result for F.
        Set<String> resourceHosts = getResourceHosts(iServerContext.getCFSProxy());
        Set<String> containerHosts = getContainerHosts(iServerContext.getCFSProxy());
        BGM_TProxy bgmd = iServerContext.getBGMD();
        String serverName = bgmd.ServerName();
        OperationResult result = modifyBGMDAccount(resourceHosts, containerHosts, serverName, aUserInfo, aPassword, aConfirmation);

        if (result.getStatus() == OperationResult.Status.EXCEPTION) {
            throw result.getException();
        }

        results.add(result);

        if (result.getStatus() == OperationResult.Status.OK) {
            result = modifyTomcatAccount(resourceHosts, containerHosts, serverName);

            if (null != result) {
                results.add(result);
            }

            String configName = bgmd.GetServerConfiguration();

            if (Configuration.RunAsMaster.name().equals(configName)) {
                // Satellites are listed without cleanup, so every satellite still registered on
                // this master receives the new account.
                Set<SatelliteInfo> satellites = getSatellites(false);

                for (SatelliteInfo satellite : satellites) {
                    result = modifyBGMDAccount(resourceHosts, containerHosts, satellite.getHost(), aUserInfo, aPassword, aConfirmation);
                    results.add(result);

                    // A satellite's web service is adopted only after that satellite's BGMD
                    // account changed. A failed satellite is recorded and the loop continues.
                    if (result.getStatus() == OperationResult.Status.OK) {
                        result = modifyTomcatAccount(resourceHosts, containerHosts, satellite.getHost());

                        if (null != result) {
                            results.add(result);
                        }
                    }
                }
            }

            // The application server is handled once, relative to this server's name, after all
            // BGMD and web service changes.
            result = modifyAppSrvAccount(resourceHosts, containerHosts, serverName, aUserInfo, aPassword);

            if (null != result) {
                results.add(result);
            }
        }

        for (String host : resourceHosts) {
            results.add(new OperationResult(host, OperationResult.Subject.RESOURCE, OperationResult.Status.NEEDSINTERVENTION));
        }

        for (String host : containerHosts) {
            results.add(new OperationResult(host, OperationResult.Subject.CONTAINER, OperationResult.Status.NEEDSINTERVENTION));
        }

        return results;
    }

    /**
     * The host is taken from the ViewerBeanAddr, then from the CFS proxy's server lookup, and
     * finally from this server's name. Only when that host is this server and the account reverts
     * to BGSYSTEM (aUserInfo null) is the password changed locally. Otherwise the result is
     * NEEDSINTERVENTION. null means no application server service exists.
     */
    private OperationResult modifyAppSrvAccount(Set<String> aResourceHosts, Set<String> aContainerHosts, String aServerName, BG_TUserInfo aUserInfo, String aPassword) {
        OperationResult result = null;
        String host = null;

        try {
            String aViewerAddr = (String) iServerContext.getCFSProxy().Retrieve("Resources/Viewer/ViewerBeanAddr");

            if (null != aViewerAddr) {
                // Only the part after the last colon is cut, so "apphost:8080" gives "apphost",
                // and an address without a colon is used whole.
                int index = aViewerAddr.lastIndexOf(':');
                host = index >= 0 ? aViewerAddr.substring(0, index) : aViewerAddr;
            }
        } catch (Exception ex) {
            // ignores
        }

        if (null == host) {
            try {
                host = iServerContext.getCFSProxy().getJBossServer();
            } catch (Exception ex) {
                //ignores
            }
        }

        if (null == host) {
            host = aServerName;
        }

        // The host comparison ignores case, matching how host names are compared elsewhere in this
        // class.
        if (host.equalsIgnoreCase(aServerName) && aUserInfo == null) {
            AppSrvTasks asrv = new AppSrvTasks();
            Observer observer = null;
            asrv.addObserver(observer = new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    notifyObservers(arg);
                }
            });

            int exitValue = -1;

            try {
                exitValue = asrv.modifySystemPassword(aPassword);

                // A non-zero exit value is turned into an exception, so it is recorded as an
                // EXCEPTION result rather than OK.
                if (exitValue != 0) {
                    throw new Exception("ExitValue: " + exitValue);
                }

                result = new OperationResult(host, OperationResult.Subject.APPSRV, OperationResult.Status.OK);
            } catch (Service.ServiceDoesNotExistException e) {
                // A missing local service leaves result null, so the caller adds no application
                // server entry.
                sLogger.debug("No Local Application Server installed");
            } catch (Exception e) {
                result = new OperationResult(host, OperationResult.Subject.APPSRV, OperationResult.Status.EXCEPTION, e);
            }

            // The relay observer is detached once the password change has finished or failed.
            asrv.deleteObserver(observer);
        } else {
            result = new OperationResult(host, OperationResult.Subject.APPSRV, OperationResult.Status.NEEDSINTERVENTION);
            boolean exists = true;
            Service service = new Service(host, sAppSrvServiceName);

            try {
                // The status is queried only to find out whether the service exists. Any other
                // failure keeps the NEEDSINTERVENTION result.
                service.getStatus();
            } catch (Service.ServiceDoesNotExistException e) {
                exists = false;
                sLogger.debug("No Application Server installed on " + host);
            } catch (Throwable ignore) {
            }

            if (!exists) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Returns null when the web service is not installed on aHost. A RuntimeException while
     * reading its status still leads to an attempt to adopt it. Errors from the adoption are
     * stored in the result instead of being thrown.
     */
    private OperationResult modifyTomcatAccount(Set<String> aResourceHosts, Set<String> aContainerHosts, String aHost) {
        OperationResult result = null;
        boolean exists = true;

        Service service = new Service(aHost, sWebSrvServiceName);

        try {
            service.getStatus();
        } catch (Service.ServiceDoesNotExistException e) {
            exists = false;
            sLogger.info("egwebsrv service is not installed on " + aHost);
        } catch (RuntimeException e) {
            // Try anyway to modify the account
            sLogger.info("Could not retrieve egwebsrv service status:" + e.getMessage());
            sLogger.info("Will try to modify the service account of egwebsrv on host " + aHost + " anyway");
        }

        if (exists) {
            result = new OperationResult(aHost, OperationResult.Subject.TOMCAT);

            BGM_TProxy bgmd = null;

            try {
                bgmd = iServerContext.createBGMProxy(aHost);
                bgmd.AdoptService(aHost, sWebSrvServiceName);
                result.setStatus(OperationResult.Status.OK);
            } catch (Exception e) {
                result.setStatus(OperationResult.Status.EXCEPTION);
                result.setException(e);
            } finally {
                // The host leaves both sets even when adoption failed, so it is reported once, by
                // this result, and not again as NEEDSINTERVENTION.
                aResourceHosts.remove(aHost);
                aContainerHosts.remove(aHost);

                if (bgmd != null) {
                    bgmd.CancelConnection();
                    bgmd = null;
                }
            }
        }

        return result;
    }

    /**
     * Never throws: any failure is stored as an EXCEPTION result. A null user means BGSYSTEM on
     * the target host's own server name, so each satellite gets its own local BGSYSTEM. The host
     * leaves both sets whatever the outcome.
     */
    private OperationResult modifyBGMDAccount(Set<String> aResourceHosts, Set<String> aContainerHosts, String aHost, BG_TUserInfo aUserInfo, String aPassword, String aConfirmation) {
        OperationResult result = new OperationResult(aHost, OperationResult.Subject.BGMD);
        BGM_TProxy bgmd = null;

        try {
            bgmd = iServerContext.createBGMProxy(aHost);
            bgmd.SetServiceAccount(aUserInfo == null ? new BG_TUserInfo("BGSYSTEM", bgmd.ServerName(), null, null) : aUserInfo, aPassword, aConfirmation);
            result.setStatus(OperationResult.Status.OK);
        } catch (Exception e) {
            result.setStatus(OperationResult.Status.EXCEPTION);
            result.setException(e);
        } finally {
            aResourceHosts.remove(aHost);
            aContainerHosts.remove(aHost);

            if (bgmd != null) {
                bgmd.CancelConnection();
                bgmd = null;
            }
        }

        return result;
    }

    /**
     * Reads the file server root nodes. Each entry is either a URL, or a tree whose "URL" child is
     * a URL, and both contribute that URL's host. Any other type is ignored. A null children list
     * yields an empty set.
     */
    private Set<String> getContainerHosts(CFS_TProxy cfsProxy) throws Exception {
        TreeSet<String> hosts = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        BG_TTree rootNode = (BG_TTree) cfsProxy.Retrieve("Servers/FileServer/RootNodes");
        String[] entries = rootNode.GetChildrenList();

        if (entries == null) {
            return hosts;
        }

        for (String entry : entries) {

            // An entry holds either a URL or a tree with a URL child
            Object value = rootNode.GetDataOfChild(entry, '/');

            if (value instanceof BG_TURL) {
                hosts.add(((BG_TURL) value).GetHost());
            } else if (value instanceof BG_TTree) {
                BG_TTree urlentries = (BG_TTree) value;
                // The "URL" child is cast directly, so a tree entry without a URL child throws
                // instead of being skipped.
                hosts.add(((BG_TURL) urlentries.GetDataOfChild("URL", '/')).GetHost());
            }
        }

        return hosts;
    }

    /**
     * Unlike the public getResourceHosts, link roots add nothing here, so only hosts named by URL
     * roots can end up reported as needing intervention.
     */
    private Set<String> getResourceHosts(CFS_TProxy cfsProxy) throws Exception {
        Map<String, Object> paths = buildResourcesMap(cfsProxy);
        TreeSet<String> hosts = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        for (Object value : paths.values()) {
            if (value instanceof BG_TURL) {
                hosts.add(((BG_TURL) value).GetHost());
            }
        }

        return hosts;
    }

    /**
     * Works in two passes. First, each resource's own "Resources" subtree maps a server key to the
     * name of another resource. Then that named resource's RootDirectory data is stored under the
     * name. For example, Resources/A/Resources/srv1 = "B" with Resources/B/RootDirectory holding a
     * URL gives {"B": URL}. Dangling names and resources without a RootDirectory are skipped.
     */
    private Map<String, Object> buildResourcesMap(CFS_TProxy cfsProxy) throws Exception {
        Map<String, String> paths = new HashMap<String, String>();
        BG_TTree resourceTree = (BG_TTree) cfsProxy.Retrieve("Resources");
        String[] resources = resourceTree.GetChildrenList();

        for (String resource : resources) {
            BG_TTree serversTree = resourceTree.GetChild(resource).GetChild("Resources");
            // A resource without its own "Resources" subtree contributes no server mappings.
            if (serversTree != null) {
                String[] servers = serversTree.GetChildrenList();
                for (String server : servers) {
                    // paths is keyed by the server child name. If two resources use the same
                    // server key, the later one in children order replaces the earlier mapping.
                    paths.put(server, (String) serversTree.GetDataOfChild(server, '/'));
                }
            }
        }
        Map<String, Object> result = new HashMap<String, Object>();
        Set<Map.Entry<String, String>> entries = paths.entrySet();
        for (Map.Entry<String, String> entry : entries) {

            BG_TTree referencedResourceTree = resourceTree.GetChild(entry.getValue());
            if (null == referencedResourceTree) {
                sLogger.trace("Dangling resource detected:" + entry.getValue());
                continue;
            }

            BG_TTree rootDirectoryTree = referencedResourceTree.GetChild("RootDirectory");
            if (null == rootDirectoryTree) {
                sLogger.trace("No RootDirectory found for " + entry.getValue());
                continue;
            }
            // Two server keys referencing the same resource collapse into one entry, because the
            // result is keyed by the referenced name.
            result.put(entry.getValue(), rootDirectoryTree.GetData());
        }
        return result;
    }

    /**
     * An exception to indicate that the server is not a valid master to configure on a satellite
     */
    public static class NotAMasterException extends Exception {
        /**
         * Constructor for class
         * 
         * @param aMessage
         *            the message the exception should have
         */
        private NotAMasterException(String aMessage) {
            // The constructor is private, so only ServerTasks raises this exception. The message
            // is either the host name alone or the candidate's name followed by its reported role.
            super(aMessage);
        }
    }

    /**
     * An exception to indicate that the server is master but still has satellites
     */
    public static class MasterHasSatellitesException extends Exception {
        /**
         * Set only by changeConfiguration, and only to the satellites remaining after cleanup. It
         * stays null for an instance whose satellites were never set.
         */
        private Set<SatelliteInfo> iSatellites;

        /**
         * Constructor for class
         * 
         * @param aMessage
         *            the message the exception should have
         */
        private MasterHasSatellitesException(String aMessage) {
            super(aMessage);
        }

        /**
         * The stored set itself is returned, so callers see the same instance that
         * changeConfiguration collected.
         */
        public Set<SatelliteInfo> getSatellites() {
            return iSatellites;
        }

        private void setSatellites(Set<SatelliteInfo> aSatellites) {
            this.iSatellites = aSatellites;
        }
    }
}
