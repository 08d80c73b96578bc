/*
 * Imports files into the prc folder under the custom data root reported by the configuration
 * server. Process walks the element's children, logs echo texts and sends each cmd to ProcessCmd,
 * which supports only "import" and calls DoImport. DoImport copies each plain file of the source
 * folder one by one rather than a whole tree, so subfolders are ignored. A preflight pass records
 * conflicts for targets whose content differs, and a later real pass that is handed the same
 * collector skips exactly those targets.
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

// ------------------------------------------------------------
class AE_TPrcClt
{
    // ------------------------------------------------------------
	private static final Logger sLogger = LoggerFactory.getLogger(AE_TPrcClt.class);

    private AE_TEnvHandler iEnvHandler;
    /**
     * Supplies the bg_data_custom root below which dat/prc is created.
     */
    private CFS_TProxy iCFSProxy;
    
    // ------------------------------------------
    AE_TPrcClt(final AE_TEnvHandler aHandler, final CFS_TProxy aCFSProxy)
    {
        this.iEnvHandler = aHandler;
        iCFSProxy = aCFSProxy;
    }

    // ------------------------------------------
    int Process(final Element anEl, final boolean aPreflight, 
    		final AE_TConflictCollector conflictCollector) 
    throws Exception
    {
        int retval = 0;
        for (Node nod = anEl.getFirstChild();
             null != nod;
             nod = nod.getNextSibling())
        {
            if (Node.ELEMENT_NODE == nod.getNodeType())
            {
                final Element elm = (Element) nod;
                final String nam = elm.getNodeName();
                if ("echo".equals(nam))
                {
                    // pass text message
                	sLogger.info(AE_TUtl.GetElText( elm));
                }
                else if ("cmd".equals(nam))
                {
                    // The last cmd's result is returned; other element names are ignored.
                    retval = ProcessCmd( elm, aPreflight, conflictCollector);
                }
            }
        }
        return retval;
    }

    // ------------------------------------------
    private int ProcessCmd(final Element atEl, final boolean preflight, 
    					   final AE_TConflictCollector conflictCollector) 
    throws Exception
    {
        int retval = 0;
        final String cmd = atEl.getAttribute("nam");
        if (null != cmd && cmd.length() > 0)
        {
            if ("import".equals(cmd))
            {
                retval = DoImport( atEl, preflight, conflictCollector);
            }
            else
            {
                throw new Exception("Not implemented: "+ cmd);
            }
        }
        else
        {
            throw new Exception("Problem in prcclt element: no cmd specified.");
        }
        return retval;
    }
    
    //---------------------------------------
	private int DoImport(final Element atEl, final boolean preflight, 
						final AE_TConflictCollector conflictCollector)
    throws Exception
    {
        int retval = 0;
        final String fold = AE_TUtl.GetTextOfChild(atEl, "folder");
        if (null != fold && fold.length() > 0)
        {
            final File fld1 = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/"+fold));
            if (fld1.exists())
            {
                final BG_TURL customU = iCFSProxy.GetRootDirectory("bg_data_custom");
                // The custom root must already exist; only dat and prc below it are created, and
                // dat is created even in preflight.
                final File customF = new File(customU.LocalName());
                if (customF.exists())
                {
                    final File customDatF = new File(customF, "dat");
                    if (!customDatF.exists())
                    {
                        customDatF.mkdirs();
                    }
                    // The target folder is <custom root>/dat/prc; e.g. source file a.prc becomes
                    // <custom root>/dat/prc/a.prc.
                    final File prcF = new File(customDatF, "prc");
                    if (!prcF.exists())
                    {
                    	// A missing prc folder in preflight ends the check early, because no
                    	// target can yet exist to conflict with.
                    	if (!preflight)
                    	{
                    		prcF.mkdirs();
                    	}
                    	else
                    	{
                    		// folder is missing in preflight. No other preflight checks to be done.
                    		return retval;
                    	}
                    }
                	// Declared outside the loop, so it keeps the previous file's target until it
                	// is reassigned.
                	File dst;
                	File[] files = fld1.listFiles();
                	for (int i = 0; i < files.length; i++)
                    {
                        // Only files directly in the source folder are imported; nested folders
                        // and their content are not.
                        if (files[i].isDirectory())
                        {
                            // skip folders
                            continue;
                        }
                        
                        // Each file gets its own try, so a failure on one is logged and the loop
                        // continues with the next.
                        try
                        {
                            String nam = files[i].getName();
                            dst = new File(prcF, nam);
                            if (preflight)
                            {
                            	// A conflict is recorded only when the target exists and its
                            	// content differs or cannot be compared; identical files are not conflicts. Without a
                            	// collector, preflight records nothing.
                            	if (dst.exists() && conflictCollector != null)
                            	{
                            		if (!AE_TUtl.haveSameContent(files[i], dst))
                            		{
                            			// The conflict is keyed by the command constant and the
                            			// target path string; the real run looks up the same pair
                            			// through hasConflict.
                            			Hashtable<String,Object> conflict = AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddPrc, dst.toString());
                            			conflictCollector.addConflict(conflict);
                            		}
                            	}
                            }
                            else if (conflictCollector == null || !conflictCollector.hasConflict(AE_TConflictCollector.sCmdAddPrc, dst.toString()))
                            {
		                        // A copy happens when there is no collector or the collector holds
		                        // no conflict for this target; a flagged target is skipped and
		                        // logged instead.
		                        AE_TUtl.CopyFile(files[i], dst);
		                        // Existence after the copy is the only success check logged here;
		                        // the content is not verified.
		                        if (dst.exists())
		                            sLogger.info("imported as prc: " + dst);
                                else
                                    sLogger.info("Problem occured while importing as prc: " + dst);
                            }
                            else
                            {
                            	 sLogger.info("IMP-SKIPPED importing prc {}", dst);
                            }
                        }
                        catch (Throwable t)
                        {
                            // Any Throwable, including errors, is caught so the remaining files
                            // are still handled.
                            sLogger.error("Problem installing prc from "  + files[i], t);
                            if (preflight && conflictCollector != null)
                            {
                            	// The path is rebuilt from files[i] because dst may still point at
                            	// the previous file if the failure happened before it was
                            	// assigned; in a real run the failure is only logged.
                            	conflictCollector.addConflict(AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddPrc, new File(prcF, files[i].getName()).toString()));
                            }
                        }
                    }
                }
                else
                {
                    throw new Exception("Problem in prcclt-import element: bg_data_custom folder does not exist: " + customF);
                }
            }
            else
            {
                throw new Exception("Problem in prcclt-import element: cannot find folder " + fld1);
            }
        }
        else
        {
            throw new Exception("Problem in prcclt-import element: no folder specified.");
        }
        return retval;
    }    
        
}
