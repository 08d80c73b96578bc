/*
 * Restores one resource folder from a backup zip. Restore logs the start and end and hands off to
 * DoUnZip. DoUnZip picks the zip in the backup folder whose name matches the prefix given to
 * setZipPrefix, so that prefix is expected to be set before Restore runs. It resolves the target
 * folder through CalcTargetFolder and unpacks the zip there. Outcomes go into a Hashtable under
 * Error, Exception, Destination, UnZipped and Report, and the method returns null when no zip
 * matches.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.util.Hashtable;

import org.apache.log4j.Logger;

abstract class BR_IResourceUnZipper extends BR_IRestorePlugin
{	
	private static Logger sLogger = Logger.getLogger(BR_IResourceUnZipper.class) ;	
	BR_IResourceUnZipper(String aBGData, String aVersion) { iBGData = aBGData; iVersion = aVersion ; }
	
	protected String iBGData ;
	protected String iVersion ;
	
	void setZipPrefix(String aZipPrefix) { iZipPrefix = aZipPrefix ; }
	private String iZipPrefix ;
	
	public Hashtable Restore(File aFolder) throws Exception
	{
		sLogger.info(getName()+" started on "+aFolder) ;
		Hashtable result		= DoUnZip(aFolder) ;
		sLogger.info(getName()+" done.") ;
		return result ;
	}

	protected File CalcTargetFolder() throws Exception
	{
		// The target is the local path of the URL returned for the key iBGData plus "_v" at
		// iVersion. For example, "abc" and "2" look up "abc_v" at "2". Subclasses may override
		// this.
		BG_TURL bgurl = FetchResourceURLHighestVersion(iBGData+"_v", iVersion) ;
		File fld = new File(bgurl.LocalName()) ;
		return fld ;
	}
	
	private Hashtable DoUnZip(File aFolder)
	{
		File zipfile = null ;
		// Only the first matching name is used, and File.list gives no order, so which zip wins
		// among several matches is unspecified.
		String[] kids = aFolder.list(new BR_TUtl.TZipFileFilter(iZipPrefix)) ;
		if (kids != null && kids.length>0)
			zipfile = new File(aFolder, kids[0]) ;
		if (zipfile == null)
		{
			String err = "No "+iZipPrefix+" file found in "+aFolder ;
			sLogger.warn("Skipped unzipping of " + iBGData + " : "+err) ;
			// Returns null, not an empty map, so callers must handle a skipped restore separately.
			return null ;
		}
		Hashtable result = new Hashtable(5) ;
		// determine target Folder:
		File targetFolder = null ;
		try {
			targetFolder = CalcTargetFolder() ;
		}catch (Throwable t)
		{
			sLogger.error("Skipped unzipping of " + iBGData + " : ", t) ;
			result.put("Exception", BG_EException.ThrowExc(t)) ;
			result.put("Error", ""+t.getMessage()) ;
			return result ;
		}
		// The target folder must already exist, because nothing here creates it.
		if (targetFolder == null || !targetFolder.exists())
		{
			String err = "Target folder not found:"+targetFolder ;
			sLogger.error("Skipped unzipping of " + iBGData + " : "+err) ;
			result.put("Error", err) ;
			return result ;
		}
		sLogger.info(getName()+" processing "+zipfile+" towards "+targetFolder) ;
		// Destination is recorded before unzipping, so it is still reported when the unzip fails.
		result.put("Destination", ""+targetFolder) ;
		BR_TUtl.TUnZipper tuz = new BR_TUtl.TUnZipper(zipfile, targetFolder, null) ;
		try {
			tuz.DoUnZip() ;
			result.put("UnZipped", ""+zipfile) ;
			result.put("Report", "Restored (" + iBGData + ") files on "+targetFolder) ;
		}catch (Throwable t)
		{
			result.put("Exception", BG_EException.ThrowExc(t)) ;
			result.put("Error", ""+t.getMessage()) ;
			sLogger.error("Problem while unzipping of " + iBGData + " : "+zipfile, t) ;
		}
		return result ;
	}

}
