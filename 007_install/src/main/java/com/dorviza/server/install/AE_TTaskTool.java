/*
 * Applies the commands of an install-script element to a configuration store and a ticket store.
 * Process walks the element's children, logging "echo" text and handing each "cmd" element to
 * ProcessCmd. ProcessCmd picks a handler by the "nam" attribute; each handler adds or removes task
 * instances, per-host implementations or resource name entries. Handlers take arguments parsed
 * from the element through AE_TUtl and write keys under /Tasks/Instances/<name> or /Resources/...
 * through the CFS proxy, and addtask also saves or deletes a default ticket. Many reads and
 * deletes swallow failures, so acting on absent keys is not an error.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds only the three collaborators given at construction, so one instance can run any number of
 * commands in sequence.
 */
class AE_TTaskTool {
    private static final Logger sLogger = LoggerFactory.getLogger(AE_TTaskTool.class);
    /**
     * Resolves %...% placeholders such as %HOSTNAME% and is passed to AE_TUtl when arguments are
     * parsed.
     */
    private AE_TEnvHandler iEnvHandler;
    private CFS_TProxy iCFSProxy;
    private AT_TProxy iTicketProxy;

    AE_TTaskTool(AE_TEnvHandler envHandler, CFS_TProxy cfsProxy, AT_TProxy ticketProxy) {
        this.iEnvHandler = envHandler;
        this.iCFSProxy = cfsProxy;
        this.iTicketProxy = ticketProxy;
    }

    /**
     * Only direct children are visited; text and comment nodes and element names other than echo
     * and cmd are skipped without error. The result is always 0, and ProcessCmd's result is not
     * used.
     */
    int Process(Element el) throws Exception {
        int retval = 0;
        for (Node nod = el.getFirstChild(); nod != null; nod = nod.getNextSibling()) {
            if (nod.getNodeType() == Node.ELEMENT_NODE) {
                Element elm = (Element)nod;
                String nam = elm.getNodeName();
                if ("echo".equals(nam)) {
                    sLogger.info(AE_TUtl.GetElText(elm));
                }
                else if ("cmd".equals(nam)) {
                    this.ProcessCmd(elm);
                }
            }
        }
        return retval;
    }

    /**
     * A DOM getAttribute on a missing attribute yields an empty string, so the length check turns
     * an absent "nam" into an exception. Addtask collects its arguments through TAddTaskArgs so
     * that repeated localization arguments build a list; the other commands get a plain string
     * table.
     */
    private int ProcessCmd(Element el) throws Exception {
        int retval = 0;
        String cmd = el.getAttribute("nam");
        if (cmd == null || cmd.length() <= 0) {
            throw new Exception("Problem in tasktool element: no cmd specified.");
        }
        if ("addtask".equals(cmd)) {
            TAddTaskArgs obs = new TAddTaskArgs();
            AE_TUtl.ParseArgs(el, obs, this.iEnvHandler);
            retval = this.DoAddTask(obs.getResult());
        }
        else if ("remtask".equals(cmd)) {
            retval = this.DoRemTask(AE_TUtl.ParseArgs(el, this.iEnvHandler));
        }
        else if ("addimpl".equals(cmd)) {
            retval = this.DoAddImpl(AE_TUtl.ParseArgs(el, this.iEnvHandler));
        }
        else if ("remimpl".equals(cmd)) {
            retval = this.DoRemImpl(AE_TUtl.ParseArgs(el, this.iEnvHandler));
        }
        else if ("addtnameset".equals(cmd)) {
            retval = this.DoAddTNameSet(AE_TUtl.ParseArgs(el, this.iEnvHandler));
        }
        else if ("addtname".equals(cmd)) {
            retval = this.DoAddTName(AE_TUtl.ParseArgs(el, this.iEnvHandler));
        }
        else if ("remtname".equals(cmd)) {
            retval = this.DoRemTName(AE_TUtl.ParseArgs(el, this.iEnvHandler));
        }
        else {
            throw new Exception("Not implemented: " + cmd);
        }
        return retval;
    }

    /**
     * Deletes the whole instance subtree; any delete failure is ignored, so removing a task that
     * does not exist still succeeds. Only a missing name throws.
     */
    private int DoRemTask(Hashtable<String, String> args) throws Exception {
        int retval = 0;
        String name = args.get("name");
        if (name == null) {
            throw new Exception("Problem in remtask: no name specified.");
        }
        try {
            this.iCFSProxy.Delete("/Tasks/Instances/" + name);
        }
        catch (Throwable t) {
            // empty catch block
        }
        return retval;
    }

