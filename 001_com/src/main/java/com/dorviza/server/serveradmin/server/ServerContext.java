/*
 * Keeps lazily opened connections to one server's daemon and to the CFS, logon and TM proxies
 * reached through it, all guarded by this object's monitor. getBGMD opens and checks the daemon
 * connection; getCFSProxy uses the server name the daemon reports, while getLogonProxy and
 * getTMProxy ask it for the master server name and confirm that host runs as master. A proxy that
 * could not be made stays null, so the next getter call tries again; destroy cancels whatever is
 * open.
 */
package com.dorviza.server.serveradmin.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgmware.BGM_TSupport;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

class ServerContext {

    private static Logger sLogger = Logger.getLogger(ServerContext.class);

    /**
     * Read once at class load from the ServerAdmin.ConnectionTimeout system property, falling back
     * to 5000 when it is unset or not an integer; every daemon client built here uses it.
     */
    private static int sConnectionTimeout = Integer.getInteger("ServerAdmin.ConnectionTimeout", 5000);

    private BGM_TProxy iBGMD = null;
    private Logon_TProxy iLogonProxy = null;
    private TM_TProxy iTMProxy = null;
    private CFS_TProxy iCFSProxy = null;
    private final String iBGMDHost;

    public ServerContext(String aBGMDHost) {
        iBGMDHost = aBGMDHost;
    }

    /**
     * Frees the CFS, logon and TM proxies before the daemon proxy; each free step does nothing
     * when its field is already null, so a second destroy has no further effect.
     */
    public synchronized void destroy() {
        freeCFSProxy();
        freeLogonProxy();
        freeTMProxy();
        freeBGMD();
    }

    public String getBGMDHost() {
        return iBGMDHost;
    }

    /**
     * Opens a new, uncached daemon connection to aHost on BGM_TSupport.DAEMON_PORT with a single
     * connect attempt; the callers in this class cancel it themselves, getBGMD on failure and the
     * create methods in finally.
     */
    BGM_TProxy createBGMProxy(String aHost) throws UnknownHostException, IOException, Exception {
        BGM_TClient bgmClient = new BGM_TClient();
        bgmClient.setSocketConnectionTimeout(sConnectionTimeout);
        bgmClient.SetConnectAttempts(1);
        bgmClient.SetHostPort(aHost, BGM_TSupport.DAEMON_PORT);
        bgmClient.Reconnect();
        return new BGM_TProxy(bgmClient);
    }

    /**
     * If createBGMProxy throws, iBGMD was never assigned and stays null; if the proxy reports not
     * ready or the check throws, its connection is cancelled and the field cleared before
     * rethrowing, so a later call starts fresh instead of returning an unchecked proxy.
     */
    synchronized BGM_TProxy getBGMD() throws Exception {
        if (iBGMD == null) {
            try {
                iBGMD = createBGMProxy(iBGMDHost);
               if( !iBGMD.IsBGMDReady() )
                  throw new Exception("BGMD is not ready");
            } catch (Exception e) {
                if (iBGMD != null) { // close the connection for all exceptions also for the non connection exceptions
                    iBGMD.CancelConnection();
                    iBGMD = null;
                }
                throw e;
            }
        }
        return iBGMD;
    }

    private synchronized void freeBGMD() {
        if (iBGMD != null) {
            iBGMD.CancelConnection();
            iBGMD = null;
        }
    }

    /**
     * Any failure in getBGMD propagates and leaves iCFSProxy null for a retry.
     */
    synchronized CFS_TProxy getCFSProxy() throws Exception {
        if (iCFSProxy == null) {
            // fail if the server were to be down
            BGM_TProxy bgmd = getBGMD();
            iCFSProxy = new CFS_TProxy(bgmd.ServerName());
        }
        return iCFSProxy;
    }

    /**
     * Uses a temporary daemon connection to aHost to ask for its configuration and creates a logon
     * proxy only when the answer is RunAsMaster, otherwise returning null; finally cancels that
     * connection whether the check succeeds, refuses or throws.
     */
    private Logon_TProxy createLogonProxy(String aHost) throws Exception {
        Logon_TProxy result = null;
        BGM_TProxy bgmd = null;
        try {
            bgmd = createBGMProxy(aHost);
            String serverConfiguration = bgmd.GetServerConfiguration();
            if ("RunAsMaster".equals(serverConfiguration)) {
                result = new Logon_TProxy(aHost, 1, 2);
            }
            else {
                sLogger.debug("No connection to LogonServer on host " + aHost + " since no master:" + serverConfiguration);
            }
        }
        finally {
            if (bgmd != null) {
                bgmd.CancelConnection();
            }
        }
        return result;
    }

    /**
     * A null or empty master name, or a host that is not master, makes this return null without
     * caching, so the lookup repeats on the next call.
     */
    synchronized Logon_TProxy getLogonProxy() throws Exception {
        if (iLogonProxy == null) {
            String serverName = getBGMD().MasterServerName();
            if (serverName != null && !(serverName.isEmpty())) {
                iLogonProxy = createLogonProxy(serverName);
            }
            else {
                sLogger.debug("MasterServerName is null or empty");
            }
        }
        return iLogonProxy;
    }

    private synchronized void freeCFSProxy() {
        if (iCFSProxy != null) {
            iCFSProxy.CancelConnection();
            iCFSProxy = null;
        }
    }

    private synchronized void freeLogonProxy() {
        if (iLogonProxy != null) {
            iLogonProxy.CancelConnection();
            iLogonProxy = null;
        }
    }

    /**
     * Same master check as createLogonProxy, producing a TM proxy instead.
     */
    private TM_TProxy createTMProxy(String aHost) throws Exception {
        TM_TProxy result = null;
        BGM_TProxy bgmd = null;
        try {
            bgmd = createBGMProxy(aHost);
            String serverConfiguration = bgmd.GetServerConfiguration();
            if ("RunAsMaster".equals(serverConfiguration)) {
                result = new TM_TProxy(aHost, 1, 2);
            }
            else {
                sLogger.debug("No connection to TaskManager on host " + aHost + " since no master:" + serverConfiguration);
            }
        }
        finally {
            if (bgmd != null) {
                bgmd.CancelConnection();
            }
        }
        return result;
    }

    /**
     * Mirrors getLogonProxy: returns null without caching when no master is named or the named
     * host is not master.
     */
    synchronized TM_TProxy getTMProxy() throws Exception {
        if (iTMProxy == null) {
            // fail if the server were to be down
            String serverName = getBGMD().MasterServerName();
            if (serverName != null && !(serverName.isEmpty())) {
                iTMProxy = createTMProxy(serverName);
            }
            else {
                sLogger.debug("MasterServerName is null or empty");
            }
        }
        return iTMProxy;
    }

    private synchronized void freeTMProxy() {
        if (iTMProxy != null) {
            iTMProxy.CancelConnection();
            iTMProxy = null;
        }
    }
}
