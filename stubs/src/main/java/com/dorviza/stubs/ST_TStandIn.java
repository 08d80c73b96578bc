package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * What the stand-ins of the named servers share: the BGM_TServer that serves their calls (with
 * no time-out, the stand-in as its handler), the errors they answer (a BG_EException with a
 * sub-class name and a message) and the BG_TTree they keep in a file (the binary BG stream).
 */
public abstract class ST_TStandIn implements BGM_IHandler
{
    protected BGM_TServer iServer;

    /**
     * Binds the named server. Calls may arrive as soon as it registers: call it last in the
     * constructor, once the fields are set.
     */
    protected void Serve(String aName)
    {
        iServer = new BGM_TServer(aName);
        iServer.SetTimeOut(-1);
        iServer.SetHandler(this);
    }

    public BGM_TServer GetServer()
    {
        return iServer;
    }

    /** The error with the sub-class name (BG_EException's own when null) and the message. */
    static BG_EException Error(String aSubClass, String aMsg)
    {
        BG_EException e = new BG_EException();
        if (aSubClass != null)
            e.SetSubClassName(aSubClass);
        e.SetMessage(aMsg);
        return e;
    }

    /** The tree in the file, an empty tree when there is no file. */
    static BG_TTree LoadTree(File aFile) throws IOException
    {
        if (!aFile.exists())
            return new BG_TTree();
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(aFile)))
        {
            return (BG_TTree) new BG_TInputStream(in).ReadObject();
        }
    }

    static void SaveTree(File aFile, BG_TTree aTree) throws IOException
    {
        aFile.getParentFile().mkdirs();
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(aFile)))
        {
            new BG_TOutputStream(out).WriteObject(aTree);
        }
    }
}
