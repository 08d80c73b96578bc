/*
 * Read view over a restore report Hashtable of the kind BR_TRestorer builds: start and stop times,
 * folder, triggers, backup log and the per-plugin results under "R-Plugins". Its accessors pass
 * these keys to the BR_TBRLog helpers. WriteReport prints each plugin's Error and Report texts in
 * plugin order, to a PrintWriter, a logger, or both.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class BR_TRestoreLog extends BR_TBRLog
{
  private static Logger sLogger= Logger.getLogger(BR_TRestoreLog.class);
  /**
   * Keys of the report Hashtable; BR_TRestorer fills the start, stop, folder, plugin,
   * trigger-begin, trigger-end and backup-log entries.
   */
  static final String sRStarted= "R-Started";
  static final String sRStopped= "R-Stopped";
  static final String sRMaster= "R-Master";
  static final String sRFolder= "R-Folder";
  static final String sRFolderURL= "R-FolderURL";
  static final String sRPlugins= "R-Plugins";
  static final String sRTriggerB= "R-Trigger-Begin";
  static final String sRTriggerE= "R-Trigger-End";
  static final String sRBackupLog= "R-BackupLog";

  // constructor
  public BR_TRestoreLog(Hashtable restoreLog)
  {
    super(restoreLog);
  }

  // operations
  public boolean includesDatabases()
  {
    return includesDatabases(sRPlugins, "DatabaseUnPacker");
  }

  public boolean includesResources()
  {
    // Always false for a restore report, whatever the plugins recorded.
    return false;
  }

  public Date getStarted()
  {
    return getADate(sRStarted);
  }

  public Date getStopped()
  {
    return getADate(sRStopped);
  }

  public String getFolder()
  {
    return getFolder(sRFolder);
  }

  BG_TURL getFolderAsURL()
  {
    return getFolderAsURL(sRFolderURL);
  }

  Hashtable getPluginDetails(String pluginID)
  {
    return getPluginDetails(sRPlugins, pluginID);
  }

  Hashtable getDatabasesDetails()
  {
    return getDatabasesDetails(sRPlugins, "DatabaseUnPacker");
  }

  List<String> getDatabasesFailed()
  {
    // Both database lists are derived from the DatabaseUnPacker details, using "Restored" as the
    // per-database field.
    return getDatabasesFailed(getDatabasesDetails(), "Restored");
  }

  List<String> getDatabasesOK()
  {
    return getDatabasesOK(getDatabasesDetails(), "Restored");
  }
  
// operations
  private String[] getPluginOrder()
  {
	return getPluginOrder(sRPlugins);
  }

  public void WriteReport(PrintWriter pw, Logger logger)
  {
    // Without plugin results nothing is written, not even the separator lines.
    Hashtable iDetails= (Hashtable)iLog.get(sRPlugins);
    if (iDetails == null) return;
    String sLine= "=========================";
    if (logger != null) logger.info(sLine);

    // Plugins are reported in the order given by getPluginOrder; when that order is null, only the
    // two separator lines are logged.
    String[] iPluginIDs= getPluginOrder();
    if (iPluginIDs != null)
    {
      for (int i=0; i < iPluginIDs.length; i++) 
      { // walk thru plugins
          String rpid= iPluginIDs[i];
          // DatabaseUnPacker gets the per-database success and failure lists instead of its Error
          // and Report texts.
          if ("DatabaseUnPacker".equals(rpid))
          {
            WriteDatabasesReport(pw,logger);
            continue;
          }
          else
          {
          	// A plugin may have an Error text, a Report text, both or neither. An error goes to
          	// the logger at error level and a report at info level.
          	Hashtable iDetail= (Hashtable) iDetails.get(rpid);
          	String ds= (String) iDetail.get("Error");

            if (ds != null)
            { // error reported for plugin
                if (pw != null)
                {
                  pw.print(rpid);
                  pw.println("-Error:");
                  pw.print("    ");
                  pw.println(ds);
                  pw.println();
                }
                if (logger != null)
                {
                  logger.error(rpid + " : " + ds);
                }
            }

          	ds= (String) iDetail.get("Report");
          	if (ds != null)
          	{ // plugin produced report
                if (pw != null)
                {
                  pw.println(ds);
                  pw.println();
                }
                if (logger != null)
                {
                  logger.info(ds);
                }
          	}
          }
      } // walk thru plugins
    }
    if (logger!= null) logger.info(sLine);

    // pw and logger may each be null, so the report can go to either sink or to both.
    if (pw != null)
    {
      pw.println();
      pw.flush();
    }
  }
  
  private void WriteDatabasesReport(PrintWriter pw, Logger logger)
  {
    List<String> sDBs= getDatabasesOK();
    String sIndentation= "   ";
    if (sDBs != null)
    { // successfull databases
        String sLine1= "Restoring the following Databases succeeded:";
        if (pw != null) pw.println(sLine1);
        if (logger != null) logger.info(sLine1);
        Iterator<String> iter= sDBs.iterator();
        while (iter.hasNext())
        {
          String sDbName= iter.next();
          if (pw != null) pw.print(sIndentation);
          if (pw != null) pw.println(sDbName);
          if (logger != null) logger.info(sIndentation + sDbName);
        }
    }
    // The blank line after the success list is written only when that list existed.
    if (pw != null && sDBs != null) pw.println("");

    // Each list is printed only when non-null, under its own heading.
    sDBs= getDatabasesFailed();
    if (sDBs != null)
    { // databases with issues
        String sLine1= "Restoring the following Databases failed:";
        if (pw != null) pw.println(sLine1);
        if (logger != null) logger.error(sLine1);
        Iterator<String> iter= sDBs.iterator();
        while (iter.hasNext())
        {
          String sDbName= iter.next();
          if (pw != null) pw.print(sIndentation);
          if (pw != null) pw.println(sDbName);
          if (logger != null) logger.error(sIndentation + sDbName);
        }
    }  
    if (pw != null)
    {
      pw.flush();
    }
  }
}
