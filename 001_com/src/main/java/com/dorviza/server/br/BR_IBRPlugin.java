/*
 * Base class for plugins that read the server's configuration tree and turn configured resources
 * into URLs. Callers inject the settings through the public setters before any protected helper
 * runs. FetchCFSTree takes the tree from the context table under "CFSTree", or else deserializes
 * it from CFS/Config.db under the data root. The resource helpers pick the last child under
 * "Resources" whose name starts with a key, read its "RootDirectory" entry into a BG_TURL, and
 * fall back to an environment variable when no URL results. The "Databases" and "AEResources"
 * elements of the resource configuration are parsed into database descriptors and a per-resource
 * setup table.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TLink;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

abstract class BR_IBRPlugin
{
    /**
     * Key in the context table under which a caller can supply a preloaded configuration tree, so
     * that FetchCFSTree does not read the file.
     */
    public static final String sCtxCFSTree   = "CFSTree";
    public static final String sReport   = "Report";
    public static final String sError    = "Error";
    public static final String sException= "Exception";
    /**
     * Key of the resource element whose "db" children getResourceDatabases lists.
     */
    public static final String sDatabases= "Databases";
    private String iName;
    private Element iConfig;
    /**
     * Resource configuration elements by name; the shown code reads the "Databases" and
     * "AEResources" entries.
     */
    private Hashtable<String, Element> iConfigResources;
    private BR_IJDBCDriverHandler iJDBCDriverHandler;
    private String iLocalHostName;
    private File iDataRoot;
    private Hashtable iContext;

    public void setName(String aVal)
    {
        iName = aVal;
    }
    protected String getName()
    {
        return iName;
    }

    protected void setLocalHostName(String aVal)
    {
        iLocalHostName = aVal;
    }
    /**
     * Resolves the host name lazily and caches it. If the lookup throws, the trace is printed and
     * null is returned, and the next call tries again because the field is still null.
     */
    protected String getLocalHostName()
    {
        if(iLocalHostName == null)
        {
            try
            {
                iLocalHostName = BR_TUtl.getLocalHostName();
            }
            catch(Throwable t)
            {
                t.printStackTrace();
            }
        }
        return iLocalHostName;
    }
    /**
     * Returns false for "localhost" in any letter case, checked both on the raw name and on the
     * result of BR_TUtl.HostWithoutInstance. Otherwise the canonical name is compared with
     * getLocalHostName. When BR_TUtl.CanoniHost returns null, the host counts as remote.
     */
    protected boolean isRemoteHost(String aHostName)
    {
        boolean ret = true;
        if("localhost".equalsIgnoreCase(aHostName))
        {
            ret = false;
        }
        else
        {
            String h = BR_TUtl.HostWithoutInstance(aHostName);
            if("localhost".equalsIgnoreCase(h))
            {
                ret = false;
            }
            else
            {
                String canoniHost = BR_TUtl.CanoniHost(h);
                if(canoniHost != null)
                {
                    ret = !canoniHost.equals(getLocalHostName());
                }
            }
        }
        return ret;
    }

    public void setConfig(Element aVal)
    {
        iConfig = aVal;
    }
    protected Element getConfig()
    {
        return iConfig;
    }

    public void setConfigResources(Hashtable<String, Element> aVal)
    {
        iConfigResources = aVal;
    }
    protected Hashtable<String, Element> getConfigResources()
    {
        return iConfigResources;
    }

    public void setJDBCDriverHandler(BR_IJDBCDriverHandler aVal)
    {
        iJDBCDriverHandler = aVal;
    }
    protected BR_IJDBCDriverHandler getJDBCDriverHandler()
    {
        return iJDBCDriverHandler;
    }

    public void setContext(Hashtable aVal)
    {
        iContext = aVal;
    }
    protected Hashtable getContext()
    {
        return iContext;
    }

    public void setDATAROOT(File aVal)
    {
        iDataRoot = aVal;
    }
    protected File getDATAROOT()
    {
        return iDataRoot;
    }

    /**
     * Fails with an exception rather than returning a path that does not exist. If no data root is
     * set, the File constructor treats "CFS" as relative to the working directory.
     */
    protected File CalcConfigDbFile() throws Exception
    {
        File dataroot = getDATAROOT();

        // Find the CFS folder.
        File cfs = new File(dataroot, "CFS");
        File fDb = new File(cfs, "Config.db");
        if(!fDb.exists())
        {
            throw new Exception("Could not find file " + fDb);
        }
        return fDb;
    }

    protected BG_TTree ReadCFSTree() throws Exception
    {
        BG_TTree cfsTree;
        cfsTree = ReadTreeFromFile(CalcConfigDbFile());
        return cfsTree;
    }

    /**
     * A tree in the context takes priority. Without one, the file is read again on every call, and
     * the tree that was read is not stored back into the context.
     */
    protected BG_TTree FetchCFSTree() throws Exception
    {
        BG_TTree cfsTree = null;
        if(iContext != null)
        {
            cfsTree = (BG_TTree) iContext.get(sCtxCFSTree);
        }
        if (cfsTree == null)
        {
            cfsTree = ReadCFSTree();
        }
        return cfsTree;
    }

    /**
     * Throws ClassCastException if the stream's first object is not a BG_TTree. Read errors
     * propagate to the caller.
     */
    protected BG_TTree ReadTreeFromFile(File aFile) throws Exception
    {
        BG_TTree ret = null;
        FileInputStream fis = null;
        BG_TInputStream is = null;
        try
        {
            fis = new FileInputStream(aFile);
            BufferedInputStream bs = new BufferedInputStream(fis);
            is = new BG_TInputStream(bs);
            ret = (BG_TTree)is.ReadObject();
        }
        finally
        {
            // Only the file stream is closed, and any failure to close is swallowed so it cannot
            // replace an exception thrown by the read.
            if(fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (Throwable t)
                {
                    // Ignore
                }
            }
        }
        return ret;
    }

    /**
     * One "db" entry of the Databases resource: its desc text, its key text and whether it is
     * enabled.
     */
    protected static class TDBDesc
    {
        String iDesc;
        String iKey;
        boolean iEnabled;
    }

    /**
     * Returns null when no resource configuration was injected. Otherwise the table must contain a
     * Databases element, because ExtractDBs dereferences it directly.
     */
    protected ArrayList<TDBDesc> getResourceDatabases()
    {
        ArrayList<TDBDesc> ret = null;
        if(iConfigResources != null)
        {
            ret = new ArrayList<TDBDesc>(10);
            Element r = iConfigResources.get(sDatabases);
            ExtractDBs(ret, r);
        }
        return ret;
    }

    /**
     * Walks only the direct children, so text nodes, comments, other element names and deeper
     * nested "db" elements are skipped.
     */
    private void ExtractDBs(ArrayList<TDBDesc> arrayList, Element aE)
    {
        Node n = aE.getFirstChild();
        while(n != null)
        {
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                Element e = (Element) n;
                String name = e.getNodeName();
                if (name.equals("db"))
                {
                    ExtractDB(arrayList, e);
                }
            }
            n = n.getNextSibling();
        }
    }

    private void ExtractDB(ArrayList<TDBDesc> aA, Element aE)
    {
        TDBDesc db = new TDBDesc();
        db.iDesc = BR_TUtl.GetTextOfChild(aE, "desc");
        db.iKey = BR_TUtl.GetTextOfChild(aE, "key");
        // Enabled only when the child text is exactly "1". Values such as "true", "01" or a
        // missing child all give false.
        db.iEnabled = "1".equals(BR_TUtl.GetTextOfChild(aE, "enabled"));
        aA.add(db);
    }

    /**
     * Returns the first descriptor in list order whose desc equals aDesc, or null. aDesc must not
     * be null, and descriptors with a null desc never match.
     */
    protected TDBDesc findByDesc(ArrayList<TDBDesc> aArrayList, String aDesc)
    {
        TDBDesc ret = null;
        Iterator<TDBDesc> it = aArrayList.iterator();
        while(it.hasNext() && ret == null)
        {
            TDBDesc desc = it.next();
            if(aDesc.equals(desc.iDesc))
                ret = desc;
        }
        return ret;
    }

    /**
     * Scans the children of "Resources" from the end of the list and returns "Resources/" plus the
     * last name that starts with aResKey. Returns null when nothing matches.
     */
    private static String FetchResourceKeyHighestVersion(BG_TTree aCfsTree, String aResKey) throws Exception
    {
        String ret = null;
        BG_TTree iResources = aCfsTree.GetChild("Resources", 47);
        String[] cs = null;
        if(iResources != null)
            cs = iResources.GetChildrenList();
        if(cs != null)
        {
            for(int i = cs.length - 1; ret == null && i >= 0; i--)
            {
                if(cs[i].startsWith(aResKey))
                {
                    ret = "Resources" + Character.toString('/') + cs[i];
                }
            }
        }

        // Retries only when "ipldata" occurs after the first character. For example, "xipldata" is
        // retried as "xipl", but "ipldata" itself is not retried.
        if(ret == null && aResKey.indexOf("ipldata") > 0)
        {
            ret = FetchResourceKeyHighestVersion(aCfsTree, aResKey.replace("ipldata","ipl"));
        }

        return ret;
    }

    private static BG_TTree FetchResourceHighestVersion(BG_TTree aCfsTree, String aResKey) throws Exception
    {
        BG_TTree ret = null;
        String resKey = FetchResourceKeyHighestVersion(aCfsTree, aResKey);
        if(resKey != null)
            ret = aCfsTree.GetChild(resKey, 47);

        return ret;
    }

    /**
     * Uses the tree from FetchCFSTree and the local host name for resolving link-type root
     * directories.
     */
    protected BG_TURL FetchResourceURLHighestVersion(String aResKey, String aEnvKey) throws Exception
    {
        BG_TTree cfsTree = FetchCFSTree();
        return FetchResourceURLHighestVersion(cfsTree, aResKey, aEnvKey, getLocalHostName());
    }

    /**
     * When no resource or no usable root directory is found, the URL comes from an environment
     * variable instead. Returns null if that variable is also unset.
     */
    private static BG_TURL FetchResourceURLHighestVersion(BG_TTree aCfsTree, String aResKey, String aEnvKey, String aHost) throws Exception
    {
        BG_TURL ret = null;
        BG_TTree res = FetchResourceHighestVersion(aCfsTree, aResKey);
        if(res != null)
            ret = ResourceTree2URL(res, aHost);

        if(ret == null)
        {
            if(aEnvKey == null)
                aEnvKey = "010";
            // The variable name is the upper-cased resource key plus the suffix. For example, key
            // "ipl" with no suffix reads IPL010.
            aEnvKey = aResKey.toUpperCase() + aEnvKey;
            String env = System.getenv(aEnvKey);
            if(env != null)
            {
                ret = BG_TURL.LocalToBG_TURL(env);
            }
        }

        return ret;
    }

    /**
     * A RootDirectory stored as a BG_TURL is returned as is. A CFS_TLink whose options are a
     * String becomes a UNC path on aHost. Any other type, or a missing entry, gives null.
     */
    private static BG_TURL ResourceTree2URL(BG_TTree aRes, String aHost) throws Exception
    {
        BG_TURL ret = null;
        if(aRes != null)
        {
            Object rootDir = aRes.GetDataOfChild("RootDirectory", 47);
            if(rootDir != null)
            {
                if(rootDir instanceof BG_TURL)
                {
                    ret = (BG_TURL)rootDir;
                }
                else if(rootDir instanceof CFS_TLink)
                {
                    CFS_TLink link = (CFS_TLink)rootDir;
                    Object lOpts = link.getOptions();
                    String  lConfigFile = null;
                    if(lOpts != null && lOpts instanceof String)
                    {
                        String ss = (String)lOpts;
                        // For example, host "srv" with options "share\dir" gives \\srv\share\dir.
                        String lRootUrl = "\\\\" + aHost + "\\" + ss;
                        ret = BG_TURL.LocalToBG_TURL(lRootUrl);
                    }
                }
            }
        }

        return ret;
    }

    protected Hashtable<String, Vector> FetchResourcesSetup() throws Exception
    {
        BG_TTree cfsTree = FetchCFSTree();
        return FetchResourcesSetup(cfsTree, getLocalHostName());
    }
    /**
     * Builds a table keyed by each AEResource's "nam" text. Each value is a Vector of the resolved
     * key, the resource tree and its URL, in that order. A repeated name keeps only the last
     * entry. The resource configuration must contain "AEResources".
     */
    protected Hashtable<String, Vector> FetchResourcesSetup(BG_TTree aCfsTree, String aHost) throws Exception
    {
        Hashtable<String, Vector> ret = new Hashtable<String, Vector>(5);
        Element ae = iConfigResources.get("AEResources");
        for(Node n = ae.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                Element e = (Element) n;
                String eName = e.getNodeName();
                if(eName.equals("AEResource"))
                {
                    String name = BR_TUtl.GetTextOfChild(e, "nam");
                    String keyDesired = BR_TUtl.GetTextOfChild(e, "key");
                    String key = FetchResourceKeyHighestVersion(aCfsTree, keyDesired);
                    Vector info = new Vector(3);
                    BG_TTree res = aCfsTree.GetChild(key, 47);
                    BG_TURL resUrl = ResourceTree2URL(res, aHost);
                    info.add(key);
                    info.add(res);
                    info.add(resUrl);
                    ret.put(name, info);
                }
            }
        }
        return ret;
    }
}
