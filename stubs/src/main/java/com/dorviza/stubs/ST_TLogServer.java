package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Stand-in for the log server "LogServer", which is not in the tree. It hands out the files of
 * this host (a BG_TURL, read at its local name) in blocks: SizeUrl gives a file's size,
 * ReadBlockUrl the bytes from a start up to and with an end offset (fewer at the end of the
 * file), keeping the file open until CloseUrl. A file that is not there gives Log_ENoSuchFile.
 */
public class ST_TLogServer extends ST_TStandIn
{
    private static final Logger sLogger = Logger.getLogger(ST_TLogServer.class);

    private final Hashtable<BG_TURL, RandomAccessFile> iOpen = new Hashtable<BG_TURL, RandomAccessFile>();

    public ST_TLogServer()
    {
        Serve("LogServer");
    }

    private static File FileOf(BG_TURL aURL) throws BG_EException
    {
        File f = new File(aURL.LocalName());
        if (!f.isFile())
            throw Error("Log_ENoSuchFile", "no file " + aURL);
        return f;
    }

    public synchronized Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        BG_TURL url = (BG_TURL) aRequest.get("P1");
        switch (m)
        {
        case "SizeUrl":
            return Integer.valueOf((int) FileOf(url).length());
        case "ReadBlockUrl":
        {
            RandomAccessFile f = iOpen.get(url);
            if (f == null)
            {
                f = new RandomAccessFile(FileOf(url), "r");
                iOpen.put(url, f);
                sLogger.debug("opened " + url);
            }
            long start = ((Integer) aRequest.get("P2")).longValue();
            long end = Math.min(((Integer) aRequest.get("P3")).longValue(), f.length() - 1);
            byte[] data = new byte[(int) Math.max(0, end - start + 1)];
            f.seek(start);
            f.readFully(data);
            return new BG_TDataBlock(data);
        }
        case "CloseUrl":
        {
            RandomAccessFile f = iOpen.remove(url);
            if (f != null)
                f.close();
            return Boolean.TRUE;
        }
        default:
            throw Error("Log_ENotImplemented", "log server stand-in: no call " + m);
        }
    }
}
