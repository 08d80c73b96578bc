package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Abstraction for the AE Backup Log-file.
 * 
 */
public class BR_TBackupLog extends BR_TBRLog
{
    private static Logger sLogger = Logger
            .getLogger(BR_TBackupLog.class);

    /**
     * A backup counts as including resources when any one of these plugin sections is present
     * under BU-Plugins. The loop stops at the first match.
     */
    private static String[] sResourcePlugins =
        { "DGCZipper", "MarksZipper", "FontsZipper", "CMSZipper" };

    /** The AE-backup log-file's name on disk. */
    private static final String sBULog = "aebackup.log";

    /*
     * Keys for the Backup-Log
     */
    static final String sBUStarted = "BU-Started";

    static final String sBUStopped = "BU-Stopped";

    static final String sBUMaster = "BU-Master";

    static final String sBUFolder = "BU-Folder";

    static final String sBUFolderURL = "BU-FolderURL";

    static final String sBUPlugins = "BU-Plugins";

    static final String sBUScheduled = "BU-Scheduled";

    public BR_TBackupLog()
    {

    }

    /**
     * Adopt the Hashtable *without* copying.
     * 
     * @param aDat the log contents
     */
    public BR_TBackupLog(Hashtable aDat)
    {
        // Later changes to aDat show in this log, and changes through this log show in aDat.
        iLog = aDat;
    }

    /**
     * Reads the AE-Backup-Log given it's plain file name.
     * 
     * @param aFile
     *            the log-file which is expected to be on disk. If the
     *            file is passed is a directory, it'll append
     *            aebackup.log.
     * @throws Exception
     *             if the file cannot be read for some reason.
     */
    public void setFile(File aFile) throws Exception
    {
        File vFile = aFile;
        if (vFile.isDirectory())
            vFile = new File(vFile, sBULog);
        // The object read is cast to Hashtable, so a file holding another type fails here with
        // ClassCastException.
        Object vObj = BR_TUtl.ReadObjectFromFile(vFile);
        iLog = (Hashtable)vObj;
    }

    /**
     * Dump AE-Backup-Log.
     * 
     * @param aFolder -
     *            the log-file's drop-folder.
     */
    static void DumpLog(File aFolder, Hashtable aLog)
    {
        // Always writes aebackup.log inside aFolder, the name setFile looks for when given a
        // directory. Write errors are logged, not thrown, so callers cannot tell whether the log
        // was written.
        File vTarget = new File(aFolder, sBULog);
        try
        {
            BR_TUtl.DumpObject(vTarget, aLog);
        }
        catch (Throwable t)
        {
            sLogger.error("Problem writing "
                    + vTarget, t);
        }
    }

    /**
     * Get Master of a Backup (or null if not known).
     * 
     * @return The backup master (or null if not known).
     */
    public String getMaster()
    {
        return (String)iLog.get(sBUMaster);
    }

    /**
     * Only Boolean.TRUE under BU-Scheduled counts. A missing key, another type such as the string
     * "true", or a null log all give false.
     */
    public boolean isScheduled()
    {
        boolean vRet = false;
        if (iLog != null && Boolean.TRUE.equals(iLog.get(sBUScheduled)))
        {
            vRet = true;
        }
        return vRet;
    }

    /**
     * @return true/false if database dump is included
     */
    public boolean includesDatabases()
    {
        boolean vRet =
                includesDatabases(sBUPlugins, "DatabasePacker");
        return vRet;
    }

    /**
     * @return true/false if resources are included
     */
    public boolean includesResources()
    {
        boolean vRet = false;

        int i = 0;
        while (!vRet && i < sResourcePlugins.length)
        {
            vRet = includesResources(sBUPlugins, sResourcePlugins[i]);
            i++;
        }
        return vRet;
    }

    /**
     * @return the time the backup started
     */
    public Date getStarted()
    {
        return getADate(sBUStarted);
    }

    /**
     * @return the time the backup stopped
     */
    public Date getStopped()
    {
        return getADate(sBUStopped);
    }

    String getStartedStr()
    {
        return (String)iLog.get(sBUStarted);
    }

    /**
     * @return Folder where backup resides
     */
    public String getFolder()
    {
        return getFolder(sBUFolder);
    }

    BG_TURL getFolderAsURL()
    {
        return getFolderAsURL(sBUFolderURL);
    }

    /**
     * Details about a particular plugin are returned as a standard Log
     * (Hashtable)
     * 
     * @param aPluginKey -
     *            the plugin's key
     * @return per plugin the details, NULL if not present.
     */
    Hashtable getPluginDetails(String aPluginKey)
    {
        return getPluginDetails(sBUPlugins, aPluginKey);
    }

    private String[] getPluginOrder()
    {
        return getPluginOrder(sBUPlugins);
    }

