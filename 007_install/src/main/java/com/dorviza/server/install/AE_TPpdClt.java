/*
 * Imports printer description files from an install data folder into the printers folder under the
 * custom data root reported by the configuration server. Process walks the element's children,
 * logs echo texts and sends each cmd to ProcessCmd, which supports only "import". DoImport checks
 * the source folder and the custom root, prepares dat/printers below that root, and then lets
 * CopyPpdFiles copy the bgdat and winnt subfolders of the source into it. With preflight set,
 * nothing is copied and conflicts go to the collector instead.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// ------------------------------------------------------------
class AE_TPpdClt
{
    // ------------------------------------------------------------
	private static final Logger sLogger = LoggerFactory.getLogger(AE_TPpdClt.class);

    private AE_TEnvHandler iEnvHandler;
    /**
     * Supplies the root directory of the bg_data_custom location that becomes the copy target.
     */
    private CFS_TProxy iCFSProxy;
    
    // ------------------------------------------
    AE_TPpdClt(final AE_TEnvHandler aHandler, final CFS_TProxy aCFSProxy)
    {
        this.iEnvHandler = aHandler;
        iCFSProxy = aCFSProxy;
    }

    // ------------------------------------------
    int Process(final Element anEl, final boolean aPreflight, final AE_TConflictCollector conflictCollector) 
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
                    // The result of the last cmd wins; children with other names are skipped.
                    retval = ProcessCmd( elm, aPreflight, conflictCollector);
                }
            }
        }
        return retval;
    }

    // ------------------------------------------
    private int ProcessCmd(final Element atEl, final boolean preflight, final AE_TConflictCollector conflictCollector) 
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
    private int DoImport(final Element atEl, final boolean preflight, final AE_TConflictCollector conflictCollector)
        throws Exception
    {
        int retval = 0; 
        final String fold = AE_TUtl.GetTextOfChild(atEl, "folder");
        if (null != fold && fold.length() > 0)
        {
            // The source path is the folder text appended to %CURR_DATAFOLDER%; only exists() is
            // checked, so a plain file with that name also passes.
            final File fld1 = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/"+fold));
            if (fld1.exists())
            {
                // The custom root must already exist; it is never created here, and its absence
                // throws below.
                final BG_TURL customU = iCFSProxy.GetRootDirectory("bg_data_custom");
                final File customF = new File(customU.LocalName());
                if (customF.exists())
                {
                    final File customDatF = new File(customF, "dat");
                    // dat is created whenever it is missing, in preflight as well as in a real
                    // run, and the mkdirs result is not checked here.
                    if (!customDatF.exists())
                    {
                        customDatF.mkdirs();
                    }
                    final File ppdFld = new File(customDatF, "printers");
                    if (!ppdFld.exists())
                    {
                    	// In preflight a missing printers folder means no existing file can
                    	// conflict, so the method returns 0 without inspecting the sources.
                    	if (!preflight)
                    	{
                    		ppdFld.mkdirs();
                    	}
                    	else
                    	{
                    		// folder is missing in preflight. No other preflight checks to be done.
                    		return retval;
                    	}
                    }
                    // Checked again because mkdirs can fail without throwing; on a real run a
                    // folder that still does not exist throws.
                    if (ppdFld.exists())
                    {
                        // directly copy bgdat and winnt (if exist)
                        CopyPpdFiles(fld1, "bgdat", ppdFld, preflight, conflictCollector);
                        CopyPpdFiles(fld1, "winnt", ppdFld, preflight, conflictCollector);
                    }
                    else
                    {
                        throw new Exception("Problem in ppdclt-import element: cannot create folder " + ppdFld);
                    }
                }
                else
                {
                    throw new Exception("Problem in ppdclt-import element: bg_data_custom folder does not exist: " + customF);
                }
            }
            else
            {
                throw new Exception("Problem in ppdclt-import element: cannot find folder " + fld1);
            }
        }
        else
        {
            throw new Exception("Problem in ppdclt-import element: no folder specified.");
        }
        return retval;
    }    
        
    //--------------------------------------------------------
    private void CopyPpdFiles(final File aBaseSrc, final String src, final File aTgtDir, 
    						  final boolean preflight, final AE_TConflictCollector conflictCollector) 
    throws Exception
    {
        // A missing subfolder is not an error; the source may carry only one of the two.
        final File subdir = new File(aBaseSrc, src);
        if (subdir.exists())
        {
            if (preflight)
            {
            	AE_TUtl.PreflightCopyTree(subdir, aTgtDir, null, conflictCollector);
            }
            else
	            AE_TUtl.CopyTree(subdir, aTgtDir, "always", new AE_TUtl.TSimpleErrReporter(sLogger), 
	            				 new AE_TUtl.TSimpleReporter(sLogger), null/*ftypFilter*/, conflictCollector);
        }
    }

}
