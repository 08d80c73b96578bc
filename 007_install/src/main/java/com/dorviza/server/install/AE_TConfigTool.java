/*
 * Applies configtool actions to the config server. One Process overload imports a single file of
 * BG objects, whose first object is the key and second the value. That value is stored through the
 * config proxy or, for files named importsn_*, through the template proxy's smartname import. Like
 * the cad import, it runs as a preflight pass that records conflicts and a real pass that skips
 * keys with a recorded conflict. The other overload walks an XML element whose cmd children set,
 * create (mkbranch) or remove (rm) keys, with placeholders resolved through the env handler.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TProxy;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class to process the embedded configtool actions in the installer config file.
 */
class AE_TConfigTool
{
	private static final Logger sLogger = LoggerFactory.getLogger(AE_TConfigTool.class);
	/**
	 * Read once at class load: the system property ae.install.clbf must be an integer above 0 to
	 * enable the license check during smartname preflight, and an absent value counts as 0.
	 */
	private static boolean sCheckLicenseBasedFeatures = Integer.getInteger("ae.install.clbf", 0).intValue() > 0 ;

	private AE_TEnvHandler iEnvHandler;
	private CFS_TProxy iCFSProxy;
	private T_TProxy iTProxy;
	private AE_TLicHandler iLicHandler ;
	
	AE_TConfigTool(AE_TEnvHandler envHandler, CFS_TProxy cfsProxy, T_TProxy tProxy, AE_TLicHandler licHandler)
	{
		iEnvHandler = envHandler;
		iCFSProxy = cfsProxy;
		iTProxy = tProxy;
		iLicHandler = licHandler; 
	}
	
	/**
	 * Convenience. Imports a smartname. If the filename starts with importsn_, then we do 
	 * a 'sn-import', using iTProxy.importSmartName.
	 * @param fil the file containing the smartname definition, in humanreadable format.
	 */
	int Process(File fil, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception
	{
		int retval = 0;
		
		boolean importSn = fil.getName().startsWith("importsn_");
		// With the aeps2 license, a sibling file with ".aeps2" appended replaces the given file
		// when present, e.g. sn.txt is read from sn.txt.aeps2.
		boolean aeps2Lic = iLicHandler.CheckLicense("aeps2");
		File fileToRead = fil; 
		if (aeps2Lic) {
			/*
			 * If a file with aeps2 extension exists, then use that one.
			 */
			File overruledFile = new File(fil.getPath() + ".aeps2");
			if (overruledFile.exists()) {
				fileToRead = overruledFile;
			}
		}
		
		if (!preflight && !importSn) sLogger.info("Processing {}", fileToRead);
		// rt[0] must be the String config key and rt[1] the value to store.
		Object[] rt = AE_TUtl.ReadBGObjectsFromFile(fileToRead, 2);
		String key = (String)rt[0];
		if (!preflight) {
			if (conflictCollector != null && conflictCollector.hasConflict(AE_TConflictCollector.sCmdAddSn, key)) {
				// The key is shortened only for logging, e.g. "/Resources/tname_Foo" is logged as
				// "Foo".
				String rKey = key.replace("/Resources/tname_", "");
				sLogger.info("IMP-SKIPPED importing smartname {}", rKey);
				return retval;
			}
			
			// An importsn_ file whose value is not a BG_TTree falls back to a plain set with its
			// parent keys ensured.
			if (importSn && (rt[1] instanceof BG_TTree))
				iTProxy.importSmartName(key, (BG_TTree)rt[1]);
			else {
				AE_TUtl.EnsureParentKeys(iCFSProxy, key, 0);
				iCFSProxy.SetAt(key, rt[1]);
			}
		} 
		else {
			// Only the license conflict below is marked as not ignorable; a content conflict keeps
			// this true, and addConflict stores the flag under CBI.
			boolean canBeIgnored = true;
			Hashtable<String, Object> conflict = null;
			if (importSn) {
				/*
				 * Do license check, but only if ae.install.clbf > 0
				 */
				if (sCheckLicenseBasedFeatures) {
					BG_TTree sn = (BG_TTree) rt[1];
					
					// A license conflict arises when the smartname's Method child equals "queryj"
					// and either the aeps2 or the aesaas license is present.
					if (  ("queryj".equals(sn.GetDataOfChild("Method"))) && ( aeps2Lic || iLicHandler.CheckLicense("aesaas"))  ){
						canBeIgnored = false;
						conflict = AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddSn, key);
						conflict.put(AE_TConflictCollector.sMessage,
								AE_TConflictCollector.createMessage("license aesaas/aeps2 <-> Database query smartname", new ArrayList<>(2)));
					}
					
				}
			}
			
			// A license conflict takes precedence, so the content comparison runs only when none
			// was made.
			if (conflict == null) {
				try {
					// If Get throws, for instance for a key that is absent, no conflict is
					// recorded, so a new key never conflicts.
					Object curr = iCFSProxy.Get(key);
					if (!AE_TUtl.haveSameStreaming(rt[1], curr)) {
						// sn-conflict
						conflict = AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddSn, key);
					}
				}
				catch (Throwable t) {
					// not there or other fundamental problem ; let import resolve any problem
				}
			}
			
			if (conflict != null && conflictCollector != null)
				conflictCollector.addConflict(conflict, canBeIgnored);
		}

