/*
 * Reads an install-description element and copies a data folder into the PitStop folder of the
 * server installation. Process walks the element's children, logs each echo text and passes each
 * cmd element to ProcessCmd, which accepts only the "import" command and hands it to DoImport.
 * DoImport resolves the source folder from the child "folder" text and either reports conflicts
 * (preflight) or performs the copy. The same collector is passed down every call, so a preflight
 * pass and a real pass can share findings.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// ------------------------------------------------------------
class AE_TPPClt
{
    // ------------------------------------------------------------
	private static final Logger sLogger = LoggerFactory.getLogger(AE_TPPClt.class);

    /**
     * Resolves the %...% placeholders used to build the source and destination paths.
     */
    private AE_TEnvHandler iEnvHandler;
    
    // ------------------------------------------
    AE_TPPClt(final AE_TEnvHandler aHandler)
    {
        this.iEnvHandler = aHandler;
    }

    // ------------------------------------------
    int Process(final Element anEl, final boolean aPreflight, 
    		final AE_TConflictCollector conflictCollector) 
    throws Exception
    {
        int retval = 0;
        // Children are visited in document order; an exception from any cmd ends the walk, so
        // later children are not processed.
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
                    // retval is overwritten, so the result of the last cmd is returned; elements
                    // with other names are ignored.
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
        // DOM getAttribute returns an empty string for a missing attribute, so an element without
        // nam reaches the else branch and throws.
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
            throw new Exception("Problem in ppclt element: no cmd specified.");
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
            // The folder text is relative to the current data folder, e.g. "pp" becomes
            // %CURR_DATAFOLDER%/pp before resolution.
            final File fld1 = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/"+fold));
            if (fld1.exists())
            {
                final String master = iEnvHandler.Resolve("%BG_SERVER%");
                // The destination is the PitStop folder below the %BG_SERVER% location, built as a
                // file URL and turned into a local path by BG_TURL.
                final BG_TURL d1U = BG_TURL.FromString2("file://"+master+"/PitStop");
                final File dst1 = new File(d1U.LocalName());
                if (preflight)
                {
                    // Preflight copies nothing and only reports to the collector.
                    AE_TUtl.PreflightCopyTree(fld1, dst1, null, conflictCollector);
                }
                else
                {
                    AE_TUtl.CopyTree(fld1, dst1, "always", new AE_TUtl.TSimpleErrReporter(sLogger), new AE_TUtl.TSimpleReporter(sLogger), null, conflictCollector);
                }
            }
            else
            {
                throw new Exception("Problem in ppclt-import element: cannot read folder " + fld1);
            }
        }
        else
        {
            throw new Exception("Problem in ppclt-import element: no folder specified.");
        }
        return retval;
    }    
        

}
