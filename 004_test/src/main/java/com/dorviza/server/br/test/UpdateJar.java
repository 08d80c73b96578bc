/*
 * Rebuilds a zip, jar or war archive into a copy in another folder, either swapping in and adding
 * local files (updatejar) or giving listed entries the current time (touch). main parses and
 * checks the arguments, then for updatejar runs DoUpdateJar twice. The first pass replaces entries
 * whose names match the tail of an input file path, removes those files from the shared list and
 * returns the archive's folder names. main maps each leftover file to the longest folder its
 * parent path ends with, and the second pass reads the first result, renamed with an "old" prefix,
 * and inserts those files. For touch, ReadLines supplies name suffixes and DoTouchJar restamps the
 * matching entries; a failure in either command prints a stack trace and exits with status 3.
 */
package com.dorviza.server.br.test;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class UpdateJar
{

	/**
	 * Flags are matched case-insensitively and take the following argument, except -files, which
	 * takes every remaining argument and so must come last; cmd defaults to updatejar, and any
	 * argument containing "help" prints usage and exits.
	 */
	public static void main(final String[] args)
	{
		String cmd = "updatejar";
		File jarFile = null;
		File outFolder = null;
		File inpFolder = null;
		File listFile = null;
		ArrayList<File> files = null;
		for (int i = 0; i < args.length; i++)
		{
			if (args[i].startsWith("-cmd="))
			{
				cmd = args[i].substring(5);
				continue;
			}
			if (args[i].equalsIgnoreCase("-cmd"))
			{
				cmd = args[++i];
				continue;
			}
			if (args[i].equalsIgnoreCase("-output"))
			{
				outFolder = new File(args[++i]);
				continue;
			}
			if (args[i].equalsIgnoreCase("-folder"))
			{
				inpFolder = new File(args[++i]);
				continue;
			}
			if (args[i].equalsIgnoreCase("-jar"))
			{
				jarFile = new File(args[++i]);
				continue;
			}
			if (args[i].equalsIgnoreCase("-files"))
			{
				// The loop leaves i at args.length, so nothing after -files is parsed as a flag.
				files = new ArrayList<File>(200);
				i += 1;
				while (i < args.length)
					files.add(new File(args[i++]));
				continue;
			}
			if (args[i].equalsIgnoreCase("-list"))
			{
				listFile = new File(args[++i]);
				continue;
			}
			if (args[i].indexOf("help") >= 0)
			{
				PrintUsage();
			}
		}
		if (cmd == null)
			PrintUsage();

		if ("help".equalsIgnoreCase(cmd))
			PrintUsage();

		if (cmd.equals("updatejar"))
		{
			try
			{
				if (jarFile == null)
					throw new Exception("jar/war/zip File not specified");
				if (!jarFile.exists())
					throw new Exception("File not found:" + jarFile);
				if (outFolder == null)
					throw new Exception("Output Folder not specified");
				if (!outFolder.exists())
					throw new Exception("Output Folder does not exist yet:" + outFolder);
				// Files found under the folder are appended to any given with -files, so both
				// sources can be combined.
				if (inpFolder != null)
				{
					if (!inpFolder.exists())
						throw new Exception("Input Folder does not exist" + inpFolder);
					if (files == null)
						files = new ArrayList<File>(200);
					TraverseFold(inpFolder, files);
				}
				if ((files == null) || (files.size() <= 0))
					throw new Exception("No input files specified");
				Iterator<File> iter = files.iterator();
				while (iter.hasNext())
				{
					File f = iter.next();
					if (!f.exists())
					{
						throw new Exception("input file does not exist:" + f);
					}
				}
				// The result keeps the input archive's file name, so the folders must differ;
				// comparing canonical files also catches relative or linked spellings of the
				// input's own folder.
				File resultFile = new File(outFolder, jarFile.getName());
				if (resultFile.getCanonicalFile().equals(jarFile.getCanonicalFile()))
					throw new Exception("Output Folder is the folder of the jar:" + outFolder);
				// DoUpdateJar removes each file it uses as a replacement from files, so afterwards
				// files holds only paths with no matching entry; the returned folders have the
				// form "/WEB-INF/lib/" in platform separators.
				ArrayList<String> jarFolders = DoUpdateJar(jarFile, resultFile, files, null);
				ArrayList<TAddFile> todo1 = null;
				if (files.size() > 0)
				{
					todo1 = new ArrayList<TAddFile>(files.size());
					ArrayList<File> toremove = new ArrayList<File>(files.size() + 1);

					// The longest matching folder wins: parent "/w/WEB-INF/lib" gives s1
					// "/w/WEB-INF/lib/", which ends with both "/lib/" and "/WEB-INF/lib/" if the
					// archive has both, and the 13-character "/WEB-INF/lib/" is chosen. With no
					// match the file goes to the archive root through "".
					for (File f : files)
					{
						String cand = null;
						int mx = 0;
						String s1 = f.getParent() + File.separator;
						for (String s2 : jarFolders)
						{
							if (s1.endsWith(s2) && (s2.length() > mx))
							{
								mx = s2.length();
								cand = s2;
							}
						}
						if (cand == null)
							cand = "";

						if (cand != null)
						{
							todo1.add(new TAddFile(f, cand));
							toremove.add(f);
						}
					}

					for (File f : toremove)
						files.remove(f);
				}
				if (files.size() > 0)
				{
					System.out.println("");
					for (File f : files)
					{
						System.out.println("Unprocess-able file:" + f);
					}
				}
				else
				// second pass: add the remaining files under their matching jar folders
				if (todo1 != null)
				{
					System.out.println("");
					System.out.println("------------");
					System.out.println("second pass:");
					for (TAddFile af : todo1)
					{
						System.out.println("adding " + af);
					}
					System.out.println("");
					// The first result is moved aside so the second pass can read it while writing
					// a new file of the same name; an earlier old copy is deleted first because
					// renameTo can fail when the target exists, and the renamed copy is left in
					// place afterwards.
					File oldF = new File(resultFile.getParentFile(), "old" + resultFile.getName());
					oldF.delete();
					if (!resultFile.renameTo(oldF))
					{
						throw new Exception("Failed to move result file for 2nd pass:" + oldF);
					}
					jarFolders = DoUpdateJar(oldF, resultFile, null, todo1);
					if (todo1.size() > 0)
					{
						for (TAddFile af : todo1)
							System.out.println("Unprocess-able file:" + af.iFile);
					}
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				System.exit(3);
			}
		}
		else if (cmd.equals("touch"))
		{
			try
			{
				if (jarFile == null)
					throw new Exception("jar/war/zip File not specified");
				if (!jarFile.exists())
					throw new Exception("File not found:" + jarFile);
				if (outFolder == null)
					throw new Exception("Output Folder not specified");
				if (!outFolder.exists())
					throw new Exception("Output Folder does not exist yet:" + outFolder);
				if (listFile == null)
					throw new Exception("File list not specified");
				if (!listFile.exists())
					throw new Exception("File list does not exist yet:" + listFile);
				// Each line is used as a suffix matched against entry names.
				ArrayList<String> toBeTouched = ReadLines(listFile);

				File resultFile = new File(outFolder, jarFile.getName());
				if (resultFile.getCanonicalFile().equals(jarFile.getCanonicalFile()))
					throw new Exception("Output Folder is the folder of the jar:" + outFolder);
				if (toBeTouched.size() > 0)
				{
					ArrayList<String> touched = DoTouchJar(jarFile, resultFile, toBeTouched);
					System.out.println("Touched " + touched.size() + " entries.");
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				System.exit(3);
			}
		}
		System.exit(0);
	}

	private static void PrintUsage()
	{
		System.out.println("");
		System.out.println(" [-cmd updatejar] -jar <jar|war file> -output <folder> -files <file1>[ <file2>]");
		System.out.println(" [-cmd updatejar] -jar <jar|war file> -output <folder> -folder <folder>");
		System.out.println("  -cmd touch      -jar <jar|war file> -output <folder> -list   < file>");
		System.exit(0);
	}

	/**
	 * Copies jarFile into outFile entry by entry, working in one of two modes. With files, each
	 * file entry whose name matches the tail of a file path is replaced by that file, and the file
	 * is removed from the caller's list. With toAdd, each file is inserted after the directory
	 * entry of its chosen folder, or at the front for the root, and removed from toAdd. Returns
	 * every directory entry name in platform form with a leading separator.
	 */
	private static ArrayList<String> DoUpdateJar(final File jarFile,
		final File outFile,
		final ArrayList<File> files,
		final ArrayList<TAddFile> toAdd)
		throws Exception
	{
		ArrayList<String> retval = new ArrayList<String>(500);

		System.out.println("");
		System.out.println(" input jar: " + jarFile);
		System.out.println("output jar: " + outFile);
		System.out.println("");

		if (files != null)
			for (File f : files)
				System.out.println("input file: " + f);
		System.out.println("");

		FileOutputStream fout = null;
		BufferedOutputStream bout = null;
		ZipOutputStream zout = null;
		ZipFile zipF = null;

		byte[] buffer = new byte[16384];

		// One timestamp is shared by every entry this call writes or replaces.
		long now = System.currentTimeMillis();

		try
		{
			fout = new FileOutputStream(outFile);
			bout = new BufferedOutputStream(fout);
			zout = new ZipOutputStream(bout);

			zipF = new ZipFile(jarFile);

			ZipEntry entry = null;
			File rf = null;

			// Root-level additions (folder "") are written before any copied entry, using only the
			// file's own name.
			if ((toAdd != null) && (toAdd.size() > 0))
			{
				ArrayList<TAddFile> clr = new ArrayList<TAddFile>(toAdd.size());
				for (TAddFile af : toAdd)
				{
					if (!"".equals(af.iJarFolder))
						continue;
					String nam = af.iFile.getName();
					ZipEntry ze = new ZipEntry(nam);
					ze.setTime(now);
					zout.putNextEntry(ze);
					System.out.println("Adding " + nam);
					Add2Zip(zout, af.iFile, buffer);
					clr.add(af);
				}
				for (TAddFile af : clr)
					toAdd.remove(af);
			}
			Enumeration en = zipF.entries();
			while (en.hasMoreElements())
			{
				entry = (ZipEntry) en.nextElement();
				String nam = entry.getName();
				if (entry.isDirectory())
				{
					// Directory entries keep all the original metadata.
					zout.putNextEntry(new ZipEntry(entry));
					String fnam = nam;
					// On Windows "WEB-INF/lib/" becomes "\WEB-INF\lib\", on Unix "/WEB-INF/lib/";
					// this is the same form main compares against parent paths and that TAddFile
					// holds.
					if (!File.separator.equals("/"))
					{
						fnam = fnam.replace("/", "\\");
					}
					fnam = File.separator + fnam;
					if (!retval.contains(fnam))
						retval.add(fnam);
					if ((toAdd != null) && (toAdd.size() > 0))
					{
						ArrayList<TAddFile> clr = new ArrayList<TAddFile>(toAdd.size());
						for (TAddFile af : toAdd)
						{
							// Only the folder that the first pass chose for the file. For
							// "/w/WEB-INF/lib/a.jar" and folder "/WEB-INF/lib/", the substring after
							// the leading separator gives entry "WEB-INF/lib/a.jar". The file is
							// written right after its folder entry.
							String s1 = FlipFlop(af.iFile.toString());
							int idx = fnam.equals(af.iJarFolder) ? s1.lastIndexOf(fnam) : -1;
							if (idx >= 0)
							{
								String entrNam = s1.substring(idx + 1).replace("\\", "/");
								ZipEntry ze = new ZipEntry(entrNam);
								ze.setTime(now);
								zout.putNextEntry(ze);
								System.out.println("Adding " + entrNam);
								Add2Zip(zout, af.iFile, buffer);
								clr.add(af);
							}
						}
						for (TAddFile af : clr)
							toAdd.remove(af);
					}
				}
				else
				{
					// A fresh entry carries only the name, so the stream computes sizes and
					// compression anew and replaced content may differ in length.
					ZipEntry ze = new ZipEntry(nam);
					// The name is turned into platform separators so it can be compared with the
					// tail of local file paths.
					rf = ((files == null) || (files.size() <= 0)) ? null : isReplacementFile(files, FlipFlop(nam));
					// Copied entries keep their original time, and replaced ones get now.
					ze.setTime((rf != null) ? now : entry.getTime());
					zout.putNextEntry(ze);
					if (rf == null)
					{
						if (files != null)
							System.out.println("Copying " + nam);
						// getInputStream yields the uncompressed data, which zout compresses
						// again.
						InputStream inpStrm = zipF.getInputStream(entry);
						if (inpStrm != null)
						{
							BufferedInputStream is = new BufferedInputStream(inpStrm, 8192);
							try
							{
								int count;
								while ((count = is.read(buffer, 0, buffer.length)) != -1)
								{
									zout.write(buffer, 0, count);
								}
							}
							finally
							{
								try
								{
									is.close();
								}
								catch (Throwable t)
								{
								}
							}
						}
						else
						{
							throw new Exception("Problem extracting entry " + entry);
						}
					}
					else
					{
						if (files != null)
							System.out.println("Replacing " + nam);
						Add2Zip(zout, rf, buffer);
					}
				}
			}
			// finish writes the archive's central directory; the output cannot be read as a zip
			// without it.
			zout.finish();
			zout.flush();
		}

		finally
		{
			if (bout != null)
			{
				try
				{
					bout.flush();
				}
				catch (Throwable t)
				{
				}
			}
			// Closing zout releases it and flushes through bout to fout. It must happen
			// before fout is closed.
			if (zout != null)
			{
				try
				{
					zout.close();
				}
				catch (Throwable t)
				{
				}
			}
			if (fout != null)
			{
				try
				{
					fout.close();
				}
				catch (Throwable t)
				{
				}
			}
			if (zipF != null)
			{
				try
				{
					zipF.close();
				}
				catch (Throwable t)
				{
				}
			}
		}
		return retval;
	}

	/**
	 * Streams the file's bytes into whatever entry the caller just opened with putNextEntry; the
	 * entry is closed by the next putNextEntry or by finish, not here. The buffer is the caller's,
	 * reused across calls.
	 */
	private static void Add2Zip(final ZipOutputStream zout, final File rf, final byte[] buffer)
		throws Exception
	{
		FileInputStream fin = null;
		BufferedInputStream bis = null;
		try
		{
			fin = new FileInputStream(rf);
			bis = new BufferedInputStream(fin);
			int count;
			do
			{
				count = bis.read(buffer, 0, buffer.length);
				if (count != -1)
					zout.write(buffer, 0, count);
			}
			while (count != -1);
		}
		finally
		{
			// Closing fin is enough, because bis only wraps it and holds no other resource.
			if (fin != null)
			{
				try
				{
					fin.close();
				}
				catch (Throwable tt)
				{
				}
			}
		}
	}

	/**
	 * Returns the first file whose path ends with nam at a separator boundary, and removes it from
	 * files so each file replaces at most one entry. For nam "WEB-INF\web.xml",
	 * "C:\w\WEB-INF\web.xml" matches because the character before the tail is '\', while
	 * "C:\w\XWEB-INF\web.xml" is rejected because that character is 'X'. The break right after the
	 * removal keeps the for-each loop from advancing over the changed list.
	 */
	private static File isReplacementFile(final ArrayList<File> files, final String nam)
	{
		File retval = null;
		for (File f : files)
		{
			String fn = f.toString();
			if (fn.endsWith(nam))
			{
				if ((fn.length() == nam.length()) || (fn.charAt(fn.length() - nam.length() - 1) == File.separatorChar))
				{
					retval = f;
					files.remove(f);
					break;
				}
			}
		}
		return retval;
	}

	/**
	 * Collects every non-directory below fold depth-first, in the order listFiles returns them,
	 * appending to the caller's list.
	 */
	private static void TraverseFold(final File fold, final ArrayList<File> files)
	{
		final File[] fs = fold.listFiles();
		for (int i = 0; i < fs.length; i++)
		{
			if (!fs[i].isDirectory())
				files.add(fs[i]);
			else
				TraverseFold(fs[i], files);
		}
	}

	/**
	 * Converts all foreign path separators in the string to the platform separator.
	 */
	private static String FlipFlop(final String s)
	{
		// For example, on Windows "a/b\c" becomes "a\b\c"; when nothing changes, s itself is
		// returned.
		char toRepl = (File.separator.equals("/") ? '\\' : '/');
		char replWith = (File.separator.equals("/") ? '/' : '\\');

		char[] chs = new char[s.length()];
		s.getChars(0, chs.length, chs, 0);
		int replacements = 0;
		for (int i = 0; i < chs.length; i++)
		{
			if (chs[i] == toRepl)
			{
				chs[i] = replWith;
				replacements += 1;
			}
		}
		return ((replacements > 0) ? new String(chs, 0, chs.length) : s);
	}

	/**
	 * Pairs a leftover input file with the archive folder main picked for it, in DoUpdateJar's
	 * platform form with a leading and trailing separator, or "" for the archive root.
	 */
	private static class TAddFile
	{
		TAddFile(final File f, final String fld)
		{
			iFile = f;
			iJarFolder = fld;
		}

		File iFile;
		String iJarFolder;

		@Override
		public String toString()
		{
			return "File: " + iFile + " ZipFolder: " + iJarFolder;
		}
	}

	/**
	 * Lines are kept exactly as read, without trimming, so trailing spaces become part of the
	 * suffix to match.
	 */
	private static ArrayList<String> ReadLines(final File file)
		throws Exception
	{
		ArrayList<String> retval = new ArrayList<String>(100);
		String line;
		FileReader finp = null;
		BufferedReader binp = null;
		try
		{
			finp = new FileReader(file);
			binp = new BufferedReader(finp);
			while ((line = binp.readLine()) != null)
			{
				retval.add(line);
			}
		}
		finally
		{
			// Closing finp releases the file; binp only wraps it.
			if (finp != null)
				finp.close();
		}
		return retval;
	}

	/**
	 * Copies the archive with unchanged content, giving the current time to file entries whose
	 * name ends with one of the listed strings. Each string is used up by the first entry in
	 * archive order that ends with it, so it touches at most one entry. Matching is a plain suffix
	 * test, so "web.xml" also matches "myweb.xml". Returns the strings used; unmatched ones stay
	 * in toBeTouched.
	 */
	private static ArrayList<String> DoTouchJar(final File jarFile, final File outFile, final ArrayList<String> toBeTouched)
		throws Exception
	{
		ArrayList<String> retval = new ArrayList<String>(500);

		System.out.println("");
		System.out.println(" input jar: " + jarFile);
		System.out.println("output jar: " + outFile);
		System.out.println("");

		FileOutputStream fout = null;
		BufferedOutputStream bout = null;
		ZipOutputStream zout = null;
		ZipFile zipF = null;

		byte[] buffer = new byte[16384];

		try
		{
			fout = new FileOutputStream(outFile);
			bout = new BufferedOutputStream(fout);
			zout = new ZipOutputStream(bout);

			zipF = new ZipFile(jarFile);

			ZipEntry entry = null;
			long now = System.currentTimeMillis();

			Enumeration en = zipF.entries();
			while (en.hasMoreElements())
			{
				entry = (ZipEntry) en.nextElement();
				String nam = entry.getName();
				if (entry.isDirectory())
				{
					zout.putNextEntry(new ZipEntry(entry));
				}
				else
				{
					ZipEntry ze = null;
					long tim = -1L;
					String del = null;
					if (toBeTouched.size() > 0)
					{
						for (String s : toBeTouched)
						{
							if (nam.endsWith(s))
							{
								tim = now;
								del = s;
								break;
							}
						}
						if (del != null)
						{
							toBeTouched.remove(del);
							retval.add(del);
						}
					}
					// Untouched entries copy the original entry's metadata, while touched ones get
					// a fresh entry holding only the name and the new time.
					if (tim < 0)
						ze = new ZipEntry(entry);
					else
					{
						ze = new ZipEntry(nam);
						ze.setTime(tim);
					}
					zout.putNextEntry(ze);
					InputStream inpStrm = zipF.getInputStream(entry);
					if (inpStrm != null)
					{
						BufferedInputStream is = new BufferedInputStream(inpStrm, 8192);
						try
						{
							int count;
							while ((count = is.read(buffer, 0, buffer.length)) != -1)
							{
								zout.write(buffer, 0, count);
							}
						}
						finally
						{
							try
							{
								is.close();
							}
							catch (Throwable t)
							{
							}
						}
					}
					else
					{
						throw new Exception("Problem extracting entry " + entry);
					}
				}
			}
			// As in DoUpdateJar, finish writes the central directory before the streams are closed
			// in the finally block.
			zout.finish();
			zout.flush();
		}

		finally
		{
			if (bout != null)
			{
				try
				{
					bout.flush();
				}
				catch (Throwable t)
				{
				}
			}
			if (zout != null)
			{
				try
				{
					zout.close();
				}
				catch (Throwable t)
				{
				}
			}
			if (fout != null)
			{
				try
				{
					fout.close();
				}
				catch (Throwable t)
				{
				}
			}
			if (zipF != null)
			{
				try
				{
					zipF.close();
				}
				catch (Throwable t)
				{
				}
			}
		}
		return retval;

	}
}
