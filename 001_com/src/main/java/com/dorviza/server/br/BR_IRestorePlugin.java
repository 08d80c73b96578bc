/*
 * Base class for restore plugins, whose subclasses implement Restore for a backup folder. It
 * matches triggers by keeping the trigger and trigger groups wrapped in commas, so
 * compliesWithTrigger matches whole comma-separated items. It reads the fired trigger from the
 * shared context, and fireTriggerAdapted records an adapted trigger there. Helpers find a backup
 * zip by prefix, read the CFS config tree from such a zip, and write a tree to a file or to the
 * config database file.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class BR_IRestorePlugin extends BR_IBRPlugin
{
	public static final String sCtxFiredTrigger = "Trg" ;
	
	static final String sKeyJBS				= "FastTrack/Configuration/JBossServer" ;
	static final String sKeyVBA				= "Resources/Viewer/ViewerBeanAddr" ;

	static final String sTriggerLocalJBS		= "SetLOCAL_JBS" ;
	static final String sTriggerLocalVBA		= "SetLOCAL_VBA" ;

	static final String sCtxTriggerAdapted	= "TriggerAdapted";

	public abstract Hashtable Restore(File aFolder) throws Exception ;
	
	//-----------------------------------------------------------
	
	public void setTrigger(String aTrigger)
	{
		if (aTrigger == null)
			return ;
		// Wrapping in commas makes indexOf match whole items only. ",A," is found in ",A,B," but
		// not in ",AB,".
		iTrigger = "," + aTrigger + "," ;	
	}
		
	public void setTriggerGroups(String aTriggerGroups)
	{
		if (aTriggerGroups == null)
			return ;
		iTriggerGroups = aTriggerGroups.split(",") ;
		for (int i=0;i<iTriggerGroups.length;i++)
			iTriggerGroups[i] = "," + iTriggerGroups[i] + "," ;
	}
	
	public boolean compliesWithTrigger(String aTrgValue)
	{
		String toTest = "," + aTrgValue + "," ;
		// For example, trigger "SetLOCAL_JBS" and value "X,SetLOCAL_JBS" give ",X,SetLOCAL_JBS,",
		// which contains ",SetLOCAL_JBS,", so the result is true.
		boolean result = (toTest.indexOf(iTrigger) >= 0) ;
		if (result == false && iTriggerGroups != null)
		{
			for (int i=0;result == false && i<iTriggerGroups.length;i++)
			{
				if (toTest.indexOf(iTriggerGroups[i]) >= 0)
					result = true ;
				else{
					// If a group entry such as ",K=V," does not match exactly, the text before "="
					// is tried instead. That text is ",K", so a value like "K=W" also matches.
					// Index 0 is always the added comma, so ix > 0 holds whenever "=" is present.
					int ix = iTriggerGroups[i].indexOf("=") ;
					if (ix > 0)
						result = (toTest.indexOf(iTriggerGroups[i].substring(0,ix)) >= 0) ;
				}
			}
		}
		return result ;
	}
	
	public String getFiredTrigger()
	{
		String result = null ;
		Hashtable ctx = getContext() ;
		if (ctx != null)
			result = (String)ctx.get(sCtxFiredTrigger) ;
		return result ;
	}
	
	public boolean isTriggeredVia(String aTrg)
	{
		String trgval = getFiredTrigger() ;
		if (trgval == null)
			return false ;
		if (trgval.equals(aTrg))
			return true ;
		boolean result = false ;
		// This is a plain substring test, so "SetLOCAL" matches a fired trigger of "SetLOCAL_JBS".
		if (trgval.indexOf(aTrg) >= 0)
			result = true ;
		return result ;
	}

	void fireTriggerAdapted(String aTrg)
	{
		Hashtable ctx = getContext() ;
		if (ctx != null)
			ctx.put(sCtxTriggerAdapted, aTrg) ;
	}
	
	private String iTrigger ;
	protected String[] iTriggerGroups ;
	
	//-----------------------------------------------------------

	public BR_IRestoreHelper getRestoreHelper()      { return iRestoreHelper ; }
	protected void setRestoreHelper(BR_IRestoreHelper aRestoreHelper)      { iRestoreHelper = aRestoreHelper ; }
	private BR_IRestoreHelper iRestoreHelper ;

	protected void WriteCFSTree(BG_TTree aTree) throws Exception
	{
		// The tree is written with the header prefix and postfix around it.
		WriteTreeToFile(CalcConfigDbFile(), aTree, true) ;	
	}

	protected void WriteTreeToFile(File aFile, BG_TTree aTree, boolean aWriteHeader) throws Exception
	{
		FileOutputStream fos				= null ;
		BufferedOutputStream bos			= null ;
		try
		{
			fos 			= new FileOutputStream(aFile) ;
			bos				= new BufferedOutputStream(fos) ;
		  	
			BG_TOutputStream bfos = new 	BG_TOutputStream(bos) ;

			if (aWriteHeader)
				bfos.WriteBG_TAnyPrefix(aTree) ;

			bfos.WriteObject(aTree) ;

			if (aWriteHeader)
				bfos.WriteBG_TAnyPostfix() ;
		}finally{
			// The buffered stream is only flushed and the file stream is closed. Errors from
			// either step are ignored, so a late write failure does not propagate.
			if (bos != null)
			{
				try { bos.flush(); }catch(Throwable flushx) {} ;
			}
			if (fos != null)
			{
				try { fos.close(); }catch(Throwable t) {}
			}
		}

	}
	
	/**
	 * Returns null and adds an Error entry when no name matches, and otherwise returns the first
	 * name listed.
	 */
	protected File VerifyZIPAvailable(File aFolder, String aPrefix, Hashtable aResult)
	{
		File zipfile = null ;
		String[] kids = aFolder.list(new BR_TUtl.TZipFileFilter(aPrefix)) ;
		if (kids != null && kids.length>0)
			zipfile = new File(aFolder, kids[0]) ;
		if (zipfile == null)
		{
			String err = "No "+aPrefix+"-like file found in "+aFolder ;
			aResult.put("Error", err) ;
		}
		return zipfile ;
	}
		
	protected BG_TTree ExtractBUCFSTree(File aZipfile) throws Exception
	{
		InputStream is					= null ;
		BR_TUtl.TZipFileReader zfr		= null ;
		try {
			zfr = new BR_TUtl.TZipFileReader(aZipfile) ;
			is = zfr.getInputStream("CFS/Config.db") ;
			BG_TInputStream bis = new BG_TInputStream(is) ; 

			return (BG_TTree) bis.ReadObject();
		}finally{
			if (zfr != null)
				zfr.dispose() ;
		}
	}

	
}
