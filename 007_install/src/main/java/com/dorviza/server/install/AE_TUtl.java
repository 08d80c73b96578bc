/*
 * Static helpers for an installer. They create config-server branch keys along a path, compare
 * files and streamed objects, and read serialized objects, tickets and XML from files. They also
 * navigate DOM elements, copy directory trees under an overwrite policy and launch external
 * processes through AE_TUtl2. The XML helpers chain together: ParseArgs walks <arg> children, gets
 * each value through ExtractTextValue and GetElText with environment resolution, and
 * ExtractParameters turns the resulting table into a positional array. The tree copy is meant to
 * run in two passes. PreflightCopyTree records differing existing targets in an
 * AE_TConflictCollector, and CopyTree, given the same collector, skips exactly those targets.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public abstract class AE_TUtl
{
	
	/**
	 * Shared by haveSameStreaming, CopyTree and readDBStatements for diagnostics.
	 */
	private static final Logger sLogger = LoggerFactory.getLogger(AE_TUtl.class);


	/**
	 * The three accepted overWrite values for CopyTree; any other string matches none of its
	 * branches.
	 */
	static final String sOverWriteNever = "never";
	static final String sOverWriteAlways = "always";
	static final String sOverWriteWhenNewer = "newer";

	/**
	 * Ensures parent keys are created except for the first skipLast keys
	 * from the top.
	 * 
	 * @throws Exception
	 *             if the parent keys can not be created
	 */
	static void EnsureParentKeys(CFS_TProxy cfsProxy, String key, int skipLast)
	throws Exception {

		// The search starts at index 1 so a leading slash does not count as a level. Example: key
		// "/a/b/c/d" with skipLast 1 finds the slashes at 2, 4 and 6. "/a" is skipped because the
		// counter only reaches 0, then "/a/b" and "/a/b/c" are branched. The last segment "d" is
		// never branched.
		int idx = key.indexOf('/', 1);
		while (idx > 0) {
			skipLast--;
			if (skipLast < 0) {
				cfsProxy.BranchAt(key.substring(0, idx));
			}
			idx = key.indexOf('/', idx + 1);
		}
	}

	/**
	 * Ensures parent keys are created below the nodePrefix at the top.
	 * 
	 * @throws Exception
	 *             if the parent keys can not be created
	 */

	static void EnsureParentKeys(CFS_TProxy cfsProxy, String key,
			String nodePrefix // e.g. ../main/branches/testBranch
	)

	throws Exception {

		// Slashes before the prefix length are ignored. Example: prefix "/m/b" and key "/m/b/x/y"
		// find slashes at 4 and 6, so BranchAt gets "/m/b" and then "/m/b/x". The final segment is
		// not created.
		int idx = key.indexOf('/', nodePrefix.length());
		while (idx > 0) {

			cfsProxy.BranchAt(key.substring(0, idx));
			idx = key.indexOf('/', idx + 1);
		}
	}

	/**
	 * Determines whether 2 files have the same content.
	 */
	static boolean haveSameContent(File f1, File f2) throws IOException
	{
		// Differing lengths decide the result without opening either file.
		if (f1.length() != f2.length())
			return false;
		// compareByByte yields -1 only when both streams end together with equal bytes.
		return (compareByByte(f1, f2) < 0L);
	}

	/**
	 * Determines whether 2 objects have the same streaming. This is done by writing the
	 * objects to a stream and comparing the length and the content of the output streams.
	 */
	static boolean haveSameStreaming(Object obj1, Object obj2)
	{

		// Two nulls count as equal; one null does not.
		if (obj1 == null)
		{
			return (obj2 == null);
		}
		else if (obj2 == null)
		{
			return false;
		}
		// Classes are compared by name, so the streamed bytes are only compared between objects of
		// the same named type.
		if (!obj1.getClass().getName().equals(obj2.getClass().getName()))
			return false;
		try
		{
			BGM_TByteArrayOutputStream out = new BGM_TByteArrayOutputStream(2048);
			BG_TOutputStream bgOut = new BG_TOutputStream(out);
			// Consistent ordering is requested once on the shared stream, so both objects are
			// written under the same setting.
			bgOut.setConsistentOrdering(true);
			bgOut.WriteObject(obj1);

			byte[] obj1AsBytes = out.toByteArray();
			// The same buffer is reused for the second object, so the first object's bytes must be
			// copied out before this reset.
			out.reset();
			bgOut.WriteObject(obj2);
			if (out.size() != obj1AsBytes.length)
				return false;
			// The raw buffer may be longer than the written data, so the loop reads only up to
			// obj1AsBytes.length, which the size check above made equal to out.size().
			byte obj2AsBytes[] = out.GetBuf();
			for (int i = 0; i < obj1AsBytes.length; i++)
			{
				if (obj1AsBytes[i] != obj2AsBytes[i])
					return false;
			}
			return true;
		}
		catch (Throwable t)
		{
			sLogger.debug("Problem haveSameStreaming." , t);
			return false;
		}
		
	}

	

	/**
	 * Reads a <b>nbr</b> of serialized objects from the specified
	 * file.
	 */
	static Object[] ReadBGObjectsFromFile(File fil, int nbr)
	throws Exception {
		// Objects are read one after another from a single stream into the array, in file order;
		// nbr 0 still opens the file.
		Object[] retval = new Object[nbr];
		try (FileInputStream finp = new FileInputStream(fil))
		{
			BG_THumanReadableInputStream bgIn = new BG_THumanReadableInputStream(finp);
			for (int i = 0; i < retval.length; i++)
			{
				retval[i] = bgIn.ReadObject();
			}
		}
		return retval;
	}

	
	
	/**
	 * The ticket file is looked up first as %TICKETSDIR%/ticNam, then with ".ticket" appended, and
	 * finally as ticNam on its own. The last candidate is not checked, so a missing file surfaces
	 * as the exception from opening it. A first object that is not an AT_TTicket fails the cast.
	 */
	static AT_TTicket LoadTicket(AE_TEnvHandler envHandler, String ticNam)
	throws Exception {
		AT_TTicket retval = null;
		String baseDir = envHandler.Resolve("%TICKETSDIR%");
		File ticFil = new File(baseDir, ticNam);
		if (!ticFil.exists()) {
			ticFil = new File(baseDir, ticNam + ".ticket");
			if (!ticFil.exists())
				ticFil = new File(ticNam);
		}
		Object[] rt = ReadBGObjectsFromFile(ticFil, 1);
		retval = (AT_TTicket) rt[0];
		return retval;
	}

	
	
	/**
	 * Reads and parses a File into the Document Object Model. 
	 */
	static Document File2XMLDocument(DocumentBuilder parser, File f)
	throws Exception {
		// Parsing is serialized on the parser instance because a DocumentBuilder is not guaranteed
		// to be thread-safe and callers may share one.
		Document retval = null;
		try (FileInputStream finp = new FileInputStream(f)) {
			
			synchronized (parser) {
				retval = parser.parse(finp);
			}
		}
		return retval;
	}

	/**
	 * Copies a File.
	 */
	static void CopyFile(File src, File tgt)
	throws IOException
	{
		// FileOutputStream truncates an existing target; both streams are closed by
		// try-with-resources even when a read or write fails.
		try (BufferedInputStream fromB = new BufferedInputStream(new FileInputStream(src));
			BufferedOutputStream toB = new BufferedOutputStream(new FileOutputStream(tgt));)
		{
			int bytesRead;
			byte[] buffer = new byte[4096];
			while ((bytesRead = fromB.read(buffer)) != -1)
				toB.write(buffer, 0, bytesRead); // write
			toB.flush();
		}
	}

	

	

	/**
	 * Compares 2 files byte per byte.
	 */
	private static long compareByByte(File f1, File f2) throws IOException {
		// The second stream is closed in the finally block, so an early return on a mismatch still
		// releases it.
		try (BufferedInputStream fis1 = new BufferedInputStream(new FileInputStream(f1)))
		{
			BufferedInputStream fis2 = new BufferedInputStream(new FileInputStream(f2));
			try
			{
				int ch = 0;
				// Positions are 1-based. A mismatch returns the position of the first differing
				// byte. If f2 is longer, the result is f1's length plus 1.
				long pos = 1;
				while ((ch = fis1.read()) != -1)
				{
					if (ch != fis2.read())
						return pos;
					pos++;
				}
				// finished reading fis1
				if (fis2.read() == -1)
					return -1;
				else
					return pos;
			}
			finally
			{
				fis2.close();
			}
		}
	}

	/**
	 * Converts the foreign separator to the platform one. On a "/" platform "a\b" becomes "a/b";
	 * on Windows "a/b" becomes "a\b". The original instance is returned when nothing was replaced.
	 */
	static String FlipFlop(String s)
	{
		char toRepl = File.separator.equals("/") ? '\\' : '/';
		char replWith = File.separator.equals("/") ? '/' : '\\';
		char chs[] = new char[s.length()];
		s.getChars(0, chs.length, chs, 0);
		int replacements = 0;
		for (int i = 0; i < chs.length; i++)
		{
			if (chs[i] != toRepl)
				continue;
			chs[i] = replWith;
			replacements++;
		}
		if (replacements > 0)
		{
			return new String(chs, 0, chs.length);
		}
		else
			return s;
	}

	/**
	 * Searches at any depth. It returns null if no such descendant exists or if it has no text
	 * child.
	 */
	static String GetTextOfChild(Element el, String chld)
	{
		return GetElText(GetChildEl(el, chld, true));
	}

	/**
	 * The deep form takes the first match in document order at any depth. The shallow form checks
	 * only direct children, with no attribute filter.
	 */
	static Element GetChildEl(Element el, String chld, boolean deep)
	{
		Element retval = null;
		if (!deep)
		{
			retval = GetChildEl(el, chld, null, null);
		}
		else
		{
			NodeList lst = el.getElementsByTagName(chld);
			if (lst != null && lst.getLength() > 0)
			{
				retval = (Element)lst.item(0);
			}
		}
		return retval;
	}

	/**
	* Return first descendant element of given name.
	*/
	static Element GetChildEl(Element el, String chld)
	{
		return GetChildEl(el, chld, true);
	}

	/**
	 * When att is null, only the element name must match. Otherwise attVal must be non-null and
	 * equal to the attribute. Because getAttribute returns "" for a missing attribute, an attVal
	 * of "" also matches elements that lack it.
	 */
	static Element GetChildEl(Node top, String elmNam, String att, String attVal)
	{
		Element retval = null;
		Node n = top.getFirstChild();
		while (n != null)
		{
			if (n.getNodeType() != Node.ELEMENT_NODE)
			{
				n = n.getNextSibling();
				continue;
			}
			if (elmNam.equals(n.getNodeName())
				&& (att == null || attVal.equals(((Element)n).getAttribute(att))))
			{
				retval = (Element)n;
				break;
			}
			n = n.getNextSibling();
		}
		return retval;
	}

	/**
	 * Returns the value of the first Text child only. An element holding only CDATA or child
	 * elements yields null.
	 */
	static String GetElText(Element n)
	{
		Text t = GetElTextAsEl(n);
		return (t != null) ? t.getNodeValue() : null;
	}

	/**
	 * The continue after a match leaves the loop, because the loop condition then sees retval set.
	 */
	private static Text GetElTextAsEl(Element n)
	{
		Text retval = null;
		if (n != null)
		{
			Node nc = n.getFirstChild();
			while (retval == null && nc != null)
			{
				if (nc.getNodeType() == Node.TEXT_NODE)
				{
					retval = (Text)nc;
					continue;
				}
				nc = nc.getNextSibling();
			}
		}
		return retval;
	}

	/**
	 * Per DOM, a missing attribute comes back as an empty string, not null.
	 */
	static String GetElAttr(Element n, String att)
	{
		return n.getAttribute(att);
	}

	/**
	 * Skips text and comment nodes; a null element or one without element children gives null.
	 */
	static Element GetFirstElement(Element el)
	{
		Element retval = null;
		if (el == null)
			return retval;
		Node nod = el.getFirstChild();
		while (retval == null && nod != null)
		{
			if (nod.getNodeType() == Node.ELEMENT_NODE)
				retval = (Element)nod;
			nod = nod.getNextSibling();
		}
		return retval;
	}

	/**
	 * Walks following siblings past non-element nodes; combined with GetFirstElement it iterates
	 * the element children of a node.
	 */
	static Element GetNextSiblingElement(Element el)
	{
		Element retval = null;
		if (el == null)
			return retval;
		Node nod = el.getNextSibling();
		while (retval == null && nod != null)
		{
			if (nod.getNodeType() == Node.ELEMENT_NODE)
				retval = (Element)nod;
			nod = nod.getNextSibling();
		}
		return retval;
	}

	/**
	 * Without an envHandler the raw text is returned, possibly null. With one, a value that still
	 * contains unresolved references after Resolve raises an exception naming that value.
	 */
	static String ExtractTextValue(Element elm, AE_TEnvHandler envHandler)
	throws Exception {
		String retval = GetElText(elm);
		if (envHandler != null)
		{
			retval = envHandler.Resolve(retval);
			if (!envHandler.isFullyResolved(retval))
				throw new Exception("Value could not be resolved:" + retval);
		}
		return retval;
	}

	
	/**
	 * Inserts symbolic references into a path e.g. with PROGROOT resolving to C:/Program Files/App,
	 * C:/Program Files/App/data/hutl/index.xml will be transformed into @PROGROOT/data/hutl/index.xml.
	 */
	static String InsertIndirections(String s, String var, AE_TEnvHandler envHandler)
	throws Exception {
		// The separator is appended to both search and replacement, so only whole directory
		// prefixes are replaced. "C:/App/x" becomes "@PROGROOT/x", but "C:/Apps/x" is left alone.
		// If the variable does not fully resolve, s is returned unchanged.
		String retval = s;
		String sea = envHandler.Resolve("%" + var + "%");
		if (envHandler.isFullyResolved(sea))
		{
			String delim = FlipFlop("/");
			retval = s.replace(sea + delim, "@" + var + delim);
		}
		return retval;
	}

	/**
	 * Collects each name/value pair into a table; a repeated arg name overwrites the earlier
	 * value. The strings are copied out of the array, so reuse of the array by ParseArgs is
	 * harmless here.
	 */
	private static class THashReturn implements Consumer<String[]>
	{
		private Hashtable<String,String> iRetval = new Hashtable<String,String>(10);
		THashReturn()
		{
		}
		
		@Override
		public void accept(String[] keyVal)
		{
			iRetval.put(keyVal[0], keyVal[1]);
		}
		
		Hashtable<String,String> getResult()
		{
			return iRetval;
		}
		
	}
	
	static Hashtable<String,String> ParseArgs(Element el, AE_TEnvHandler envHandler)
	throws Exception
	{
		THashReturn obs = new THashReturn();
		ParseArgs(el, obs, envHandler);
		return obs.getResult();
	}

	
	/**
	* Parses a configuration parameter block <args><arg .../>..</args>.
	* The arguments will be stored in a String array and passed to the Consumer. The
	* values in each argument will be resolved unless resolve=0.
	*/
	static void ParseArgs(Element el, Consumer<String[]> obs, AE_TEnvHandler envHandler) 
			throws Exception
	{
		// One array is reused for every callback, so a consumer that keeps the array instead of
		// its contents will only see the last argument.
		String[] ev = new String[2];

		Node nod = el.getFirstChild();
		while (nod != null)
		{
			if (nod.getNodeType() != Node.ELEMENT_NODE)
			{
				nod = nod.getNextSibling();
				continue;
			}
			Element elm = (Element)nod;
			// Non-element nodes and elements other than <arg> are skipped silently.
			if (!("arg".equals(elm.getNodeName())))
			{
				nod = nod.getNextSibling();
				continue;
			}
			String arg = elm.getAttribute("nam");
			// Resolution is on unless resolve="0"; passing a null handler to ExtractTextValue is
			// what turns it off.
			boolean resolve = !("0".equals(elm.getAttribute("resolve")));
			String val = ExtractTextValue(elm, resolve ? envHandler : null);
			boolean ff = ("1".equals(elm.getAttribute("flipflop")));
			boolean nv = ("1".equals(elm.getAttribute("noval")));
			ev[0] = arg;
			// An arg without text is treated as a flag. It gets "TRUE", or "" when noval="1".
			if (val == null)
			{
				if (nv)
					ev[1] = "";
				else
					ev[1] = "TRUE";
			}
			else
			{
				// flipflop="1" converts separators after resolution, so separators coming from
				// resolved variables are converted too.
				if (ff)
					val = FlipFlop(val);
				ev[1] = val;
			}
			obs.accept(ev);

			nod = nod.getNextSibling();
		}
	}

	/**
	 * matches() requires the whole key to fit, so "P3" qualifies but "XP3" or "P3a" do not;
	 * leading zeros are allowed ("P05" is 5).
	 */
	static private final Pattern sParamPat = Pattern.compile("P([0-9]+)");

	/**
	* Returns a String array representing the parameters found in the parameters structure.
	* Parameters must have the form P0, P1, P2, etc. They should be defined in the
	* range P0-P19; parameters outside that range will be ignored. The returned array
	* runs up to the highest parameter found, e.g. if only P0, P2 and P3 are found, it
	* will have 4 elements with a null at index 1.
	*/
	static String[] ExtractParameters(Hashtable<String,String> args)
	{
		// Fixed capacity of 20 slots; keys like "P20" and above are skipped. A digit run too large
		// for an int makes parseInt throw NumberFormatException.
		String[] rt = new String[20];
		int max = 0;
		Matcher m = null;
		for (Iterator<String> it = args.keySet().iterator(); it.hasNext();)
		{
			String px = it.next();
			if (m == null)
				m = sParamPat.matcher(px);
			else
				m.reset(px);
			if (!m.matches())
				continue;
			int idx = Integer.parseInt(m.group(1));
			if (idx >= rt.length)
				continue;
			rt[idx] = args.get(px);
			if (idx > max)
				max = idx;
		}
		// max starts at 0, so a table without any P keys still yields a one-element array holding
		// null.
		String[] retval = new String[max + 1];
		System.arraycopy(rt, 0, retval, 0, retval.length);
		return retval;
	}
	
	
	
	
	
	
	/**
	 * Only targets that already exist matter. Directories present on both sides are descended
	 * into, and any other pair whose content differs is recorded as a copy-file conflict keyed by
	 * the target path. listFiles returns null when ffr is not a readable directory, and then
	 * nothing is checked.
	 */
	static void PreflightCopyTree(File ffr, File fto, FileFilter filt, AE_TConflictCollector conflictCollector)
	throws IOException
	{

		File[] fs = null;
		if (filt != null)
			fs = ffr.listFiles(filt);
		else
			fs = ffr.listFiles();

		if (fs == null)
			return;
		
		for (int i = 0; i < fs.length; i++)
		{
			File fd = new File(fto, fs[i].getName());
			if (!fd.exists())
				continue;
			if (fd.isDirectory() && fs[i].isDirectory())
			{
				PreflightCopyTree(fs[i], fd, filt, conflictCollector);
			}
			else
			{
				// Can we overwrite ?
				if (!haveSameContent(fs[i], fd))
				{
					Hashtable<String,Object> conflict = AE_TConflictCollector.createConflict(
							AE_TConflictCollector.sCmdCopyFile, fd.toString());
					conflictCollector.addConflict(conflict);
				}
			}
		}
	}
	
	
	
	
	/**
	* Copies all files from ffr to fto (including All files in SubFolders and SubSubFolders
	* and so on).
	*
	* @param ffr The tree to copy from.
	* @param fto New location.
	* @param overWrite Parameter which indicates if existing files have to be overwritten.
	* Possible values:
	*  never = Existing files will not be overwritten.
	*  always = All files will be copied independent of the files pre-existence.
	*  newer = Pre-Existing files will only be overwritten if the source file is newer than the target file
	* @param errReporter Reports copy problems.
	* @param reporter Reports copies.
	* @param filt Optional Filter to restrict the copying of certain files or folders.
	*/
	static void CopyTree(File ffr, File fto, String overWrite,
		Consumer<Object> errReporter, Consumer<Object> reporter, FileFilter filt,
		AE_TConflictCollector conflictCollector)
	{
		// Delegates with readOnlyFiles false, so target file attributes are never touched.
		CopyTree(ffr, fto, overWrite, false, errReporter, reporter, filt, conflictCollector);
	}

	/**
	 * Each source directory is recreated under fto before its children are handled. A subfolder
	 * that still does not exist afterwards is reported and its contents skipped. A null result
	 * from BG_TUtils.CopyFile means success; anything else goes to errReporter. When readOnlyFiles
	 * is set, attribute code 5 is cleared on an existing target before it is overwritten and set
	 * again after a successful copy.
	 */
	static void CopyTree(File ffr, File fto, String overWrite,
		boolean readOnlyFiles, Consumer<Object> errReporter,
		Consumer<Object> reporter, FileFilter filt,
		AE_TConflictCollector conflictCollector) {

		File[] fs = null;
		if (filt != null) {
			fs = ffr.listFiles(filt);
		} else
			fs = ffr.listFiles();

		if (fs == null)
			return;
		BG_TUtils.CreateDirectoryEx(fto, ffr);
		for (int i = 0; i < fs.length; i++) {
			File fd = new File(fto, fs[i].getName());
			if (fs[i].isDirectory()) {
				BG_TUtils.CreateDirectoryEx(fd, fs[i]);
				if (fd.exists() && fd.isDirectory()) {
					CopyTree(fs[i], fd, overWrite, readOnlyFiles, errReporter,
							reporter, filt, conflictCollector);
				} else {
					if (errReporter != null)
						errReporter.accept("Problem creating folder "
								+ MakeDescrFor(fd));
				}
			} else {
				String rt = null;
				// The lookup uses the same command and fd.toString() key that PreflightCopyTree
				// registered, so a file flagged there is left untouched here.
				if (conflictCollector != null
					&& conflictCollector
							.hasConflict(
								AE_TConflictCollector.sCmdCopyFile, fd.toString())) {
					sLogger.info("IMP-SKIPPED copying file {}", fd);
				} else {
					if (sOverWriteNever.equals(overWrite)) {
						rt = BG_TUtils.CopyFile(fs[i], fd, true);
						if (rt == null && readOnlyFiles) {
							BG_TUtils.SetFileAttribute(fd,
									(short) 5, true);
						}
					} else if (sOverWriteAlways.equals(overWrite)) {
						if (readOnlyFiles && fd.exists()) {
							BG_TUtils.SetFileAttribute(fd,
									(short) 5, false);
						}
						rt = BG_TUtils.CopyFile(fs[i], fd, false);
						if (rt == null && readOnlyFiles) {
							BG_TUtils.SetFileAttribute(fd,
									(short) 5, true);
						}
					} else
							if (sOverWriteWhenNewer.equals(overWrite)) {
						// An existing target is replaced only when the source's modification time
						// is strictly later; otherwise rt stays null.
						if (fd.exists()) {
							if (fs[i].lastModified() > fd
									.lastModified()) {
								if (readOnlyFiles) {
									BG_TUtils.SetFileAttribute(fd,
											(short) 5,
											false);
								}
								rt = BG_TUtils.CopyFile(fs[i],
										fd, false);
								if (rt == null && readOnlyFiles) {
									BG_TUtils.SetFileAttribute(fd,
											(short) 5,
											true);
								}
							}
						} else {
							rt = BG_TUtils.CopyFile(fs[i], fd, true);
						}
						if (rt == null && readOnlyFiles) {
							BG_TUtils.SetFileAttribute(fd,
									(short) 5, true);
						}
					}
					if (rt != null) {
						if (errReporter != null)
							errReporter.accept("Problem copying file "
									+ MakeDescrFor(fd));
					} else {
						if (reporter != null)
							reporter.accept("copied "
									+ MakeDescrFor(fd));
					}
				}
			}
		}
	}

	/**
	 * Produces "name in /canonical/parent". If the parent is missing or canonicalization fails,
	 * only the bare name is returned.
	 */
	static String MakeDescrFor(File f)
	{
		String retval = f.getName();
		try
		{
			retval += (" in " + f.getParentFile().getCanonicalPath());
		}
		catch (Throwable e)
		{
		}
		return retval;
	}

	/**
	 * Logs each non-null report at warn level; suits CopyTree's errReporter.
	 */
	static class TSimpleErrReporter implements Consumer<Object>
	{
		private Logger iLogger;
		
		TSimpleErrReporter(Logger v)
		{
			iLogger = v;
		}
		@Override
		public void accept(Object v)
		{
			if (v != null)
				iLogger.warn(v.toString());
		}
	}

	/**
	 * Logs each non-null report at info level; suits CopyTree's reporter.
	 */
	static class TSimpleReporter implements Consumer<Object>
	{
	
		private Logger iLogger;
		
		TSimpleReporter(Logger v)
		{
			iLogger = v;
		}
		@Override
		public void accept(Object v)
		{
			if (v != null)
				iLogger.info(v.toString());
		}
	}

	/**
	 * Counts callbacks regardless of their value, for example to count the copies CopyTree
	 * reports.
	 */
	static class TCounter implements Consumer<Object>
	{
		private int iCnt;
	
		TCounter()
		{
		}
		@Override
		public void accept(Object v)
		{
			iCnt++;
		}

		int getCount()
		{
			return iCnt;
		}
	};

	/**
	 * Example: classesDir "/opt/lib" with jars [a.jar, b.jar] on a Unix platform gives
	 * "/opt/lib/a.jar:/opt/lib/b.jar". An empty list gives "".
	 */
	static String ConstructJarList(File classesDir, ArrayList<String> jars)
	{
		StringBuilder retval = new StringBuilder(120);
		String path = classesDir.toString() + File.separator;
		int i = 0;
		for (Iterator<String> it = jars.iterator(); it.hasNext(); i++)
		{
			if (i > 0)
				retval.append(File.pathSeparator);
			retval.append(path);
			retval.append(it.next());
		}
		return retval.toString();
	}

	
	/**
	 * The unpacker is taken from the working directory if present, else from findBinFile. If
	 * neither finds it, the bare name is passed on. Both paths are wrapped in quotes so spaces
	 * survive.
	 */
	static void UnPaf(File src, File dst)
	throws Exception {
		String exe = "unpackermain.exe";
		if (!(new File(exe)).exists())
		{
			File exeF = findBinFile(exe);
			if (exeF != null)
				exe = exeF.toString();
		}
		ArrayList<String> cmd = new ArrayList<String>(6);
		cmd.add(exe);
		cmd.add("\"" + src.toString() + "\"");
		cmd.add("\"/out=" + dst.toString() + "\"");
		AE_TUtl2.ExecuteProcess(cmd, null);
	}

	/**
	 * Candidate directories are siblings of the working directory's parent, tried in a fixed
	 * order; the first existing file wins. Any exception, such as a missing parent, yields null.
	 */
	private static File findBinFile(String f)
	{
		try
		{
			File base = (new File(System.getProperty("user.dir"))).getParentFile();
			File cand = new File(new File(base, "bin_ix86"), f);
			if (cand.exists())
				return cand;
			cand = new File(new File(base, "bin_ix86dbg"), f);
			if (cand.exists())
				return cand;
			cand = new File(new File(base, "bin_x64"), f);
			if (cand.exists())
				return cand;
			cand = new File(new File(base, "bin_x64dbg"), f);
			if (!cand.exists())
				return null;
			return cand;
		}
		catch (Throwable e)
		{
			return null;
		}
	}

	/**
	 * Returns a mutable header so callers can append commands. The "|| exit 2" stops the script
	 * when the common file cannot be sourced.
	 */
	static StringBuffer getTemplateShellScript(AE_TEnvHandler envHandler)
	{
		String commonsh = FlipFlop(envHandler.Resolve("%PROGROOT%/dat/setup/aeinstall_common.sh"));
		StringBuffer retval = new StringBuffer(250);
		retval.append("#!/bin/sh\n\n");
		retval.append("source ");
		retval.append(commonsh);
		retval.append(" || exit 2\n\n");
		return retval;
	}

	/**
	 * The script text goes to ExecuteProcess as its second argument, not on the /bin/sh command
	 * line.
	 */
	static Object[] ExecuteShellScript_OSX(String script)
	throws Exception {
		ArrayList<String> lst = new ArrayList<String>(2);
		lst.add("/bin/sh");
		return AE_TUtl2.ExecuteProcess(lst, script);
	}

	

	/**
	 * cmd.exe /C runs the single command line and then exits.
	 */
	static Object[] ExecuteDosCommand(String cmd)
	throws Exception
	{
		ArrayList<String> lst = new ArrayList<String>(4);
		lst.add("cmd.exe");
		lst.add("/C");
		lst.add(cmd);
		return AE_TUtl2.ExecuteProcess(lst, null);
	}

	/**
	 * Takes the root's child named elmName and collects the text of each child element.
	 * Replacements are applied literally in map iteration order, so overlapping keys depend on
	 * that order. Any failure, including a missing elmName element, is logged and rethrown wrapped
	 * with the file name.
	 */
	static List<String> readDBStatements(DB_TDB db, String fileName, String elmName, Map<String,String> replacements)
	throws Exception
	{
		List<String> retval = new ArrayList<String>(20);
		try
		{
			org.jdom.Document jdoc = db.ParseDBXmlFile(fileName);
			org.jdom.Element el = jdoc.getRootElement();
			org.jdom.Element ws = el.getChild(elmName);
			List stms = ws.getChildren();
			for (Iterator it = stms.iterator(); it.hasNext(); )
			{
				el = (org.jdom.Element)it.next();
				String s = el.getText();
				for (String k : replacements.keySet())
				{
					s = s.replace(k, replacements.get(k));
				}
				retval.add(s);
			}
		}
		catch (Throwable t)
		{
			sLogger.error("Problem reading statements from {}." , fileName , t);
			throw new Exception("Problem reading statements from " + fileName + ".", t);
		}
		return retval;
	}
	
	

	
}