    private int DoRemImpl(Hashtable<String, String> args) throws Exception {
        String key;
        int retval = 0;
        String name = args.get("name");
        if (name == null) {
            throw new Exception("Problem in remimpl: no name specified.");
        }
        if ("*".equals(name)) {
            throw new Exception("remimpl name==* not yet supported.");
        }
        String host = args.get("host");
        boolean noHostSpecd = host == null;
        if (noHostSpecd) {
            host = "@localhost";
        }
        String key2 = "/Tasks/Instances/" + name + "/Hosts/" + host;
        try {
            this.iCFSProxy.Delete(key2);
        }
        catch (Throwable bKey) {
            // empty catch block
        }
        // Suffixes :2 to :5 are tried one by one, each failure ignored; entries numbered :6 or
        // higher are left in place.
        String bKey2 = key2 + ":";
        for (int i = 2; i <= 5; ++i) {
            try {
                this.iCFSProxy.Delete(bKey2 + i);
                continue;
            }
            catch (Throwable throwable) {}
        }
        // Only when no host was given is the entry under the resolved machine name also removed.
        if (noHostSpecd) {
            host = this.iEnvHandler.Resolve("%HOSTNAME%");
            key = "/Tasks/Instances/" + name + "/Hosts/" + host;
            try {
                this.iCFSProxy.Delete(key);
            }
            catch (Throwable throwable) {}
        }
        return retval;
    }

    /**
     * Handles the ticket first, then builds the task tree from the arguments, carries over
     * existing Hosts and Notification data from the store, writes the tree, and finally creates
     * localization branches. Example: without outdated but with a ticket, the ticket is saved as
     * <name>/Default before any config key is written.
     */
    private int DoAddTask(Hashtable<String, Object> args) throws Exception {
        int retval = 0;
        String name = (String)args.get("name");
        if (name == null) {
            throw new Exception("Problem in addtask: no name specified.");
        }
        // With "outdated" absent, an optional ticket is loaded and saved; a save failure is
        // tolerated only for deprecated or soon-outdated tasks, which then return before the
        // config store is touched. With "outdated" present, the default ticket is deleted and
        // failure ignored.
        if (args.get("outdated") == null) {
            String tic = (String)args.get("ticket");
            if (tic != null) {
                if (tic.startsWith("file://")) {
                    throw new Exception("file protocol not yet supported for addtask-ticket");
                }
                AT_TTicket tck = AE_TUtl.LoadTicket(this.iEnvHandler, tic);
                try {
                    this.iTicketProxy.Save(name + "/Default", tck);
                }
                catch (Throwable t) {
                    if (args.get("deprecated") != null || args.get("soonoutdated") != null) {
                        return retval;
                    }
                    throw t;
                }
            }
        } else {
            try {
                this.iTicketProxy.Delete(name + "/Default");
            }
            catch (Throwable t) {
                // empty catch block
            }
        }
        BG_TTree task = this.Args2Task(args);
        String key = "/Tasks/Instances/" + name;
        // For active tasks the existing Hosts subtree is copied into the new tree, so
        // implementations added by addimpl are written back with it; a missing Hosts key is
        // ignored. Deprecated or soon-outdated tasks have their Hosts key deleted instead.
        if (args.get("deprecated") == null && args.get("soonoutdated") == null) {
                try {
                    BG_TTree implementations = (BG_TTree)this.iCFSProxy.Get(key + "/Hosts");
                    task.Add("Hosts", implementations);
                }
                catch (Throwable t) {
                    // empty catch block
                }
        }
        else {
            try {
                this.iCFSProxy.Delete(key + "/Hosts");
            }
            catch (Throwable en) {
                // empty catch block
            }
        }
        // The stored Notification list is read back and wrapped in a tree so it goes out with the
        // new task data; absence or a failed read leaves it out.
        try {
            BG_TList notifications = (BG_TList)this.iCFSProxy.Get(key + "/Notification");
            task.Add("Notification", new BG_TTree(notifications));
        }
        catch (Throwable en) {
            // empty catch block
        }
        this.iCFSProxy.SetAt(key, task);
        // The Localization child exists only when localization arguments were given; each entry
        // becomes a branch under /Resources/Localization/tm/.
        BG_TTree localization = task.GetChild("Localization");
        if (localization != null) {
            BG_TList lst = (BG_TList)localization.GetData();
            Enumeration en = lst.elements();
            while (en.hasMoreElements()) {
                this.iCFSProxy.BranchAt("/Resources/Localization/tm/" + (String)en.nextElement());
            }
        }
        return retval;
    }

