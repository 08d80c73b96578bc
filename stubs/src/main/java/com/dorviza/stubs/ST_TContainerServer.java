package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Stand-in for the container server "ContainerServer", which is not in the tree. It keeps the
 * job containers, folders in which jobs are made, in DATAROOT/ContainerServer/containers.db (the
 * binary BG stream of a BG_TTree container name, folder URL). The default container is
 * "ExampleJobContainer" in DATAROOT/JobContainers. CreateDefaultContainer answers
 * {Result 0} when it made it, else {Result 24, AddInfo 14} when it exists already and
 * {Result 24, AddInfo 2} when its folder cannot be made.
 */
public class ST_TContainerServer extends ST_TStandIn
{
    private static final Logger sLogger = Logger.getLogger(ST_TContainerServer.class);
    static final String sDefaultContainer = "ExampleJobContainer";

    private final File iDataRoot;
    private final File iFile;
    private final BG_TTree iContainers;

    public ST_TContainerServer(File aDataRoot) throws IOException
    {
        iDataRoot = aDataRoot;
        iFile = new File(aDataRoot, "ContainerServer/containers.db");
        iContainers = LoadTree(iFile);
        Serve("ContainerServer");
    }

    private void Save() throws IOException
    {
        SaveTree(iFile, iContainers);
    }

    private static Path PathOf(BG_TURL aURL)
    {
        return new File(aURL.LocalName()).getAbsoluteFile().toPath().normalize();
    }

    private static Hashtable Result(int aResult, int aAddInfo)
    {
        Hashtable r = new Hashtable();
        r.put("Result", new BG_TUInt32(aResult));
        if (aResult != 0)
            r.put("AddInfo", new BG_TUInt32(aAddInfo));
        return r;
    }

    public synchronized Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        switch (m)
        {
        case "CreateDefaultContainer":
        {
            if (iContainers.GetChild(sDefaultContainer) != null)
                return Result(24, 14);
            File folder = new File(new File(iDataRoot, "JobContainers"), sDefaultContainer);
            folder.mkdirs();
            if (!folder.isDirectory())
                return Result(24, 2);
            iContainers.Add(sDefaultContainer, new BG_TTree(BG_TURL.LocalToBG_TURL(folder.getAbsolutePath())));
            Save();
            sLogger.info("made container " + sDefaultContainer + " in " + folder);
            return Result(0, 0);
        }
        case "InJobContainer":
        {
            Path p = PathOf((BG_TURL) aRequest.get("P1"));
            for (String name : iContainers.GetChildrenList())
                if (p.startsWith(PathOf((BG_TURL) iContainers.GetDataOfChild(name))))
                    return Boolean.TRUE;
            return Boolean.FALSE;
        }
        default:
            throw Error("CW_ENotImplemented", "container server stand-in: no call " + m);
        }
    }
}
