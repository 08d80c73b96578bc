/*
 * Runs one backup or cleanup job as a Callable. The mode is fixed at construction, and the inputs
 * are set through the setters beforehand. A backup creates a timestamped folder and gets the
 * plugin list and shared resource elements from the configuration through a parser and observer.
 * It then runs each plugin in order with the same folder, settings and shared context map,
 * gathering their result tables into one report, which is handed with the folder to BR_TBackupLog
 * and mailed whether or not the backup failed. A cleanup deletes the oldest BU-prefixed backup
 * folders beyond a retained count.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.mail.M_IMailSender;
import com.ralletor.bg.core.server.gen.mail.M_TMailSenderSMTP;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 back up manager class.
 Takes required parameters and runs all plugins.
 */
class BR_TBackuper implements Callable<Hashtable> {
//static
  private static Logger sLogger = Logger.getLogger(BR_TBackuper.class);
  private static final String sSMTPInfo = "Resources/" + "Notification" + "/" + "SMTP";//absolute portion of info in CFS tree: Resources/Notification/SMTP
//modes
  static String sBackup = "B";
  static String sClean = "C";
//instance fields
          private String iMod;
          private String iLocalHostName;
          private Hashtable iVersionInfo;
          /**
           * The BU prefix names backups without databases and is the only prefix DoClean matches;
           * the RP prefix names backups that include databases.
           */
          private String iNamePrefixBU;
          private String iNamePrefixRP;
          private File iBaseFolder;
          private File iConfigFolder;
          private File iDataRoot;
          /**
           * Number of newest BU-prefixed folders that DoClean keeps.
           */
          private int iRetainLast;
          private boolean iIncludeResources;
          private boolean iIncludeDatabases;
          private boolean iScheduled;
          private ArrayList<BR_IBackupPlugin>iPlugins;
          private Hashtable<String,Element> iConfigResources;
          /**
           * SimpleDateFormat is not thread-safe, so each backuper owns its own formatter rather
           * than sharing one across threads.
           */
          private SimpleDateFormat iDateFmt;
          private BR_IJDBCDriverHandler iJDBCDriverHandler;

//public  
  BR_TBackuper(String aMod, String aLocalHostName) {
    iMod = aMod;
    iDateFmt = new SimpleDateFormat("yyyy-MM-dd-HHmm");
    iLocalHostName = aLocalHostName;
  }
  
  void setConfigFolder(File aConfigFolder) {
    iConfigFolder = aConfigFolder;
  }
  
  void setBaseFolder(File aBaseFolder) {
    iBaseFolder = aBaseFolder;
  }
  
  void setDATAROOT(File aDataRoot) {
    iDataRoot = aDataRoot;
  }
  
  void setNamePrefixBU(String aPrefix) {
    iNamePrefixBU = aPrefix;
  }
  
  void setNamePrefixRP(String aPrefix) {
    iNamePrefixRP = aPrefix;
  }
  
  void setVersionInfo(Hashtable aInfo) {
    iVersionInfo = aInfo;
  }
  
  void setRetainLast(int aValue) {
    iRetainLast = aValue;
  }
  
  void setIncludeDatabases(boolean aValue) {
    iIncludeDatabases = aValue;
  }
  
  void setIncludeResources(boolean aValue) {
    iIncludeResources = aValue;
  }
  
  void setScheduled(boolean aValue) {
    iScheduled = aValue;
  }
  
  void setJDBCDriverHandler(BR_IJDBCDriverHandler aDriverHandler) {
    iJDBCDriverHandler = aDriverHandler;
  }
  