		// The success line is logged only for smartname imports; plain keys were already logged
		// before they were read.
		if (!preflight && importSn) {
			String rKey = key.replace("/Resources/tname_", "");
			sLogger.info("imported smartname {}", rKey);
		}
		
		return retval;
	}

	/**
	 * Unlike the file overload, this path has no preflight or conflict handling, and echo text is
	 * resolved through the env handler before logging.
	 */
	int Process(Element el) throws Exception
	{
		int retval = 0;

		for (Node nod=el.getFirstChild(); nod!=null; nod=nod.getNextSibling()){
		    if (nod.getNodeType() == Node.ELEMENT_NODE) {
		        Element elm = (Element)nod;
				String nam = elm.getNodeName();
				if ("echo".equals(nam))
					sLogger.info(iEnvHandler.Resolve(AE_TUtl.GetElText(elm)));
				else if ("cmd".equals(nam))
					ProcessCmd(elm);
		    }
		}

		return retval;
	}

	private int ProcessCmd(Element el) throws Exception
	{
		int retval = 0;
		
		String cmd = el.getAttribute("nam");
		if (cmd != null && cmd.length() > 0) {
			if ("set".equals(cmd))
				DoSet(el);
			else if ("mkbranch".equals(cmd))
				DoMkBranch(el);
			else if ("rm".equals(cmd))
				DoRm(el);
		    else
		    	throw new Exception("Not implemented: "+cmd);
		}
		else
			throw new Exception("Problem in configtool element: no cmd specified.");
		
		return retval;
	}
	
	/**
	 * The base is normalised to end in "/", and each child element's text is taken as a key ending
	 * in "/". For example, base "/A" and key "B" first ensure "/A/" and then "/A/B/" with the base
	 * passed along. Child tag names are not checked.
	 */
	private int DoMkBranch(Element el) throws Exception
	{
		int retval = 0;
		
		String base = el.getAttribute("base");
		if (base != null && base.length() > 0) {
			if (!base.endsWith("/"))
				base += "/";
		}
		else
			base = null;
		
		if (base != null)
			AE_TUtl.EnsureParentKeys(iCFSProxy, base, 0);
			
		for (Element keyEl=AE_TUtl.GetFirstElement(el); keyEl!=null; keyEl=AE_TUtl.GetNextSiblingElement(keyEl)) {
			String key = AE_TUtl.GetElText(keyEl);
			if (!key.endsWith("/"))
				key += "/";
			
			if (base == null)
				AE_TUtl.EnsureParentKeys(iCFSProxy, key, 0);
			else
				AE_TUtl.EnsureParentKeys(iCFSProxy, base+key, base);
		}
		
		return retval;
	}
	
	/**
	 * Each child's text names a key to delete. A child tagged "pat" holds one bracketed regex
	 * segment, e.g. "/X/[job.*]/Y" splits into "/X", "job.*" and "/Y", and each child of /X that
	 * fully matches, such as "job1", deletes "/X/job1/Y". Every failure is swallowed, so missing
	 * keys raise no error.
	 */
	private int DoRm(Element el) throws Exception
	{
		int retval = 0;
		
		for (Element keyEl=AE_TUtl.GetFirstElement(el); keyEl!=null; keyEl=AE_TUtl.GetNextSiblingElement(keyEl)) {
			String key = AE_TUtl.GetElText(keyEl);
			if ("pat".equalsIgnoreCase(keyEl.getTagName())) {
				// key is of the format xx/yy/[pattern]/zz/uu/vv
				
				int idxBg = key.indexOf("/["); // will break if allowed format changes
				int idxEn = key.indexOf("]/");
				Pattern pat = Pattern.compile(key.substring(idxBg+2, idxEn));
				Matcher m = null;
				String bKey = key.substring(0, idxBg);
				String eKey = key.substring(idxEn+1);
				
				try {
					BG_TTree tr = (BG_TTree)iCFSProxy.Get(bKey);
					String[] chs = tr.GetChildrenList();
					for (int i=0; i<chs.length; i++) {
						// One Matcher is created on the first child and reset for each later one.
						if (m == null)
							m = pat.matcher(chs[i]);
						else
							m.reset(chs[i]);
						
						if (m.matches()) {
							String del = bKey + "/" + chs[i] + eKey;
							try {iCFSProxy.Delete(del);} catch (Throwable t) {}
						}
					}
				}
				catch (Throwable t) {}
			}
			else
				try {iCFSProxy.Delete(key);} catch (Throwable t) {}
		}
		
		return retval;
	}

	/**
	 * Children must alternate key and val elements, and a key without a following val throws after
	 * earlier pairs have already been written. Overwrite is on unless the overwrite attribute is
	 * exactly "0".
	 */
	private int DoSet(Element el) throws Exception
	{
		int retval = 0;
		
		boolean overwrite = !"0".equals(el.getAttribute("overwrite"));
		
		String base = el.getAttribute("base");
		if (base != null && base.length() > 0) {
			if (!base.endsWith("/"))
				base += "/";
		}
		else
			base = null;
		
		BG_TList keysAt = null;
		Element valEl;
		Element keyEl = AE_TUtl.GetFirstElement(el);
		if (base != null)
			AE_TUtl.EnsureParentKeys(iCFSProxy, base, 0);
			
		while (keyEl != null) {
			String key = iEnvHandler.Resolve(AE_TUtl.GetElText(keyEl));
			valEl = AE_TUtl.GetNextSiblingElement(keyEl);
			if (valEl == null)
				throw new Exception("Problem in configtool element: no val specified for "+key);
			
			if (!valEl.getNodeName().equals("val"))
				throw new Exception("Problem in configtool element: unexpected element found for "+key);
			
			// val's
			
			boolean asString = !"bg".equals(valEl.getAttribute("type"));
			String flipflopA = valEl.getAttribute("flipflop");
			boolean flipflop = "1".equals(flipflopA);
			String txtVal = iEnvHandler.Resolve(AE_TUtl.GetElText(valEl));
			if (flipflop)
				txtVal = AE_TUtl.FlipFlop(txtVal);
			
			Object val;
			if (asString) {
				val = txtVal;
				if (val == null) // actually a security ...
					val = "";
			}
			else {
				if (txtVal.startsWith("BG_TURL")) // only for old-style values, newer BG_TURL's are already flipped
						if (flipflopA == null || flipflop)
							txtVal = AE_TUtl.FlipFlop(txtVal);

				BG_THumanReadableInputStream bgIn = new BG_THumanReadableInputStream(new StringReader(txtVal));
				val = bgIn.ReadObject();
				if (val == null) // actually a security ...
					val = BG_TAnyNull.sInstance;
			}
			
			// With a base, only the base itself was ensured before the loop, and each key is
			// written directly below it; without a base, each key's parents are ensured first.
			if (overwrite) {
				if (base==null) {
						AE_TUtl.EnsureParentKeys(iCFSProxy, key, 0); // the parents need to be explicitly ensured
					iCFSProxy.SetAt(key, val);
				}
				else
					iCFSProxy.SetAt(base+key, val);
			}
			else { // only set keys that are not there yet
				
				if (base == null) {
					boolean exists = true;
					try {iCFSProxy.Get(key);} catch (Throwable t) {exists = false;}
					if (!exists) {
						AE_TUtl.EnsureParentKeys(iCFSProxy, key, 0); // the parents need to be explicitly ensured
						iCFSProxy.SetAt(key, val);
					}
				}
				else {
					// The key list under base is fetched once and reused, so a key repeated within
					// one element is set each time even with overwrite off.
					if (keysAt == null)
						keysAt = iCFSProxy.KeysAt(base);
					
					// A negative result from indexOf2 is taken to mean that the key is absent
					// under base.
					if (keysAt.indexOf2(key) < 0)
						iCFSProxy.SetAt(base+key, val);
				}
			}
			
			keyEl = AE_TUtl.GetNextSiblingElement(valEl);
		}
		
		return retval;
	}
	
}
