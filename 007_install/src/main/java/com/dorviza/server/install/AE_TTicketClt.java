/*
 * Runs the ticket steps of an install script. Process walks the child elements of a script
 * element, logs the text of each echo element and passes each cmd element to ProcessCmd, which
 * dispatches on its nam attribute to remove, save or import tickets through the ticket proxy.
 * Import has two modes: a preflight pass that only records conflicts in an AE_TConflictCollector,
 * and a real pass that saves tickets but skips any name the collector holds as a conflict. setUser
 * must be called before import meets a locked ticket, since the lock-owner test and the admin
 * check both use that user.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.server.auth.clt.A_TProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * AE_TTicketClt
 */
class AE_TTicketClt {
    private final static Logger sLogger = LoggerFactory.getLogger(AE_TTicketClt.class);
    private AE_TEnvHandler iEnvHandler;
    private AE_TEventBus iEventBus;
    private AT_TProxy iTicketProxy;
    private A_TProxy iAAProxy;
    private BG_TUserInfo iUserInfo;
    /**
     * Null until the first admin check; it is a Boolean rather than a boolean so that null can
     * mean the proxy has not been asked yet.
     */
    private Boolean iRunningAsAdmin;
    /**
     * Ticket names starting with either prefix carry one more path segment before the task name,
     * and TaskNameFromTicketName skips that segment.
     */
    private static final String sJFTicketPrefix = "jft://";
    private static final String sJFTTicketPrefix = "jftt://";

    AE_TTicketClt(AE_TEnvHandler envHandler, AE_TEventBus eventBus, AT_TProxy ticketProxy) {
        this.iEnvHandler = envHandler;
        this.iTicketProxy = ticketProxy;
        this.iEventBus = eventBus;
    }

    void setUser(BG_TUserInfo userInfo) {
        this.iUserInfo = userInfo;
    }

    /**
     * Created lazily on first use and bound to localhost.
     */
    private A_TProxy getAAProxy() {
        if (iAAProxy == null) {
            iAAProxy = new A_TProxy("localhost");
        }
        return iAAProxy;
    }

    /**
     * Asks the proxy once and keeps the answer for the life of this object. It needs iUserInfo to
     * be set, because toString2 is called on it.
     */
    private boolean isRunningOnbehalfOfAdmin() throws Exception {
        if (iRunningAsAdmin == null) {
            A_TProxy aaProxy = getAAProxy();
            iRunningAsAdmin = aaProxy.isAdmin(iUserInfo.toString2());
        }
        return iRunningAsAdmin;
    }