  /**
   * Only a mode equal to "B" runs a backup; any other value, null included, runs a cleanup. Both
   * paths read the fields directly, so the setters they need must be called first.
   */
  public Hashtable call() throws Exception {
    Hashtable result = null;
    if (sBackup.equals(iMod)) {
      result = DoBackup();
    } else {
      result = DoClean();
    }
    return result;
  }

//private
  private Hashtable DoClean() throws Exception {
    Hashtable report = new Hashtable(5);
    String[] allBUs = iBaseFolder.list(new BR_TUtl.TFilenamePrefixFilter(iNamePrefixBU));
    if ( (allBUs != null) && (allBUs.length > iRetainLast)) {
      //there are more than 'iRetainLast' BU-folders
      Arrays.sort(allBUs);
      File eachOldFolder;
      for(int i = 0; i < allBUs.length - iRetainLast; i++) {
        eachOldFolder = new File(iBaseFolder,allBUs[i]);
        sLogger.info("Removing old backup folder:" + eachOldFolder);
        BR_TUtl.DeleteFile(eachOldFolder);
      }
    }
    return report;
  }

  
  /**
   * Any Exception is held until the mail in finally has been attempted, then rethrown. An Error is
   * wrapped only so the mail can describe it, and then propagates directly. The report fills up
   * step by step, so a mail after an early failure carries whatever entries were already set.
   */
  private Hashtable DoBackup() throws Exception {
    Hashtable report = new Hashtable(5);
    Exception problemDuringBU = null;
    BG_TTree cfsTree = null;
    BR_TBackupLog tdc = null;
    try {
      try {
        // A failure to refresh share information is only logged; the backup goes on.
        BG_TURL.ResetShares();
      } catch (Throwable problem) {
        sLogger.error("Problem obtaining URL-Shares information:" + problem.getMessage());
      }
      // The folder is created before configuration is parsed, so a folder failure aborts before
      // any plugin is loaded.
      File dest = SetupFolder(iIncludeDatabases);
      ParseConfig();

      // Zero plugins, for example when every plugin class failed to load, is turned into a failure
      // by the else branch below.
      if (iPlugins.size() > 0) {
        Hashtable perResourceResults = new Hashtable(8);

        sLogger.info("Creating backup in folder:" + dest);
        
        //write status info before we start doing work
        report.put("BU-Master", iLocalHostName);
        report.put("BU-Folder", dest.toString());
        report.put("BU-Started", BR_TBackupLog.Now());
        report.put("BU-Plugins", perResourceResults);
        report.put("BU-Scheduled", iScheduled ? Boolean.TRUE: Boolean.FALSE);
        // Version entries are added after the BU- entries above, so a key of the same name
        // replaces those values.
        if (iVersionInfo != null) {
          report.putAll(iVersionInfo);
        }
        try {
          // If no URL can be derived, the report simply lacks BU-FolderURL and the backup still
          // proceeds.
          report.put("BU-FolderURL", BG_TURL.LocalToBG_TURL(dest.toString()));
        } catch (Throwable problem) {
          sLogger.warn("Backup will not really be written on a share:" + dest);
        }
        
        //start backing up
        Hashtable context = new Hashtable(10);
        for(BR_IBackupPlugin eachPlugin:iPlugins) {
          eachPlugin.setLocalHostName(iLocalHostName);
          eachPlugin.setFolder(dest);
          eachPlugin.setJDBCDriverHandler(iJDBCDriverHandler);
          eachPlugin.setDATAROOT(iDataRoot);
          eachPlugin.setConfigResources(iConfigResources);
          eachPlugin.setContext(context);
          // Reading is retried with each plugin until one returns a tree. The tree is then stored
          // in the context, used to configure the JDBC driver handler, and later needed to send
          // the mail.
          if (cfsTree == null) {
            //if cfsTree == null then it was not yet read!
            try {
              cfsTree = eachPlugin.ReadCFSTree();
            } catch (Throwable problem) {
              sLogger.warn("Problem reading CFS tree from disk.", problem);
            }
            if (cfsTree != null) {
              context.put("CFSTree", cfsTree);
            }
            if ((iJDBCDriverHandler != null) && (cfsTree != null)) {
              iJDBCDriverHandler.setInfo(cfsTree.GetChild("Resources/Java/JDBCS", 47));
            }
          }
          sLogger.info("  starting backup plugin:" + eachPlugin.getName());
          String nowStarted = BR_TBackupLog.Now();
          // A plugin returning null is left out of BU-Plugins. An exception thrown here skips the
          // remaining plugins and reaches the outer catch.
          Hashtable eresult = eachPlugin.Backup(iIncludeResources,iIncludeDatabases); 
          if (eresult != null) {
            eresult.put("Started", nowStarted);
            eresult.put("Stopped", BR_TBackupLog.Now());
            perResourceResults.put(eachPlugin.getName(), eresult);
          }
        }
        //we are done running all plugins
        report.put("BU-Stopped", BR_TBackupLog.Now());
        // tdc is set only once the report is complete; if it stays null, the finally block builds
        // a log from the partial report.
        BR_TBackupLog.DumpLog(dest,report);
        tdc = new BR_TBackupLog(report);
        tdc.WriteReport(null, sLogger);
      } else {
        throw new Exception("Problem making backup: no plugins.");
      } 
    } catch (Exception problem) {
      problemDuringBU = problem;
    } catch (Error problem) {
      problemDuringBU = new Exception(problem.toString(), problem);
      throw problem;
    } finally {
      if (tdc == null) {
        tdc = new BR_TBackupLog(report);
      }
      // Mail goes out on success and failure alike. SendMailAboutBackup swallows its own failures,
      // so it cannot replace the backup's exception.
      SendMailAboutBackup(cfsTree, tdc, problemDuringBU);
    }
    
    //throw the problem if it occured
    if (problemDuringBU != null) {
      throw problemDuringBU;
    }
    return report;
  }
  
