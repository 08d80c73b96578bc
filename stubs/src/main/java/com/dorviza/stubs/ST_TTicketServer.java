package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ticket.AT_TInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Stand-in for the ticket server "TicketServer", which is not in the tree. It keeps the tickets
 * as files in DATAROOT/TICKETS: each ticket in a file of its own (the binary BG stream of the
 * AT_TTicket), and the index tickets.idx, the binary BG stream of a BG_TTree task, ticket name,
 * AT_TInfo (whose ID is the name of the ticket's file), as the backup server reads it. A ticket
 * is addressed "task/name"; a task that holds no ticket gives AT_EIllegalPath, a missing ticket
 * AT_ENoSuchTicket.
 */
public class ST_TTicketServer extends ST_TStandIn
{
    private static final Logger sLogger = Logger.getLogger(ST_TTicketServer.class);

    private final File iFolder;
    private final File iIndexFile;
    private final BG_TTree iIndex;

    public ST_TTicketServer(File aDataRoot) throws IOException
    {
        iFolder = new File(aDataRoot, "TICKETS");
        iIndexFile = new File(iFolder, "tickets.idx");
        iIndex = LoadTree(iIndexFile);
        Serve("TicketServer");
    }

    private static Object Read(File aFile) throws IOException
    {
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(aFile)))
        {
            return new BG_TInputStream(in).ReadObject();
        }
    }

    private static void Write(File aFile, Object aObj) throws IOException
    {
        aFile.getParentFile().mkdirs();
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(aFile)))
        {
            new BG_TOutputStream(out).WriteObject(aObj);
        }
    }

    /** The task and the name of a path "task/name". */
    private static String[] Path(String aPath) throws BG_EException
    {
        int idx = aPath.indexOf('/');
        if (idx <= 0 || idx == aPath.length() - 1 || aPath.indexOf('/', idx + 1) >= 0)
            throw Error("AT_EIllegalPath", "illegal ticket path: " + aPath);
        return new String[] { aPath.substring(0, idx), aPath.substring(idx + 1) };
    }

    private BG_TTree Task(String aTask) throws BG_EException
    {
        BG_TTree task = iIndex.GetChild(aTask);
        if (task == null)
            throw Error("AT_EIllegalPath", "no task " + aTask);
        return task;
    }

    /** The file of the ticket at the path, null when there is none. */
    private File FileOf(String aPath) throws BG_EException
    {
        String[] p = Path(aPath);
        BG_TTree task = iIndex.GetChild(p[0]);
        AT_TInfo info = (task == null) ? null : (AT_TInfo) task.GetDataOfChild(p[1]);
        return (info == null) ? null : new File(iFolder, info.ID());
    }

    private AT_TTicket Load(String aPath) throws Exception
    {
        File f = FileOf(aPath);
        if (f == null)
            throw Error("AT_ENoSuchTicket", "no ticket " + aPath);
        return (AT_TTicket) Read(f);
    }

    /** A pattern where "*" matches any text and "?" one character; the case is ignored. */
    private static boolean Matches(String aPattern, String aText)
    {
        StringBuilder re = new StringBuilder();
        for (char c : aPattern.toCharArray())
            re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE).matcher(aText).matches();
    }

    public synchronized Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        String path = (String) aRequest.get("P1");
        switch (m)
        {
        case "Save":
        {
            String[] p = Path(path);
            File f = FileOf(path);
            if (f == null)
            {
                for (int n = 1; f == null || f.exists(); n++)
                    f = new File(iFolder, "tic" + n);
                AT_TInfo info = new AT_TInfo();
                info.setID(f.getName());
                if (iIndex.GetChild(p[0]) == null)
                    iIndex.Add(p[0], new BG_TTree());
                iIndex.GetChild(p[0]).Add(p[1], new BG_TTree(info));
            }
            Write(f, (AT_TTicket) aRequest.get("P2"));
            SaveTree(iIndexFile, iIndex);
            sLogger.info("saved ticket " + path + " as " + f.getName());
            return Boolean.TRUE;
        }
        case "Load":
            return Load(path);
        case "Delete":
        {
            File f = FileOf(path);
            if (f == null)
                throw Error("AT_ENoSuchTicket", "no ticket " + path);
            String[] p = Path(path);
            iIndex.GetChild(p[0]).Remove(p[1]);
            SaveTree(iIndexFile, iIndex);
            f.delete();
            return Boolean.TRUE;
        }
        case "TicketsAt":
        {
            String name = (String) aRequest.get("P2");
            String lockedBy = (String) aRequest.get("P3");
            BG_TList l = new BG_TList();
            for (String n : Task(path).GetChildrenList())
            {
                if (!Matches(name, n))
                    continue;
                if (!"*".equals(lockedBy))
                {
                    AT_TTicket t = Load(path + "/" + n);
                    if (!t.Locked() || t.LockedBy() == null || !Matches(lockedBy, t.LockedBy().toString2()))
                        continue;
                }
                l.addElement(n);
            }
            return l;
        }
        case "GetTicketAttributes":
        {
            if (FileOf(path) == null)
                return null;
            AT_TTicket t = Load(path);
            Hashtable attrs = new Hashtable();
            if (t.Name() != null)
                attrs.put("Name", t.Name());
            attrs.put("Builtin", Boolean.valueOf(t.isBuiltin()));
            attrs.put("Locked", Boolean.valueOf(t.Locked()));
            if (t.LockedBy() != null)
                attrs.put("LockedBy", t.LockedBy());
            return attrs;
        }
        default:
            throw Error("AT_ENotImplemented", "ticket server stand-in: no call " + m);
        }
    }
}
