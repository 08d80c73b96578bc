/*
 * Imports files into a custom-data folder as ArtPro Action Lists, driven by an install-script
 * element whose children are handled in document order. Process logs each "echo" element and
 * passes each "cmd" element to ProcessCmd, and "import" is the only command that does not throw.
 * DoImport copies every plain file from a folder under the current data folder into "dat/ArtPro
 * Action Lists" beneath the config server's bg_data_custom root. It runs twice, once with
 * preflight set and once without. The preflight pass records a conflict for each target that
 * already exists with different content. The real pass skips every target recorded that way, so
 * both passes need the same AE_TConflictCollector.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TAALClt
{
	private static final Logger sLogger = LoggerFactory.getLogger(AE_TAALClt.class);
	
	private AE_TEnvHandler iEnvHandler;
	private CFS_TProxy iCFSProxy;

	
	
	AE_TAALClt (AE_TEnvHandler e, CFS_TProxy cfsProxy)
	{
		iEnvHandler = e;
		iCFSProxy = cfsProxy;
	}
	


	/**
	 * Always returns 0. Other element names and text nodes are ignored, and an exception from a
	 * command stops processing of the remaining siblings.
	 */
	int Process (Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception
   {
      int				retval = 0;
      Node  		   nod = el.getFirstChild ();
      Element  		elm;
      String   		nam;

      while (nod != null)
      {
         if (nod.getNodeType () == Node.ELEMENT_NODE)
         {
            elm = (Element)nod;
            nam = elm.getNodeName ();
		 	if ("echo".equals(nam))
				sLogger.info (AE_TUtl.GetElText (elm));

		 	else if ("cmd".equals(nam))
				ProcessCmd (elm, preflight, conflictCollector);
         }

         nod = nod.getNextSibling ();
      } // while

      return retval;
   }  // Process
                                       
	  

	private int ProcessCmd (Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception
   {
      int				retval = 0;
      String   		cmd = el.getAttribute ("nam");
      
      // Under DOM an absent attribute comes back as an empty string, so the length test is what
      // rejects a missing nam.
      if (cmd == null || cmd.length() <= 0)
      	throw new Exception ("Problem in aalclt element: no cmd specified.");
      
      if ("import".equals (cmd))
		{
			DoImport (el, preflight, conflictCollector);
		}
		else
			throw new Exception ("Not implemented: " + cmd);

      return retval;
	}

	private int DoImport (Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception
   {
      int				retval = 0;
      String   		fold;	      
      
      fold = AE_TUtl.GetTextOfChild (el, "folder");
		if (fold == null || fold.length() <= 0)
			throw new Exception ("Problem in aalclt-import element: no folder specified.");

		// The folder argument is relative, resolved under %CURR_DATAFOLDER% by the environment
		// handler.
		File fld = new File (iEnvHandler.ResolveAsPath ("%CURR_DATAFOLDER%/" + fold));
		if (! fld.exists())
			throw new Exception ("Problem in aalclt-import element: cannot read folder " + fld);
		
		BG_TURL customU = iCFSProxy.GetRootDirectory ("bg_data_custom");		
		File customF = new File (customU.LocalName());
		if (! customF.exists())
			throw new Exception ("Problem in aalclt-import element: bg_data_custom folder does not exist: " + customF);

		// The dat folder is created even during preflight. Only the action-list folder below it is
		// held back until the real pass.
		File customDatF = new File (customF, "dat");
		if (! customDatF.exists())
			customDatF.mkdirs();
		
		File aalF = new File (customDatF, "ArtPro Action Lists");
		if (! aalF.exists())
		{
			// If the target folder does not exist yet, no file can conflict, so preflight returns
			// before listing anything and leaves the folder uncreated.
			if (preflight)
				return retval;
			
			aalF.mkdirs();
		}
		
		// listFiles returns null when the folder cannot be read as a directory, which is reported
		// with the same message as a missing folder.
		File files[] = fld.listFiles ();
		if (files == null)
			throw new Exception ("Problem in aalclt-import element: cannot read folder " + fld);
		
		for (int i = 0 ; i < files.length ; i++)
		{
			// Subfolders are skipped, not recursed into.
			if (! files[i].isDirectory ())
			{
				try
				{
					String    nam = files[i].getName ();				
					File		 dst = new File (aalF, nam);
					
					if (preflight)
					{
						// Only an existing destination with different content counts as a
						// conflict. An identical file is not recorded, and nothing is recorded
						// without a collector.
						if (dst.exists() && conflictCollector != null && ! AE_TUtl.haveSameContent(files[i], dst) ) {
							Hashtable<String, Object> conflict = AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddAAL, dst.toString());
							conflictCollector.addConflict(conflict);
						}
					}
					else {
						// The lookup uses the same command constant and destination path string as
						// the preflight record, so the two must stay in step.
						if (conflictCollector != null && conflictCollector.hasConflict(AE_TConflictCollector.sCmdAddAAL, dst.toString()))
						{
                     sLogger.info("IMP-SKIPPED importing AAL {}", dst);
						}
						else {
							AE_TUtl.CopyFile (files[i], dst);
	
                     if (dst.exists())
							   sLogger.info("imported as ArtPro Action List: " + dst);
							else
							   sLogger.info("Problem occured while importing as ArtPro Action List: " + dst);
						}
					}
				}
				catch (Throwable t)
				{
					sLogger.error ("Problem installing ArtPro Action List from " + files[i], t);
				}
			} // !isDirectory
		} // for

      return retval;
	} // DoImport


	
	
}
