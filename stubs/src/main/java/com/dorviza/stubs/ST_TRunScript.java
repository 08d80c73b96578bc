package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.net.URI;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the run-script service "RUNSCRIPT" of the server, which is not in the tree, as
 * far as the config editor and the run-script option panel use it: getInfoViaHostAndPort(host,
 * port) tells the script types and files of the script assistant at host:port and the server's
 * own script files of those types. The scripts are files in DATAROOT/RUNSCRIPT: the server's own
 * in Scripts/TYPE, those of the assistant at host:port in Assistants/host_port/TYPE (its folders
 * are the types it runs). An assistant without a folder there can't be reached
 * (RS_ENoConnection). getInfo(name) tells the script types and files where a script runs: on the
 * server itself ("NONE"; its folders in Scripts are the types it runs) or on the script assistant
 * of that name in the config tree (/Resources/ScriptAssistants/name/Address, aescript://host:port),
 * whose files of a type are its own and the server's.
 */
public class ST_TRunScript extends ST_TStandIn
{
    private final File iFolder;

    public ST_TRunScript(File aDataRoot)
    {
        iFolder = new File(aDataRoot, "RUNSCRIPT");
        Serve("RUNSCRIPT");
    }

    /** The names of the files (aFiles) or folders in the folder, in order. */
    private static Vector<String> Names(File aFolder, boolean aFiles)
    {
        File[] found = aFolder.listFiles(f -> f.isFile() == aFiles);
        Vector<String> names = new Vector<String>();
        if (found != null)
            for (File f : found)
                names.addElement(f.getName());
        names.sort(null);
        return names;
    }

    public Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        if (m.equals("getInfoViaHostAndPort"))
        {
            String address = aRequest.get("P1") + "_" + aRequest.get("P2");
            File assistant = new File(iFolder, "Assistants/" + address);
            if (!assistant.isDirectory())
                throw Error("RS_ENoConnection", "no script assistant at " + aRequest.get("P1") + ":" + aRequest.get("P2"));
            Vector<String> types = Names(assistant, false);
            Hashtable remote = new Hashtable(), central = new Hashtable();
            for (String type : types)
            {
                remote.put(type, Names(new File(assistant, type), true));
                central.put(type, Names(new File(iFolder, "Scripts/" + type), true));
            }
            Hashtable info = new Hashtable();
            info.put("ScriptTypes", types);
            info.put("RemoteScriptFiles", remote);
            info.put("CentralScriptFiles", central);
            return info;
        }
        if (m.equals("getInfo"))
        {
            // NONE: the server itself; else a script assistant of the config tree
            String name = (String) aRequest.get("P1");
            File folder = new File(iFolder, "Scripts");
            if (!"NONE".equals(name))
            {
                CFS_TProxy cfs = new CFS_TProxy(System.getProperty("bg.bgmd", "localhost"));
                URI address;
                try
                {
                    address = new URI((String) cfs.Get("/Resources/ScriptAssistants/" + name + "/Address"));
                }
                finally
                {
                    cfs.CancelConnection();
                }
                folder = new File(iFolder, "Assistants/" + address.getHost() + "_" + address.getPort());
                if (!folder.isDirectory())
                    throw Error("RS_ENoConnection", "no script assistant at " + address.getHost() + ":" + address.getPort());
            }
            Vector<String> types = Names(folder, false);
            Hashtable files = new Hashtable();
            for (String type : types)
            {
                Vector<String> names = Names(new File(folder, type), true);
                // an assistant also runs the server's scripts of its types
                for (String central : Names(new File(iFolder, "Scripts/" + type), true))
                    if (!names.contains(central))
                        names.addElement(central);
                files.put(type, names);
            }
            Hashtable info = new Hashtable();
            info.put("ScriptTypes", types);
            info.put("ScriptFiles", files);
            return info;
        }
        throw Error("RS_ENotImplemented", "RUNSCRIPT stand-in: no call " + m);
    }
}