    int Process(Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {
        int retval = 0;
        Node nod = el.getFirstChild();
        // Only direct element children are handled; text nodes, comments and elements with other
        // names are passed over.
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
        // getAttribute yields an empty string for a missing attribute, so the length test is what
        // catches an absent nam.
        if (cmd == null || cmd.length() <= 0) {
            throw new Exception("Problem in ticketclt element: no cmd specified.");
        }
        if ("rm".equals(cmd)) {
            DoRm(el);
        } else if ("save".equals(cmd)) {
            DoSave(el);
        } else if ("import".equals(cmd)) {
            DoImport(el, preflight, conflictCollector);
        } else {
            throw new Exception("Not implemented: " + cmd);
        }
        return retval;
    }

    private int DoRm(Element el) throws Exception {
        int retval = 0;
        String path = AE_TUtl.GetTextOfChild(el, "path");
        // Any exception from the delete is dropped, so rm never stops the script. Unlike save, an
        // empty path is not checked here.
        try {
            iTicketProxy.Delete(path);
        } catch (Exception t) {
            // eat exception
        }
        return retval;
    }

    private int DoSave(Element el) throws Exception {
        int retval = 0;
        String path = AE_TUtl.GetTextOfChild(el, "path");
        if (path == null || path.length() <= 0) {
            throw new Exception("Problem in ticketclt-save element: no path specified.");
        }
        String ticf = AE_TUtl.GetTextOfChild(el, "ticket");
        if (ticf == null || ticf.length() <= 0) {
            throw new Exception("Problem in ticketclt-save element: no ticket specified.");
        }
        // The ticket is loaded from the named file, with the environment handler passed along. A
        // failed save is rethrown with only the path in the message, and the cause is not kept.
        AT_TTicket tic = AE_TUtl.LoadTicket(iEnvHandler, ticf);
        try {
            iTicketProxy.Save(path, tic);
        } catch (Exception t) {
            throw new Exception("Problem saving ticket at " + path);
        }
        return retval;
    }

    private int DoImport(Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {
        int retval = 0;
        String fold = AE_TUtl.GetTextOfChild(el, "folder");
        if (fold == null || fold.length() <= 0) {
            throw new Exception("Problem in ticketclt-import element: no folder specified.");
        }
        // The folder is taken relative to the current data folder placeholder, which the
        // environment handler resolves to a path.
        File fld = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/" + fold));
        if (!fld.exists()) {
            throw new Exception("Problem in ticketclt-import element: cannot read folder " + fld);
        }
        // Only plain files are read, one ticket per file, and subfolders are not entered.
        File[] files = fld.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (!files[i].isDirectory()) {
                try {
                    // Only the first streamed object of each file is read.
                    Object[] rt = AE_TUtl.ReadBGObjectsFromFile(files[i], 1);
                    if ((rt[0] instanceof AT_TTicket) == false) {
                        // ignore non-ticket streamed objects
                        continue;
                    }
                    AT_TTicket tic = (AT_TTicket) rt[0];
                    // Stored tickets are addressed as task/name, so a jft-style name is first
                    // converted to that form. ticAttrs is null when no ticket of that name exists
                    // yet.
                    String ticNam = TicName2GlobalName(tic.Name());
                    Map<String, Object> ticAttrs = getTicketAttributes(ticNam);
                    // Built-in tickets are never reported as conflicts. In a real run they are
                    // installed only when absent, so an existing built-in ticket is never
                    // overwritten.
                    if (tic.isBuiltin()) {
                        if (preflight) {
                            // do not report on builtin tickets
                            continue; // skip
                        } else if (ticAttrs != null) {
                            // builtin ticket is already installed
                            sLogger.info("Skipping (already installed) built-in ticket {}", ticNam);
                            continue; // skip
                        }
                    } // fall through

                    boolean locked = false;
                    BG_TUserInfo lockedBy = null;
                    if (ticAttrs != null) {
                        // Boolean.TRUE.equals treats a missing or non-boolean Locked attribute as
                        // unlocked.
                        locked = Boolean.TRUE.equals(ticAttrs.get("Locked"));
                        lockedBy = (BG_TUserInfo) ticAttrs.get("LockedBy");
                    }

                    if (preflight) {
                        // A conflict can arise only for a ticket that already exists, and only
                        // when a collector is supplied.
                        if (ticAttrs != null && conflictCollector != null) {
                            boolean addConflict = false;
                            Hashtable<String, Object> reason = null;
                            // A lock held by another user is a conflict with a reason message
                            // unless the current user is an admin. A lock held by the current user
                            // is no conflict.
                            if (locked && !iUserInfo.equals(lockedBy)) {
                                // omit this check if impersonated user is admin
                                if (!isRunningOnbehalfOfAdmin()) {
                                    addConflict = true;
                                    List<String> args = new ArrayList<String>(2);
                                    args.add(ticNam);
                                    reason = AE_TConflictCollector.createMessage("te.err.noimportoflockedtic", args);
                                }
                            }
                            // When no lock conflict was found, including the admin case, the new
                            // ticket conflicts only if its streamed form differs from the
                            // installed one. ticNam has the task/name form here because ticAttrs
                            // was non-null.
                            if (reason == null) {
                                AT_TTicket currTic = getTicket(ticNam);
                                // compare the tickets ignoring time dependent entries
                                currTic.removeTimeDependentEntries();
                                addConflict = !AE_TUtl.haveSameStreaming(tic.withoutTimeDependentEntries(), currTic);
                            }
                            if (addConflict) {
                                // The conflict is keyed by the add-ticket command and the global
                                // name, which is the same key hasConflict checks in the real run.
                                Hashtable<String, Object> conflict = AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddTicket,
                                        ticNam);
                                conflictCollector.addConflict(conflict, reason);
                            }
                        }
                    } else { // not a preflight run

                        // If the collector still holds a conflict under the same key, this ticket
                        // is skipped.
                        if (conflictCollector != null
                                && conflictCollector.hasConflict(AE_TConflictCollector.sCmdAddTicket, ticNam)) {
                            sLogger.info("IMP-SKIPPED importing ticket {}", ticNam);
                        } else {

                            // An unlocked ticket is always overwritten. A locked one is
                            // overwritten only when the current user holds the lock or is an
                            // admin.
                            boolean proceed = !locked;
                            if (locked) {
                                proceed = iUserInfo.equals(lockedBy);
                                proceed = proceed || isRunningOnbehalfOfAdmin();
                            }

                            if (proceed) {
                                // An incoming ticket that is locked with no owner keeps its lock,
                                // with the user cleared. Any other ticket is stamped with the
                                // current user and unlocked.
                                if (tic.Locked() && tic.LockedBy() == null) {
                                    // leave without user reference
                                    tic.SetUserName((BG_TUserInfo) null);
                                } else {
                                    tic.SetUserName(iUserInfo);
                                    tic.SetLocked(false);
                                    tic.SetLockedBy(null);
                                }
                                iTicketProxy.Save(ticNam, tic);
                                // Listeners are told about each saved ticket by its global name.
                                iEventBus.FireEvent(new AE_TEvent("TicketAdded", ticNam));
                                sLogger.info("imported ticket {}", tic.Name());
                            } else {
                                // did not overwrite (locked)
                                sLogger.warn("import ticket: did not overwrite (locked)ticket {}", tic.Name());
                            }
                        } // import
                    } // !preflight
                } catch (Exception t) {
                    // A failure on one file is logged, and the loop goes on to the next file.
                    sLogger.error("Problem installing ticket from {}", files[i], t);
                }
            }
        }
        return retval;
    } // DoImport

