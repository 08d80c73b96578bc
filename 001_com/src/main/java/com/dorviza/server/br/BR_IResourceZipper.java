/*
 * Backs up one resource folder as a zip, and only on full backups. Backup resolves the source
 * folder through CalcSourceFolder and stores it in iSrcFolder. DoZip reads that field, so it may
 * only run after Backup has set it. DoZip writes the zip into getFolder() under the name prefix +
 * folder name + ".zip" by walking the folder with a TZipper visitor. Results go into the caller's
 * Hashtable under Error, Exception, Zip and Report.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

abstract class BR_IResourceZipper extends BR_IBackupPlugin
{	
	private static Logger sLogger = Logger.getLogger(BR_IResourceZipper.class) ;	
	BR_IResourceZipper(String aBGData, String aVersion) { iBGData = aBGData; iVersion = aVersion ; }
	
	protected String iBGData ;
	protected String iVersion ;
	
	void setZipPrefix(String aZipPrefix) { iZipPrefix = aZipPrefix ; }
	private String iZipPrefix ;
	
	private File iSrcFolder ;
	
	public Hashtable Backup(boolean aIsFullBackup, boolean aIsDefinitieve) throws Exception
	{
		// An incremental backup returns null, so nothing is recorded for this resource.
		if (!aIsFullBackup)    			return null ;
		Hashtable result = new Hashtable(4) ;

		sLogger.info(getName()+" started") ;
		iSrcFolder = null ;
		try {
			iSrcFolder = CalcSourceFolder() ;
		}catch (Throwable t)
		{
			sLogger.error("Skipped zipping of " + iBGData + " : ", t) ;
			result.put("Exception", BG_EException.ThrowExc(t)) ;
			result.put("Error", ""+t.getMessage()) ;
		}
		// If CalcSourceFolder threw, iSrcFolder is still null, so this branch also runs. It
		// overwrites Error with "Folder not found:null" but keeps the Exception entry.
		if (iSrcFolder == null || !iSrcFolder.exists())
		{
			String err = "Folder not found:"+iSrcFolder ;
			sLogger.error("Skipped zipping of " + iBGData + " : "+err) ;
			result.put("Error", err) ;
			return result ;
		}
		
		DoZip( result ) ;
		sLogger.info(getName()+" done.") ;
		
		return result ;
	}

	protected File CalcSourceFolder() throws Exception
	{
		BG_TURL bgurl = FetchResourceURLHighestVersion(iBGData+"_v", iVersion) ;
		File fld = new File(bgurl.LocalName()) ;
		return fld ;
	}

	private Hashtable DoZip(Hashtable aResult)
	{
		String zipnm  = iSrcFolder.getName() ;
		// A folder name of zero or one character gets its parent's name prefixed. For example,
		// folder data\x gives "data-x", so the file is prefix + "data-x.zip".
		if (zipnm.length() <= 1)
			zipnm = iSrcFolder.getParentFile().getName()+ "-"+zipnm ;
		File zipfile = new File(getFolder(), iZipPrefix + zipnm + ".zip") ;
		FileOutputStream fos				= null ;
		BufferedOutputStream bos			= null ;
		ZipOutputStream zos 				= null ;
		try
		{
			fos 			= new FileOutputStream(zipfile) ;
			bos				= new BufferedOutputStream(fos) ;
		  	zos 			= new ZipOutputStream(bos) ;

			// The offset is the source path length plus one, the first character after the path
			// and its separator. For example, "C:\res" gives 7.
			BR_TUtl.TZipper arv = new BR_TUtl.TZipper(zos,iSrcFolder.getPath().length()+1) ;
			BR_TUtl.VisitFolder(iSrcFolder, null, arv) ;
			// The visitor collects an exception instead of throwing it, and rethrowing it here
			// lets the catch record it as a failure.
			if (arv.getExc() != null)
				throw arv.getExc() ;
			aResult.put("Zip", ""+zipfile) ;
			aResult.put("Report", "Zipped "+iBGData.toUpperCase()+"  "+iSrcFolder.getPath()+" into "+ zipfile) ;
		}catch (Throwable t)
		{
			String err = "Could not write file:"+zipfile ;
			sLogger.error("Problem zipping " + iBGData + " : "+err) ;
			aResult.put("Exception", BG_EException.ThrowExc(t)) ;
			aResult.put("Error", err) ;
		}finally{
			// The buffer is flushed first, then the zip stream is closed, which writes the zip's
			// closing data through the chain, and then the file stream. Errors during these steps
			// are swallowed and never reach the result.
			if (bos != null)
			{
				try { bos.flush(); }catch(Throwable flushx) {} ;
			}
			if (zos != null)
			{
				try { zos.close(); }catch(Throwable t) {}
			}
			if (fos != null)
			{
				try { fos.close(); }catch(Throwable t) {}
			}
		}
		return aResult ;
	}
	
}
