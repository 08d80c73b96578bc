/*
 * Copies a folder of run scripts from the install data into the scripts folder under %DATAROOT%.
 * Process walks the element's children, logs echo texts and sends each cmd to ProcessCmd, which
 * accepts only "import" and calls DoImport. DoImport resolves the source below %CURR_DATAFOLDER%.
 * In preflight it only reports conflicts to the collector; otherwise it copies the whole tree.
 */
package com.dorviza.server.install;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// ------------------------------------------------------------
class AE_TRunScriptClt 
{
    // ------------------------------------------------------------
	private static final Logger sLogger = LoggerFactory.getLogger(AE_TRunScriptClt.class);

    private AE_TEnvHandler iEnvHandler;
    
    // ------------------------------------------
    AE_TRunScriptClt(final AE_TEnvHandler aHandler)
    {
        this.iEnvHandler = aHandler;
    }

    // ------------------------------------------
    int Process( final Element anEl, final boolean aPreflight, final AE_TConflictCollector conflictCollector) 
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
                	sLogger.info(AE_TUtl.GetElText( elm));
                }
                else if ("cmd".equals(nam))
                {
                    // The result of the last cmd is returned; an exception from a cmd ends the
                    // walk.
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
        // Under DOM a missing nam attribute reads as an empty string and is rejected below.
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
            throw new Exception("Problem in runscriptclt element: no cmd specified.");
        }
        return retval;
    }
    
    //---------------------------------------
    private int DoImport(final Element atEl, final boolean preflight, 
    					 final AE_TConflictCollector conflictCollector)
    throws Exception
    {
        int retval = 0;
        // The source folder name comes from the text of the child "folder" element; a missing or
        // empty one throws.
        final String fold = AE_TUtl.GetTextOfChild(atEl, "folder");
        if (null != fold && fold.length() > 0)
        {
            // E.g. the folder text "run" resolves to %CURR_DATAFOLDER%/run; only existence is
            // checked, not readability.
            final File fld1 = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/"+fold));
            if (fld1.exists())
            {
				// The target is <DATAROOT>/scripts; it is passed as is, without being created
				// here.
				File scriptFolder = new File(iEnvHandler.ResolveAsPath("%DATAROOT%"), "scripts");
	            if (preflight)
	            {
	            	// Preflight copies nothing; it only reports to the collector.
	            	AE_TUtl.PreflightCopyTree(fld1, scriptFolder, null, conflictCollector);
	            }
	            else
		            AE_TUtl.CopyTree(fld1, scriptFolder, "always", new AE_TUtl.TSimpleErrReporter(sLogger), new AE_TUtl.TSimpleReporter(sLogger), null, conflictCollector);
            }
            else
            {
                throw new Exception("Problem in runscriptclt-import element: cannot read folder " + fld1);
            }
        }
        else
        {
            throw new Exception("Problem in runscriptclt-import element: no folder specified.");
        }
        return retval;
    }    
        
}
