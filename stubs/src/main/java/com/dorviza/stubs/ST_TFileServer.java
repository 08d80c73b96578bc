package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Stand-in for the file server "FileServer", which is not in the tree: it serves the files of
 * this host, a BG_TURL standing for its local path. Children lists the names in a folder; a
 * folder that is not there gives FS_ENoSuchFolder. Query answers "Info" (the file's BG_TFileInfo)
 * of a file, FS_ENoSuchFile when there is none; Write writes a block of bytes to a file, in its
 * place or after what it holds (uploads).
 */
public class ST_TFileServer extends ST_TStandIn
{
    public ST_TFileServer()
    {
        Serve("FileServer");
    }

    public Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        if (m.equals("Children"))
        {
            File folder = new File(((BG_TURL) aRequest.get("P1")).LocalName());
            String[] names = folder.list();
            if (names != null)
            {
                Arrays.sort(names);
                BG_TList l = new BG_TList();
                l.addAll(Arrays.asList(names));
                return l;
            }
            throw Error("FS_ENoSuchFolder", "no folder " + folder);
        }
        if (m.equals("Query"))
        {
            // of the keys asked, this file server knows "Info"
            BG_TURL url = (BG_TURL) aRequest.get("P1");
            Hashtable reply = new Hashtable();
            if (((Hashtable) aRequest.get("P2")).containsKey("Info"))
            {
                if (!new File(url.LocalName()).isFile())
                    throw Error("FS_ENoSuchFile", "no file " + url);
                reply.put("Info", new BG_TFileInfo(url));
            }
            return reply;
        }
        if (m.equals("Write"))
        {
            try (FileOutputStream out = new FileOutputStream(((BG_TURL) aRequest.get("P1")).LocalName(), ((Boolean) aRequest.get("P3")).booleanValue()))
            {
                out.write(((BG_TDataBlock) aRequest.get("P2")).GetData());
            }
            return Boolean.TRUE;
        }
        throw Error("FS_ENotImplemented", "FileServer stand-in: no call " + m);
    }
}