    /**
     * Maps addtask arguments onto a task tree. Flags are tested by presence, not value: any
     * "hidden" gives Visible=false and any "norelaunch" gives Relaunchable=false, while Visible
     * and Relaunchable are always written. Notifiable and ReportGenerator appear only when their
     * flag is present.
     */
    private BG_TTree Args2Task(Hashtable<String, Object> args) {
        int i;
        BG_TTree excluded;
        String[] fmts;
        String v;
        BG_TTree task = new BG_TTree(20);
        task.Add("Visible", new BG_TTree(args.containsKey("hidden") ? Boolean.FALSE : Boolean.TRUE));
        if (args.containsKey("notifiable")) {
            task.Add("Notifiable", new BG_TTree(Boolean.TRUE));
        }
        if (args.containsKey("reportgenerator")) {
            task.Add("ReportGenerator", new BG_TTree(Boolean.TRUE));
        }
        task.Add("Relaunchable", new BG_TTree(args.containsKey("norelaunch") ? Boolean.FALSE : Boolean.TRUE));
        String v2 = (String)args.get("device");
        if (v2 != null) {
            task.Add("DeviceClass", new BG_TTree(v2));
        }
        // The three queue names fall back to CPU_LIGHT, CPU_HEAVY and CPU when not given, so every
        // task tree carries all three.
        if ((v = (String)args.get("light-queue")) == null) {
            v = "CPU_LIGHT";
        }
        task.Add("LightQueue", new BG_TTree(v));
        if ((v = (String)args.get("heavy-queue")) == null) {
            v = "CPU_HEAVY";
        }
        task.Add("HeavyQueue", new BG_TTree(v));
        if ((v = (String)args.get("queue")) == null) {
            v = "CPU";
        }
        task.Add("Queue", new BG_TTree(v));
        v2 = (String)args.get("panel");
        if (v2 != null) {
            task.Add("OptionPanel", new BG_TTree(v2));
        }
        if ((v2 = (String)args.get("icon")) != null) {
            task.Add("Icon", new BG_TTree(v2));
        }
        if ((v2 = (String)args.get("license")) != null) {
            task.Add("License", new BG_TTree(v2));
        }
        // Group and execclass values are stored lower-cased, e.g. group=Prepress gives TaskClass
        // "prepress".
        if ((v2 = (String)args.get("group")) != null) {
            task.Add("TaskClass", new BG_TTree(v2.toLowerCase()));
        }
        // The vector is attached before it is filled; entries are the comma-separated pieces in
        // order, e.g. "a,b" gives [a, b].
        if ((v = (String)args.get("wfparams")) != null) {
            int j;
            String[] wfps = v.split(",");
            Vector<String> arr = new Vector<String>(1 + wfps.length);
            task.Add("WorkflowParameters", new BG_TTree(arr));
            for (j = 0; j < wfps.length; ++j) {
                arr.addElement(wfps[j]);
            }
        }
        // Deprecated always carries a Repl value, even an empty one; SoonOutdated and Classic get
        // Repl only when their value is non-empty, otherwise an empty subtree marks them.
        if ((v2 = (String)args.get("deprecated")) != null) {
            BG_TTree depr = new BG_TTree();
            depr.Add("Repl", new BG_TTree(v2));
            task.Add("Deprecated", depr);
        }
        if ((v2 = (String)args.get("soonoutdated")) != null) {
            BG_TTree depr = new BG_TTree();
            if (v2.length() > 0) {
                depr.Add("Repl", new BG_TTree(v2));
            }
            task.Add("SoonOutdated", depr);
        }
        if ((v2 = (String)args.get("classic")) != null) {
            BG_TTree depr = new BG_TTree();
            if (v2.length() > 0) {
                depr.Add("Repl", new BG_TTree(v2));
            }
            task.Add("Classic", depr);
        }
        if ((v2 = (String)args.get("execclass")) != null) {
            task.Add("ExecClass", new BG_TTree(v2.toLowerCase()));
        }
        // Outdated is stored as an empty subtree; only its presence matters here.
        if ((v2 = (String)args.get("outdated")) != null) {
            task.Add("Outdated", new BG_TTree());
        }
        // Input formats are filtered: a leading "+" forces inclusion with the sign stripped,
        // otherwise entries starting with "GR" or equal to "STA" or "BG_PLA" are dropped. Example
        // "+GRX,PDF,GRY,STA" gives [GRX, PDF].
        if ((v2 = (String)args.get("inputs")) != null) {
            BG_TList formats = new BG_TList();
            fmts = v2.split(",");
            for (i = 0; i < fmts.length; ++i) {
                if (fmts[i].startsWith("+")) {
                    formats.addElement(fmts[i].substring(1));
                    continue;
                }
                if (fmts[i].startsWith("GR") || fmts[i].equals("STA") || fmts[i].equals("BG_PLA")) continue;
                formats.addElement(fmts[i]);
            }
            task.Add("InputFormats", new BG_TTree(formats));
        }
        if ((v2 = (String)args.get("outputs")) != null) {
            BG_TList formats = new BG_TList();
            fmts = v2.split(",");
            for (i = 0; i < fmts.length; ++i) {
                formats.addElement(fmts[i]);
            }
            task.Add("OutputFormats", new BG_TTree(formats));
        }
        // Hot folders are not a top-level field; they are nested as Excluded/HotFolders.
        if ((v2 = (String)args.get("hotfolders")) != null) {
            BG_TList formats = new BG_TList();
            fmts = v2.split(",");
            for (i = 0; i < fmts.length; ++i) {
                formats.addElement(fmts[i]);
            }
            excluded = new BG_TTree();
            excluded.Add("HotFolders", new BG_TTree(formats));
            task.Add("Excluded", excluded);
        }
        if ((v2 = (String)args.get("outputfolder")) != null) {
            task.Add("DefaultOutputFolder", new BG_TTree(v2));
        }
        if ((v2 = (String)args.get("outputname")) != null) {
            task.Add("DefaultOutputName", new BG_TTree(v2));
        }
        // This value is the BG_TList built by TAddTaskArgs, not a string like the other arguments.
        BG_TList lst = (BG_TList)args.get("localization");
        if (lst != null) {
            task.Add("Localization", new BG_TTree(lst));
        }
        return task;
    }

