/*
 * Client wrapper that sends backup commands as remote calls to the "BackupServer" service on a
 * master host, and casts the replies to the expected types.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.Hashtable;

/**
 * Client-side proxy of the backup server.
 */
public class BR_TProxy
{
   /**
    * Set in the constructor; if BGM_TClient's constructor throws, the exception propagates and no
    * proxy is built.
    */
   private BGM_TClient iServer= null;
   public BR_TProxy(String iMasterName) throws Exception
   {
      iServer= new BGM_TClient(iMasterName, "BackupServer");
   }
   public void CancelConnection()
   {
      if (iServer != null) iServer.CancelConnection();
   }

   /**
    * retrieve current backup-settings
    */
   public Hashtable GetSettings() throws Exception
   {
	   return (Hashtable) iServer.RPC(10000, "getsettings");
   }

   /**
    * persist back-up settings
    */
   public boolean PutSettings(Hashtable iSettings) throws Exception
   {
	   // A reply that is null or not a Boolean makes this throw (NullPointerException or
	   // ClassCastException) instead of returning false.
	   return ((Boolean) iServer.RPC(10000, "putsettings", iSettings)).booleanValue();
   }
   public Hashtable MakeBackup(boolean isForceBackup) throws Exception
   {
    Hashtable returnValue= null;
    Object obj= iServer.RPC(9990000, "makebackup", isForceBackup ? Boolean.TRUE:Boolean.FALSE);
    // Any reply that is not a Hashtable, including null, yields null instead of an exception,
    // unlike the settings calls.
    if ((obj != null) && (obj instanceof Hashtable))
    {
      returnValue= (Hashtable)obj;
    }
    return returnValue;
   }
   
   /**
    * Same reply handling as MakeBackup; only the command name differs.
    */
   public Hashtable MakeBackupWithResources(boolean isForceBackup) throws Exception
   {
     Hashtable returnValue= null;
     Object obj= iServer.RPC(9990000, "makebackupwithresources", isForceBackup ? Boolean.TRUE:Boolean.FALSE);
     if ((obj != null) && (obj instanceof Hashtable))
     {
       returnValue= (Hashtable)obj;
     }
     return returnValue;
    }

   /**
    * Same reply handling as MakeBackup, with the force flag sent as a Boolean.
    */
   public Hashtable MakeRestorePoint(boolean isForceRestore) throws Exception
   {
     Hashtable returnValue= null;
     Object obj= iServer.RPC(9990000, "makerestorepoint", isForceRestore ? Boolean.TRUE:Boolean.FALSE);
     if ((obj != null) && (obj instanceof Hashtable))
     {
         returnValue= (Hashtable)obj;
     }
     return returnValue;
   }
}
