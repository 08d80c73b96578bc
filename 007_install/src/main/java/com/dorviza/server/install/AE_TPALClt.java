/*
 * Installs PDF action list files by copying a source folder under %CURR_DATAFOLDER% into "dat/PDF
 * Action Lists" below the "bg_data_custom" root from the config-server proxy. Commands arrive as
 * "cmd" children of an install-script element, and "import" is the only one accepted. A preflight
 * run uses AE_TUtl.PreflightCopyTree to record conflicts. A real run uses AE_TUtl.CopyTree in the
 * "always" mode with the same conflict collector.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// this installs PDF action list files in the right folder
//
// this class sees by itself where they should reside & how they should be named,
// so there is no need to pass any destination filename attribute.

class AE_TPALClt {

	private static final Logger sLogger = LoggerFactory.getLogger(AE_TPALClt.class);

	private AE_TEnvHandler iEnvHandler;
	private CFS_TProxy iCFSProxy;

	AE_TPALClt(AE_TEnvHandler e, CFS_TProxy cfsProxy) {
		iEnvHandler = e;
		iCFSProxy = cfsProxy;
	}

	/**
	 * Other element names are ignored, and an exception from a command stops the remaining
	 * children. The result is always 0.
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
		} else throw new Exception ("Problem in palclt element: no cmd specified.");
		
		return(retval);
	}
	
	private int DoImport (Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {

		int retval=0;

		String fold = AE_TUtl.GetTextOfChild(el, "folder");
		if (fold != null && fold.length()>0) {
			
			File fld = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/"+fold));
			// A missing source folder stops the import before the destination is touched.
			if (!fld.exists())
				throw new Exception ("Problem in palclt-import element: cannot read folder "+fld);
			
			// make sure the destination folder exists ..
			BG_TURL customU = iCFSProxy.GetRootDirectory("bg_data_custom");
			File customF = new File(customU.LocalName());
			if (!customF.exists())
				throw new Exception ("Problem in palclt-import element: bg_data_custom folder does not exist: "+customF);
			
			File customDatF = new File(customF, "dat");
			// "dat" is created even during preflight.
			if (!customDatF.exists()) customDatF.mkdirs();
			File palF = new File(customDatF, "PDF Action Lists");
			// During preflight, a missing target folder means no existing file can conflict, so
			// the method returns without comparing anything.
			if (!palF.exists()){
				if (!preflight)
					palF.mkdirs();
				else {
					return retval;
				}
			}
			
			if (preflight) {
				AE_TUtl.PreflightCopyTree(fld, palF, null, conflictCollector);
			} else {
				// No file filter is passed, so the whole source tree is copied. Both reporters
				// write to this class's logger.
				AE_TUtl.CopyTree(fld, palF, "always", new AE_TUtl.TSimpleErrReporter(sLogger), new AE_TUtl.TSimpleReporter(sLogger), (java.io.FileFilter)null, conflictCollector);
			}
		} else throw new Exception ("Problem in palclt-import element: no folder specified.");
		
		return(retval);
		
	}
	
}
