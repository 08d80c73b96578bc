/*
 * Zips the DATAROOT folder into DFSZIP_<folder name>.zip inside the plugin's folder, which is the
 * prefix the restore side searches for. Backup first checks that the folder exists, then collects
 * the excluded directories from the <exclude><dir> config elements, then walks the folder through
 * a filter and writes each visited file to the archive. A plain dir value is kept as text, while
 * pattern="1" makes it a case-insensitive regex matcher.
 */
package com.dorviza.server.br;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class BR_TDFSZipper extends BR_IBackupPlugin
{
	private static Logger sLogger = Logger.getLogger(BR_TDFSZipper.class);

	private File iDataFolder;

	/**
	 * Both lists stay null when there is no config, and are passed to the filter that way.
	 */
	private ArrayList<String> iExcludedDirs1;
	private ArrayList<Matcher> iExcludedDirs2;

	public BR_TDFSZipper()
	{ }

	// zips the DATAROOT folder, honouring the configured exclusions
	@Override
	public Hashtable Backup(boolean pCold, boolean pPreString) throws Exception
	{
		sLogger.info(getName() + " started");
		CalcSourceFolder();
		if (getConfig() != null) {
			ExtractConfigInfo(getConfig());
		}
		Hashtable lResult = DoZip();
		sLogger.info(getName() + " done.");
		return lResult;
	}

	private void CalcSourceFolder() throws Exception
	{
		iDataFolder = getDATAROOT();
		if (!iDataFolder.exists()) {
			String lMsg = "Problem making zipfile: unexisting folder:" + iDataFolder;
			throw new Exception(lMsg);
		}
	}

	private void ExtractConfigInfo(Element pConfig)
	{
		// Re-created on each backup, so exclusions from an earlier run do not pile up.
		iExcludedDirs1 = new ArrayList<String>(20);
		iExcludedDirs2 = new ArrayList<Matcher>(20);
		for (Node lNode = pConfig.getFirstChild(); lNode != null; lNode = lNode.getNextSibling()) {
			if (lNode.getNodeType() == Node.ELEMENT_NODE && ((Element)lNode).getNodeName().equals("exclude")) {
				ExtractExcludes((Element)lNode);
			}
		}
	}

	private void ExtractExcludes(Element pIncludesOrExcludes)
	{
		for (Node lNode = pIncludesOrExcludes.getFirstChild(); lNode != null; lNode = lNode.getNextSibling()) {
			if (lNode.getNodeType() == Node.ELEMENT_NODE && ((Element)lNode).getNodeName().equals("dir")) {
				ExtractExcludedDir((Element)lNode);
			}
		}
	}

	private void ExtractExcludedDir(Element pDir)
	{
		String lValue = BR_TUtl.GetElText(pDir);
		// check if pattern matching
		String lIsPattern = BR_TUtl.GetElAttr(pDir, "pattern");
		// Only the exact attribute value "1" turns on regex matching; anything else, including a
		// missing attribute, is a plain name.
		if ("1".equals(lIsPattern)) {
			Pattern lPattern = Pattern.compile(lValue, Pattern.CASE_INSENSITIVE);
			iExcludedDirs2.add(lPattern.matcher(""));
		} else {
			iExcludedDirs1.add(lValue);
		}
	}

	private Hashtable DoZip() throws Exception
	{
		Hashtable lResult = new Hashtable(5);
		// Example: a DATAROOT of /srv/data gives DFSZIP_data.zip.
		File lZipFile = new File(getFolder(), "DFSZIP_" + iDataFolder.getName() + ".zip");
		FileOutputStream lFileOutputStream = null;
		BufferedOutputStream lBufferedOutputStream = null;
		ZipOutputStream lZipOutputStream = null;
		try {
			lFileOutputStream = new FileOutputStream(lZipFile);
			lBufferedOutputStream = new BufferedOutputStream(lFileOutputStream);
			lZipOutputStream = new ZipOutputStream(lBufferedOutputStream);
			// The offset is the DATAROOT path length plus one for the separator, e.g. 10 for
			// /srv/data.
			BR_TUtl.TZipper lDirVisitor = new BR_TUtl.TZipper(lZipOutputStream, iDataFolder.getPath().length() + 1);
			BR_TUtl.TFileFilter lFilter = new BR_TUtl.TFileFilter(iDataFolder, iExcludedDirs1, iExcludedDirs2);
			BR_TUtl.VisitFolder(iDataFolder, lFilter, lDirVisitor);
			// The visitor keeps its failure instead of throwing during the walk; rethrowing it
			// here skips the result while the finally still closes the streams.
			if (lDirVisitor.getExc() != null) {
				throw (lDirVisitor.getExc());
			}
		} finally {
			// The buffer is flushed before the zip stream closes. Errors during cleanup are
			// swallowed so they cannot hide an exception already on its way out.
			if (lBufferedOutputStream != null) {
				try {
					lBufferedOutputStream.flush();
				} catch (Throwable e) {
					;
				}
			}
			if (lZipOutputStream != null) {
				try {
					lZipOutputStream.close();
				} catch (Throwable e) {
					;
				}
			}
			if (lFileOutputStream != null) {
				try {
					lFileOutputStream.close();
				} catch (Throwable e) {
					;
				}
			}
		}
		lResult.put("Zip", lZipFile.toString());
		lResult.put("Report", "Zipped DATAROOT " + iDataFolder.getPath() + " into " + lZipFile);
		return lResult;
	}

}
