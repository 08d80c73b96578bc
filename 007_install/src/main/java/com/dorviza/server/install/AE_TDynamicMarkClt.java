/*
 * Imports Dynamic Mark files during an install with the same two-pass preflight scheme as the
 * dfs-cutting import. Process walks child elements, logging echo text and passing cmd children to
 * ProcessCmd, which accepts only import and calls DoImport. DoImport resolves the source folder
 * under %CURR_DATAFOLDER%, finds DynamicMarks below the bg_data_marks root supplied by the
 * config-server proxy, and copies each plain file there. Preflight only records targets that exist
 * with different content; the real pass skips any target recorded as a conflict.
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

class AE_TDynamicMarkClt {
	private static final Logger sLogger = LoggerFactory.getLogger(AE_TDynamicMarkClt.class);

	private AE_TEnvHandler iEnvHandler;
	private CFS_TProxy iCFSProxy;
	
	AE_TDynamicMarkClt(AE_TEnvHandler envHandler, CFS_TProxy cfsProxy) {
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
			if ("import".equals(cmd)) {
				retval = DoImport(el, preflight, conflictCollector);
			} else {
				throw new Exception("Not implemented: "+cmd);
			}
		} else {
			throw new Exception("Problem in aalclt element: no cmd specified.");
		}
		
		return retval;
	}
	
	private int DoImport(Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {
		int retval = 0;
		
		final String fold = AE_TUtl.GetTextOfChild(el, "folder");
		// A missing or empty folder child fails before any file system access.
		if (fold == null || fold.length() <= 0) {
			throw new Exception("Problem in dynamicmarksclt-import element: no folder specified.");
		}
		
		File fld = new File(iEnvHandler.ResolveAsPath(AE_TEnvHandler.sBToken + "CURR_DATAFOLDER" + AE_TEnvHandler.sEToken + "/" + fold));
		if(!fld.exists()) {
			throw new Exception("Problem in dynamicmarksclt-import element: cannot read folder " + fld);
		}
		
		//make sure there is a folder %data%\marks\DynamicMarks
		//else, add it
		BG_TURL marksU = this.iCFSProxy.GetRootDirectory("bg_data_marks");
		File marksF = new File(marksU.LocalName());
		// The marks root itself is never created here; it must already exist on both passes.
		if(!marksF.exists()) {
			throw new Exception("Problem in dynamicmarksclt-import element: bg_data_marks folder does not exist: " + marksF);
		}
		File dynMarksF = new File(marksF, "DynamicMarks");
		// If DynamicMarks is absent no target exists yet, so preflight has no conflicts to find
		// and returns at once; the real pass creates it.
		if(!dynMarksF.exists()) {
			if (preflight) {
				return retval;
			} else {
				dynMarksF.mkdirs();
			}
		}

		File[] files = fld.listFiles();
		// Only direct files are copied; nested directories are not descended into.
		for(int i = 0 ; i < files.length; i++) {
			if (files[i].isDirectory()) {
				continue;
			}
			try {
				String nam = files[i].getName();
				File dst = new File(dynMarksF, nam);
				if (preflight) {
					// Identical existing targets raise no conflict and are overwritten on the real
					// pass.
					if (dst.exists() && (conflictCollector != null) && !AE_TUtl.haveSameContent(files[i], dst)) {
						Hashtable<String, Object> conflict = AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddDynamicMark, dst.toString());
						conflictCollector.addConflict(conflict);
					}
				}
				else {
					// With a null collector every file is copied.
					if ((conflictCollector != null) && conflictCollector.hasConflict(AE_TConflictCollector.sCmdAddDynamicMark, dst.toString())) {
						sLogger.info("IMP-SKIPPED importing dunamic mark {}", dst);
					}
					else {
						AE_TUtl.CopyFile(files[i], dst);
						if (dst.exists()) {
							sLogger.info("imported Dynamic Mark: {}", dst);
						} else {
							sLogger.info("Problem occured while importing Dynamic Mark: {}", dst);
						}
					}
				}
			} catch (Throwable ex) {
				// One failing file is logged and the loop continues with the next.
				sLogger.error("Problem installing Dynamic Mark from {}", files[i], ex);
			}
		}
		
		return retval;
	}
}
