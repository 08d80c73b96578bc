/*
 * Imports dfs-cutting workflow files during an install, in two passes chosen by the preflight
 * flag. Process walks the element's children, logging echo text and passing cmd children to
 * ProcessCmd, which accepts only import1. DoImportCutWFFiles resolves the source folder under
 * %CURR_DATAFOLDER%, makes sure the dat/dfs/(patcher or merger)/template chain exists below the
 * bg_data_custom root from the config-server proxy, then copies each plain file into template. A
 * preflight pass copies nothing and records differing existing targets in the conflict collector;
 * the real pass skips targets recorded there.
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

class AE_TDFSClt {
	private static final Logger sLogger = LoggerFactory.getLogger(AE_TDFSClt.class);

	private AE_TEnvHandler iEnvHandler;
	private CFS_TProxy iCFSProxy;
	
	AE_TDFSClt (AE_TEnvHandler envHandler, CFS_TProxy cfsProxy) {
		iEnvHandler = envHandler;
		iCFSProxy = cfsProxy;
	}

	int Process(Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {
		int retval = 0;
		
		for(Node nod = el.getFirstChild(); nod != null; nod =  nod.getNextSibling()) {
			if (nod.getNodeType() == Node.ELEMENT_NODE) {
				Element elm = (Element)nod;
				final String nam = elm.getNodeName();
				
				if("echo".equals(nam)) {
					sLogger.info(AE_TUtl.GetElText(elm));
				} else if("cmd".equals(nam)) {
					ProcessCmd(elm, preflight, conflictCollector);
				} 
				
			}
		}

		return retval;
	}
	
	private int ProcessCmd(Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {
		int retval = 0;
		
		final String cmd = el.getAttribute("nam");
		if(cmd != null && cmd.length() > 0) {
			if ("import1".equals(cmd)) {
				retval = DoImportCutWFFiles(el, preflight, conflictCollector);
			} else {
				throw new Exception("Not implemented: "+cmd);
			}
		} else {
			throw new Exception("Problem in dfsclt element: no cmd specified.");
		}
		
		return retval;
	}

	private int DoImportCutWFFiles(Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {
		int retval = 0;
		
		final String fold = AE_TUtl.GetTextOfChild(el, "folder");
		if (fold != null && fold.length() > 0) {
			// The folder text is taken relative to the CURR_DATAFOLDER variable and resolved with
			// path handling, e.g. cuts with CURR_DATAFOLDER=/data gives /data/cuts before
			// separator conversion.
			File fld = new File(iEnvHandler.ResolveAsPath(AE_TEnvHandler.sBToken + "CURR_DATAFOLDER" + AE_TEnvHandler.sEToken + "/" + fold));
			if(!fld.exists()) {
				throw new Exception("Problem in dfsclt-import element: cannot find folder " + fld);
			}
			
			//make sure there is a folder data/custom
			BG_TURL customU = iCFSProxy.GetRootDirectory("bg_data_custom");
			File customF = new File(customU.LocalName());
			if(!customF.exists()) {
				throw new Exception("Problem in dfsclt-import element: bg_data_custom folder does not exist: " + customF);
			}
			// dat is created even on a preflight pass, unlike the deeper folders below.
			File customDatF = new File(customF, "dat");
			if(!customDatF.exists()) {
				customDatF.mkdirs();
			}
			File dfsF = new File(customDatF, "dfs");
			// On preflight a missing folder means no target file exists yet, so no conflict can be
			// found and the pass ends early.
			if(!dfsF.exists()) {
				if(preflight) {
					return retval;
				} else {
					dfsF.mkdirs();
				}
			}
			final File mergerF;
			// Only a folder named dfs-patching, in any case, goes to patcher; every other name
			// goes to merger.
			if("dfs-patching".equalsIgnoreCase(fold)) {
				mergerF =  new File(dfsF, "patcher");
			} else {
				mergerF =  new File(dfsF, "merger");
			}
			if(!mergerF.exists()) {
				if(preflight) {
					return retval;
				} else {
					mergerF.mkdirs();
				}
			}
			File templateF = new File(mergerF, "template");
			if(!templateF.exists()) {
				if(preflight){
					return retval;
				} else {
					templateF.mkdirs();
				}
			}

			// Subdirectories are skipped, so only files directly in the source folder are
			// imported.
			File[] files = fld.listFiles();
			for(int i = 0 ; i < files.length; i++) {
				if (files[i].isDirectory()) {
					continue;
				}
						
				try {
					String nam = files[i].getName();
					File dst = new File(templateF, nam);
					if (preflight) {
						// A conflict is recorded only when the target exists with different
						// content; identical targets are simply overwritten on the real pass.
						if (dst.exists() && (conflictCollector != null) && !AE_TUtl.haveSameContent(files[i], dst)) {
							Hashtable<String, Object> conflict = AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddDFSCutWF, dst.toString());
							conflictCollector.addConflict(conflict);
						}
					}
					else {
						// With a null collector every file is copied over.
						if ((conflictCollector != null) && conflictCollector.hasConflict(AE_TConflictCollector.sCmdAddDFSCutWF, dst.toString())) {
							sLogger.info("IMP-SKIPPED importing DFS cut {}", dst);
						}
						else {
							AE_TUtl.CopyFile(files[i], dst);
							// Success is judged only by the target existing after the copy.
							if (dst.exists()) {
								sLogger.info("imported as dfs-cutting workflow file: " + dst);
							} else {
								sLogger.info("Problem occured while importing as dfs-cutting workflow file: " + dst);
							}
						}
					}
				} catch (Throwable ex) {
					// A failure on one file is logged and the loop goes on with the next.
					sLogger.error("Problem installing dfs-cutting workflow file from " + files[i], ex);
				}
			}
		} else {
			throw new Exception("Problem in dfsclt-import element: no folder specified.");
		}
		
		return retval;
	}
}
