/*
 * Carries out the file-operation steps of an install script. Process walks the child elements of a
 * DOM element and hands each one, by tag name, to a handler that reads its own children. Most
 * handlers resolve each child's text through the shared environment handler and throw when the
 * result is not fully resolved. Copy, copytree and share read their children as consecutive pairs
 * by advancing the loop variable past the second element. Import either copies a data folder or
 * unpafs it. In preflight mode it records conflicts in the collector instead of writing, so a
 * later real run can skip those files.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds only the environment handler and configuration proxy that the handlers below share.
 */
class AE_TFileOp {
	private static final Logger sLogger = LoggerFactory.getLogger(AE_TFileOp.class);

	private AE_TEnvHandler iEnvHandler;
	private CFS_TProxy iCFSProxy;

	AE_TFileOp(AE_TEnvHandler envHandler, CFS_TProxy cfsProxy) {
		iEnvHandler = envHandler;
		iCFSProxy = cfsProxy;
	}

	/**
	 * Text, comment and unknown-tag nodes are ignored. retval is never changed, so the result is
	 * always 0. An exception from any handler stops the remaining siblings. Only import receives
	 * the preflight flag; every other operation runs even during preflight.
	 */
	int Process(Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {
		int retval = 0;
		for (Node node = el.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			Element element = (Element)node;
			String name = element.getNodeName();
			if ("echo".equals(name)) {
				// Variables in the text are resolved before logging.
				sLogger.info(iEnvHandler.Resolve(AE_TUtl.GetElText(element)));
			} else if ("copyfile".equals(name))
				ProcessCopyFile(element);
			else if ("mkdir".equals(name))
				ProcessMkDir(element);
			else if ("copytree".equals(name))
				ProcessCopyTree(element);
			else if ("share".equals(name))
				ProcessShare(element);
			else if ("unshare".equals(name))
				ProcessUnShare(element);
			else if ("deletefile".equals(name))
				ProcessDeleteFile(element);
			else if ("deletetree".equals(name))
				ProcessDeleteTree(element);
			else if ("import".equals(name))
				ProcessImport(element, preflight, conflictCollector);
		}
		return retval;
	}

	private int ProcessCopyFile(Element el) throws Exception {
		int retval = 0;
		// Overwrite stays on unless the attribute is exactly "0". ifexists="1" turns a missing
		// source into a logged skip instead of an error.
		boolean overwrite = !("0".equals(el.getAttribute("overwrite")));
		boolean sourceRequired = !("1".equals(el.getAttribute("ifexists")));
		for (Element srcEl = AE_TUtl.GetFirstElement(el); srcEl != null; srcEl = AE_TUtl.GetNextSiblingElement(srcEl)) {
			// The source goes through FlipFlop after resolving; the copyfile target below does
			// not.
			String src = AE_TUtl.FlipFlop(iEnvHandler.Resolve(AE_TUtl.GetElText(srcEl)));
			if (!iEnvHandler.isFullyResolved(src))
				throw new Exception("Problem in copyfile element: could not resolve(1):" + src);
			File srcF = new File(src);
			boolean srcExists = srcF.exists();
			boolean doCopy = true;
			if (sourceRequired) {
				if (!srcExists)
					throw new Exception("Problem in copyfile element: file not found :" + src);
			} else if (!srcExists) {
				doCopy = false;
				sLogger.info("  skipped copying (unexisting file) " + src);
			}
			// The target is fetched even when the copy is skipped, so the pair can still be
			// stepped over. Example: with children src1, tgt1, src2, tgt2, the loop copies src1 to
			// tgt1, sets srcEl to tgt1, and the increment then lands on src2.
			Element tgtEl = AE_TUtl.GetNextSiblingElement(srcEl);
			if (doCopy) {
				if (tgtEl == null)
					throw new Exception("Problem in copyfile element: no tgt specified.");
				String tgt = iEnvHandler.ResolveAsPath(AE_TUtl.GetElText(tgtEl));
				if (!iEnvHandler.isFullyResolved(tgt))
					throw new Exception("Problem in copyfile element: could not resolve(2):" + tgt);
				File tgtF = new File(tgt);
				// With overwrite off, an existing target is left as it is.
				if (overwrite || !tgtF.exists())
					AE_TUtl.CopyFile(srcF, tgtF);
			}
			srcEl = tgtEl;
		}
		return retval;
	}

	private int ProcessMkDir(Element el) throws Exception {
		int retval = 0;
		// Every child is its own directory; nothing is paired here.
		for (Element dirEl = AE_TUtl.GetFirstElement(el); dirEl != null; dirEl = AE_TUtl.GetNextSiblingElement(dirEl)) {
			String dir = iEnvHandler.ResolveAsPath(AE_TUtl.GetElText(dirEl));
			if (!iEnvHandler.isFullyResolved(dir))
				throw new Exception("Problem in mkdir element: could not resolve:" + dir);
			File dirF = new File(dir);
			// An existing path is skipped without error, even if it is a regular file.
			// createDirectories also creates missing parents, and any failure is rethrown with the
			// path.
			if (!dirF.exists()) {
				try {
					Path created = Files.createDirectories(dirF.toPath());
					if (Files.exists(created)) {
						sLogger.info("Created folder " + created.toString());
					}
				} catch(Throwable t) {
					throw new Exception("Problem in mkdir element: could not create:" + dirF, t);
				}
			}
		}
		return retval;
	}

	private int ProcessDeleteFile(Element el) throws Exception {
		int retval = 0;
		for (Element filEl = AE_TUtl.GetFirstElement(el); filEl != null; filEl = AE_TUtl.GetNextSiblingElement(filEl)) {
			String fil = iEnvHandler.ResolveAsPath(AE_TUtl.GetElText(filEl));
			if (!iEnvHandler.isFullyResolved(fil))
				throw new Exception("Problem in deletefile element: could not resolve:" + fil);
			File filF = new File(fil);
			// delete returns false both for a missing file and for a failed deletion. The exists
			// check turns only the second case into an error, so deleting an absent file does
			// nothing.
			boolean rt = filF.delete();
			if (!rt && filF.exists())
				throw new Exception("Problem in deletefile element: could not delete:" + filF);
		}
		return retval;
	}

	private int ProcessDeleteTree(Element el) throws Exception {
		// With lcfskey="1", each child's text is a configuration key. Its value, a BG_TURL local
		// name or a plain String, names the folder to remove.
		boolean viaCfs = ("1".equals(el.getAttribute("lcfskey")));
		String fil = null;
		for (Element filEl = AE_TUtl.GetFirstElement(el); filEl != null; filEl = AE_TUtl.GetNextSiblingElement(filEl)) {
			File filF = null;
			String txt = AE_TUtl.GetElText(filEl);
			if (viaCfs) {
				try {
					Object rt = iCFSProxy.Get(txt);
					if (rt != null) {
						if (rt instanceof BG_TURL)
							fil = ((BG_TURL)rt).LocalName();
						else if (rt instanceof String)
							fil = (String)rt;
					}
				} catch(Throwable e) {
					throw new Exception("Problem in deletetree element(1): " + txt, e);
				}
			} else {
				fil = iEnvHandler.ResolveAsPath(txt);
				if (!iEnvHandler.isFullyResolved(fil))
					throw new Exception("Problem in deletetree element(2): could not resolve:" + txt);
			}
			if (fil != null)
				filF = new File(fil);
			if (filF != null)
				try {
					// Removes the folder with all its contents. commons-io returns quietly when
					// the directory does not exist.
					FileUtils.deleteDirectory(filF);
				} catch(Throwable e) {
					throw new Exception("Problem deleting the folder tree: " + filF, e);
				}
		}
		return 0;
	}

	private int ProcessShare(Element el) throws Exception {
		BG_TURL.ResetShares();
		int retval = 0;
		// remove="1" deletes a same-named share before creating it again (not on macOS).
		// redefine="0" keeps any share already mapped to a folder.
		boolean remove = ("1".equals(el.getAttribute("remove")));
		boolean keepDef = ("0".equals(el.getAttribute("redefine")));
		// elements come in pairs: share name followed by folder
		for (Element namEl = AE_TUtl.GetFirstElement(el); namEl != null; namEl = AE_TUtl.GetNextSiblingElement(namEl)) {
			String nam = iEnvHandler.Resolve(AE_TUtl.GetElText(namEl));
			if (!iEnvHandler.isFullyResolved(nam))
				throw new Exception("Problem in share element: could not resolve(1):" + nam);
			// find out if already redirected
			String redirStr = null;
			try {
				// Only a BG_TURL stored at Resources/<name>/RootDirectory counts as a redirection.
				// Any lookup exception is swallowed, and the name is then treated as not
				// redirected.
				Object obj = iCFSProxy.Get("Resources/" + nam + "/RootDirectory");
				if (obj != null) {
					if (obj instanceof BG_TURL) {
						redirStr = ((BG_TURL)obj).toString2();
					}
				}
			} catch(Throwable e) {}
			// A redirected pair is not shared; its folder element is skipped and the following
			// pairs are still processed.
			if (redirStr != null) {
				// => already redirected; no need to share:
				sLogger.info("Skipping share for " + nam + " (redirected to " + redirStr + ")");
				sLogger.info("  re-setting for install env var  " + nam + " to " + redirStr);
				// The install variable is named by the uppercased share name and takes the
				// redirected location as its value.
				iEnvHandler.replEnvVar(nam.toUpperCase(), redirStr);
				// also re-set for non-versioned variants
				try {
					// Example: "data_v21" matches with group "data", so DATA is set as well, while
					// "data" alone does not match. The greedy group turns "a_v1_v2" into "a_v1".
					Pattern p = Pattern.compile("(.*)_v[0-9]+");
					Matcher m = p.matcher(nam);
					if (m.matches()) {
						String gnam = m.group(1);
						iEnvHandler.replEnvVar(gnam.toUpperCase(), redirStr);
						sLogger.info("  re-set for install env var  " + gnam + " to " + redirStr);
					}
				} catch(Throwable t) {
					sLogger.error("Problem resetting env var " + nam, t);
				}
				// Skips the folder element. If it is missing, this element just ends, whereas the
				// non-redirected branch throws.
				Element dirEl = AE_TUtl.GetNextSiblingElement(namEl);
				if (dirEl == null)
					break;
				namEl = dirEl;
			} else {
				// not redirected: share the folder:
				Element dirEl = AE_TUtl.GetNextSiblingElement(namEl);
				if (dirEl == null)
					throw new Exception("Problem in share element: no dir specified.");
				String dir = iEnvHandler.ResolveAsPath(AE_TUtl.GetElText(dirEl));
				if (!iEnvHandler.isFullyResolved(dir))
					throw new Exception("Problem in share element: could not resolve(2):" + dir);
				boolean dosharing = true;
				// A non-null folder for the name means a share already exists and is kept. Lookup
				// errors are logged and treated as no existing share.
				if (keepDef) {
					String mntPoint = null;
					try {
						mntPoint = BG_TURL.FolderForShareName(nam);
					} catch(Throwable t) {
						sLogger.error("Problem examining current shares", t);
					}
					if (mntPoint != null) {
						dosharing = false;
						sLogger.info("Keeping share " + nam + " on " + mntPoint);
					}
				}
				if (dosharing) {
					File dirF = new File(dir);
					// The folder must already exist; it is not created here.
					if (!dirF.exists())
						throw new Exception("Problem using (local) folder for sharing: " + dirF);
					if (remove) {
						if (!iEnvHandler.isRunningOnMac())
							DoUnShare(nam);
						// note: not on OSX
					}
					DoShare(nam, dirF);
				}
				namEl = dirEl;
			}
		}
		return retval;
	}

	private int ProcessUnShare(Element el) throws Exception {
		int retval = 0;
		for (Element namEl = AE_TUtl.GetFirstElement(el); namEl != null; namEl = AE_TUtl.GetNextSiblingElement(namEl)) {
			String nam = iEnvHandler.Resolve(AE_TUtl.GetElText(namEl));
			if (!iEnvHandler.isFullyResolved(nam))
				throw new Exception("Problem in unshare element: could not resolve(1):" + nam);
			DoUnShare(nam);
		}
		return retval;
	}

	/**
	 * Both sharing helpers log failures instead of throwing, so a failed share never stops the
	 * install, and both always return 0.
	 */
	private int DoShare(String shareNam, File folder) {
		int retval = 0;
		try {
			if (iEnvHandler.isRunningOnMac()) {
				StringBuffer scriptBuf = AE_TUtl.getTemplateShellScript(iEnvHandler);
				// On macOS a create_smb_share line is appended to the template script, and the
				// script's output (rt[1]) is logged.
				scriptBuf.append("create_smb_share "); 
				scriptBuf.append(shareNam);
				scriptBuf.append(" ");
				scriptBuf.append(folder);
				scriptBuf.append("\n");
				Object[] rt = AE_TUtl.ExecuteShellScript_OSX(scriptBuf.toString());
				String s1 = (String)rt[1];
				if (s1 != null && s1.length() > 0)
					sLogger.info(s1);
			} else {
				String sh = shareNam + "=" + folder;
				// NET SHARE /Y "a_sme_share=C:\ProgramData\Esko\ServerV21\log" /GRANT:Everyone,FULL
				String cmd = "NET SHARE /Y " + "\"" + sh + "\"";
				String opt = " /GRANT:Everyone,FULL ";
				Object[] rt = AE_TUtl.ExecuteDosCommand(cmd + opt + " >NUL 2>NUL");
				int exitVal = ((Integer)rt[0]).intValue();
				// If the grant fails, the command is retried without it, and the retry's exit
				// value decides. Only a zero or negative exit registers the share through
				// WhenShareAdded.
				if (exitVal > 0) {
					// try without opt:
					rt = AE_TUtl.ExecuteDosCommand(cmd + " >NUL 2>NUL");
					exitVal = ((Integer)rt[0]).intValue();
					if (exitVal > 0)
						sLogger.error("Problem with sharing " + shareNam + " (" + folder + ")");
				}
				if (exitVal <= 0) {
					BG_TURL.WhenShareAdded(shareNam, folder);
				}
				String outp = (String)rt[1];
				if (outp != null && outp.length() > 0)
					sLogger.info(outp);
				// execute ffsefc
				File bindir = new File(iEnvHandler.Resolve("%BINDIR%"));
				File ffsefc = new File(bindir, "ffsefc.exe");
				if (ffsefc.exists()) {
					ArrayList<String> lst = new ArrayList<String>(4);
					lst.add(ffsefc.toString());
					lst.add("s");
					lst.add(shareNam);
					rt = AE_TUtl2.ExecuteProcess(lst, null);
				} else {
					sLogger.warn("Problem executing ffsefc: not found");
				}
			}
		} catch(Throwable t) {
			sLogger.error("Problem sharing " + shareNam + " on " + folder, t);
		}
		return retval;
	}

	private int DoUnShare(String shareNam) {
		int retval = 0;
		try {
			if (iEnvHandler.isRunningOnMac()) {
				StringBuffer scriptBuf = AE_TUtl.getTemplateShellScript(iEnvHandler);
				scriptBuf.append("remove_smb_share "); 
				scriptBuf.append(shareNam);
				scriptBuf.append("\n");
				Object[] rt = AE_TUtl.ExecuteShellScript_OSX(scriptBuf.toString());
				String s1 = (String)rt[1];
				if (s1 != null && s1.length() > 0)
					sLogger.info(s1);
			} else {
				// The share name is not quoted here. WhenShareRemoved runs whatever the command's
				// outcome, and the folder it returns is only logged.
				String cmd = "NET SHARE /Y " + shareNam + " /DELETE >NUL 2>NUL";
				Object[] rt = AE_TUtl.ExecuteDosCommand(cmd);
				String prevF = BG_TURL.WhenShareRemoved(shareNam);
				sLogger.debug("Removed share: " + shareNam + "=" + prevF);
				String outp = (String)rt[1];
				if (outp != null && outp.length() > 0)
					sLogger.info(outp);
			}
		} catch(Throwable t) {
			sLogger.error("Problem unsharing " + shareNam, t);
		}
		return retval;
	}

	private int ProcessCopyTree(Element el) throws Exception {
		int retval = 0;
		TFileFilter ffilt;
		AE_TUtl.TCounter reporter;
		// getAttribute returns "" for a missing attribute, so no filter is built then.
		String nameFilter = el.getAttribute("namefilter");
		ffilt = null;
		if (nameFilter != null && nameFilter.length() > 0)
			ffilt = new TFileFilter(nameFilter);
		// Defaults to "always"; only never, always and newer are accepted. readonlyfiles accepts
		// only true or false.
		String overWrite = "always";
		String owAtt = el.getAttribute("overwrite");
		if (owAtt != null && owAtt.length() > 0) {
			overWrite = owAtt;
			if (!"never".equals(overWrite) && !"always".equals(overWrite) && !"newer".equals(overWrite))
				throw new Exception("Unsupported value for overwrite attribute:" + owAtt);
		}
		boolean readOnlyFiles = false;
		String rofAtt = el.getAttribute("readonlyfiles");
		if (rofAtt != null && !rofAtt.isEmpty()) {
			if ("true".equals(rofAtt))
				readOnlyFiles = true;
			else if (!"false".equals(rofAtt))
				throw new Exception("Unsupported value for readonlyfiles attribute:" + rofAtt);
		}
		for (Element srcEl = AE_TUtl.GetFirstElement(el); srcEl != null; srcEl = AE_TUtl.GetNextSiblingElement(srcEl)) {
			String src = AE_TUtl.FlipFlop(iEnvHandler.Resolve(AE_TUtl.GetElText(srcEl)));
			if (!iEnvHandler.isFullyResolved(src))
				throw new Exception("Problem in copytree element: could not resolve(1):" + src);
			Element tgtEl = AE_TUtl.GetNextSiblingElement(srcEl);
			if (tgtEl == null)
				throw new Exception("Problem in copytree element: no tgt specified.");
			// Unlike copyfile, the copytree target also goes through FlipFlop.
			String tgt = AE_TUtl.FlipFlop(iEnvHandler.ResolveAsPath(AE_TUtl.GetElText(tgtEl)));
			if (!iEnvHandler.isFullyResolved(tgt))
				throw new Exception("Problem in copytree element: could not resolve(2):" + tgt);
			File tgtF = new File(tgt);
			File srcF = new File(src);
			// A fresh counter per pair makes the log line count only that pair's files.
			reporter = new AE_TUtl.TCounter();
			AE_TUtl.CopyTree(srcF, tgtF, overWrite, readOnlyFiles, new AE_TUtl.TSimpleErrReporter(sLogger), reporter, ffilt, null);
			sLogger.info("Copied {} files towards {} (from {})", reporter.getCount(), tgtF, srcF);
			srcEl = tgtEl;
		}
		return retval;
	}

	/**
	 * Directories always pass, so traversal reaches every subfolder. Files must fully match the
	 * regex, ignoring case. The matcher is reused through reset, so one instance must not be
	 * shared across threads.
	 */
	private static class TFileFilter implements FileFilter {
		private Pattern iPat;
		private Matcher iMat;

		TFileFilter(String regex) throws Exception {
			iPat = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			iMat = iPat.matcher("");
		}

		public boolean accept(File f) {
			if (f.isDirectory())
				return true;
			iMat.reset(f.getName());
			return iMat.matches();
		}
	}

	/**
	 * The folder child is relative to %CURR_DATAFOLDER%. A missing source folder returns 0 without
	 * any message.
	 */
	private int ProcessImport(Element el, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {
		int retval = 0;
		String fold = AE_TUtl.GetTextOfChild(el, "folder");
		if (fold == null || fold.length() <= 0)
			throw new Exception("Problem in fileop-import element: no folder specified.");
		File fld = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/" + fold));
		if (!fld.exists())
			return retval; // avoid too much warning
		boolean unpaf = ("1".equals(el.getAttribute("unpaf")));
		Element tgtEl = AE_TUtl.GetChildEl(el, "tgt");
		if (tgtEl == null)
			throw new Exception("Problem in import element: no tgt specified.");
		String tgt = AE_TUtl.FlipFlop(iEnvHandler.ResolveAsPath(AE_TUtl.GetElText(tgtEl)));
		if (!iEnvHandler.isFullyResolved(tgt))
			throw new Exception("Problem in import element: could not resolve:" + tgt);
		File tgtF = new File(tgt);
		// During preflight a missing target is not created, and nothing is checked against it.
		if (!tgtF.exists()) {
			if (preflight)
				return retval;
			tgtF.mkdirs();
			if (!tgtF.exists()) {
				// The fallback applies only to targets ending in \ExampleJobContainer, placed
				// under the first three characters of PROGROOT. Example: PROGROOT "D:\Apps" gives
				// drive "D:\" and target "D:\" + "\ExampleJobContainer". A PROGROOT shorter than
				// three characters makes substring throw.
				String exJCont = "\\ExampleJobContainer";
				if (!tgt.endsWith(exJCont))
					throw new Exception("Problem in fileop-import element: non-existing folder " + tgtF);
				// another trial: use ProgRootDrive\ExampleJobContainer
				String progRoot = iEnvHandler.Resolve("%PROGROOT%");
				String drive = progRoot.substring(0, 3);
				tgt = drive + exJCont;
				tgtF = new File(tgt);
				sLogger.warn("About to use  " + tgtF + " as unexisting ExampleJobContainer");
				tgtF.mkdirs();
				if (!tgtF.exists())
					throw new Exception("Problem in fileop-import element: non-existing folder(2) " + tgtF);
			}
		}
		Consumer<Object> eobs = new AE_TUtl.TSimpleErrReporter(sLogger);
		Consumer<Object> nobs = new AE_TUtl.TSimpleReporter(sLogger);
		// The three modes are unpafing, a preflight conflict scan, and an "always" copy that
		// receives the collector.
		if (unpaf)
			UnPafTree(fld, tgtF, eobs, nobs, preflight, conflictCollector);
		else if (preflight)
			AE_TUtl.PreflightCopyTree(fld, tgtF, null, conflictCollector);
		else
			AE_TUtl.CopyTree(fld, tgtF, "always", eobs, nobs, null, conflictCollector);
		return retval;
	}

	/**
	 * Mirrors the source directories under fto, recursing into each one. Every file's stored name
	 * is decoded from the hex part after its first underscore.
	 */
	private static void UnPafTree(File ffr, File fto, Consumer<Object> errReporter, Consumer<Object> reporter, boolean preflight, AE_TConflictCollector conflictCollector) throws Exception {
		File[] fs = ffr.listFiles();
		if (fs == null)
			return;
		for (int i = 0; i < fs.length; i++) {
			File fd = new File(fto, fs[i].getName());
			if (fs[i].isDirectory()) {
				// In preflight, a subfolder absent from the target is skipped, since nothing under
				// it can conflict.
				if (preflight && !fd.exists())
					continue;
				// When the folder cannot be created, this is reported and its subtree is skipped.
				BG_TUtils.CreateDirectoryEx(fd, fs[i]);
				if (!fd.exists() || !fd.isDirectory()) {
					if (errReporter != null)
						errReporter.accept("Problem creating folder " + AE_TUtl.MakeDescrFor(fd));
				} else
					UnPafTree(fs[i], fd, errReporter, reporter, preflight, conflictCollector);
			} else {
				String nam = fs[i].getName();
				// Example: "a_XYZ.paf" loses ".paf" and passes "XYZ" to FromHex. Since idx must be
				// above 0, a name that is only ".paf" is kept whole. A name without an underscore
				// throws outside the try and aborts the whole import.
				int idx = nam.lastIndexOf(".paf");
				if (idx > 0)
					nam = nam.substring(0, idx);
				idx = nam.indexOf("_");
				if (idx < 0)
					throw new Exception("Problem in fileop-import element: unexpected name: " + nam);
				nam = BG_TURL.FromHex(nam.substring(idx + 1), true);
				try {
					// The decoded name is placed in fd's parent folder, which is fto.
					File dst = new File(fd.getParentFile(), nam);
					if (preflight) {
						if (dst.exists() && conflictCollector != null) {
							// we do not log the conflict if the files have the same content
							if (!AE_TUtl.haveSameContent(fs[i], dst)) {
								Hashtable<String,Object> conflict = AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdCopyFile, dst.toString());
								conflictCollector.addConflict(conflict);
							}
						}
					} else {
						// The real run skips files that preflight recorded under the same command
						// and the same path string.
						if (conflictCollector != null && conflictCollector.hasConflict(AE_TConflictCollector.sCmdCopyFile, dst.toString())) {
							sLogger.info("IMP-SKIPPED importing/unpaffing file {}", dst);
						} else {
							// UnPaf writes into the target folder. Success is judged by whether
							// the decoded file exists afterwards.
							AE_TUtl.UnPaf(fs[i], dst.getParentFile());
							boolean ok = dst.exists();
							if (!ok) {
								if (errReporter != null)
									errReporter.accept("Problem unpaffing file " + AE_TUtl.MakeDescrFor(fs[i]));
							} else if (reporter != null)
								reporter.accept("unpaffed " + AE_TUtl.MakeDescrFor(dst));
						}
					}
				} catch(Throwable t) {
					// Per-file errors are logged, and the remaining files are still processed.
					sLogger.error("Problem unpaffing {}", fs[i], t);
				}
			}
		}
	}

}