    private int DoAddImpl(Hashtable<String, String> args) throws Exception {
        int retval = 0;
        String name = args.get("name");
        String server = args.get("server");
        String tpiS = args.get("tpi");
        String host = args.get("host");
        if (host == null) {
            host = "@localhost";
        }
        if (name == null) {
            throw new Exception("Problem in addimpl: no name specified.");
        }
        if (server == null) {
            throw new Exception("Problem in addimpl: no server specified.");
        }
        BG_TUInt32 tpi = new BG_TUInt32(tpiS != null ? (long)Integer.parseInt(tpiS) : 1L);
        String key0 = "/Tasks/Instances/" + name;
        try {
            this.iCFSProxy.Get(key0);
        }
        catch (Throwable t) {
            return retval;
        }
        String key = key0 + "/Hosts/";
        String key2 = key + host;
        AE_TUtl.EnsureParentKeys(this.iCFSProxy, key, 2);
        BG_TList hosts = this.iCFSProxy.KeysAt(key);
        // An entry keyed by the resolved machine name is deleted along with its :2 variant; a
        // failure on the base delete propagates, one on :2 is ignored. The key list is re-read so
        // the checks below no longer see them.
        String prevRegHost = this.iEnvHandler.Resolve("%HOSTNAME%");
        if (hosts.indexOf2(prevRegHost) >= 0) {
            this.iCFSProxy.Delete(key + prevRegHost);
            try {
                this.iCFSProxy.Delete(key + prevRegHost + ":2");
            }
            catch (Throwable throwable) {
                // empty catch block
            }
            hosts = this.iCFSProxy.KeysAt(key);
        }
        // When indexOf2 reports no match for the host, a new entry is created under the bare host
        // name.
        if (hosts.indexOf2(host) < 0) {
            this.iCFSProxy.BranchAt(key2);
            this.iCFSProxy.SetAt(key2 + "/Server", server);
            this.iCFSProxy.SetAt(key2 + "/TasksPerInstance", tpi);
        } else {
            // For a host already present, entries whose part before ':' (char code 58) matches the
            // host case-insensitively and whose Server equals the given server only get
            // TasksPerInstance updated, then the method returns. Any failure during the scan ends
            // it and falls through to adding a new entry.
            try {
                int idx;
                String rserver;
                Enumeration en = hosts.elements();
                while (en.hasMoreElements()) {
                    String h1 = (String)en.nextElement();
                    idx = h1.indexOf(58);
                    String h2 = idx > 0 ? h1.substring(0, idx) : h1;
                    if (!h2.equalsIgnoreCase(host) || !server.equals(rserver = (String)this.iCFSProxy.Get(key + h1 + "/Server"))) continue;
                    this.iCFSProxy.SetAt(key + h1 + "/TasksPerInstance", tpi);
                    return retval;
                }
            }
            catch (Throwable en) {
                // empty catch block
            }
            // Otherwise the first unused suffix from :2 upward is taken, e.g. keys [@localhost,
            // @localhost:2] give @localhost:3, so the same host can hold several servers.
            int ok1 = 0;
            int i = 2;
            while (ok1 <= 0) {
                String mhost = host + ":" + i;
                if (hosts.indexOf2(mhost) >= 0) {
                    ++i;
                    continue;
                }
                key2 = key + mhost;
                this.iCFSProxy.BranchAt(key2);
                this.iCFSProxy.SetAt(key2 + "/Server", server);
                this.iCFSProxy.SetAt(key2 + "/TasksPerInstance", tpi);
                ok1 = 1;
            }
        }
        return retval;
    }

