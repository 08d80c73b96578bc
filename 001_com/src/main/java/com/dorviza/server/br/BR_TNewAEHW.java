/*
 * Decides, from the backup log and the backed-up configuration tree, which databases, resources
 * and application-server database are restored locally and which only have their setup imported.
 * Entries for everything that is local or on the master are collected and appended to the fired
 * trigger once, at the end, through fireTriggerAdapted. Setups of the other items are copied into
 * the configuration tree fetched from the target, and that tree is written back only if something
 * was copied. The returned Hashtable is the plugin report: it holds an "Error" entry on early
 * aborts, plus "Central Databases" and "Central Resources" records for each imported setup.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

class BR_TNewAEHW extends BR_IRestorePlugin
{
  private static Logger sLogger= Logger.getLogger(BR_TNewAEHW.class);
  /**
   * Report keys that group the per-DLL records of imported database and resource setups.
   */
  private static final String sCentralDatabases= "Central Databases";
  private static final String sCentralResources= "Central Resources";

  //-------------------------------------------------------------------------
  // c t o r
  //-------------------------------------------------------------------------
  public BR_TNewAEHW()
  {
  }
  
  /**
   * The steps run in a fixed order. Databases are classified first. The backup ZIP's CFS tree is
   * then needed for the appserver-host checks and for every import, so a missing ZIP or tree
   * aborts before any trigger is adapted or any tree is written.
   */
  @Override
  public Hashtable Restore(File inFolder) throws Exception
  {
    Hashtable  returnValue= new Hashtable(10);
    sLogger.info(getName() + " started on " + inFolder);
    {
      // If the backup log cannot be set from the folder, any Throwable ends the plugin with only
      // an Error entry, before any trigger change.
      BR_TBackupLog iBackupLog= new BR_TBackupLog();
        try
      {
        iBackupLog.setFile(inFolder);
      } catch(Throwable t) {
        String msg1= "The backup log is not found in " + inFolder;
        sLogger.error("restore actions for databases(/setup) and resources(/setup) aborted: "
          + msg1);
        returnValue.put("Error", msg1);
        return returnValue;
      }
      // Collects the entries appended to the fired trigger, in planning order: the DB group, the
      // appserver-host flags, local resources, then AppSrvDB.
      ArrayList<String> lTDict= new ArrayList<String>(4);
      
      Hashtable<String, Hashtable<String, BG_TTree>> lDllDetails= iBackupLog.getDatabasesDetails();
      String lMaster= iBackupLog.getMaster();
      // A backup log without database details gives no enumeration, so no database is restored or
      // forwarded.
      Enumeration lEnum= (lDllDetails != null) ? lDllDetails.keys() : null;
      // Remote databases that are not on the master are kept here with their backup-log details;
      // their setups are imported below instead of restored.
      Hashtable<String, Hashtable<String, BG_TTree>> forwardedDBs= new Hashtable<String, Hashtable<String, BG_TTree>>(5);
      String asTrgLetters= "";
      int iNoOfDbs= 0;
      if (lEnum != null)
      {
        while (lEnum.hasMoreElements())
        {
          String sDLL= (String)lEnum.nextElement();
          boolean bRestore= true;
          Hashtable<String, BG_TTree> lDll= lDllDetails.get(sDLL);
          BG_TTree lDatabase= lDll.get("database");
          if (lDatabase == null) {
        	  sLogger.info("Skipping database " + sDLL + ": no database info found in backup-log.");
              continue;
          }
          Object sDBMS= lDatabase.GetDataOfChild("dbms",47);
          
          // Derby databases, and databases that isRemoteHost does not report as remote, are always
          // restored. A remote one is restored only when its host, passed through
          // BR_TUtl.HostWithoutInstance, equals the master ignoring case.
          if (!"Derby".equals(sDBMS))
          {
            String iHost= (String)lDatabase.GetDataOfChild("host",47);       
            if (isRemoteHost(iHost))
            { 
              String lHostWOI= BR_TUtl.HostWithoutInstance(iHost);
              if (!lMaster.equalsIgnoreCase(lHostWOI))
                bRestore= false;
            }
          }
          if (bRestore)
          {
            // include in restoring databases from backup
            if (iNoOfDbs > 0)
              asTrgLetters= asTrgLetters + "-";
            // The separator is added before every name but the first, so keys A and B give "A-B"
            // and the entry "DB(A-B)". The order follows the Hashtable's enumeration, which is
            // unspecified.
            iNoOfDbs++;
            asTrgLetters= asTrgLetters + sDLL;
            sLogger.info("Planned to restore database " + sDLL + " from backup.");
          }
          else
          {
            // include in importing databases from backup, but not in restoring
            forwardedDBs.put(sDLL, lDll);           
          }
        }
      }
      if (iNoOfDbs > 0)
        lTDict.add("DB(" + asTrgLetters + ")"); 

      // Returning here also drops the planned database entries, because the trigger is only
      // adapted at the end. The logged text is the report's "Error" entry, which is null if none
      // was put.
      File lDfsZIP= VerifyZIPAvailable(inFolder, "DFSZIP_", returnValue);
      if (lDfsZIP == null)
      {
        sLogger.error("Skipped restoring db-setup of remote databases:" + returnValue.get("Error"));
        sLogger.error("Skipped restoring resources/resources-setup :" + returnValue.get("Error"));
        return returnValue;
      }
      
      BG_TTree t= ExtractBUCFSTree(lDfsZIP); // zip containing backed-up CFS
      if (t ==null)
      {
        String sMsg= "Unable to extract CFS from backup.";
        returnValue.put("Error", sMsg);
        sLogger.error("Skipped restoring db-setup of remote databases:" + sMsg );
        sLogger.error("Skipped restoring resources/resources-setup :" + sMsg);
        return returnValue;
      }

      // determine wether or not appserver was on 'master' 
      // at backup; retrieve info from backed-up CFS
      // if true, trg SetLOCAL_JBS will be set
      // if true, trg SetLOCAL_VBA will be set
      try
      {
        String loc= (String)t.GetDataOfChild("FastTrack/Configuration/JBossServer", 47);
        String locVBA= (String)t.GetDataOfChild("Resources/Viewer/ViewerBeanAddr",47);
        // Each address is cut at its first colon, so "host1:8080" is compared as "host1"; a colon
        // in first position leaves the string whole. A match with the master, ignoring case, adds
        // SetLOCAL_JBS or SetLOCAL_VBA.
        if (loc != null)
        {
          int lix= loc.indexOf(':');
          if (lix > 0) loc= loc.substring(0, lix);
          if (lMaster.equalsIgnoreCase(loc))
            lTDict.add("SetLOCAL_JBS");
        }
        if (locVBA != null)
        {
          int lix= locVBA.indexOf(':');
          if (lix > 0) locVBA= locVBA.substring(0,lix);
          if (lMaster.equalsIgnoreCase(locVBA))
            lTDict.add("SetLOCAL_VBA");      
        }
      }
      catch(Throwable e)
      {
         // A failure here only loses the two flags; planning of resources and the AppSrv database
         // continues.
         sLogger.error("Problem determining to keep/overwrite appserver host values.",e);
      }
      
      // Imported database or resource setups cause the modified tree to be written back at the end.
      boolean bDbsChanged= false; 				// any (remote) databases imported?
      BG_TTree iCFSTree= null; 					// the tree to modify/with
      // The target tree is fetched lazily, at most once, the first time a database or resource
      // setup has to be imported.
      if (forwardedDBs.size() > 0)
      {
        // obtain CFSTree from db-portal
        iCFSTree= FetchCFSTree();

        ArrayList<BR_IBRPlugin.TDBDesc> centraleDBs= getResourceDatabases();
        Enumeration dllEnum= forwardedDBs.keys(); // keys= DLL's
        while (dllEnum.hasMoreElements()) 
        {
            // walk (remote, not to be restored) databases 
            String dllName= (String)dllEnum.nextElement();
            // Databases with no matching description among the resource databases cannot be
            // located in either tree, so they are skipped without a record.
            BR_IBRPlugin.TDBDesc iDesc= findByDesc(centraleDBs, dllName);
            if (iDesc == null)
            {
              sLogger.warn("  skipping (unrecognized) database descr " + dllName);
              
              continue;
            }
            // at BU:
            String sdbKey= (String)t.GetDataOfChild(iDesc.iKey,47);
            // at TRG:
            String ddbKey= (String)iCFSTree.GetDataOfChild(iDesc.iKey,47);
            // at BU:
            BG_TTree iDBTree= t.GetChild(sdbKey, 47); // database
            // at TRG:
            if (iCFSTree.GetChild(ddbKey,47)==null)
            {
              // at target machine: undefined database, skipped
              sLogger.warn(" skipping (undefined tgt database"+dllName+") " + ddbKey);
              continue;
            }
            // The target node named by the key read at iDesc.iKey in the target tree receives the
            // backup subtree named by the key read at the same path in the backup tree. The two
            // key values may differ.
            BR_TUtl.ReplaceTree(iCFSTree, ddbKey, iDBTree);
            bDbsChanged= true;

            // The database record is created on the first import and reused by later ones; each
            // DLL gets its own Action/database entry.
            Hashtable<String, Object> dbRecord= (Hashtable<String, Object>)returnValue.get(sCentralDatabases);
            if (dbRecord == null)
            {
              dbRecord= new Hashtable<String, Object>(4);
              returnValue.put(sCentralDatabases, dbRecord);
            }
            Hashtable<String, Object> lDll= new Hashtable<String, Object>(4);
            dbRecord.put(dllName, lDll);
            String sMoreDetails= "imported database setup for " + dllName;
            sLogger.info(sMoreDetails);
            lDll.put("Action", sMoreDetails);
            lDll.put("database", iDBTree);
        } // while (dllEnum has More elements)
      }

      // db-portal managing
      Hashtable resourceRec= FetchResourcesSetup(t, lMaster); 
      /*
       * Hashtable -> <DLL, vector[3]> 
         * vector -> 
         * { 
             0 "String Restore_Path" CFS-path for setting the actual resource-setup
             1 "BG_TTree"            the backed-up resource-setup
             2 "BG_TURL default"     URL of the resource
           } 
       */
      Hashtable<String, Vector> forwardedRes= new Hashtable<String, Vector>(5); 
      
      Enumeration e2= resourceRec.keys();         
      while (e2.hasMoreElements())
      {
        // walk restored resources - check wether remote or local
        boolean RESIsLocal= false;
        String sDLL= (String)e2.nextElement();
        Vector data= (Vector)resourceRec.get(sDLL);
        BG_TURL iResDefault= (BG_TURL)data.elementAt(2);
        String iHost= iResDefault.GetHost();
        // A resource is local when its default URL host is exactly "localhost" (case-sensitive) or
        // equals the master ignoring case. A local resource adds its bare DLL name to the trigger;
        // a remote one is imported below.
        RESIsLocal= "localhost".equals(iHost);
        if (!RESIsLocal)
	      {
	        RESIsLocal= lMaster.equalsIgnoreCase(iHost);
	      }
        
	      if (RESIsLocal) 
	      {
	        // include in restoring resources from backup
	        lTDict.add(sDLL);
            sLogger.info("Planned to restore resource " + sDLL + " from backup.");
	      }
        else 
        {
          // include in importing resources from backup, but not in restoring
          forwardedRes.put(sDLL, data);
        }
      }
      
      if (forwardedRes.size() > 0)
      {
    	  // import this setup...
    	  if (iCFSTree == null)
    	  {
			  iCFSTree= FetchCFSTree();
    	  }
    	  e2= forwardedRes.keys();         
    	  BG_TTree rrDir= null;
	      while (e2.hasMoreElements())
	      {
	        String rrDLL= (String)e2.nextElement();
	        Vector vec= (Vector)resourceRec.get(rrDLL);
	        String sRestorePath= (String)vec.elementAt(0);
	        BG_TTree tree= (BG_TTree)vec.elementAt(1);
	        // Only the RootDirectory value of the backed-up setup is carried over. A fresh tree
	        // holding just that child replaces the node at the restore path, and setups without it
	        // are skipped without a record.
	        Object rrName= tree.GetDataOfChild("RootDirectory",47);
	        if (rrName == null) 
	          continue;
	        rrDir= new BG_TTree();
	        rrDir.Add("RootDirectory",new BG_TTree(rrName));
            BR_TUtl.ReplaceTree(iCFSTree, sRestorePath, rrDir);
            bDbsChanged= true;
	        
	        Hashtable<String, Object> resrecord= (Hashtable<String, Object>)returnValue.get(sCentralResources);
	        if (resrecord == null)
	        {
	          resrecord= new Hashtable<String, Object>(4);
	          returnValue.put(sCentralResources, resrecord);
	        }
	        Hashtable<String, Object> rdll= new Hashtable<String, Object>(4);
	        resrecord.put(rrDLL, rdll);
	        String sMoreDetails= "imported resource setup for " + rrDLL;
	        sLogger.info(sMoreDetails);
	        rdll.put("Action", sMoreDetails);
	        rdll.put("RootDirectory",rrName);
	      }
      }
      
      // detect wether or not to restore appserver DB
      Hashtable aspHost= iBackupLog.getPluginDetails("AppSrvDatabasePacker"); 
      // Stays 0 when the AppSrv database is planned or found remote. Values 1 to 4 mark, in order:
      // missing plugin details, missing Databases table, missing AppSrvDB database tree, and
      // missing host. All four produce the same "no info" log.
      int ASPStatus= 0;
      {
        if (aspHost != null)
        {
           // The appserver host must be the master (ignoring case) or "localhost" (ignoring case)
           // before the database's own host is checked.
           String iHost= (String)aspHost.get("AppSrvHost");
           if (lMaster.equalsIgnoreCase(iHost) 
             || ("localhost".equalsIgnoreCase(iHost)))
           {
              Hashtable lDlls= (Hashtable)aspHost.get("Databases");
              if (lDlls != null)
              {
                 Hashtable aspDLL= (Hashtable)lDlls.get("AppSrvDB");
                 BG_TTree lDatabase= (aspDLL != null) 
                        ? (BG_TTree)aspDLL.get("database")
                        : null;
                 if (lDatabase != null)
                 {
                    // The value read here is the AppSrv database's "host" child, not its DBMS.
                    String sDBMS= (String)lDatabase.GetDataOfChild("host",47);
                    if (sDBMS != null)
                    {
                      // Like the AppSrvHost test above, this host comparison with the master is
                      // case-insensitive.
                      if (lMaster.equalsIgnoreCase(sDBMS) || "localhost".equals(sDBMS) )
                      {
                         lTDict.add("AppSrvDB");
                         sLogger.info("Planned to restore AppSrv database from backup."); 
                      }
                      else
                         sLogger.info("Restoring AppSrv-DB not considered(2): seems to be remote on " + sDBMS);
                    }
                    else
                      ASPStatus= 4;
                 }
                 else
                    ASPStatus= 3;
              }
              else
                ASPStatus= 2;
           }
           else
             sLogger.info("Restoring AppSrv-DB not considered(1): seems to be remote on " + iHost);
        }
        else
           ASPStatus= 1;
      }
      if (ASPStatus > 0)
      {
         sLogger.info("Restoring AppSrv-DB not applicable(" + ASPStatus + "):no info in backup.");
      }
      // The fired trigger stays first and each planned entry is appended after a comma. For
      // example, trigger T with entries DB(A-B) and SetLOCAL_JBS becomes "T,DB(A-B),SetLOCAL_JBS".
      // With no entries the trigger is left unchanged.
      if (lTDict.size() > 0)
      {
        StringBuffer sb= new StringBuffer(80);
        String sTrigger= getFiredTrigger();
        sb.append(sTrigger);
        Iterator<String> lDlls= lTDict.iterator();
        while (lDlls.hasNext())
        {
          sb.append(",");
          sb.append(lDlls.next());
        }
        sLogger.info("Adapted trigger from " + sTrigger + " to " + sb);
        fireTriggerAdapted(sb.toString());
      }
      // Written only when a database or resource setup was imported.
      if ((bDbsChanged) && (iCFSTree != null))
      {
            WriteCFSTree(iCFSTree);
      }
    }
    // Logged only on the path that reaches the end, not on the early returns.
    sLogger.info(getName() + " Done.");
    return returnValue;
  }
}
