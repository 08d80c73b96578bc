package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Stand-in for the authorization server "AuthServer", which is not in the tree. The
 * administrators are the accounts listed in DATAROOT/AuthServer/Administrators, one a line,
 * "domain\\user" or "user"; a line without a domain names that user on any domain. Case is
 * ignored. The file is read at each call.
 */
public class ST_TAuthServer extends ST_TStandIn
{
    private static final Logger sLogger = Logger.getLogger(ST_TAuthServer.class);

    private final File iFile;

    public ST_TAuthServer(File aDataRoot)
    {
        iFile = new File(aDataRoot, "AuthServer/Administrators");
        Serve("AuthServer");
    }

    private boolean IsAdmin(String aAccount) throws Exception
    {
        if (!iFile.exists())
            return false;
        String user = aAccount.substring(aAccount.lastIndexOf('\\') + 1);
        for (String line : Files.readAllLines(iFile.toPath(), StandardCharsets.UTF_8))
        {
            String admin = line.trim();
            if (admin.equalsIgnoreCase(aAccount) || (admin.indexOf('\\') < 0 && admin.equalsIgnoreCase(user)))
                return true;
        }
        return false;
    }

    public Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        switch (m)
        {
        case "isAdmin":
        {
            String account = (String) aRequest.get("P1");
            boolean admin = IsAdmin(account);
            sLogger.info(account + (admin ? " is" : " is not") + " an administrator");
            return Boolean.valueOf(admin);
        }
        default:
            throw Error("A_ENotImplemented", "auth server stand-in: no call " + m);
        }
    }
}