    /**
     * Every argument goes through Resolve, then the resource string is stored at
     * /Resources/<prog>/<tree>/<set>; missing arguments are not checked here.
     */
    private int DoAddTNameSet(Hashtable<String, String> args) throws Exception {
        int retval = 0;
        String prog = this.iEnvHandler.Resolve(args.get("prog"));
        String tree = this.iEnvHandler.Resolve(args.get("tree"));
        String set = this.iEnvHandler.Resolve(args.get("set"));
        String resource = this.iEnvHandler.Resolve(args.get("resource"));
        String key = "/Resources/" + prog + "/" + tree + "/";
        AE_TUtl.EnsureParentKeys(this.iCFSProxy, key, 1);
        this.iCFSProxy.SetAt(key + set, resource);
        return retval;
    }

    /**
     * Writes one name-template entry as separate keys under /Resources/<resource>/<template>/;
     * resource is resolved but template is used verbatim. Type defaults to Name and Category to
     * misc.
     */
    private int DoAddTName(Hashtable<String, String> args) throws Exception {
        int retval = 0;
        Object val = null;
        String resource = this.iEnvHandler.Resolve(args.get("resource"));
        String template = args.get("template");
        String key = "/Resources/" + resource + "/" + template + "/";
        AE_TUtl.EnsureParentKeys(this.iCFSProxy, key, 1);
        String v = args.get("type");
        if (v == null) {
            v = "Name";
        }
        this.iCFSProxy.SetAt(key + "Type", v);
        if ((v = args.get("typeui")) != null) {
            this.iCFSProxy.SetAt(key + "TypeUI", v);
        }
        // Format strings use "@" in place of "%", so "@NAME@" is stored as "%NAME%".
        if ((v = args.get("format")) != null) {
            this.iCFSProxy.SetAt(key + "Format", v.replaceAll("@", "%"));
        }
        if ((v = args.get("category")) == null) {
            v = "misc";
        }
        // A category of "hidden" means no Category key is written at all.
        if (!"hidden".equals(v)) {
            this.iCFSProxy.SetAt(key + "Category", v);
        }
        if ((v = args.get("description")) != null) {
            this.iCFSProxy.SetAt(key + "Description", v);
        }
        if ((v = args.get("userdescription")) != null) {
            this.iCFSProxy.SetAt(key + "UserDescription", v);
        }
        if ((v = args.get("visibility")) != null) {
            this.iCFSProxy.SetAt(key + "Visibility", v);
        }
        if ((v = args.get("elem")) != null) {
            this.iCFSProxy.SetAt(key + "Elem", v);
        }
        if ((v = args.get("extract")) != null) {
            this.iCFSProxy.SetAt(key + "Extract", v);
        }
        if ((v = args.get("regex")) != null) {
            this.iCFSProxy.SetAt(key + "RegEx", v);
        }
        if ((v = args.get("locfile")) != null) {
            this.iCFSProxy.SetAt(key + "LocalizationFile", v);
        }
        if ((v = args.get("info")) != null) {
            this.iCFSProxy.SetAt(key + "Info", v);
        }
        if ((v = args.get("userinfo")) != null) {
            this.iCFSProxy.SetAt(key + "UserInfo", v);
        }
        // Server-backed entries need both server and method; with server but no method, the server
        // value and all of host, cached, P1..P4, definition and dependencies are skipped.
        if ((v = args.get("server")) != null) {
            String meth = args.get("method");
            if (meth != null) {
                this.iCFSProxy.SetAt(key + "Server", v);
                this.iCFSProxy.SetAt(key + "Method", meth);
                v = this.iEnvHandler.Resolve(args.get("host"));
                if (v != null) {
                    this.iCFSProxy.SetAt(key + "Host", v);
                }
                if (args.containsKey("cached")) {
                    this.iCFSProxy.SetAt(key + "Cached", Boolean.TRUE);
                }
                // The bound i < 5 covers parameters P1 through P4 only.
                for (int i = 1; i < 5; ++i) {
                    String param = "P" + i;
                    v = args.get(param);
                    if (v == null) continue;
                    // Parameter text is read as one serialized object from its human-readable
                    // form, so a P value is stored as a typed value rather than a string.
                    BG_THumanReadableInputStream bgIn = new BG_THumanReadableInputStream(new StringReader(v));
                    val = bgIn.ReadObject();
                    this.iCFSProxy.SetAt(key + param, val);
                }
                if ((v = args.get("definition")) != null) {
                    BG_THumanReadableInputStream bgIn = new BG_THumanReadableInputStream(new StringReader(v));
                    val = bgIn.ReadObject();
                    this.iCFSProxy.SetAt(key + "Definition", val);
                }
                if ((v = args.get("dependencies")) != null) {
                    BG_THumanReadableInputStream bgIn = new BG_THumanReadableInputStream(new StringReader(v));
                    val = bgIn.ReadObject();
                    this.iCFSProxy.SetAt(key + "Dependencies", val);
                }
            }
        }
        // value, strvalue and envvalue all write the same Value key in that order, so when several
        // are given the later one wins: envvalue over strvalue over value.
        if ((v = args.get("value")) != null) {
            BG_THumanReadableInputStream bgIn = new BG_THumanReadableInputStream(new StringReader(v));
            val = bgIn.ReadObject();
            this.iCFSProxy.SetAt(key + "Value", val);
        }
        if ((v = args.get("strvalue")) != null) {
            this.iCFSProxy.SetAt(key + "Value", v);
        }
        // A value that Resolve returns unchanged, returns as null, or fails on is stored as an
        // empty string, e.g. an unknown placeholder comes back as itself and yields "".
        if ((v = args.get("envvalue")) != null) {
            val = null;
            try {
                val = this.iEnvHandler.Resolve(v);
                if (val != null && val.equals(v)) {
                    val = null;
                }
            }
            catch (Throwable t) {
                // empty catch block
            }
            if (val == null) {
                val = "";
            }
            this.iCFSProxy.SetAt(key + "Value", val);
        }
        return retval;
    }

