/*
 * Installs files from an install-script element by walking its child elements: "echo" texts are
 * logged and "cmd" elements are run, and "import" is the only command accepted. An import resolves
 * a source folder under %CURR_DATAFOLDER% and gets the "bg_data_custom" root from the
 * config-server proxy. It then mirrors each subfolder of the source, recursively, into that root's
 * "dat/gv" folder. A preflight run copies no files and records in the conflict collector each
 * destination that would be overwritten. A real run copies and skips every destination recorded
 * under the same key.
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

// this installs global variable files!  (NOT paf presets!)
// (as you can read from that is "gvfileclt"
//
// this class sees by itself where they should reside & how they should be named,
// so there is no need to pass any destination filename attribute.

class AE_TGVFileClt {

	private static final Logger sLogger = LoggerFactory.getLogger(AE_TGVFileClt.class);

	private AE_TEnvHandler iEnvHandler;
	private CFS_TProxy iCFSProxy;

	AE_TGVFileClt(AE_TEnvHandler e, CFS_TProxy cfsProxy) {
		iEnvHandler = e;
		iCFSProxy = cfsProxy;
	}

	/**
	 * Other element names and non-element nodes are ignored. An exception from a command stops the
	 * remaining children. retval is never changed, so the result is always 0.
	 */
	int Process (Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {
		int retval=0;
		for (Node nod=el.getFirstChild(); nod!=null; nod=nod.getNextSibling()) {
			if (nod.getNodeType() == Node.ELEMENT_NODE) {
				Element elm = (Element)nod;
				String nam = elm.getNodeName();
				if ("echo".equals(nam))
					sLogger.info(AE_TUtl.GetElText(elm));
				else if ("cmd".equals(nam))
					ProcessCmd(elm, preflight, conflictCollector);
			}
		}
		return(retval);
	}
	
	private int ProcessCmd (Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {
		int retval=0;
		
		// A DOM getAttribute gives an empty string for a missing attribute, so a missing "nam"
		// ends in the "no cmd" exception.
		String cmd = el.getAttribute("nam");
		if (cmd != null && cmd.length()>0) {
			if ("import".equals(cmd)) {
				DoImport(el, preflight, conflictCollector);
			} else {
				throw new Exception ("Not implemented: "+cmd);
			}
		} else throw new Exception ("Problem in gvfileclt element: no cmd specified.");
		
		return(retval);
	}
	
	/**
	 * Recreates the source folder under dstFld with the folder's own name, so a source
	 * "set1/sub/x" lands at "gv/set1/sub/x". Preflight creates no directories, but it still walks
	 * the tree to find conflicts.
	 */
	private void ImportFolder (File folder, File dstFld, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {
        File[] files = folder.listFiles();
        File newDstFld = new File(dstFld, folder.getName());
        if (!preflight)
            newDstFld.mkdirs();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                ImportFolder (files[i], newDstFld, preflight, conflictCollector);
            } else {
                ImportFile (files[i], newDstFld, preflight, conflictCollector);
            }
        }
	}
	
	/**
	 * A preflight run only records a conflict, and only when the destination exists with different
	 * content or cannot be compared. A real run then skips every file with a recorded conflict. Any Throwable is logged
	 * and swallowed, so one bad file does not stop the rest.
	 */
	private void ImportFile (File file, File dstFld, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {
    	try {
    		String nam = file.getName();
    		File dstFile = new File(dstFld,nam);
            if (preflight) {
                // Without a collector, preflight has nowhere to record anything, so it checks
                // nothing.
                if (dstFile.exists() && conflictCollector != null) {
                	if (!AE_TUtl.haveSameContent(file, dstFile)) {
                		Hashtable<String, Object> conflict = AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddGVFile, dstFile.toString());
                		conflictCollector.addConflict(conflict);
                	}
                }
            } else {
				// The key is the command constant plus the destination path string, and it must
				// match the key built in preflight for the skip to work.
				if (conflictCollector == null || !conflictCollector.hasConflict (AE_TConflictCollector.sCmdAddGVFile, dstFile.toString())) {
        			AE_TUtl.CopyFile(file,dstFile);
        			if (dstFile.exists()) sLogger.info("imported as gv-file: "+dstFile);
        			else sLogger.info("Problem occured while importing as gv-file: "+dstFile);
				} else {
					sLogger.info ("IMP-SKIPPED importing GV {}", dstFile);
				}
            }
    	} catch (Throwable t) {
            sLogger.error("Problem installing gv-file from "+file, t);
            // The destination is rebuilt because the one inside the try is out of scope here. An
            // existing destination that failed during preflight is treated as a conflict.
            File dstFile = new File(dstFld, file.getName());
            if (preflight && conflictCollector != null && dstFile.exists()) {
                conflictCollector.addConflict(AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddGVFile, dstFile.toString()));
            }
    	}
	}
	
	private int DoImport (Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {

		int retval=0;

		String fold = AE_TUtl.GetTextOfChild(el, "folder");
		if (fold != null && fold.length()>0) {
			
			// The folder text is relative to the current data folder, so "gv" resolves to
			// "%CURR_DATAFOLDER%/gv" before the path is expanded.
			File fld = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/"+fold));
			if (!fld.exists())
				throw new Exception ("Problem in gvfileclt-import element: cannot find folder "+fld);
			
			// make sure the destination folder exists ..
			BG_TURL customU = iCFSProxy.GetRootDirectory("bg_data_custom");
			File customF = new File(customU.LocalName());
			if (!customF.exists())
				throw new Exception ("Problem in gvfileclt-import element: bg_data_custom folder does not exist: "+customF);
			
			File customDatF = new File(customF, "dat");
			// "dat" is created even during preflight.
			if (!customDatF.exists()) customDatF.mkdirs();
			File gvF = new File(customDatF, "gv");
			// During preflight, a missing "gv" folder means no destination can conflict yet, so
			// the scan is skipped.
			if (!gvF.exists()){
				if (!preflight)
					gvF.mkdirs();
				else
					return retval;
			}
			
			// Only subfolders of the source are imported, so plain files lying directly in it are
			// ignored.
			File[] folders = fld.listFiles();
			for (int j=0; j<folders.length; j++) {
				if (!folders[j].isDirectory()) {
					continue;
				}
				ImportFolder(folders[j], gvF, preflight, conflictCollector);
			}
		} else throw new Exception ("Problem in gvfileclt-import element: no folder specified.");
		
		return(retval);
		
	}
	
}