    /**
     * Writes each plugin's Error and Report in start order, with DatabasePacker replaced by the
     * per-database summary. If BU-Plugins is missing nothing is written, not even the separator
     * lines. aTgt and aSensor may each be null.
     */
    public void WriteReport(PrintWriter aTgt, Logger aSensor)
    {
        Hashtable vPluginLst = (Hashtable)iLog.get(sBUPlugins);
        if (vPluginLst == null)
            return;

        String vLogHeader;

        // headers are dispatched to the log-file
        if (aSensor != null)
        {
            vLogHeader = "=========================";
            aSensor.info(vLogHeader);
        }

        String[] vPlugsInOrder = getPluginOrder();

        // both to file and log, if it applies
        if (vPlugsInOrder != null)
        {
            for (int i = 0; i < vPlugsInOrder.length; i++)
            {

                String vName = vPlugsInOrder[i];

                // The database summary appears at DatabasePacker's position in the start order.
                if ("DatabasePacker".equals(vName))
                {
                    WriteDatabasesReport(aTgt, aSensor);
                }
                else
                {
                    Hashtable vPlugin =
                            (Hashtable)vPluginLst.get(vName);

                    // A plugin's Error is written before its Report.
                    String vErr = (String)vPlugin.get("Error");
                    if (vErr != null)
                    {
                        if (aTgt != null)
                        {
                            aTgt.print(vName);
                            aTgt.println("-Error:");
                            aTgt.print("    ");
                            aTgt.println(vErr);
                            aTgt.println();
                        }
                        if (aSensor != null)
                        {
                            aSensor.error(vName + " : " + vErr);
                        }
                    }

                    String vMsg = (String)vPlugin.get("Report");
                    if (vMsg != null)
                    {
                        if (aTgt != null)
                        {
                            aTgt.println(vMsg);
                            aTgt.println();
                        }
                        if (aSensor != null)
                            aSensor.info(vMsg);
                    }
                }
            }
        }

        // footers are dispatched to the log
        if (aSensor != null)
        {
            vLogHeader = "=========================";
            aSensor.info(vLogHeader);
        }

        if (aTgt != null)
        {
            aTgt.println();
            aTgt.flush();
        }
    }

    /**
     * Per database specification about contents.
     * 
     * @return per database a section
     */
    Hashtable getDatabasesDetails()
    {
        return getDatabasesDetails(BR_TBackupLog.sBUPlugins,
            "DatabasePacker");
    }

    public List<String> getDatabasesFailed()
    {
        Hashtable vAll = getDatabasesDetails();
        // A database counts as backed up only when its entry has a Backup key and no Error. Failed
        // entries are those carrying an Error.
        return getDatabasesFailed(vAll, "Backup");
    }

    public List<String> getDatabasesOK()
    {
        Hashtable vAll = getDatabasesDetails();
        return getDatabasesOK(vAll, "Backup");
    }

    /**
     * A list with no matching databases comes back null, so its heading is left out entirely
     * rather than printed empty.
     */
    private void WriteDatabasesReport(PrintWriter aTgt, Logger aSensor)
    {
        List vDBOK = getDatabasesOK();

        String vDetMargin = "   ";

        if (vDBOK != null)
        {
            String vMsg =
                    "The backup for the following AE-related Databases succeeded:";
            if (aTgt != null)
                aTgt.println(vMsg);
            if (aSensor != null)
                aSensor.info(vMsg);
            Iterator vIt = vDBOK.iterator();
            while (vIt.hasNext())
            {
                String vMsg1 = (String)vIt.next();
                if (aTgt != null)
                    aTgt.print(vDetMargin);
                if (aTgt != null)
                    aTgt.println(vMsg1);
                if (aSensor != null)
                    aSensor.info(vDetMargin
                            + vMsg1);
            }
        }
        // The blank line after the success list is printed only when that list was printed.
        if (aTgt != null && vDBOK != null)
            aTgt.println("");

        List vDBErr = getDatabasesFailed();
        if (vDBErr != null)
        {
            String vMsg =
                    "The backup for the following AE-related Databases failed:";
            if (aTgt != null)
                aTgt.println(vMsg);

            if (aSensor != null)
                aSensor.error(vMsg);

            Iterator vIt = vDBErr.iterator();
            while (vIt.hasNext())
            {
                String vMsg1 = (String)vIt.next();
                if (aTgt != null)
                    aTgt.print(vDetMargin);
                if (aTgt != null)
                    aTgt.println(vMsg1);
                if (aSensor != null)
                    aSensor.error(vDetMargin
                            + vMsg1);

            }
        }
        if (aTgt != null)
        {
            aTgt.println();
            aTgt.flush();
        }
    }

}
