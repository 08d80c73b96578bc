package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * Stand-in for the StoreAgent, which installs store packages (".stag" files) and is not in the
 * tree. A store package here is a zip archive. installNow({path}) unpacks it into
 * DATAROOT/StoreAgent/Packages/&lt;package name&gt; (replacing an earlier install) and records
 * it with the time in DATAROOT/StoreAgent/installed.hr (the text BG stream of a Hashtable);
 * a file that is no zip archive gives ST_EBadPackage.
 */
public class ST_TStoreAgent extends ST_TStandIn
{
    private static final Logger sLogger = Logger.getLogger(ST_TStoreAgent.class);

    private final File iFolder;

    public ST_TStoreAgent(File aDataRoot)
    {
        iFolder = new File(aDataRoot, "StoreAgent");
        Serve("StoreAgent");
    }

    private void Install(File aPackage) throws Exception
    {
        String name = aPackage.getName().replaceFirst("\\.stag$", "");
        File target = new File(new File(iFolder, "Packages"), name);
        try (ZipFile zip = new ZipFile(aPackage))
        {
            for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();)
            {
                ZipEntry e = en.nextElement();
                File f = new File(target, e.getName());
                if (e.isDirectory())
                    f.mkdirs();
                else
                {
                    f.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(e))
                    {
                        Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        catch (java.util.zip.ZipException e)
        {
            throw Error("ST_EBadPackage", "not a store package: " + aPackage + " (" + e.getMessage() + ")");
        }
        File log = new File(iFolder, "installed.hr");
        Hashtable installed = new Hashtable();
        if (log.exists())
            try (FileInputStream in = new FileInputStream(log))
            {
                installed = (Hashtable) new BG_THumanReadableInputStream(in).ReadObject();
            }
        installed.put(name, new Date());
        try (FileOutputStream out = new FileOutputStream(log))
        {
            new BG_THumanReadableOutputStream(out).WriteObject(installed);
        }
        sLogger.info("installed store package " + name);
    }

    public synchronized Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        switch (m)
        {
        case "installNow":
        {
            Object p1 = aRequest.get("P1");
            String path = (String) ((p1 instanceof Object[]) ? ((Object[]) p1)[0] : p1);
            File f = new File(path);
            if (!f.isFile())
                throw Error("ST_EBadPackage", "no store package " + path);
            Install(f);
            return Boolean.TRUE;
        }
        default:
            throw Error("ST_ENotImplemented", "StoreAgent stand-in: no call " + m);
        }
    }
}
