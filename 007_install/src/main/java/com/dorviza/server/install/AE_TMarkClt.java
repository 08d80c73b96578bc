/*
 * Imports library mark files from a source folder under %CURR_DATAFOLDER% into "dat" below the
 * "bg_data_marks" root reported by the config-server proxy. Only plain files at the top of the
 * source are handled. A file named like "prefix_HEX.paf" is unpacked with AE_TUtl.UnPaf, and its
 * expected result name comes from the hex part. Any other file is copied under its own name.
 * Preflight copies nothing and records conflicts keyed by sCmdAddMark and the destination path,
 * and a real run skips destinations recorded under that key.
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

// this installs library marks!  (NOT pdf bookmarks!)
// (as you can read from that is "markclt"
//
// this class sees by itself where they should reside & how they should be named,
// so there is no need to pass any destination filename attribute.

class AE_TMarkClt {

	private static final Logger sLogger = LoggerFactory.getLogger(AE_TMarkClt.class);

	private AE_TEnvHandler iEnvHandler;
	private CFS_TProxy iCFSProxy;

	AE_TMarkClt(AE_TEnvHandler e, CFS_TProxy cfsProxy) {
		iEnvHandler = e;
		iCFSProxy = cfsProxy;
	}

	/**
	 * Other element names are ignored, and an exception from a command stops the rest. The result
	 * is always 0.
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
		
		String cmd = el.getAttribute("nam");
		if (cmd != null && cmd.length()>0) {
			if ("import".equals(cmd)) {
				DoImport(el, preflight, conflictCollector);
			} else {
				throw new Exception ("Not implemented: "+cmd);
			}
		} else throw new Exception ("Problem in ticketclt element: no cmd specified.");
		
		return(retval);
	}
	
	private int DoImport (Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {

		int retval=0;

		String fold = AE_TUtl.GetTextOfChild(el, "folder");
		if (fold != null && fold.length()>0) {
			
			File fld = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/"+fold));
			if (!fld.exists())
				throw new Exception ("Problem in markclt-import element: cannot read folder "+fld);
			
			// make sure the destination folder exists ..
			BG_TURL marksU = iCFSProxy.GetRootDirectory("bg_data_marks");
			File marksF = new File(marksU.LocalName());
			if (!marksF.exists())
				throw new Exception ("Problem in markclt-import element: bg_data_marks folder does not exist: "+marksF);
			
			File marksDatF = new File(marksF, "dat");
			// During preflight, a missing "dat" folder means nothing can conflict, so the method
			// returns.
			if (!marksDatF.exists()) {
				if (!preflight)
					marksDatF.mkdirs();
				else
					return retval;
			}

			File[] files = fld.listFiles ();
			for (int i=0; i<files.length; i++) {
				if (!files[i].isDirectory()) {
					String nam = files[i].getName();
					int idx = nam.lastIndexOf(".paf");
					// ".paf" must end the name and must not be all of it. For "m_4142.paf", idx is
					// 6 and the length is 10, so it matches. A file named ".paf" has idx 0 and
					// falls to the plain copy.
					if (idx>0 && idx+4==nam.length()) {
						nam = nam.substring(0,idx);
						// Everything up to the first underscore is dropped, so "m_4142" becomes
						// "4142". A name without an underscore throws outside the try below, which
						// ends the whole import.
						idx = nam.indexOf("_");
						if (idx>=0) nam = nam.substring(idx+1);
						else throw new Exception ("Problem in markclt-import element: unexpected name: "+nam);
						// now nam should look like "mgidurl" and we'll need to convert the "mgidurl" part to the
						// "humanreadable" part ..
						nam = BG_TURL.FromHex (nam,true);
						try {
							File dst = new File(marksDatF, nam);
							if (!preflight) {
								// & unpaff' directly in that file
								if (conflictCollector == null || !conflictCollector.hasConflict (AE_TConflictCollector.sCmdAddMark, dst.toString())) {
									// Unpacks into the "dat" folder itself, so dst is only checked
									// afterwards to see whether the expected name appeared.
									AE_TUtl.UnPaf (files[i], marksDatF);
									if (dst.exists()) sLogger.info("imported as mark: {}", dst);
									else sLogger.info("Problem occured while importing as mark: {}", dst);
								} else {
									sLogger.info ("IMP-SKIPPED importing/unpaffing mark {}", dst);
								}
							} else {
								// The packed content is not compared with dst, so any existing
								// destination is recorded as a conflict.
								if (dst.exists() && conflictCollector != null) {
									sLogger.warn("not unpaffing marks from {} while preflighting, so assuming difference with {}", files[i], dst);
									Hashtable<String, Object> conflict = AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddMark, dst.toString());
									conflictCollector.addConflict(conflict);
								}
							}
						} catch (Throwable t) {
							// Failures are logged per file, and the loop goes on with the next
							// one.
							sLogger.error("Problem installing(1) mark from "+files[i], t);
						}
					} else {
						try {
							// Here nam is still the file's own name, and a conflict is recorded
							// only when the contents differ.
							File dst = new File(marksDatF,nam);
							if (!preflight) {
								if (conflictCollector == null || !conflictCollector.hasConflict (AE_TConflictCollector.sCmdAddMark, dst.toString())) {
									AE_TUtl.CopyFile(files[i],dst);
									if (dst.exists()) sLogger.info("imported as mark: {}", dst);
									else sLogger.info("Problem occured while importing as mark: {}", dst);
								} else {
									sLogger.info ("IMP-SKIPPED importing mark {}", dst);
								}
							}
							else {
								if (dst.exists() && conflictCollector != null) {
									if (!AE_TUtl.haveSameContent(files[i], dst)) {
										Hashtable<String, Object> conflict = AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddMark, dst.toString());
										conflictCollector.addConflict(conflict);
									}
								}
							}
						} catch (Throwable t) {
							sLogger.error("Problem installing(2) mark from "+files[i], t);
						}
					}
				}
			}
			
		} else throw new Exception ("Problem in markclt-import element: no folder specified.");
		
		return(retval);
		
	}

}
