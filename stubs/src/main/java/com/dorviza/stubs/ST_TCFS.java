package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Stand-in for the configuration server "CFS", which is not in the tree. It keeps the
 * configuration tree in memory, loads it from DATAROOT/CFS/Config.db (the binary BG stream of
 * a BG_TTree) when that file exists, and writes it back after each change. Keys are paths with
 * '/'; a key that is missing gives CFS_EValueNotSet, a key whose parent is missing
 * CFS_EIllegalPath.
 */
public class ST_TCFS extends ST_TStandIn
{
    private static final Logger sLogger = Logger.getLogger(ST_TCFS.class);

    private final File iDataRoot;
    private final File iFile;
    private final BG_TTree iRoot;

    public ST_TCFS(File aDataRoot) throws IOException
    {
        iDataRoot = aDataRoot;
        iFile = new File(aDataRoot, "CFS/Config.db");
        iRoot = LoadTree(iFile);
        Serve("CFS");
    }

    private void Save() throws IOException
    {
        SaveTree(iFile, iRoot);
    }

    private static BG_EException Error(BG_EException aExc, String aMsg)
    {
        aExc.SetMessage(aMsg);
        return aExc;
    }

    private BG_TTree Node(String aKey) throws BG_EException
    {
        BG_TTree node = iRoot.GetChild(aKey, '/');
        if (node == null)
            throw Error(new CFS_TProxy.CFS_EValueNotSet(), "value not set: " + aKey);
        return node;
    }

    /** The parent of the key, which must exist, and the key's last name. */
    private Object[] Parent(String aKey) throws BG_EException
    {
        String key = aKey;
        while (key.endsWith("/"))
            key = key.substring(0, key.length() - 1);
        int idx = key.lastIndexOf('/');
        String name = key.substring(idx + 1);
        BG_TTree parent = (idx < 0) ? iRoot : iRoot.GetChild(key.substring(0, idx), '/');
        if (parent == null || name.length() == 0)
            throw Error(new CFS_TProxy.CFS_EIllegalPath(), "illegal path: " + aKey);
        return new Object[] { parent, name };
    }

    /** A branch comes back as its tree, a value as the value. */
    private static Object Value(BG_TTree aNode)
    {
        if (aNode.GetChildrenList().length > 0 || aNode.GetData() == null)
            return aNode;
        return aNode.GetData();
    }

    public synchronized Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        String key = (aRequest.get("P1") instanceof String) ? (String) aRequest.get("P1") : "";
        switch (m)
        {
        case "[]":
        case "Expand":
        case "Retrieve":
            return Value(Node(key));
        case "KeysAt":
        {
            BG_TList l = new BG_TList();
            for (String n : Node(key).GetChildrenList())
                l.addElement(n);
            return l;
        }
        case "KeyInfo":
        {
            BG_TTree node = Node(key);
            Hashtable info = new Hashtable();
            info.put("Branch", Boolean.valueOf(node.GetChildrenList().length > 0 || node.GetData() == null));
            info.put("Children", new BG_TUInt32(node.GetChildrenList().length));
            return info;
        }
        case "SetAt":
        case "SetAtNoNotify":
        {
            Object[] p = Parent(key);
            BG_TTree parent = (BG_TTree) p[0];
            Object v = aRequest.get("P2");
            if (v instanceof BG_TTree)
                parent.Add((String) p[1], (BG_TTree) v);
            else if (parent.GetChild((String) p[1]) != null)
                parent.GetChild((String) p[1]).SetData(v);
            else
                parent.Add((String) p[1], new BG_TTree(v));
            Save();
            return Boolean.TRUE;
        }
        case "BranchAt":
        {
            Object[] p = Parent(key);
            if (((BG_TTree) p[0]).GetChild((String) p[1]) == null)
            {
                ((BG_TTree) p[0]).Add((String) p[1], new BG_TTree());
                Save();
            }
            return Boolean.TRUE;
        }
        case "Delete":
        {
            Object[] p = Parent(key);
            if (((BG_TTree) p[0]).Remove((String) p[1]) == null)
                throw Error(new CFS_TProxy.CFS_EValueNotSet(), "value not set: " + key);
            Save();
            return Boolean.TRUE;
        }
        case "ServerTreeName":
            return System.getProperty("cfs.servertreename", BG_TUtils.HostName());
        case "GetRootDirectory":
        {
            // a root such as bg_data_custom: the folder its variable names, else DATAROOT/custom
            String folder = System.getenv(key);
            if (folder == null)
                folder = new File(iDataRoot, key.startsWith("bg_data_") ? key.substring(8) : key).getAbsolutePath();
            return BG_TURL.LocalToBG_TURL(folder);
        }
        default:
            sLogger.warn("no call " + m);
            throw Error("CFS_ENotImplemented", "CFS stand-in: no call " + m);
        }
    }
}
