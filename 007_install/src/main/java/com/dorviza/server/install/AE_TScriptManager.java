/*
 * Runs install-time JavaScript on a pooled ScriptEngine and gives the scripts host helper objects.
 * The constructor registers a TAEMisc under "aemisc". InjectHostObject adds more named objects:
 * CFS and AT proxies are wrapped so scripts reach only the wrapper methods, and the CFS proxy also
 * goes to TAEMisc. Call setJSEngine and setXMLParser before the scripts that depend on them,
 * because EvalScript reads the current pool and TAEMisc state at call time. Each EvalScript builds
 * fresh bindings from a TEnvHandlerWrapper and the registered objects, evaluates the script, and
 * returns the engine to the pool.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TDefaultScriptEngineResourcePool;
import com.ralletor.bg.core.server.templatenames.T_TNashorn8ResourcePool;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.utl.dbase.RecordsFile;
import com.dorviza.server.serveradmin.server.Service;
import com.dorviza.server.br.BR_TDBIndexer;
import com.dorviza.utl.concur.U_TResourcePool;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class AE_TScriptManager {

    private static final Logger sLogger = LoggerFactory.getLogger(AE_TScriptManager.class);

    private AE_TEnvHandler iEnvHandler;
    private TAEMisc        iAEMisc;
    /**
     * EvalScript borrows one engine from this pool per call; setJSEngine replaces the pool object
     * as a whole.
     */
    private U_TResourcePool<ScriptEngine> iJSEngines;
    /**
     * Every entry is copied into each evaluation's bindings under its key; being a Hashtable, it
     * throws on a null name or value.
     */
    private Map<String,Object>             iKVPairs;

    AE_TScriptManager( AE_TEnvHandler envHandler ) {
        iEnvHandler = envHandler;
        iAEMisc     = new TAEMisc(envHandler);
        iJSEngines  = (U_TResourcePool) new T_TDefaultScriptEngineResourcePool("javascript",1,-1);
        iKVPairs    = new Hashtable<>(5);
        // Registered before any injection, so InjectHostObject with the name "aemisc" would
        // replace the helper that scripts see.
        iKVPairs.put("aemisc",iAEMisc);
    }

    /**
     * Replaces the pool only when the name is "nashorn8", in any letter case; any other name keeps
     * the current pool. Call it before EvalScript, which borrows from whichever pool is current.
     */
    void setJSEngine( String nam ) {
        if ( "nashorn8".equalsIgnoreCase(nam)) {
            iJSEngines = (U_TResourcePool) new T_TNashorn8ResourcePool(1, -1, T_TNashorn8ResourcePool.sOptionsStrict);
        }
    }

    /**
     * Stores obj under nam and replaces any earlier object with that name. A CFS proxy becomes a
     * TCFSProxyWrapper and is also passed to TAEMisc, whose CFS-based helpers need it. An AT proxy
     * becomes a TATProxyWrapper, and anything else is bound unchanged.
     */
    void InjectHostObject( String nam,Object obj ) {
        Object value=obj;
        if ( obj instanceof CFS_TProxy ) {
            value = new TCFSProxyWrapper((CFS_TProxy)obj);
            iAEMisc.setCFSProxy((CFS_TProxy)obj);
        } else if ( obj instanceof AT_TProxy ) {
            value = new TATProxyWrapper((AT_TProxy)obj);
        }
        iKVPairs.put(nam,value);
    }

    void setXMLParser( DocumentBuilder parser ) {
      iAEMisc.setXMLParser(parser);
    }

    /**
     * Only the exact, case-sensitive name "javascript" is accepted, whichever pool setJSEngine
     * chose. The envHandler argument, not the one from the constructor, backs the "variables"
     * binding, so each call can expose a different environment. Script exceptions reach the caller
     * after the engine has gone back to the pool.
     */
    Object EvalScript( String engineType,String script,AE_TEnvHandler envHandler ) throws Exception {

        if ( !"javascript".equals(engineType)) {
            throw new ScriptException("No script engine available for "+engineType);
        }

        Object retval         = null;
        U_TResourcePool.TResourceWrapper resourceWrapper = null;
        ScriptEngine jsEngine = null;

        try {
            resourceWrapper = iJSEngines.borrowResource();
            jsEngine = (ScriptEngine) resourceWrapper.getResource();
            // Prevents another thread that holds the same engine instance from evaluating on it
            // while these bindings are in use.
            synchronized (jsEngine) {
                // The bindings are created fresh on every call, so variables a script defines in
                // them do not carry over to the next evaluation.
                Bindings bindings = jsEngine.createBindings();
                bindings.put("variables", new TEnvHandlerWrapper(envHandler));
                // This loop runs after "variables" is put, so an injected object named "variables"
                // overrides the environment wrapper.
                for (String k : iKVPairs.keySet()) {
                    bindings.put(k, iKVPairs.get(k));
                }
                retval = jsEngine.eval(script, bindings);
            }
        } finally {
            // Returning the engine in finally means a throwing script does not keep it; the null
            // check covers a borrow that failed.
            if ( resourceWrapper != null ) {
                iJSEngines.returnResource(resourceWrapper);
            }
        }

        return retval;
    }

    /**
     * Script-facing view of an environment handler whose lookups return "" instead of null or an
     * unresolved token.
     */
    public static class TEnvHandlerWrapper {

        private AE_TEnvHandler iEnvHandler;

        TEnvHandlerWrapper( AE_TEnvHandler envHandler ) {
            iEnvHandler = envHandler;
        }

        /**
         * Resolves the token %nam%; for example, Get("DATAROOT") resolves "%DATAROOT%". If
         * isFullyResolved rejects the result, the script receives "" rather than the partly
         * resolved text.
         */
        public String Get( String nam ) {
            String rt = iEnvHandler.Resolve("%"+nam+"%");
            return (iEnvHandler.isFullyResolved(rt)) ? rt : "";
        }

        /**
         * Writes straight into the shared handler, so later Get calls and later resolutions
         * through that handler see the new value.
         */
        public void Put( String nam,String val ) {
            iEnvHandler.setEnvVar(nam,val);
        }

        /**
         * A missing property comes back as "", so scripts can test the length without a null
         * check.
         */
        public String GetSystemProperty( String nam ) {
            Properties props = System.getProperties();
            String retval    = props.getProperty(nam);
            return (retval != null) ? retval : "";
        }

        /**
         * Follows the same rule: an unset operating-system variable gives "".
         */
        public String GetEnvironmentVariable( String nam ) {
            String retval = System.getenv(nam);
            return (retval != null) ? retval : "";
        }

    }

    /**
     * Helper object bound as "aemisc" that holds migration and check routines callable from
     * install scripts. Most of them log or swallow their own failures so the script keeps running.
     */
    public static class TAEMisc {

        private static String sDefaultPw="admin";

        private AE_TEnvHandler iEnvHandler;
        private CFS_TProxy     iCFSProxy;
        /**
         * Caches the result of canUseDefaultMSSQLServer; it stays null until the first call.
         */
        private Boolean        iCanUseDefaultMSSQLServer;
        /**
         * ConversionJetty729 parses with this; it is set through setXMLParser.
         */
        private DocumentBuilder iXMLParser;

        private TAEMisc( AE_TEnvHandler envHandler ) {
            iEnvHandler = envHandler;
        }

        private void setCFSProxy( CFS_TProxy proxy ) {
            iCFSProxy = proxy;
        }

        private void setXMLParser( DocumentBuilder parser ) {
            iXMLParser = parser;
        }

        public void log( Object v ) {
            sLogger.info(String.valueOf(v));
        }

        /**
         * Returns true when pw equals sDefaultPw directly. It also returns true when pw is a
         * BG_TDataBlock whose content, decoded by DataBlock2Str, equals it. Any error during
         * decoding gives false.
         */
        public boolean isDefaultPassword(Object pw) {
            boolean retval = sDefaultPw.equals(pw);
            if ( !retval ) {
                try {
                    if ( pw != null && pw instanceof BG_TDataBlock) {
                        retval = sDefaultPw.equals(DataBlock2Str((BG_TDataBlock)pw));
                    }
                } catch (Throwable e) {
                }
            }
            return retval;
        }

        /**
         * Reads the block's first GetSize bytes as UTF-8, then complements every bit of each
         * 16-bit char. isDefaultPassword compares the resulting string.
         */
        private static String DataBlock2Str( BG_TDataBlock bl ) {
            String s=null;
            try {
                s = new String(bl.GetData(),0,bl.GetSize(),"UTF8");
            } catch (Exception e) {
                //ignore
            }
            char[] chs = new char[s.length()];
            s.getChars(0,chs.length,chs,0);
            for ( int i=0; i<chs.length; i++ ) {
                chs[i] = (char) (~(short)chs[i] & 0xffff);
            }
            return new String(chs);
        }

        /**
         * Handles each child of the tname_user_v010 resources tree that has RemoveSpaces but no
         * FormattingOptions. It moves RemoveSpaces into a new FormattingOptions subtree with
         * DataFormat TEXT and writes that child back. Children that already have FormattingOptions
         * are skipped, so a second run changes nothing. Without an injected CFS proxy the method
         * returns at once, and any error silently ends the remaining loop.
         */
        public void CnvSn1() {

            if (iCFSProxy == null) return;
            String top = "Resources/tname_user_v010";
            try {
                BG_TTree sns = (BG_TTree) iCFSProxy.Get(top);
                String[] snns = sns.GetChildrenList();
                for (int i = 0; i < snns.length; i++) {
                    BG_TTree snDef = sns.GetChild(snns[i]);
                    Object fO = snDef.GetDataOfChild("FormattingOptions",47);
                    if (fO == null) {
                        Object rSp = snDef.GetDataOfChild("RemoveSpaces",47);
                        if (rSp != null) {
                            Hashtable fmtOptions = new Hashtable(4);
                            fmtOptions.put("DataFormat", "TEXT");
                            fmtOptions.put("RemoveSpaces",rSp);
                            BG_TTree tr = new BG_TTree();
                            tr.SetData(fmtOptions);
                            // The child tree is edited locally and then written back whole with a
                            // single SetAt per converted child.
                            snDef.Add("FormattingOptions",tr);
                            snDef.Remove("RemoveSpaces");
                            iCFSProxy.SetAt(top+"/"+snns[i],snDef);
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }

        /**
         * Disables the HotFolders plugin unless its type contains "1" and the hfdb.j records file
         * exists with at least one record. Disabling sets the type to "0,0,0" and deletes the
         * hf.manage access right; a failure of that delete is ignored. If an error occurs before
         * del is set, del stays false and the plugin is kept.
         */
        public void HFPlugin1() {

            if ( iCFSProxy == null ) return;

            String key = "Tools/PilotPlus/Default/Plugins/XX_Hotfolders/type";
            String tp;
            boolean del=false;
            try {
                tp = (String) iCFSProxy.Get(key);
                if ( tp.indexOf("1") >= 0 ) {
                    File dbF = new File(iEnvHandler.ResolveAsPath("%DATAROOT%/HotFolders/db/hfdb.j"));
                    if ( dbF.exists() ) {
                        RecordsFile rF = new RecordsFile(dbF.toString(), "r");
                        try {
                            int records = rF.getNumRecords();
                            if (records <= 0) {
                                del = true;
                            } else {
                                sLogger.debug("Keeping HotFolders plugin ({}).",records);
                            }
                        } finally {
                            // Closing in finally releases the file even when getNumRecords throws.
                            rF.close();
                        }
                    } else {
                        del = true;
                    }
                } else {
                   del = true;
                }
            } catch ( Throwable t ) {
                sLogger.info("Problem checking HotFolders plugin.");
            }

            if ( del ) {
                try {
                    iCFSProxy.SetAt(key, "0,0,0");
                    try {
                        iCFSProxy.Delete("Resources/UserAccessRights/hf.manage");
                    } catch (Throwable e) {
                    }
                    sLogger.info("Disabled HotFolders plugin.");
                } catch (Throwable t) {
                    sLogger.info("Problem checking HotFolders plugin.");
                }
            }
        }

        /**
         * Rebuilds the "all" index under the resolved %DATAROOT% directory. Failures are logged
         * with their stack trace and not thrown.
         */
        public void Reindex() {
            try {
                BR_TDBIndexer idxer = new BR_TDBIndexer(new File(iEnvHandler.ResolveAsPath("%DATAROOT%")));
                idxer.reindex("all");
            } catch (Throwable t) {
                sLogger.info("Problem while reindexing.",t);
            }
        }

        /**
         * Decides once and caches the answer. It is true if the MSSQLServer service is running, or
         * if it is started and then reports running. Otherwise, including on any error, it is
         * false. Later calls return the cached value without touching the service.
         */
        public boolean canUseDefaultMSSQLServer() {
            if ( iCanUseDefaultMSSQLServer == null ) {
                try {
                    Service svc = new Service("MSSQLServer");
                    if ( Service.ServiceStatus.RUNNING != svc.getStatus() ) {
                      svc.start();
                          if ( Service.ServiceStatus.RUNNING == svc.getStatus() ) {
                              iCanUseDefaultMSSQLServer = Boolean.TRUE;
                          }
                    } else {
                        iCanUseDefaultMSSQLServer = Boolean.TRUE;
                    }
                } catch ( Throwable t ) {
                    sLogger.warn("Problem starting service MSSQLServer: {}",t.getMessage());
                } finally {
                    // Keeps the cache from staying null, so a failed attempt is not repeated on
                    // the next call.
                    if ( iCanUseDefaultMSSQLServer==null ) {
                        iCanUseDefaultMSSQLServer=Boolean.FALSE;
                    }
                }
            }
            return iCanUseDefaultMSSQLServer;
        }

        /**
         * Copies the port from sync/config/default_connector.xml into the CFS property
         * elm.web.sync.port, then deletes the XML file. A missing folder or file means there is
         * nothing to convert. The file is deleted only after SetAt succeeds, so a failed write
         * leaves it in place for another run. Requires setXMLParser and an injected CFS proxy;
         * without them the failure is logged as a warning.
         */
        public void ConversionJetty729() {
            File fold = new File( iEnvHandler.ResolveAsPath("%DATAROOT%/sync/config"));
            if( !fold.exists() ){
                return;
            }
            File configFilePre161 = new File( fold ,"default_connector.xml");
            if( !configFilePre161.exists() ){
                return;
            }

            try{

                Document doc =  AE_TUtl.File2XMLDocument(iXMLParser,configFilePre161);
                Element docRoot = doc.getDocumentElement();
                XPathFactory xpFactory = XPathFactory.newInstance();

                XPath xp = xpFactory.newXPath();
                // Selects the first element anywhere in the document whose name attribute is
                // "port".
                Element portElem=(Element)xp.evaluate( "//*[@name='port']", docRoot, XPathConstants.NODE );
                String portS=AE_TUtl.GetElText(portElem);
                iCFSProxy.SetAt("Servers/ElemServer/Properties/elm.web.sync.port",portS);
                configFilePre161.delete();
                sLogger.info("Transferred ElemServer-port from XML to CFS:{}",portS);
            }catch(Throwable t){
                sLogger.warn("Problem in conversion jetty7 to jetty9: {}",t.getMessage());
            }
        }


        /**
         * Joins the components with the platform separator and tests whether the result exists;
         * for example, ("a","b") on Windows checks a\b. A single component is used as given.
         */
        public boolean testFile( String ... pathComponents ) {

            File f=null;
            if ( pathComponents.length==1) {
                f = new File(pathComponents[0]);
            } else {
                StringBuilder buf = new StringBuilder(80);
                for ( int i=0; i<pathComponents.length; i++ ) {
                    if ( i>0 ) {
                        buf.append(File.separator);
                    }
                    buf.append(pathComponents[i]);
                }
                f = new File(buf.toString());
            }
            return f.exists();
        }

    }

    /**
     * Script-facing CFS access in which errors are swallowed, so a bad key reads as null or false
     * instead of throwing into the script.
     */
    public static class TCFSProxyWrapper {

        public CFS_TProxy iCFSProxy;

        TCFSProxyWrapper( CFS_TProxy proxy ) {
            iCFSProxy = proxy;
        }

        /**
         * Returns true whenever Get does not throw, even if it returns null.
         */
        public boolean IsSet( String key ) {
            boolean retval=true;
            try {
                iCFSProxy.Get(key);
            } catch ( Throwable t ) {
                retval=false;
            }
            return retval;
        }

        /**
         * Treats the string stored at key as a second key and reports whether that key holds a
         * non-null value. A non-string value or any lookup error gives false.
         */
        public boolean IsValidRef( String key ) {
            boolean retval=false;
            try {
                String ref = (String) iCFSProxy.Get(key);
                Object obj = iCFSProxy.Get(ref);
                retval = (obj != null);
            } catch ( Throwable t ) {
                retval=false;
            }
            return retval;
        }

        public Object Get( String key ) {
            Object retval=null;
            try {
                retval = iCFSProxy.Get(key);
            } catch ( Throwable t ) {
                //ignore
            }
            return retval;
        }

        public void Delete( String key ) {
            try {
                iCFSProxy.Delete(key);
            } catch ( Throwable t ) {
                //ignore
            }
        }

        /**
         * Calls BranchAt on the target, then writes the source tree there with SetAt. If the
         * source is not a BG_TTree, the cast fails after BranchAt and SetAt is skipped.
         */
        public void CopyTree( String src,String tgt ) {
            try {
                iCFSProxy.BranchAt(tgt);
                BG_TTree srcTr =  (BG_TTree)iCFSProxy.Get(src);
                iCFSProxy.SetAt(tgt,srcTr);
            } catch ( Throwable t ) {
                //ignore
            }
        }

        /**
         * Writing before deleting means a failing SetAt leaves the source in place; a null source
         * value makes the call do nothing.
         */
        public void MoveEntry( String src,String tgt ) {
            try {
                Object value = iCFSProxy.Get(src);
                if ( value != null ) {
                    iCFSProxy.SetAt(tgt,value);
                    iCFSProxy.Delete(src);
                }
            } catch ( Throwable t ) {
                //ignore
            }
        }
    }

    /**
     * Script-facing ticket counter built on an AT proxy.
     */
    public static class TATProxyWrapper {

        private AT_TProxy iATProxy;

        TATProxyWrapper( AT_TProxy proxy ) {
            iATProxy = proxy;
        }

        /**
         * Counts names from TicketsAt(taskName,"*","*") that match regex in full, because
         * matches() is used rather than find(). For example, "job.*" counts "job1" but not
         * "myjob1". One Matcher is reset for each name. An AT_EIllegalPath error, compared
         * ignoring case, returns the count quietly; any other error, including a bad regex, is
         * logged first.
         */
        public int Count( String taskName,String regex ) {

            int retval=0;
            try {
                BG_TList lst = iATProxy.TicketsAt(taskName, "*","*");
                if ( lst != null && lst.size() > 0 ) {
                    Pattern pat = Pattern.compile(regex);
                    Matcher m=null;
                    Enumeration en = lst.elements();
                    while ( en.hasMoreElements() ) {
                        String nam = (String) en.nextElement();
                        if ( m==null) {
                            m = pat.matcher(nam);
                        } else {
                            m.reset(nam);
                        }
                        if ( m.matches() ) {
                            ++retval;
                        }
                    }
                }
            } catch ( Throwable t ) {
                if ( !(t instanceof BG_EException )
                     || !"AT_EIllegalPath".equalsIgnoreCase( ((BG_EException)t).GetSubClassName())) {
                    sLogger.error("Problem using TicketsAt in script", t);
                }
            }
            return retval;
          }

    }


}
