package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Stand-in for the template names server "TemplateNameServer", which is not in the tree. It
 * keeps the smart names where the product's programs read them, in the configuration tree of the
 * CFS on this machine ("/Resources/tname_&lt;set&gt;/&lt;name&gt;"). ImportSmartName takes a
 * definition only when it names its "Method", and replaces a smart name of the same key;
 * otherwise it answers T_EBadSmartName.
 */
public class ST_TTemplateNameServer extends ST_TStandIn
{
    private static final Logger sLogger = Logger.getLogger(ST_TTemplateNameServer.class);

    public ST_TTemplateNameServer()
    {
        Serve("TemplateNameServer");
    }

    public synchronized Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        switch (m)
        {
        case "ImportSmartName":
        {
            String key = (String) aRequest.get("P1");
            BG_TTree def = (BG_TTree) aRequest.get("P2");
            int idx = key.lastIndexOf('/');
            if (idx <= 0 || idx == key.length() - 1 || key.indexOf("/tname_") < 0)
                throw Error("T_EIllegalPath", "not a smart name key: " + key);
            if (!(def.GetDataOfChild("Method") instanceof String))
                throw Error("T_EBadSmartName", "smart name " + key + " has no Method");
            CFS_TProxy cfs = new CFS_TProxy("localhost");
            try
            {
                for (int i = key.indexOf('/', 1); i > 0 && i <= idx; i = key.indexOf('/', i + 1))
                    cfs.BranchAt(key.substring(0, i));
                cfs.SetAt(key, def);
            }
            finally
            {
                cfs.CancelConnection();
            }
            sLogger.info("imported smart name " + key);
            return Boolean.TRUE;
        }
        default:
            throw Error("T_ENotImplemented", "template names server stand-in: no call " + m);
        }
    }
}
