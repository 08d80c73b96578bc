package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Stand-in for the jobs of the element server "ElemServer" (the job server), which is not in the
 * tree. A job is a folder with an id, a name and job parameters. The jobs are listed in
 * DATAROOT/ElemServer/jobs.db (the binary BG stream of a BG_TTree JID, then Name, Url and
 * Parameters); each job folder holds the job's own description in the file ".job" (the text BG
 * stream of a Hashtable JID, Name, Parameters), from which ResurrectJob makes the folder a job
 * again. Unknown jobs give J_ENoSuchJob. ReconfigureVFG reads the settings of the viewer-file
 * generation again from the config tree (GetVFG).
 */
public class ST_TJobServer extends ST_TStandIn
{
    private static final Logger sLogger = Logger.getLogger(ST_TJobServer.class);
    /** The file in a job folder that describes the job. */
    static final String sJobFile = ".job";

    private final File iFile;
    private final BG_TTree iJobs;
    /** The settings of the viewer-file generation (VFG) as ReconfigureVFG last read them: Resources/Viewer and the rule's Enabled. */
    private BG_TTree iVFG;

    public ST_TJobServer(File aDataRoot) throws IOException
    {
        iFile = new File(aDataRoot, "ElemServer/jobs.db");
        iJobs = LoadTree(iFile);
        Serve("ElemServer");
    }

    public synchronized BG_TTree GetVFG()
    {
        return iVFG;
    }

    private void Save() throws IOException
    {
        SaveTree(iFile, iJobs);
    }

    private static Path PathOf(BG_TURL aURL)
    {
        return new File(aURL.LocalName()).getAbsoluteFile().toPath().normalize();
    }

    private BG_TTree Job(String aJID) throws BG_EException
    {
        BG_TTree job = (aJID == null) ? null : iJobs.GetChild(aJID);
        if (job == null)
            throw Error("J_ENoSuchJob", "no job " + aJID);
        return job;
    }

    /** The id of the job whose folder is, or with aDeep holds, the path; null when none. */
    private String JobAt(Path aPath, boolean aDeep)
    {
        for (String jid : iJobs.GetChildrenList())
        {
            Path folder = PathOf((BG_TURL) iJobs.GetDataOfChild(jid + "/Url", '/'));
            if (aPath.equals(folder) || (aDeep && aPath.startsWith(folder)))
                return jid;
        }
        return null;
    }

    private static Hashtable Info(String aJID, BG_TTree aJob)
    {
        Hashtable info = new Hashtable();
        info.put("JID", aJID);
        info.put("Name", aJob.GetDataOfChild("Name"));
        info.put("Url", aJob.GetDataOfChild("Url"));
        return info;
    }

    /** Makes the folder a job: again under its old id and parameters when its ".job" file tells them. */
    private Hashtable Resurrect(BG_TURL aURL, String aName) throws IOException
    {
        File folder = PathOf(aURL).toFile();
        if (!folder.isDirectory())
            return null;
        String jid = JobAt(folder.toPath(), false);
        if (jid != null)
            return Info(jid, iJobs.GetChild(jid));
        File jobFile = new File(folder, sJobFile);
        Hashtable desc = new Hashtable();
        if (jobFile.exists())
            try (FileInputStream in = new FileInputStream(jobFile))
            {
                desc = (Hashtable) new BG_THumanReadableInputStream(in).ReadObject();
            }
        jid = (String) desc.get("JID");
        for (int n = iJobs.GetChildrenList().length + 1; jid == null || iJobs.GetChild(jid) != null; n++)
            jid = "J" + n;
        String name = (aName != null) ? aName : (desc.get("Name") != null) ? (String) desc.get("Name") : folder.getName();
        Hashtable params = (desc.get("Parameters") != null) ? (Hashtable) desc.get("Parameters") : new Hashtable();
        params.put("JobName", name);
        BG_TTree job = new BG_TTree();
        job.Add("Name", new BG_TTree(name));
        job.Add("Url", new BG_TTree(BG_TURL.LocalToBG_TURL(folder.toString())));
        job.Add("Parameters", new BG_TTree(params));
        iJobs.Add(jid, job);
        desc.put("JID", jid);
        desc.put("Name", name);
        desc.put("Parameters", params);
        try (FileOutputStream out = new FileOutputStream(jobFile))
        {
            new BG_THumanReadableOutputStream(out).WriteObject(desc);
        }
        Save();
        sLogger.info("job " + jid + " (" + name + ") in " + folder);
        return Info(jid, job);
    }

    public synchronized Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        Object p1 = aRequest.get("P1");
        switch (m)
        {
        case "ResurrectJob":
        {
            Object name = aRequest.get("P2");
            return Resurrect((BG_TURL) p1, (name instanceof String) ? (String) name : null);
        }
        case "IsFolderOfJob":
            return JobAt(PathOf((BG_TURL) p1), false);
        case "InsideJob":
        {
            String jid = JobAt(PathOf((BG_TURL) p1), ((Boolean) aRequest.get("P2")).booleanValue());
            Vector v = new Vector(3);
            v.addElement(Boolean.valueOf(jid != null));
            v.addElement((jid == null) ? null : iJobs.GetDataOfChild(jid + "/Url", '/'));
            v.addElement(jid);
            return v;
        }
        case "GetJobParameters":
            return Job((String) p1).GetDataOfChild("Parameters");
        case "DeleteJob":
        {
            String jid = (String) p1;
            if (iJobs.GetChild(jid) == null)
                return Boolean.FALSE;
            File folder = PathOf((BG_TURL) iJobs.GetDataOfChild(jid + "/Url", '/')).toFile();
            iJobs.Remove(jid);
            Save();
            // the first option keeps the folder as a plain folder, else it goes with the job
            if (((Boolean) aRequest.get("P2")).booleanValue())
                new File(folder, sJobFile).delete();
            else
                FileUtils.deleteDirectory(folder);
            sLogger.info("deleted job " + jid);
            return Boolean.TRUE;
        }
        case "ReconfigureVFG":
        {
            CFS_TProxy cfs = new CFS_TProxy(System.getProperty("bg.bgmd", "localhost"));
            BG_TTree vfg = new BG_TTree();
            BG_TTree.ImposeStructure((BG_TTree) cfs.Get("Resources/Viewer"), vfg);
            vfg.Add("Enabled", new BG_TTree(cfs.Get("Servers/ElemServer/PlugIns/com.dorviza.server.viewer.elm.V_TPyrHandler/PyrCreationRule/Enabled")));
            cfs.CancelConnection();
            iVFG = vfg;
            sLogger.info("VFG settings " + vfg);
            return Boolean.TRUE;
        }
        default:
            throw Error("J_ENotImplemented", "job server stand-in: no call " + m);
        }
    }
}
