/*
 * Copies tiling template files from a folder in the install data into the tiling folder under the
 * custom data root that the config server reports. Process walks the child elements, logging echo
 * text and passing cmd elements on, and import is the only known command. A preflight run records
 * each existing target with different content as a conflict. A real run copies each file unless
 * the collector still holds a conflict for its target path.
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

class AE_TTilingTemplateClt {
    private final static Logger sLogger = LoggerFactory.getLogger(AE_TTilingTemplateClt.class);
    private AE_TEnvHandler iEnvHandler;

    private CFS_TProxy iCFSProxy;

    AE_TTilingTemplateClt(AE_TEnvHandler envHandler, CFS_TProxy cfsProxy) {
        this.iEnvHandler = envHandler;
        this.iCFSProxy = cfsProxy;
    }

    int Process(Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {
        int retval = 0;
        Node nod = el.getFirstChild();
        // Only direct element children named echo or cmd are acted on.
        while (nod != null) {
            if (nod.getNodeType() == Node.ELEMENT_NODE) {
                Element elm = (Element) nod;
                String nam = elm.getNodeName();
                if ("echo".equals(nam)) {
                    sLogger.info(AE_TUtl.GetElText(elm));
                } else if ("cmd".equals(nam)) {
                    ProcessCmd(elm, preflight, conflictCollector);
                }
            }
            nod = nod.getNextSibling();
        }
        return retval;
    }

    private int ProcessCmd(Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {
        int retval = 0;
        String cmd = el.getAttribute("nam");
        // A missing nam attribute shows up as an empty string, which this check rejects.
        if (cmd == null || cmd.length() <= 0) {
            throw new Exception("Problem in tilingtemplateclt element: no cmd specified.");
        }

        if ("import".equals(cmd)) {
            DoImport(el, preflight, conflictCollector);
        } else {
            throw new Exception("Not implemented: " + cmd);
        }
        return retval;
    }

    private int DoImport(Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {
        int retval = 0;
        String fold = AE_TUtl.GetTextOfChild(el, "folder");
        if (fold == null || fold.length() <= 0) {
            throw new Exception("Problem in tilingtemplateclt-import element: no folder specified.");
        }
        // The source folder is resolved under the current data folder, just as the ticket import
        // does.
        File fld = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/" + fold));
        if (!fld.exists()) {
            throw new Exception("Problem in tilingtemplateclt-import element: cannot find folder " + fld);
        }

        // The custom data root is looked up by name on the config server and must already exist
        // locally. Unlike its dat subfolder, it is never created here.
        BG_TURL customU = iCFSProxy.GetRootDirectory("bg_data_custom");
        File customF = new File(customU.LocalName());
        if (!customF.exists()) {
            throw new Exception("Problem in tilingtemplateclt-import element: bg_data_custom folder does not exist: " + customF);
        }
        // The dat subfolder is created when missing, even in a preflight run.
        File customDatF = new File(customF, "dat");
        if (!customDatF.exists()) {
            customDatF.mkdirs();
        }
        File ttF = new File(customDatF, "tiling");
        // In preflight a missing tiling folder means no target can exist yet, so there is nothing
        // to compare and the method returns at once.
        if (!ttF.exists()) {
            if (preflight) {
                return retval;
            } else {
                ttF.mkdirs();
            }
        }
        File[] files = fld.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {
                try {
                    String nam = files[i].getName();
                    // The target keeps the source file name, and its path string is the key for
                    // both addConflict and hasConflict.
                    File dst = new File(ttF, nam);
                    if (preflight) {
                        if (dst.exists()) {
                            // Only an existing target with different content, or one that cannot
                            // be compared, is a conflict; an identical file is not.
                            if (conflictCollector != null && !AE_TUtl.haveSameContent(files[i], dst)) {
                                // content differs from the one already present
                                Hashtable<String, Object> conflict = AE_TConflictCollector.createConflict(
                                        AE_TConflictCollector.sCmdAddTilingTemplate, dst.toString());
                                conflictCollector.addConflict(conflict);
                            }
                        }
                    } else { // not a preflight run
                        // If the collector still holds a conflict for this target, the copy is
                        // skipped and the existing file stays as it is.
                        if (conflictCollector != null && conflictCollector
                                .hasConflict(AE_TConflictCollector.sCmdAddTilingTemplate, dst.toString())) {
                            sLogger.info("IMP-SKIPPED importing TilingTemplate {}", dst);
                        } else {
                            AE_TUtl.CopyFile(files[i], dst);
                            // Success is judged only by whether the target exists after the copy.
                            if (dst.exists()) {
                                sLogger.info("imported as tiling template: " + dst);
                            } else {
                                sLogger.info("Problem occured while importing as tiling template: " + dst);
                            }
                        } // import
                    }
                } catch (Throwable t) {
                    sLogger.error("Problem installing tiling template from " + files[i], t);
                    // In preflight, any failure for a file whose target exists is recorded as a
                    // conflict, so the real run will not copy over it.
                    File dst = new File(ttF, files[i].getName());
                    if (preflight && conflictCollector != null && dst.exists()) {
                        conflictCollector.addConflict(AE_TConflictCollector.createConflict(
                                AE_TConflictCollector.sCmdAddTilingTemplate, dst.toString()));
                    }
                }
            }
        }
        return retval;
    } // DoImport

}// end of class
