/*
 * Wraps the Hashtable content of a backup or restore log file and answers questions about it:
 * which plugins ran and in what order, which databases succeeded or failed, and whether an error
 * was recorded anywhere. Lookups take the section key as a parameter, so subclasses supply their
 * own keys, as BR_TBackupLog does with BU-Plugins. A section maps plugin names to detail tables,
 * and a plugin's Databases table maps database names to info tables. Timestamps are written by Now
 * and read back by getADate through one shared date format.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Abstraction for the AE Backup&Restore frameworks' Log-files (Restore.log
 * &, aebackup.log).
 * 
 * Log-files are content-wise Hashtables.
 * 
 */
abstract class BR_TBRLog
{
    /** Format of the dates written into the logs */
    private static SimpleDateFormat sDateFmt =
        new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SS");

    /** Content of the log (aebackup.log resp. Restore.log respectively). */
    protected Hashtable iLog;

    BR_TBRLog()
    {
    }

    BR_TBRLog(Hashtable aLog)
    {
        iLog = aLog;
    }

    /**
     * Returns an empty string while no content is set.
     */
    public String toString()
    {
        return iLog != null ? BG_THumanReadableOutputStream
                .AsString(iLog) : "";
    }

    /**
     * Report the data, a.k.a. the raw 'contents' of the log-file.
     * 
     * @return Hashtable aka the data as in the file.
     */
    public Hashtable getRawData()
    {
        return iLog;
    }

    /**
     * Both includes checks only test that the plugin has an entry in the given section; the
     * content of that entry is not examined.
     */
    boolean includesDatabases(String aPluginListKey, String aPlugin)
    {
        return getPluginDetails(aPluginListKey, aPlugin) != null;
    }

    /**
     * @return true/false if resources are included
     */
    boolean includesResources(String aPluginListKey, String aPlugin)
    {
        return getPluginDetails(aPluginListKey, aPlugin) != null;
    }

    /**
     * Returns null when the key is missing or its text does not match the log date format.
     */
    Date getADate(String aKey)
    {
        String vDate = (String)iLog.get(aKey);
        return Str2Date(vDate);
    }

    String getFolder(String aKey)
    {
        return (String)iLog.get(aKey);
    }

    BG_TURL getFolderAsURL(String aKey)
    {
        return (BG_TURL)iLog.get(aKey);
    }

    /**
     * aKey names a section that maps plugin names to detail tables; the result is null when either
     * level is missing.
     */
    Hashtable getPluginDetails(String aKey, String aPluginKey)
    {
        Hashtable vRet = null;
        Hashtable vPlugins = (Hashtable)iLog.get(aKey);
        if (vPlugins != null)
        {
            vRet = (Hashtable)vPlugins.get(aPluginKey);
        }
        return vRet;
    }

    Hashtable getDatabasesDetails(String aKey, String aPluginKey)
    {
        Hashtable vRet = null;
        Hashtable vPlugin = getPluginDetails(aKey, aPluginKey);
        if (vPlugin != null)
        {
            vRet = (Hashtable)vPlugin.get("Databases");
        }
        return vRet;
    }

    /**
     * Example: dbms Derby with database ae gives 'ae (local Derby)', while any other dbms, say
     * MSSQL on host srv1, gives 'ae (MSSQL - srv1)'; the host is shown only for non-Derby
     * databases.
     */
    static String db2Str(BG_TTree aDBMeta)
    {
        String vDBMS =
                (String)aDBMeta.GetDataOfChild("dbms",
                    47);
        String vDB =
                (String)aDBMeta.GetDataOfChild("database",
                    47);
        String vHost =
                (String)aDBMeta.GetDataOfChild("host",
                    47);

        String vRet;
        if ("Derby".equalsIgnoreCase(vDBMS))
        {
            vRet = vDB
                    + " (local "
                    + vDBMS
                    + ")";
        }
        else
        {
            vRet = vDB
                    + " ("
                    + vDBMS
                    + " - "
                    + vHost
                    + ")";
        }

        return vRet;
    }

    /**
     * The fields up to the seconds are zero-padded, so these strings sort in time order down to
     * the second when compared as text, which is how getPluginOrder compares them.
     */
    static String Now()
    {
        Date vNow = new Date();
        return sDateFmt.format(vNow);
    }

    private static Date Str2Date(String aDate)
    {
        Date vDate = null;
        if (aDate != null)
        {
            try
            {
                vDate = sDateFmt.parse(aDate);
            }
            catch (Throwable t)
            {
                // no date
            }
        }
        return vDate;
    }

    List<String> getDatabasesFailed(Hashtable aAll, String aExpectedKey)
    {
        return getDatabasesLst(false, aAll, aExpectedKey);
    }

    List<String> getDatabasesOK(Hashtable aAll, String aExpectedKey)
    {
        return getDatabasesLst(true, aAll, aExpectedKey);
    }

