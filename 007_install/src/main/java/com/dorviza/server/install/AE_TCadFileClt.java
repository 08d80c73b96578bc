package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class to process the embedded cadfileclt actions in the installer config file.
 */
class AE_TCadFileClt
{
	private static final Logger sLogger = LoggerFactory.getLogger(AE_TCadFileClt.class);

	/**
	 * The env handler expands %CURR_DATAFOLDER% in the import folder path, and the proxy supplies
	 * the bg_data_custom root directory.
	 */
	private AE_TEnvHandler iEnvHandler;
	private CFS_TProxy iCFSProxy;
	
	AE_TCadFileClt(AE_TEnvHandler envHandler, CFS_TProxy cfsProxy)
	{
		iEnvHandler = envHandler;
		iCFSProxy = cfsProxy;
	}
	
	/**
	 * Only direct element children are visited, in document order; other element names are skipped
	 * silently. Always returns 0, and an exception from a cmd stops the remaining children.
	 */
	int Process(Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception
	{
		int retval = 0;

		for (Node nod=el.getFirstChild(); nod!=null; nod=nod.getNextSibling()){
		    if (nod.getNodeType() == Node.ELEMENT_NODE) {
		        Element elm = (Element)nod;
				String nam = elm.getNodeName();
				if ("echo".equals(nam)) {
					sLogger.info(AE_TUtl.GetElText(elm));
				}
				else if ("cmd".equals(nam)) {
					ProcessCmd(elm, preflight, conflictCollector);
				}
		    }
		}
		
		return retval;
	}

	private int ProcessCmd(Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception
	{
		int retval = 0;
		
		// DOM getAttribute returns an empty string for an absent attribute, so the length check is
		// what catches a missing nam.
		String cmd = el.getAttribute("nam");
		if (cmd != null && cmd.length() > 0) {
			if ("import".equals(cmd))
				DoImport(el, preflight, conflictCollector);
		    else
		    	throw new Exception("Not implemented: "+cmd);
		}
		else
			throw new Exception("Problem in cadfileclt element: no cmd specified.");
		
		return retval;
	}

	private int DoImport(Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception
	{
		int retval = 0;
		String fold = AE_TUtl.GetTextOfChild(el, "folder");
		if (fold != null && fold.length() > 0) {
			// The folder text is relative to the current data folder, e.g. folder "cad" becomes
			// the resolved form of "%CURR_DATAFOLDER%/cad".
			File fld = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/"+fold));
			if (!fld.exists())
				throw new Exception("Problem in cadfileclt-import element: cannot find folder "+fld);
			
			BG_TURL customU  = iCFSProxy.GetRootDirectory("bg_data_custom");
			File customF = new File(customU.LocalName());
			if (!customF.exists())
				throw new Exception("Problem in cadfileclt-import element: bg_data_custom folder does not exist: "+customF);

			File customDatF = new File(customF, "dat");
			if (!customDatF.exists())
				customDatF.mkdirs();
			File cadF = new File(customDatF, "cad");
			// When the cad target folder does not exist yet, no target file can conflict, so
			// preflight returns without scanning.
			if (!cadF.exists()) {
				if (preflight)
					return retval;
				
				cadF.mkdirs();
			}
			// Each direct subdirectory is treated as one cad type, and only its direct files are
			// copied; plain files at the top level and deeper directories are ignored.
			File[] folders = fld.listFiles(); // cad/<cadtype>/<file>
			for (int j=0; j<folders.length; j++) {
				if (folders[j].isDirectory()) {
					File[] files = folders[j].listFiles();
					File dstFld = new File(cadF, folders[j].getName());
					if (!preflight)
						dstFld.mkdirs();
					for (int i=0; i<files.length; i++) {
						if (!files[i].isDirectory()) {
								try {
									String nam = files[i].getName();
									File dstFile = new File(dstFld, nam);
									if (preflight) {
											// A conflict is raised only for an existing target
											// with different content; new or identical files
											// produce none, and a null collector records nothing.
											if (dstFile.exists() && conflictCollector != null && !AE_TUtl.haveSameContent(files[i], dstFile)) {
												Hashtable<String, Object> conflict = AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddCadFile, dstFile.toString());
												conflictCollector.addConflict(conflict);
											}
									}
									else {
										// The target string must equal the dstFile.toString()
										// recorded in preflight, so both passes have to build the
										// same path.
										if (conflictCollector != null && conflictCollector.hasConflict(AE_TConflictCollector.sCmdAddCadFile, dstFile.toString())) {
											sLogger.info("IMP-SKIPPED importing cad {}", dstFile);
										} 
										else {
											AE_TUtl.CopyFile(files[i], dstFile);
											// This only confirms that the target is present after
											// the copy, not its content.
											if (dstFile.exists())
												sLogger.info("imported as cad-file: "+dstFile);
											else
												sLogger.info("Problem occured while importing as cad-file: "+dstFile);
										}
									}
								}
								catch (Throwable t) {
									// A failure is logged per file, and the loop continues with
									// the next file.
									sLogger.error("Problem installing cad-file from "+files[i], t);
								}
							}
					}
				}
			}
		}
		else
			throw new Exception("Problem in cadfileclt-import element: no folder specified.");
		
		return retval;
	}
	
}
