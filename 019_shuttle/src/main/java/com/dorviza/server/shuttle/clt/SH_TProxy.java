/*
 * Client proxy for the server named "ShuttleServer", offering a statistics query and a shutdown
 * request through the inherited RPC call.
 */
package com.dorviza.server.shuttle.clt;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Hashtable;

public class SH_TProxy extends BGM_TClient {

    private static String SERVER_NAME = "ShuttleServer";
    public SH_TProxy(String _sIp) throws Exception {
        super(_sIp, SERVER_NAME);
    }

    /**
     * The address and connect timeout are set before Reconnect, so the timeout already applies to
     * the first connection.
     */
    public SH_TProxy(String _sIp, int _iTimeOut) throws Exception {
        SetConnectionAddress(_sIp, SERVER_NAME);
        SetConnectTimeOut(_iTimeOut);
        Reconnect();
    }

    public Hashtable getDatabaseStatistics() throws Exception {
        // Only the "Database" entry of the statistics table is returned; if it is absent, the
        // result is null.
        Hashtable htResult = (Hashtable) RPC(30000, "GetStatistics");
        return (Hashtable) htResult.get("Database");
    }

    public void ShutDown() throws Exception {
        RPC(4000, "ShutDown");
    }
}
