/*
 * Imports notification templates by copying a source folder under %CURR_DATAFOLDER% into
 * "Notification/templates" under %DATAROOT%. Commands arrive as "cmd" children of an
 * install-script element, and "import" is the only one accepted. A preflight run calls
 * AE_TUtl.PreflightCopyTree, and a real run calls AE_TUtl.CopyTree with the "always" mode. Both
 * runs get the same conflict collector.
 */
package com.dorviza.server.install;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// this installs notification templates
// (as you can read from that is "notiftemplclt"
//
// this class sees by itself where they should reside & how they should be named,
// so there is no need to pass any destination filename attribute.

class AE_TNotifTemplClt {

	private static final Logger sLogger = LoggerFactory.getLogger(AE_TNotifTemplClt.class);

	private AE_TEnvHandler iEnvHandler;

	AE_TNotifTemplClt(AE_TEnvHandler e) {
		iEnvHandler = e;
	}

	/**
	 * Other element names are ignored, and the result is always 0.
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
		} else throw new Exception ("Problem in notiftemplclt element: no cmd specified.");
		
		return(retval);
	}
	
	private int DoImport (Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {

		int retval=0;

		String fold = AE_TUtl.GetTextOfChild(el, "folder");
		if (fold != null && fold.length()>0) {
			
			File fld = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/"+fold));
			if (!fld.exists())
				throw new Exception ("Problem in notiftemplclt-import element: cannot find folder "+fld);
			
			// destination: the Notification templates folder in the data root
			File notificationFolder = new File(iEnvHandler.ResolveAsPath("%DATAROOT%"), "Notification");
			File templatesFolder = new File(notificationFolder, "templates");
			
			// Unlike the other import commands, this one neither checks nor creates the
			// destination before copying.
			if (preflight) {
				AE_TUtl.PreflightCopyTree(fld, templatesFolder, null, conflictCollector);
			} else {
				// Both reporters write to this class's logger. No file filter is passed, so every
				// file in the tree is offered for copying.
				AE_TUtl.CopyTree (fld, templatesFolder, "always", new AE_TUtl.TSimpleErrReporter(sLogger), new AE_TUtl.TSimpleReporter(sLogger),
						(java.io.FileFilter)null, conflictCollector);
			}

		} else throw new Exception ("Problem in notiftemplclt-import element: no folder specified.");
		
		return(retval);
		
	}

}