    /**
     * Both lists come from one pass over database name to info table. The OK list takes entries
     * that hold aExpectedKey and have no Error, while the failed list takes every entry with an
     * Error, whether or not the key is present. The result is null, not an empty list, when aAll
     * is null or nothing matches.
     */
    private List<String> getDatabasesLst(boolean aOK, Hashtable aAll, String aExpectedKey)
    {
        ArrayList vLst = null;
        
        if (aAll != null)
        {
            Enumeration vIt = aAll.keys();
            while (vIt.hasMoreElements())
            {
                String vDBName = (String)vIt.nextElement();
                Hashtable vInfo = (Hashtable)aAll.get(vDBName);
                
                if (aOK && !vInfo.containsKey(aExpectedKey))
                    continue;
                
                String vErr = (String)vInfo.get("Error");
                boolean vNoErr = vErr == null;
                if (vNoErr != aOK)
                    continue;

                if (vLst == null)
                    vLst = new ArrayList(8);

                String vMsg =
                        db2Str((BG_TTree)vInfo
                                .get("database"));

                String 
                    vPlugins = (String)vInfo.get("Includes");
                // An indexOf above zero means a comma after the first character, so more than one
                // plugin is listed: 'A,B' appends ' (A,B)', while a single 'A' adds nothing.
                if (vPlugins != null && vPlugins.indexOf(",") > 0)
                {
                    // multiple (DB)-plugins involved
                    vMsg += " ("
                            + vPlugins
                            + ")";
                }
                
                // Only failed entries carry an error text, giving for example 'ae (MSSQL - srv1) :
                // timeout'.
                if (vErr != null)
                    vMsg += " : "
                            + vErr;
                vLst.add(vMsg);
                
            }
        }
        return vLst;
    }

    /**
     * True when Error or Exception appears as a key at any depth of nested Hashtables, outside the
     * R-BackupLog section.
     */
    public boolean isErrorOccured()
    {
        String[] vKeys = new String[2];
        vKeys[0] = "Error";
        vKeys[1] = "Exception";
        return isKeyPresent(iLog, vKeys);
    }

    /*
     * Recursive search for any of the keys; does not descend into the
     * restore-log section.
     */
    private static boolean isKeyPresent(Hashtable aData, String[] aKeys)
    {
        Iterator vIt = aData.entrySet().iterator();
        while (vIt.hasNext())
        {
            Map.Entry vE = ((Map.Entry)vIt.next());
            Object vKey = vE.getKey();

            // Skipped before the key match, so errors inside an embedded R-BackupLog section do
            // not count for this log.
            if ("R-BackupLog".equals(vKey))
                continue; // skip restore-log (if available)

            for (int i = 0; i < aKeys.length; i++)
            {
                String vExpected = aKeys[i];
                if (vExpected.equals(vKey))
                    return true;
            }

            Object vVal = vE.getValue();
            // Only Hashtable values are searched; keys inside values of any other type are not
            // seen.
            if (vVal instanceof Hashtable)
            {
                if (isKeyPresent((Hashtable)vVal, aKeys))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the plugin names of a section sorted by their Started text, or null when the section
     * is absent.
     */
    protected String[] getPluginOrder(String aSection)
    {
        String[] vRet = null;
        Hashtable vPlugins = (Hashtable)iLog.get(aSection);
        if (vPlugins != null)
        {
            // Sized to the section, and every key fills one slot, so the sort sees no null
            // element.
            TCont1[] vHelp = new TCont1[vPlugins.size()];

            int vIdx = 0;
            Enumeration vKeys = vPlugins.keys();
            String vNam;
            TCont1 vCont;
 
            while (vKeys.hasMoreElements())
            {
                vNam = (String)vKeys.nextElement();
                vCont = new TCont1(vNam);
                // Each plugin entry is cast to a Hashtable; a missing Started value stays null and
                // affects the sort order.
                vCont.iStarted =
                        (String)((Hashtable)vPlugins.get(vNam))
                                .get("Started");
                vHelp[vIdx++] = vCont;
            }

            Arrays.sort(vHelp, new TComparator());

            vRet = new String[vHelp.length];
            for (int i = 0; i < vHelp.length; i++)
            {
                vRet[i] = vHelp[i].iNam;
            }
        }
        return vRet;
    }

    private static class TCont1
    {
        String iStarted;

        String iNam;

        TCont1(String aNam)
        {
            iNam = aNam;
        }
    }

    private static class TComparator implements Comparator<TCont1>
    {

        /**
         * Every TComparator equals every other one, since the comparator holds no state.
         */
        @Override
        public boolean equals(Object aRHS)
        {
            if (aRHS == null)
                return false;
            else
                return aRHS instanceof TComparator;
        }

        @Override
        public int compare(TCont1 a, TCont1 b)
        {
            // Entries without Started sort before those that have it, and two entries that both
            // have it compare as text in the format Now writes.
            if (a.iStarted != null)
            {
                if (b.iStarted == null)
                    return 1;
                return a.iStarted.compareTo(b.iStarted);
            }
            else
                return -1;
        }
    }

}