  /**
   * The name is the prefix plus the current time as yyyy-MM-dd-HHmm, using the RP prefix when aBig
   * is set. The return value of mkdirs is not checked; the exists test decides, so a folder
   * already made by a run in the same minute is reused.
   */
  private File SetupFolder(boolean aBig) throws Exception {
    File result;
    String dir;
    if (aBig) {
      dir = iNamePrefixRP;
    } else {
      dir = iNamePrefixBU;
    }
    dir += iDateFmt.format(new Date()); 
    result = new File(iBaseFolder, dir);
    result.mkdirs();
    if ( !result.exists()) {
      throw new Exception("Problem generating backup: folder does not exist:" + result);
    }
    return result;
  }
  
  /**
   * Each call replaces iPlugins and iConfigResources with what the observer gathered;
   * iConfigResources stays null if no Resources event arrived.
   */
  private void ParseConfig() throws Exception {
    TCfgObserver cfgobserver = new TCfgObserver();
    BR_TConfigParser parser = new BR_TConfigParser();
    parser.setConfigFolder(iConfigFolder);
    parser.setObserver(cfgobserver);
    parser.ParseForElement("Backup");
    iPlugins = cfgobserver.getPlugins();
    iConfigResources = cfgobserver.getConfigResources();
  }

  /**
   * Receives parser events as Object arrays of tag and payload. Plugins accumulate across all
   * parsed documents in event order, while each Resources event replaces the whole map, so the
   * last one wins.
   */
  private static class TCfgObserver implements Observer {
      private ArrayList<BR_IBackupPlugin>     iPlugins;
      private Hashtable<String,org.w3c.dom.Element>     iConfigResources;
      
      TCfgObserver() {
        iPlugins = new ArrayList<BR_IBackupPlugin>(10);
      }
      
      private ArrayList<BR_IBackupPlugin>getPlugins() {
        return iPlugins;
      }
      
      private Hashtable<String,org.w3c.dom.Element> getConfigResources() {
        return iConfigResources;
      }
      
      public void update(Observable o, Object aArg) {
        Object[] event = (Object[])aArg;
        if ("Plugin".equals(event[0])) {
          ExtractPlugin((Element)(event[1]));
        } else if ("Resources".equals(event[0])) {
          iConfigResources = (Hashtable)(event[1]);
        }
      }
      
      /**
       * Instantiates the class named in Class through its no-arg constructor. A missing,
       * unloadable or wrongly typed class is logged and skipped, so the remaining plugins still
       * load. The Config-inline child is handed over as the plugin's config.
       */
      private void ExtractPlugin(Element aEl) {
        String name = BR_TUtl.GetTextOfChild(aEl,"Name");
        String impl = BR_TUtl.GetTextOfChild(aEl,"Class");
        Element config = BR_TUtl.GetChildEl(aEl, "Config-inline");
        try {
          BR_IBackupPlugin plugin = (BR_IBackupPlugin)Class.forName(impl).newInstance();
          iPlugins.add(plugin);
          plugin.setName(name);
          plugin.setConfig(config);
        } catch (Throwable problem) {
          sLogger.error("Problem instantiating plugin " + name, problem);
        }
      }
  }
  
