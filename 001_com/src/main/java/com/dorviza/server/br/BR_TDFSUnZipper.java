/*
 * Restores the DATAROOT folder from a DFSZIP_ archive, or in preflight mode only reports how each
 * resource is set up and which source file matches it. Restore parses the fired trigger into
 * exclusion flags and hot-folder matchers. From the current CFS tree it saves the branches those
 * flags name, plus any configured invariant paths. It then unzips. In a finally block it grafts
 * the saved branches onto the CFS tree re-read after unzipping, applies optional localhost
 * settings, writes the tree and stores it in the context. ParseFiredTrigger must run before
 * DoUnZip, because it fills iExclMatchers for the unzipper.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class BR_TDFSUnZipper extends BR_IRestorePlugin
{
	private static Logger sLogger = Logger.getLogger(BR_TDFSUnZipper.class);

	/**
	 * CFS paths saved and put back for the DB, DEV and CONT exclusions; DEV uses both the
	 * device-instances path and the task-manager queues path.
	 */
	private static final String sCFSKeyDatabasesEntry = "Resources/Databases";
	private static final String sCFSKeyDevicesInstances = "Devices/Instances";
	private static final String sCFSKeyTMQueues = "Servers/TaskManager/Queues";
	private static final String sCFSKeyContainers = "Servers/FileServer/RootNodes";

	/**
	 * Trigger names that bring a default exclusion list when no DFS_EXC(...) entry is fired
	 * directly.
	 */
	private static final String sTriggerALFA = "ALFA";
	private static final String sTriggerNEWAEHW = "NEWAEHW";

	private File iTgtFolder;
	/**
	 * Set only by ParseFiredTrigger and never cleared in this class; they decide which CFS
	 * branches survive the restore.
	 */
	private boolean iExclDB = false;
	private boolean iExclDevices = false;
	private boolean iExclContainers = false;
	private boolean iExclResources = false;
	private boolean iSetLocalJBS = false;
	private boolean iSetLocalVBA = false;

	/**
	 * Handed to the unzipper as is; it stays null unless an HF token was parsed, and each HF token
	 * adds one case-insensitive HotFolders/.* matcher.
	 */
	private ArrayList<Matcher> iExclMatchers;

	public BR_TDFSUnZipper()
	{ }

	@Override
	public boolean compliesWithTrigger(String pFiredTriggers) {
		boolean result = super.compliesWithTrigger(pFiredTriggers);
		// also accept DFS_EXC(...) the triggered version of enabling the exclusions
		if (!result) {
			// Wrapping the list in commas means DFS_EXC( is found only at the start of an entry:
			// "X,DFS_EXC(DB)" matches, while "XDFS_EXC(DB)" does not.
			result = ("," + pFiredTriggers + ",").indexOf(",DFS_EXC(") >= 0;
		}
		return result;
	}

	/**
	 * Returns the raw exclusion text, or null, and sets the flags as a side effect. Example:
	 * "DFS_EXC(DB-HF),SetLOCAL_JBS" yields "DB-HF", sets iExclDB, adds one HotFolders matcher and
	 * sets iSetLocalJBS.
	 */
	private String ParseFiredTrigger(String pFiredTrigger)
	{
		String lExcludeContent = null;
		String lStartFuncDescr = "DFS_EXC(";
		// first check direct invocation via selected trigger
		int lStartIdx = ("," + pFiredTrigger).indexOf("," + lStartFuncDescr);
		// Because the prefixed string carries one extra leading comma and the search text carries
		// it too, lStartIdx is the position of DFS_EXC( in pFiredTrigger itself; a closing
		// parenthesis must follow it.
		if (lStartIdx >= 0) {
			int lIdx = pFiredTrigger.indexOf(")", lStartIdx + lStartFuncDescr.length());
			lExcludeContent = pFiredTrigger.substring(lStartIdx + lStartFuncDescr.length(), lIdx);
		} else {
			// search all plugin-configs and find exclusions for the current id
			int lIdx = pFiredTrigger.indexOf(sTriggerALFA);
			// Plain substring search; when both names occur, ALFA takes precedence over NEWAEHW
			// for both the default and the explicit lookup.
			int lIdxNA = pFiredTrigger.indexOf(sTriggerNEWAEHW);

			// use default assumptions first:
			if (lIdx >= 0) {
				lExcludeContent = "DB,RESOURCES,CONT,HF";
			} else if (lIdxNA >= 0) {
				lExcludeContent = "DB,RESOURCES";
			}
			// check whether there are explicit settings in the triggerprops
			if (lIdx >= 0 || lIdxNA >= 0) {
				// An explicit setting looks like ALFA=DFS_EXC(DB,CONT) in a trigger group; the
				// first group containing it replaces the default list.
				String lSearchFor = ((lIdx >= 0) ? sTriggerALFA : sTriggerNEWAEHW) + "=" + lStartFuncDescr;
				for (int i=0; i<iTriggerGroups.length; i++) {
					int lIdxX = iTriggerGroups[i].indexOf(lSearchFor);
					if (lIdxX >= 0) {
						int lIdxY = iTriggerGroups[i].indexOf(")", lIdxX+lSearchFor.length());
						lExcludeContent = iTriggerGroups[i].substring(lIdxX+lSearchFor.length(), lIdxY);
						break;
					}
				}
			}
		}
		if (lExcludeContent != null) {
			// Tokens split on both '-' and ',', so "DB-CONT" and "DB,CONT" act the same. Unknown
			// tokens are ignored, and a repeated HF adds another identical matcher.
			StringTokenizer lTokenizer = new StringTokenizer(lExcludeContent, "-,");
			while (lTokenizer.hasMoreTokens()) {
				String lToken = lTokenizer.nextToken();
				if (lToken.equalsIgnoreCase("DB")) {
					iExclDB = true;
				} else if (lToken.equalsIgnoreCase("DEV")) {
					iExclDevices = true;
				} else if (lToken.equalsIgnoreCase("CONT")) {
					iExclContainers = true;
				} else if (lToken.equalsIgnoreCase("RESOURCES")) {
					iExclResources = true;
				} else if (lToken.equalsIgnoreCase("HF")) {
					if (iExclMatchers == null) {
						iExclMatchers = new ArrayList<Matcher>(10);
					}
					Pattern lPattern = Pattern.compile("HotFolders/.*", Pattern.CASE_INSENSITIVE);
					iExclMatchers.add(lPattern.matcher(""));
				}
			}
		}
		// deal with special tokens
		if (pFiredTrigger.indexOf("SetLOCAL_JBS") >= 0) {
			iSetLocalJBS = true;
		}
		if (pFiredTrigger.indexOf("SetLOCAL_VBA") >= 0) {
			iSetLocalVBA = true;
		}

		return lExcludeContent;
	}

	private void CalcTargetFolder() throws Exception
	{
		// Restore aborts here, before any tree is read or file unzipped, when DATAROOT does not
		// exist.
		iTgtFolder = getDATAROOT();

		if (!iTgtFolder.exists()) {
			String lMsg = "Problem unzipping zipfile: unexisting target folder:" + iTgtFolder;
			throw new Exception(lMsg);
		}
	}

	// invariants : get them, restore them later

	private ArrayList<String> ExtractInvariants(Element pConfig, String pTriggers)
	{
		// Keeps the text of an invariant when its trigger attribute is empty or missing, when
		// pTriggers is null, or when the attribute equals the whole fired-trigger string ignoring
		// case. So "A" does not match a fired "A,B".
		ArrayList<String> lResult = new ArrayList<String>(10);
		Element lInvariants = BR_TUtl.GetChildEl(pConfig, "invariants");
		for (Node lNode2 = lInvariants.getFirstChild(); lNode2 != null; lNode2 = lNode2.getNextSibling()) {
			if (lNode2.getNodeType() == Node.ELEMENT_NODE) {
				Element lInvariant = (Element)lNode2;
				if (lInvariant.getNodeName().equals("invariant")) {
					// only return valid triggered Invariants!
					String lTrigger = lInvariant.getAttribute("trigger");
					if (lTrigger == null
					 || lTrigger.length() <= 0
					 || pTriggers == null
					 || lTrigger.equalsIgnoreCase(pTriggers)
					 ) {
						lResult.add(BR_TUtl.GetElText(lInvariant));
					}
				}
			}
		}
		return lResult;
	}

	// main code

	// performs the restore, or only a preflight of the resources
	@Override
	public Hashtable Restore(File pSource) throws Exception
	{
		Hashtable lDoResult = null;
		// The PREFLIGHT-RESOURCES trigger gives a report that changes nothing; any other trigger
		// performs the full restore.
		if (!isTriggeredVia("PREFLIGHT-RESOURCES")) {
			lDoResult = DoRestore(pSource);
		} else {
			lDoResult = DoPreflight(pSource);
		}
		return lDoResult;
	}

	/**
	 * Result shape: {"Resources": {key: {"Config", "Destination"?, "File"?}}}. Element 2 is
	 * removed from each setup vector, which therefore needs at least three entries. A source entry
	 * matches when its name starts with the key, ignoring case; the first listed match wins. A
	 * null or unlistable source gives no File entries.
	 */
	private Hashtable DoPreflight(File pSource) throws Exception
	{
		Hashtable lResult = new Hashtable(5);
		// list the source entries, if possible
		String[] lEnts = null;
		if (pSource != null) {
			lEnts = pSource.list();
		}
		// get the setup of all resources
		Hashtable lDefaults = FetchResourcesSetup();
		Hashtable lInfoAllResources = new Hashtable(5);
		lResult.put("Resources", lInfoAllResources);
		Enumeration lEnum = lDefaults.keys();
		while (lEnum.hasMoreElements()) {
			String lKey = (String)lEnum.nextElement();
			Hashtable lInfoResource = new Hashtable(3);
			Vector lVEnt = (Vector)lDefaults.get(lKey);
			// separate the destination from the config
			Object lDest = lVEnt.remove(2);
			lInfoResource.put("Config", lVEnt);
			if (lDest != null) {
				lInfoResource.put("Destination", lDest);
			}
			// find if there is a source entry with this prefix
			if (lEnts != null) {
				for (int i=0; i<lEnts.length; i++) {
					if (lEnts[i].toUpperCase().startsWith(lKey.toUpperCase())) {
						lInfoResource.put("File", new File(pSource, lEnts[i]).toString());
						break;
					}
				}
			}
			lInfoAllResources.put(lKey, lInfoResource);
		}
		return lResult;
	}

	private Hashtable DoRestore(File pSource) throws Exception
	{
		sLogger.info(getName() + " started on " + pSource);
		CalcTargetFolder();

		Hashtable lContext = getContext();

		// parse trigger
		String lFiredTrigger = this.getFiredTrigger();
		String lExcludeContent = ParseFiredTrigger(lFiredTrigger);

		// read tree
		BG_TTree lExclLocalRoot = null;
		BG_TTree lExclChild1 = null;
		BG_TTree lExclChild2[] = null;
		BG_TTree lExclChild3 = null;
		Hashtable lExclChildN = null;
		// The tree is read only when some exclusion is active; if reading fails, the error is
		// logged and those branches are simply not preserved.
		if (iExclDB || iExclDevices || iExclContainers || iExclResources) {
			try {
				lExclLocalRoot = FetchCFSTree();
			}	catch (Throwable t) {
				sLogger.error("Problem reading(2) existing CFS tree :"+t.getMessage());
			}
		}
		if (iExclDB && lExclLocalRoot != null) {
			lExclChild1 = lExclLocalRoot.GetChild(sCFSKeyDatabasesEntry, '/');
		}
		if (iExclDevices && lExclLocalRoot != null) {
			// Slot 0 holds device instances and slot 1 holds task-manager queues; the finally
			// block puts them back in the same slots.
			lExclChild2 = new BG_TTree[2];
			lExclChild2[0] = lExclLocalRoot.GetChild(sCFSKeyDevicesInstances, '/');
			lExclChild2[1] = lExclLocalRoot.GetChild(sCFSKeyTMQueues, '/');
		}
		if (iExclContainers && lExclLocalRoot != null) {
			lExclChild3 = lExclLocalRoot.GetChild(sCFSKeyContainers, '/');
		}
		if (iExclResources && lExclLocalRoot != null) {
			// Each value is a Vector whose element 0 is a CFS path and element 1 its subtree, as
			// consumed when restoring.
			lExclChildN = FetchResourcesSetup(lExclLocalRoot, getLocalHostName());
		}

		// check invariant based exceptions
		// KEEP invariants
		Hashtable lInvariantSACs = null;
		// Invariants trigger a fresh read that replaces lExclLocalRoot. Only paths already present
		// in the current tree are kept for restoring.
		ArrayList<String> lInvariants = ExtractInvariants(getConfig(), lFiredTrigger);

		if (lInvariants != null && lInvariants.size() > 0) {
			try {
				lExclLocalRoot = FetchCFSTree();
			}	catch (Throwable t) {
				sLogger.error("Problem reading(1) existing CFS tree :"+t.getMessage());
			}
			if (lExclLocalRoot != null) {
				for (String lTPath : lInvariants) {
					BG_TTree lSubTree = lExclLocalRoot.GetChild(lTPath, '/');
					if (lSubTree != null) {
						if (lInvariantSACs == null) {
							lInvariantSACs = new Hashtable(10);
						}
						lInvariantSACs.put(lTPath, lSubTree);
					}
				}
			}
		}

		Hashtable lResult = null;

		// Everything in finally runs even when DoUnZip throws, so saved branches are put back
		// after a partial or failed unzip too.
		try {
			// then unzip
			lResult = DoUnZip(pSource, lExcludeContent);
		} finally {

			// put back (update only necessary branches)
			BG_TTree lLocalRoot = null;
			if (iExclDB && lExclChild1 != null) {
				if (lLocalRoot == null) {
					// The CFS tree is read only once, after unzipping, and only if at least one
					// branch or setting must be applied.
					lLocalRoot = ReadCFSTree();
				}
				BR_TUtl.ReplaceTree(lLocalRoot, sCFSKeyDatabasesEntry, lExclChild1);
			}
			if (iExclDevices && lExclChild2 != null) {
				if (lLocalRoot == null) {
					lLocalRoot = ReadCFSTree();
				}
				BR_TUtl.ReplaceTree(lLocalRoot, sCFSKeyDevicesInstances, lExclChild2[0]);
				BR_TUtl.ReplaceTree(lLocalRoot, sCFSKeyTMQueues, lExclChild2[1]);
			}
			if (iExclContainers && lExclChild3 != null) {
				if (lLocalRoot == null) {
					lLocalRoot = ReadCFSTree();
				}
				BR_TUtl.ReplaceTree(lLocalRoot, sCFSKeyContainers, lExclChild3);
			}
			if (iExclResources && lExclChildN != null) {
				if (lLocalRoot == null) {
					lLocalRoot = ReadCFSTree();
				}
				Enumeration lEnum = lExclChildN.elements();
				while (lEnum.hasMoreElements()) {
					Vector lResEnt = (Vector)lEnum.nextElement();
					BR_TUtl.ReplaceTree(lLocalRoot, (String)lResEnt.elementAt(0), (BG_TTree)lResEnt.elementAt(1));
				}
			}
			// Invariants are applied after the exclusions, so where paths overlap, the invariant
			// subtree is the one left in place.
			if (lInvariantSACs != null && lInvariantSACs.size() > 0) {
				if (lLocalRoot == null) {
					lLocalRoot = ReadCFSTree();
				}
				Enumeration lEnum = lInvariantSACs.keys();
				while (lEnum.hasMoreElements()) {
					String lPath = (String)lEnum.nextElement();
					Object lSubTree = lInvariantSACs.get(lPath);
					if (lSubTree instanceof BG_TTree) {
						BR_TUtl.ReplaceTree(lLocalRoot, lPath, (BG_TTree)lSubTree);
					}
				}
			}

			// modifications to CFS
			if (iSetLocalJBS) {
				if (lLocalRoot == null) {
					lLocalRoot = ReadCFSTree();
				}
				BR_TUtl.ReplaceTree(lLocalRoot, "FastTrack/Configuration/JBossServer", new BG_TTree("localhost"));
			}
			if (iSetLocalVBA) {
				if (lLocalRoot == null) {
					lLocalRoot = ReadCFSTree();
				}
				BR_TUtl.ReplaceTree(lLocalRoot, "Resources/Viewer/ViewerBeanAddr", new BG_TTree("localhost:8080"));
			}

			// Written back and published under "CFSTree" only if some change was applied;
			// otherwise the unzipped tree is left untouched.
			if (lLocalRoot != null) {
				WriteCFSTree(lLocalRoot);
				// back into context
				if (lContext != null) {
					lContext.put("CFSTree", lLocalRoot);
				}
			}

		}

		sLogger.info(getName() + " done.");
		return lResult;
	}

	/**
	 * Uses the first DFSZIP_ entry the filtered listing returns, and builds a result with
	 * UnZipped, Destination and Report. When no archive is found it logs and throws.
	 */
	private Hashtable DoUnZip(File pSource, String pExclude) throws Exception
	{
		Hashtable lResult = new Hashtable(5);

		File lZipFile = null;

		String[] lEnts = pSource.list(new BR_TUtl.TZipFileFilter("DFSZIP_"));
		if (lEnts != null && lEnts.length > 0) {
			lZipFile = new File (pSource, lEnts[0]);
		}
		if (lZipFile != null) {
			sLogger.info(getName() + " processing " + lZipFile + ((pExclude != null) ? (" (ignoring " + pExclude) + ")" : ""));
			// iExclMatchers may be null here when no HF token was parsed.
			BR_TUtl.TUnZipper lUnZipper = new BR_TUtl.TUnZipper(lZipFile, iTgtFolder, iExclMatchers);
			lUnZipper.DoUnZip();
			lResult.put("UnZipped", lZipFile.toString());
			lResult.put("Destination", iTgtFolder.toString());
			lResult.put("Report", new StringBuffer().append("Restored (bg_data_fastserver").append((pExclude != null) ? (" (ignoring " + pExclude) + ")" : "").append(") files on ").append(iTgtFolder).toString());
		} else {
			String lMsg = "No DFSZIP file found in " + pSource;
			sLogger.error("Skipped unzipping of bg_data_fastserver: " + lMsg);
			lResult.put("Error", lMsg);
			throw new Exception(lMsg);
		}

		return lResult;
	}

}
