package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for the colour management server "CMS", which is not in the tree. It answers from the
 * files of DATAROOT/CMS, read at each call: an ink book is a file Books/&lt;BG name&gt;.book, a
 * conversion table a file Tables/&lt;table name&gt;.table, both of Java properties (UTF-8). A
 * book has its user name under "Name" (else the BG name stands for it); a table has its kind
 * under "Type" (a number), the BG name of its ink book under "Book" (absent for the kinds that
 * convert a device colour space) and the process it converts to under "Process". Books and
 * tables are listed by name. A book that is not there gives CMS_ENoSuchBook.
 */
public class ST_TCMSServer extends ST_TStandIn
{
    private final File iBooks;
    private final File iTables;

    public ST_TCMSServer(File aDataRoot)
    {
        iBooks = new File(aDataRoot, "CMS/Books");
        iTables = new File(aDataRoot, "CMS/Tables");
        Serve("CMS");
    }

    /** The names of the files of aFolder with the extension aExt, without it, sorted. */
    private static Vector<String> Names(File aFolder, String aExt)
    {
        Vector<String> names = new Vector<String>();
        String[] files = aFolder.list();
        if (files != null)
        {
            Arrays.sort(files);
            for (String f : files)
                if (f.endsWith(aExt))
                    names.add(f.substring(0, f.length() - aExt.length()));
        }
        return names;
    }

    private static Properties Read(File aFile) throws IOException
    {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(aFile.toPath(), StandardCharsets.UTF_8))
        {
            p.load(r);
        }
        return p;
    }

    /** The names (aProcesses false) or processes of the tables of kind aType for the book aBook. */
    private Vector<String> Tables(long aType, String aBook, boolean aProcesses) throws IOException
    {
        Vector<String> result = new Vector<String>();
        for (String name : Names(iTables, ".table"))
        {
            Properties t = Read(new File(iTables, name + ".table"));
            if (String.valueOf(aType).equals(t.getProperty("Type", "").trim()) && aBook.equals(t.getProperty("Book", "").trim()))
                result.add(aProcesses ? t.getProperty("Process", "").trim() : name);
        }
        return result;
    }

    public synchronized Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        switch (m)
        {
        case "GetListOfBooks":
            return Names(iBooks, ".book");
        case "BGNameToGUINameOfBook":
        {
            String book = (String) aRequest.get("P1");
            File f = new File(iBooks, book + ".book");
            if (!f.isFile())
                throw Error("CMS_ENoSuchBook", "no ink book " + book);
            return Read(f).getProperty("Name", book).trim();
        }
        case "GetConvertionTableNames":
        case "GetConvertionTableProcesses":
            return Tables(((BG_TUInt32) aRequest.get("P1")).longValue(), (String) aRequest.get("P2"), m.endsWith("Processes"));
        default:
            throw Error("CMS_ENotImplemented", "CMS stand-in: no call " + m);
        }
    }
}
