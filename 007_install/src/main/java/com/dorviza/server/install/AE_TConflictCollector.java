/*
 * Holds install conflicts as small hashtables with a CMD and a TGT entry, a CBI flag and an
 * optional MSG. One instance is shared across both install passes: preflight adds conflicts, and
 * the real pass calls hasConflict to skip matching targets. getConflicts hands out the live
 * vector, and the Vector constructor wraps a given one, so a list can be passed out and back in. A
 * static helper separately reads a report.txt hashtable from an imported folder.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Collects conflicts and reads exported ticket reports.
 */
public class AE_TConflictCollector
{
	// conflict keys
	public static String sCmd = "CMD";
	public static String sTgt = "TGT";
	public static String sCanBeIgnored = "CBI";
	public static String sMessage = "MSG";
	public static String sMessageArgs = "Args";
	// cmd's
	public static String sCmdAddSn = "AddSn";
	public static String sCmdAddTilingTemplate = "AddTilingTemplate";
	public static String sCmdAddPrc = "AddPrc";
	public static String sCmdAddDFSCutWF = "AddDFSCuttingWorkflow";	
	public static String sCmdAddCadFile = "AddCadFile";
	public static String sCmdAddGVFile = "AddGVFile";
	public static String sCmdAddAAL = "AddAAL"; // AAL = Application Asset Library
	public static String sCmdAddPAL = "AddPAL"; // PAL = Production Asset Library
	public static String sCmdAddMark = "AddMark";
	public static String sCmdAddDynamicMark = "AddDynamicMark";
	public static String sCmdAddTicket = "AddTicket";
	public static String sCmdCopyFile = "CopyFile";
	
	/**
	 * The constructor stores the given vector and getConflicts returns that same object, so
	 * changes through either one are shared.
	 */
	private Vector<Hashtable<String, Object>> iConflicts;

	public AE_TConflictCollector()
	{
		iConflicts = new Vector<Hashtable<String, Object>>(50);
	}

	public AE_TConflictCollector(Vector<Hashtable<String, Object>> v)
	{
		iConflicts = v;
	}

	void addConflict(Hashtable<String, Object> conflict)
	{
		addConflict(conflict, true);
	}

	void addConflict(Hashtable<String, Object> conflict, boolean canBeIgnored)
	{
		// The flag is stored as a Boolean under CBI and replaces any earlier value in the same
		// map.
		conflict.put(sCanBeIgnored, canBeIgnored);
		iConflicts.add(conflict);
	}

	void addConflict(Hashtable<String, Object> conflict, Hashtable<String, Object> reason)
	{
		// A non-null reason makes the conflict non-ignorable and is stored under MSG; without one,
		// the conflict stays ignorable.
		addConflict(conflict, reason == null);
		if (reason != null)
			conflict.put(sMessage, reason);
	}

	public Vector<Hashtable<String, Object>> getConflicts()
	{
		return iConflicts;
	}

	boolean hasConflict(String cmd, String tgt)
	{
		// This is a linear scan over every stored conflict, so duplicate entries do no harm.
		for (Hashtable<String, Object> conflict : iConflicts) {
			if (compliesWithConflict(conflict, cmd, tgt))
				return true;
		}

		return false;
	}

	public static Hashtable<String, Object> createConflict(String cmd, String tgt)
	{
		Hashtable<String, Object> retval = new Hashtable<String, Object>(4);
		retval.put(sCmd, cmd);
		retval.put(sTgt, tgt);
		return retval;
	}

	public static Hashtable<String, Object> createMessage(String msg, List<String> args)
	{
		// Used both as a whole MSG value and, under MSG and Args, for its text and optional
		// argument list; null args are left out.
		Hashtable<String, Object> retval = new Hashtable<String, Object>(3);
		retval.put(sMessage, msg);
		if (args != null)
			retval.put(sMessageArgs, args);
		return retval;
	}

	private static boolean compliesWithConflict(Hashtable<String, Object> conflict, String cmd, String tgt)
	{
		// Matching is exact string equality, so a conflict lacking CMD or TGT never matches, and a
		// null cmd or tgt argument throws NullPointerException.
		if (!cmd.equals(conflict.get(sCmd)))
			return false;

		if (!tgt.equals(conflict.get(sTgt)))
			return false;

		return true;
	}

	/**
	 * Scan a folder that has just been imported, to find a ticket report (report.txt).
	 * @param folder the folder to scan
	 * @return the report (as a hashtable) or null if none found.
	 * @throws Exception
	 */
	public static Hashtable extractExportedTicketReportFile(File folder) throws Exception
	{
		Object reportObj = null;
		
		File reportF = new File(folder, "report.txt");
		// A missing report.txt yields null, while a read error propagates after the stream is
		// closed.
		if (reportF.exists()) {
			FileInputStream finp = null;
			try
			{
				finp = new FileInputStream(reportF);
				BG_THumanReadableInputStream hrIn = new BG_THumanReadableInputStream(finp);
				reportObj = hrIn.ReadObject();
			}
			finally
			{
				if (finp != null) finp.close();
			}
		}
		// Any object read that is not a Hashtable also yields null.
		if (reportObj != null && reportObj instanceof Hashtable) {
			return (Hashtable)reportObj;
		}
		else {
			return null;
		}

	}
}