    /**
     * Template "*" deletes the whole resource subtree, any other template only its own entry;
     * delete failures are ignored. After "*" without the rmset flag, the resource key is set up
     * again through EnsureParentKeys.
     */
    private int DoRemTName(Hashtable<String, String> args) throws Exception {
        int retval = 0;
        String resource = this.iEnvHandler.Resolve(args.get("resource"));
        String template = args.get("template");
        boolean rmset = args.containsKey("rmset");
        String key = "/Resources/" + resource;
        boolean all = "*".equals(template);
        if (!all) {
            key = key + "/" + template;
        }
        try {
            this.iCFSProxy.Delete(key);
        }
        catch (Throwable throwable) {
            // empty catch block
        }
        if (all && !rmset) {
            AE_TUtl.EnsureParentKeys(this.iCFSProxy, "/Resources/" + resource + "/", 1);
        }
        return retval;
    }

    /**
     * Collects parsed addtask arguments as key/value pairs passed to accept: most keys keep the
     * last value, but repeated localization values build a BG_TList, e.g. localization=a then
     * localization=b gives [a, b].
     */
    private static class TAddTaskArgs
    implements Consumer<String[]> {
        private Hashtable<String, Object> iRetval = new Hashtable<String, Object>(10);

        TAddTaskArgs() {
        }

        @Override
        public void accept(String[] keyVal) {
            Object val = keyVal[1];
            if ("localization".equals(keyVal[0])) {
                // The list already stored for localization is reused and extended, so a new list
                // is created only on the first occurrence.
                val = (BG_TList)this.iRetval.get("localization");
                if (val == null) {
                    val = new BG_TList();
                }
                ((BG_TList)val).addElement(keyVal[1]);
            }
            this.iRetval.put(keyVal[0], val);
        }

        Hashtable<String, Object> getResult() {
            return this.iRetval;
        }
    }
}