    /**
     * Returns null for a null spec or one without a slash, and throws when the name part holds
     * another slash. Example: Task1/Tic1 is passed to the proxy, Tic1 alone yields null, and
     * Task1/a/b throws.
     */
    private Map<String, Object> getTicketAttributes(String ticSpec) throws Exception {
        if (ticSpec == null) {
            return null;
        }
        int idx = ticSpec.indexOf('/');
        if (idx < 0) {
            return null;
        }
        String ticNam = ticSpec.substring(idx + 1);
        if (ticNam.indexOf('/') > 0) {
            throw new Exception("Unsupported character(/) found in TicketName: " + ticNam);
        }
        return iTicketProxy.getTicketAttributes(ticSpec);
    }

    /**
     * Applies the same spec checks as getTicketAttributes, then loads the stored ticket.
     */
    private AT_TTicket getTicket(String ticSpec) throws Exception {
        if (ticSpec == null) {
            return null;
        }
        int idx = ticSpec.indexOf('/');
        if (idx < 0) {
            return null;
        }
        String ticNam = ticSpec.substring(idx + 1);
        if (ticNam.indexOf('/') > 0) {
            throw new Exception("Unsupported character(/) found in TicketName: " + ticNam);
        }
        return iTicketProxy.Load(ticSpec);
    }

    private static String TicName2GlobalName(String ticSpec) {
        if (ticSpec.startsWith("jft") == false) {
            return ticSpec;
        }
        String nam = ShortTicketName(ticSpec);
        String tsk = TaskNameFromTicketName(ticSpec);
        return tsk + "/" + nam;
    }

    /**
     * Takes the text after the last slash, and a trailing slash is kept: Task1/Tic1/ searches back
     * from index 9, finds the slash at 5 and gives Tic1/. With no slash the whole name is
     * returned.
     */
    private static String ShortTicketName(String ticketName) {
        int idx = -1;
        if (ticketName.endsWith("/")) {
            idx = ticketName.lastIndexOf('/', ticketName.length() - 2);
        } else {
            idx = LastSlash(ticketName);
        }
        String retval = ticketName;
        if (idx != -1) {
            retval = ticketName.substring(idx + 1);
        }
        return retval;
    }

    private static String TaskNameFromTicketName(String ticketName) {
        int idx1 = 0;
        if (ticketName.startsWith("/")) {
            idx1 = 1;
        } else if (ticketName.startsWith(sJFTicketPrefix)) {
            idx1 = 1 + NextSlash(ticketName, sJFTicketPrefix.length());
        } else if (ticketName.startsWith(sJFTTicketPrefix)) {
            idx1 = 1 + NextSlash(ticketName, sJFTTicketPrefix.length());
        }
        int idx2 = NextSlash(ticketName, idx1);
        return ticketName.substring(idx1, idx2);
    }

    /**
     * A slash that starts a /> sequence is skipped by searching again in the text before it.
     */
    private static int LastSlash(String s) {
        int idx = s.lastIndexOf('/');
        if ((idx >= 0) && (idx < s.length() - 1) && (s.charAt(idx + 1) == '>')) { // '/>'
                                                                                  // sequence
            idx = LastSlash(s.substring(0, idx));
        }
        return idx;
    }

    /**
     * Works like LastSlash but searches forward from fr, skipping each slash followed by >.
     */
    private static int NextSlash(String s, int fr) {
        int idx = s.indexOf('/', fr);
        if ((idx >= 0) && (idx < s.length() - 1) && (s.charAt(idx + 1) == '>')) { // '/>'
                                                                                  // sequence
            idx = NextSlash(s, idx + 1);
        }
        return idx;
    }
}// end of class