  /**
   * The subject combines a scheduled marker and the host name, falling back to system property
   * bg.server when the name is null or empty. It also carries the log's start time, plus an error
   * suffix when an exception was passed or the log records an error. On failure the body shows the
   * message and the stack trace is attached; otherwise it gives handling steps. The raw report is
   * attached in both cases.
   */
  private M_TMsg CreateMailAboutBackup(BR_TBackupLog aTD, Exception aProblem) {
    M_TMsg result = new M_TMsg();
    String dateOfLog = aTD.getStartedStr();
    String eskoStation = iLocalHostName;
    if ((eskoStation == null) || (eskoStation.length() <= 0)) {
      eskoStation = System.getProperty("bg.server");
    }
    String scheduled = aTD.isScheduled() ? "(Scheduled): " : ": ";
    String subject = "AE Backup" + scheduled + eskoStation + " on " + dateOfLog;
    if ((aProblem != null) || (aTD.isErrorOccured())) {
      subject += " Errors occured.";
    }
    result.SetSubject(subject);

    StringWriter body = new StringWriter(1000);
    PrintWriter bodyW = new PrintWriter(body);
    bodyW.println("Folder for backup:");
    bodyW.print("   ");
    bodyW.println(aTD.getFolder());
    bodyW.println();
    aTD.WriteReport(bodyW, null);
    bodyW.println();
    if (aProblem != null) {
      bodyW.println("Some errors occured.");
      bodyW.print("     ");
      bodyW.println(aProblem.getMessage() + ""); 
      bodyW.println();
      bodyW.println("Contact Acme-CS.");
      StringWriter writer = new StringWriter(1000);
      PrintWriter printw = new PrintWriter(writer);
      aProblem.printStackTrace(printw);
      printw.flush();
      result.AddAttachment("Error-Report.log",writer.toString());
    } else {
      bodyW.println("Copy the prepared backup files on DVD/CD/USB stick/... .");
      bodyW.println("Label the medium and store it in a safe place.");
      bodyW.println("Thereafter, for disk space concerns, remove this and/or older backups from the backup folder, as mentioned above.");
    }
    bodyW.flush();
    result.SetBody(body.toString());
    result.AddAttachment("Backup-Report.log", BG_THumanReadableOutputStream.AsString(aTD.getRawData()));
    return result;
  }
  
  /**
   * Both the SMTP sender and the recipients come from the CFS tree, so a backup that never read
   * the tree only logs an error. Every failure here is logged and swallowed.
   */
  private void SendMailAboutBackup(BG_TTree aCFSTree, BR_TBackupLog aTD, Exception aProblem) {
    try {
      M_IMailSender sender = CreateMailer(aCFSTree);
      if (sender != null) {
        String recipients = CalcMailAddrSysAdmin(aCFSTree);
        if (recipients != null) {
          M_TMsg msg = CreateMailAboutBackup(aTD, aProblem);
          msg.SetTos(recipients);
          sender.SendMail(msg);
        } else {
          sLogger.error("Problem sending mail: no address specified for sysadmin.");
        }
      } else {
        sLogger.error("Problem sending mail: no smtp account/server found(CFS).");
      }
    } catch (Throwable problem) {
      sLogger.error("Problem sending mail", problem);
    }
  }
  
  /**
   * Returns null when the tree or its SMTP node is absent; otherwise the node itself configures
   * the sender.
   */
  private static M_IMailSender CreateMailer(BG_TTree aCFSTree) {
    M_IMailSender result = null;
    BG_TTree node = null;
    if (aCFSTree != null) {
      node = aCFSTree.GetChild(sSMTPInfo,47);
    }
    if (node != null) {
      result = new M_TMailSenderSMTP(node);
    }
    return result;
  }

  /**
   * Recipients are the SystemAddress data of the same SMTP node, or null if the tree, the node or
   * the value is missing.
   */
  private static String CalcMailAddrSysAdmin(BG_TTree aCFSTree) {
    String result = null;
    BG_TTree node = null;
    if (aCFSTree != null) {
      node = aCFSTree.GetChild(sSMTPInfo,47);
    }
    if (node != null) {
      result = (String)node.GetDataOfChild("SystemAddress",47);
    }
    return result;
  }
}
