/*
 * Applies bgmwtool install-script commands to the config server through CFS_TProxy, writing
 * entries under /Servers/BGMD and /Resources/Servers. Process walks the child elements, logs
 * "echo" text and hands each "cmd" element to ProcessCmd, which dispatches on its nam attribute.
 * Most handlers receive arguments parsed by AE_TUtl.ParseArgs. The classpath, command-line-option
 * and environment handlers read their "arg" children directly. The constructor fixes the program
 * name that DoAddServer substitutes for "Java". A Java server's Parameters vector keeps slot 0
 * free, and DoSetClassPath overwrites slot 1, so addclasspath needs an earlier addserver (or an
 * existing Parameters list of at least two entries) for the same name.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TBgmwTool
{
	private static final Logger sLogger = LoggerFactory.getLogger(AE_TBgmwTool.class);

	
	private AE_TEnvHandler iEnvHandler;
	private CFS_TProxy iCFSProxy;
	/**
	 * The name stored for an addserver program of "Java". It stays "Java" unless the constructor
	 * switches it to "Java64".
	 */
	private String iDefaultJava = "Java";

	
	AE_TBgmwTool (AE_TEnvHandler e, CFS_TProxy v)
	{
		iEnvHandler = e; iCFSProxy = v;
		
		// This applies only to 64-bit Windows. PROGROOT/bin_x64 is checked first, then
		// PROGROOT/bin_x64dbg, and either one existing selects "Java64".
		if (iEnvHandler.isRunningOnWin() && iEnvHandler.isBit64()) {
			File bin64Dir = new File(iEnvHandler.ResolveAsPath("%PROGROOT%/bin_x64"));
			if (bin64Dir.exists())
				iDefaultJava = "Java64";
			else
			{
				bin64Dir = new File(iEnvHandler.ResolveAsPath("%PROGROOT%/bin_x64dbg"));
				if (bin64Dir.exists())
					iDefaultJava = "Java64";
			}
		}
					
	}



	/**
	 * Always returns 0. Non-element nodes and unknown element names are skipped, and an exception
	 * from a command propagates and stops the remaining siblings.
	 */
	int Process (Element el) throws Exception
   {
      int				retval = 0;
      Node  		   nod = el.getFirstChild ();
      Element  		elm;
      String   		nam;

      while (nod != null)
      {
         if (nod.getNodeType () == Node.ELEMENT_NODE)
         {
            elm = (Element)nod;
            nam = elm.getNodeName ();
		 	if ("echo".equals(nam))
			{
				sLogger.info (AE_TUtl.GetElText (elm));
			}
		 	else if ("cmd".equals(nam))
		 	{
				ProcessCmd (elm);
		 	}
         }

         nod = nod.getNextSibling ();
      }

      return retval;
   }
                                       

	/**
	 * Command names are matched case-sensitively, and anything unrecognised throws. Return values
	 * from the handlers are passed through, and the handlers shown all return 0.
	 */
	private int ProcessCmd (Element el) throws Exception
   {
      int				retval = 0;
      String   		cmd = el.getAttribute ("nam");
      
      if (cmd == null || cmd.length() <= 0)
      	throw new Exception ("Problem in bgmwtool element: no cmd specified.");
      
      if ("addserver".equals(cmd))
		{
			retval = DoAddServer (AE_TUtl.ParseArgs(el, iEnvHandler));
		}
		else if ("remserver".equals(cmd))
		{
			retval = DoRemServer (AE_TUtl.ParseArgs(el, iEnvHandler));
		}
		else if ("addclasspath".equals(cmd))
		{
			retval = DoAddClassPath (el);
		}
		else if ("addCommandLineOptions".equals(cmd))
		{
			retval = DoAddCommandLineOptions (el);
		}
		else if ("removeCommandLineOptions".equals(cmd))
		{
			retval = DoRemoveCommandLineOptions (el);
		}
		else if ("addserverconfig".equals(cmd) || "setserverconfig".equals(cmd) || "remserverconfig".equals(cmd))
		{
			retval = DoServerConfig (cmd, AE_TUtl.ParseArgs(el, iEnvHandler));
		}
		else if ("serverpriority".equals(cmd))
		{
			retval = DoServerPriority (AE_TUtl.ParseArgs(el, iEnvHandler));
		}
		else if ("addprogram".equals(cmd))
		{
			retval = DoAddProgram (AE_TUtl.ParseArgs(el, iEnvHandler));
		}
		else if ("remprogram".equals(cmd))
		{
			retval = DoRemProgram (AE_TUtl.ParseArgs(el, iEnvHandler));
		}
		else if ("nrofinstances".equals(cmd))
		{
			// Overwrite is on unless the attribute is exactly "0". A missing attribute reads as an
			// empty string under DOM, so it also means overwrite.
			boolean overwrite = ! "0".equals(el.getAttribute("overwrite"));
			retval = DoNrOfInstances (AE_TUtl.ParseArgs(el, iEnvHandler), overwrite);
		}
		else if ("setconfigservername".equals(cmd))
		{
			// Both set-name commands share DoSetCFSKey, which stores the name argument as a string
			// at the fixed key given here.
			DoSetCFSKey (AE_TUtl.ParseArgs(el, iEnvHandler), "Servers/BGMD/ConfigServerName");
		}
		else if ("setserverlaunchername".equals(cmd))
		{
			DoSetCFSKey (AE_TUtl.ParseArgs(el, iEnvHandler), "Servers/BGMD/ServerLauncherName");
		}
		else if ("setserverenvironment".equals(cmd))
		{
			retval = DoServerEnvironment(el);
	    }
		else
			throw new Exception ("Not implemented: " + cmd);

      return retval;
	}


	/**
	 * Deletes the whole server entry. Any exception from Delete is swallowed, so once a name is
	 * given this command never fails.
	 */
	private int DoRemServer (Hashtable<String, String> args) throws Exception
   {
      int				retval = 0;
      String   		name;
      
      name = args.get("name");
		if (name == null)
			throw new Exception ("Problem in remserver: no name specified.");
		
		try
		{
			iCFSProxy.Delete ("/Servers/BGMD/Servers/" + name);
		}
		catch (Exception t)
		{}
		
      return retval;
	}
                                       



	/**
	 * The instance count is clamped to 1..20, so nr "0" stores 1 and "35" stores 20. A non-numeric
	 * nr throws NumberFormatException before anything is written.
	 */
	private int DoNrOfInstances (Hashtable<String, String> args, boolean overwrite) throws Exception
   {
      int				retval = 0;
      String   		name;
      String   		nrS;
      int   			nr;
      BG_TUInt32		nrO;
      String			key;
      boolean        doit = false;
      
      name = args.get("name");
		if (name == null)
			throw new Exception ("Problem in nrofinstances: no name specified.");
      
      nrS = args.get("nr");
		if (nrS == null)
			throw new Exception ("Problem in nrofinstances: no nr specified.");

		nr = Integer.parseInt(nrS);
		if (nr < 1)
			nr = 1;
		else
		if (nr > 20)
			nr = 20;
		
		nrO = new BG_TUInt32 (nr);
		key = "/Servers/BGMD/Servers/" + name + "/NrOfInstances";
		
		// Without overwrite, Get serves as a probe. Only when it throws is the key treated as
		// absent and written, so an existing count is kept.
		if (! overwrite)
		{
			try
			{
				iCFSProxy.Get (key);
			}
			catch (Exception t)
			{
				doit = true;
			}
		}
		else
			doit = true;
		
		if (doit)
		{
			try
			{
				iCFSProxy.SetAt (key, nrO);
			}
			catch (Exception t)
			{
				throw t;
			}
		}
		
      return retval;
	}



	/**
	 * Stores the name argument as a string at cfsKey, and a failing SetAt propagates unchanged.
	 */
	private int DoSetCFSKey (Hashtable<String, String> args, String cfsKey) throws Exception
   {
      int				retval = 0;
      String   		name;
      
      name = args.get("name");
		if (name == null)
			throw new Exception ("Problem in DoSetCFSKey for " + cfsKey + " : no name specified.");
		
		try
		{
			iCFSProxy.SetAt (cfsKey, name);
		}
		catch (Exception t)
		{
			throw t;
		}
		
      return retval;
	}


	/**
	 * Creates or updates a server entry. Program "Java32" is stored as "Java", program "Java" is
	 * stored as iDefaultJava, and both mark the server as Java. Any other program name is stored
	 * as given and gets no reserved slot. Any previous CommandLine is deleted, with failures
	 * ignored. The Configurations list is always replaced with the three RunAs entries, whatever
	 * was there before.
	 */
	private int DoAddServer (Hashtable<String, String> args) throws Exception
   {
      int				retval = 0;
		String   		program, name, order, delay;
		boolean   		isJava, runalways;
		Vector 	 		params;
		String			key;
		String   		pxs[];
		int               kor;
		BG_TList  		configs;

		program    = args.get("program");
		name       = args.get("name");
		order      = args.get("startuporder");
		delay      = args.get("delayafterstartup");
		runalways  = args.containsKey("runalways");

		if (name == null)
			throw new Exception ("Problem in addserver: no name specified.");

		if (program == null)
			throw new Exception ("Problem in addserver: no program specified.");

		isJava  = false;
		if ("Java32".equals(program))
		{
			isJava  = true;
			program = "Java";
		}
		else
		if ("Java".equals (program))
		{
			isJava = true;
			program = iDefaultJava;
		}

		key = "/Servers/BGMD/Servers/" + name + "/";
		// Parent keys are ensured before the first SetAt under this server key.
		AE_TUtl.EnsureParentKeys (iCFSProxy, key, 3);

		iCFSProxy.SetAt (key + "Program", program);
			
		try
		{
			iCFSProxy.Delete (key + "CommandLine");
		}
		catch (Exception t)
		{}
		
		pxs = AE_TUtl.ExtractParameters (args);
		// Java servers keep a leading slot free in the parameter list
		kor = (isJava) ? 1 : 0;
		params = new Vector (15);
		params.setSize(pxs.length + kor);
		int    cnt = 0;
		Object param;
		
		synchronized (params)
		{
			for (int i = 0 ; i < pxs.length ; i++)
			{
				if (pxs[i] != null)
				{
					cnt++;
					
					if (pxs[i].startsWith("file://"))
						param = BG_TURL.FromString2 (pxs[i]);
					else
					if (pxs[i].startsWith("file:"))
						param = BG_TURL.LocalToBG_TURL (pxs[i]);
					else
						param = pxs[i];      						
					
					params.setElementAt (param, i+kor);
				} // != null
			} // for
		}
		
		// If every extracted parameter is null, Parameters is not written and any existing value
		// stays.
		if (cnt > 0)
		{
			iCFSProxy.SetAt (key + "Parameters", params);
		}

		// Only the presence of the runalways key matters, not its value. AlwaysRunning is only
		// ever set to true here, never cleared.
		if (runalways)
			iCFSProxy.SetAt (key + "AlwaysRunning", Boolean.TRUE);
         
		// These values are parsed as long, so a non-numeric value throws after Program and
		// possibly Parameters have already been written.
		if (order != null)
			iCFSProxy.SetAt (key + "StartupOrder", new BG_TUInt32 (Long.parseLong(order)));

		if (delay != null)
			iCFSProxy.SetAt (key + "DelayAfterStartup", new BG_TUInt32 (Long.parseLong(delay)));

		configs = new BG_TList ();
		configs.addElement ("RunAsMaster");
		configs.addElement ("RunAsSlave");
		configs.addElement ("RunAsSlaveFailSafe");
		iCFSProxy.SetAt (key + "Configurations", configs);
      
		return retval;
	}  // DoAddServer

	
	/**
	 * Collects "jar" args in document order. Each value is passed through FlipFlop and split on
	 * the platform path separator, empty pieces are dropped, and each piece has PROGROOT
	 * indirections inserted. Duplicates keep their first position. Args other than name and jar
	 * are ignored. A missing name throws only after the scan, and finding no jars logs a warning
	 * and writes nothing.
	 */
	private int DoAddClassPath (Element el) throws Exception
   {
      int				retval = 0;
      Node  		   nod = el.getFirstChild();
      Element  		elm;
      String   		nam, arg, v;
      String      	name;
      List<String>	jars = new ArrayList<String>(15);
      
      name = null;
      
      while (nod != null)
      {
         if (nod.getNodeType () == Node.ELEMENT_NODE)
         {
            elm = (Element)nod;
            nam = elm.getNodeName ();
		 		if ("arg".equals(nam))
		 		{
					arg = elm.getAttribute ("nam");
					if ("name".equals(arg))
					{
						name = AE_TUtl.GetElText (elm);
					}
					else
					if ("jar".equals(arg))
					{
						v = AE_TUtl.ExtractTextValue (elm, iEnvHandler);
						if (v != null && v.length() > 0)
						{
							String jr   = AE_TUtl.FlipFlop(v);
							String jrs[] = jr.split (File.pathSeparator);
							String fjr;
							for (int k = 0 ; k < jrs.length ; k++)
							{
								if (jrs[k].length() > 0)
								{
									fjr = AE_TUtl.InsertIndirections (jrs[k], "PROGROOT", iEnvHandler);
									if (! jars.contains(fjr))
										jars.add (fjr);
								}
							} // for k
						} // if it has len  
					}
				} // 'arg' elm
			} // elms
			
			nod = nod.getNextSibling ();
		} // while

		if (name == null)
			throw new Exception ("Problem in addclasspath: no name specified.");

		if (jars.size() <= 0)
			sLogger.warn("no classpath specified for {}", name);
		else
		{
			// Each jar is prefixed with the separator, so on a ':' platform the jars a.jar and
			// b.jar give ":a.jar:b.jar", including the leading separator.
			StringBuilder		cp = new StringBuilder (300);
			
			for (String j: jars)
			{
				cp.append (File.pathSeparator);
				cp.append (j);
			}
			
			DoSetClassPath (name, cp.toString());
		}
		
		return retval;
	} // DoAddClassPath
	


	/**
	 * Reads the existing Parameters vector, replaces element 1 and writes the whole vector back. A
	 * missing key, a non-Vector value or fewer than two elements makes this throw. For a Java
	 * server made by DoAddServer, element 1 holds the first extracted parameter, which is
	 * replaced.
	 */
	private void DoSetClassPath (String name, String cp) throws Exception
   {
      String      key;
      Vector      params;

		key = "/Servers/BGMD/Servers/" + name + "/Parameters";
		params = (Vector)iCFSProxy.Get (key);
		params.setElementAt(cp, 1);
		iCFSProxy.SetAt (key, params);
	}
	
	

	/**
	 * Every arg other than "name" becomes a child of a BG_TTree under its nam attribute, holding
	 * its resolved text. When only a name is given, nothing is written.
	 */
	private int DoAddCommandLineOptions (Element el) throws Exception
   {
      int				retval  = 0;
      Node  		   nod     = el.getFirstChild ();
      Element  		elm;
      String   		nam, arg, val;
      String         name;
      BG_TTree       options = null;
      
      name = null;
      
      while (nod != null)
      {
         if (nod.getNodeType () == Node.ELEMENT_NODE)
         {
            elm = (Element)nod;
            nam = elm.getNodeName ();
		 		if ("arg".equals(nam))
		 		{
					arg = elm.getAttribute ("nam");
					if ("name".equals(arg))
					{
						name = AE_TUtl.GetElText (elm);
					}
					else
					{
					   if (options == null)
					      options = new BG_TTree (6);
					      
						val = AE_TUtl.ExtractTextValue (elm, iEnvHandler); 
						options.Add (arg, new BG_TTree(val));
					}
				} // 'arg' elm
			} // elms
			
			nod = nod.getNextSibling ();
		} // while

		if (name == null)
			throw new Exception ("Problem in addCommandLineOptions: no name specified.");

		if (options != null)
		{
			String      key;
			
			// The Default value is written after branching the server key, and the "this" branch
			// is created afterwards.
			key = "/Resources/Servers/" + name;
			iCFSProxy.BranchAt (key);
			iCFSProxy.SetAt (key + "/Default", options);
			iCFSProxy.BranchAt (key + "/this");
		}
		
		return retval;
	} // DoAddCommandLineOptions
	


	/**
	 * Only the "name" arg is read. Deleting Default leaves the server's "this" branch in place,
	 * and a failing Delete is ignored.
	 */
	private int DoRemoveCommandLineOptions (Element el) throws Exception
   {
      int				retval  = 0;
      Node  		   nod     = el.getFirstChild ();
      Element  		elm;
      String   		nam, arg;
      String         name;
      
      name = null;
      
      while (nod != null)
      {
         if (nod.getNodeType () == Node.ELEMENT_NODE)
         {
            elm = (Element)nod;
            nam = elm.getNodeName ();
		 		if ("arg".equals(nam))
		 		{
					arg = elm.getAttribute ("nam");
					if ("name".equals(arg))
					{
						name = AE_TUtl.GetElText (elm);
					}
				} // 'arg' elm
			} // elms
			
			nod = nod.getNextSibling ();
		} // while

		if (name == null)
			throw new Exception ("Problem in removeCommandLineOptions: no name specified.");

		String      key;
			
		key = "/Resources/Servers/" + name + "/Default";
		try
		{
			iCFSProxy.Delete (key);
		}
		catch (Exception t)
		{}
		
		return retval;
	} // DoRemoveCommandLineOptions




	/**
	 * For each platform executable given, the matching key is written and the other variants are
	 * deleted. The blocks run in the order win, win64, win32, so if several Windows variants are
	 * given, the last one in that order is the only one left. For example, win plus win64 first
	 * writes Executable-win, then writes Executable-win64 and deletes Executable-win. The osx
	 * block removes only the "Executable-OSX" spelling and leaves the Windows keys untouched.
	 */
	private int DoAddProgram (Hashtable<String, String> args) throws Exception
   {
      int				retval = 0;
      Vector 	 		params;
		String			key;
		String   		pxs[];
		String   		name, exec, cmdLine;
		
		name = args.get("name");
		if (name == null)
			throw new Exception ("Problem in addprogram: no name specified.");

		key = "/Servers/BGMD/Programs/" + name + "/";
		AE_TUtl.EnsureParentKeys (iCFSProxy, key, 3);

		exec = args.get("executable-win");
		if (exec != null)
		{
			iCFSProxy.SetAt (key + "Executable-win", exec);
			try
			{
				iCFSProxy.Delete (key + "Executable");
			}
			catch (Exception t)
			{}
			try
			{
				iCFSProxy.Delete (key + "Executable-WIN");
			}
			catch (Exception t)
			{}
			try
			{
				iCFSProxy.Delete (key + "Executable-win64");
			}
			catch (Exception t)
			{}
			try
			{
				iCFSProxy.Delete (key + "Executable-win32");
			}
			catch (Exception t)
			{}
		}
		exec = args.get("executable-win64");
		if (exec != null)
		{
			iCFSProxy.SetAt (key + "Executable-win64", exec);
			try
			{
				iCFSProxy.Delete (key + "Executable");
			}
			catch (Exception t)
			{}
			try
			{
				iCFSProxy.Delete (key + "Executable-WIN64");
			}
			catch (Exception t)
			{}
			try
			{
				iCFSProxy.Delete (key + "Executable-win");
			}
			catch (Exception t)
			{}
			try
			{
				iCFSProxy.Delete (key + "Executable-win32");
			}
			catch (Exception t)
			{}
		}
		exec = args.get("executable-win32");
		if (exec != null)
		{
			iCFSProxy.SetAt (key + "Executable-win32", exec);
			try
			{
				iCFSProxy.Delete (key + "Executable");
			}
			catch (Exception t)
			{}
			try
			{
				iCFSProxy.Delete (key + "Executable-WIN32");
			}
			catch (Exception t)
			{}
			try
			{
				iCFSProxy.Delete (key + "Executable-win");
			}
			catch (Exception t)
			{}
			try
			{
				iCFSProxy.Delete (key + "Executable-win64");
			}
			catch (Exception t)
			{}
		}
		exec = args.get("executable-osx");
		if (exec != null)
		{
			iCFSProxy.SetAt (key + "Executable-osx", exec);
			try
			{
				iCFSProxy.Delete (key + "Executable-OSX");
			}
			catch (Exception t)
			{}
		}
			
		pxs = AE_TUtl.ExtractParameters (args);
		// Unlike DoAddServer, no leading slot is reserved, so parameter i lands at index i.
		if (pxs != null && pxs.length > 0)
		{
			params = new Vector (15);
			params.setSize (pxs.length);
			int       cnt = 0;
			Object    param;
			
			synchronized (params)
			{
				for (int i = 0 ; i < pxs.length ; i++)
				{
					if (pxs[i] != null)
					{
						cnt++;
						if (pxs[i].startsWith("file://"))
							param = BG_TURL.FromString2 (pxs[i]);
						else
						if (pxs[i].startsWith("file:"))
							param = BG_TURL.LocalToBG_TURL (pxs[i]);
						else
							param = pxs[i];      						
						
						params.setElementAt (param, i);
					} // != null
				} // for
			}
		
			if (cnt > 0)
			{
				iCFSProxy.SetAt (key + "Parameters", params);
			}
		} // params

		// The argument key "CommandLine" is case-sensitive. The value is resolved through the
		// environment handler before it is stored.
		cmdLine = args.get("CommandLine");
		if (cmdLine != null)
		{
			iCFSProxy.SetAt (key + "CommandLine", iEnvHandler.Resolve (cmdLine));
		}

      return retval;
	}  // DoAddProgram




	/**
	 * Deletes the whole program entry and ignores any failure.
	 */
	private int DoRemProgram (Hashtable<String, String> args) throws Exception
   {
      int				retval = 0;
      String   		name;
      String			key;
      
      name = args.get("name");
		if (name == null)
			throw new Exception ("Problem in remprogram: no name specified.");
		
		key = "/Servers/BGMD/Programs/" + name;
		try
		{
			iCFSProxy.Delete (key);
		}
		catch (Exception t)
		{}
		
      return retval;
	} // DoRemProgram
	
	

	/**
	 * Edits a server's Configurations list. "setserverconfig" replaces the list with the single
	 * given config. "remserverconfig" removes the entry that indexOf2 finds and swallows every
	 * error, including a missing key. "addserverconfig" appends the config only if it is absent,
	 * so repeating the command adds no duplicate.
	 */
	private int DoServerConfig (String op, Hashtable<String, String> args) throws Exception
   {
      int				retval = 0;
      String   		name, config, key;
      BG_TList 		lst;
      Object	 		obj;
      int				idx;
      
      name = args.get("name");
		if (name == null)
			throw new Exception ("Problem in " + op + ": no name specified.");
			
      config = args.get("config");
		if (config == null)
			throw new Exception ("Problem in " + op + ": no config specified.");
			
		key = "/Servers/BGMD/Servers/" + name + "/Configurations";
		
		if (op.equals("setserverconfig"))
		{
			lst = new BG_TList();
			lst.addElement (config);
			// Parent keys are ensured only on this branch, and the add branch writes without doing
			// so.
			AE_TUtl.EnsureParentKeys (iCFSProxy, key, 3);
			iCFSProxy.SetAt (key, lst);
		}
		else
		if (op.equals("remserverconfig"))
		{
			try
			{
				lst = (BG_TList)iCFSProxy.Get (key);
				if (lst != null)
				{
					idx = lst.indexOf2 (config);
					if (idx >= 0)
					{
						lst.removeElementAt (idx);
						iCFSProxy.SetAt (key, lst);
					}
				}
			}
			catch (Exception t)
			{}
		}
		else
		if (op.equals("addserverconfig"))
		{
			obj = null;
			
			try
			{
				obj = iCFSProxy.Get (key);
			}
			catch (Exception t)
			{}
			
			// A missing key, or a value that is not a BG_TList, is replaced by a fresh list
			// containing just this config.
			if (obj != null && obj instanceof BG_TList)
				lst = (BG_TList)obj;
			else
				lst = new BG_TList ();
			
			boolean    doit = false;
			
			idx = lst.indexOf2 (config);
			if (idx < 0)
				doit = true;
			
			if (doit)
			{
				try
				{
					lst.addElement (config);
					iCFSProxy.SetAt (key, lst);
				}
				catch (Exception t)
				{}
			}
		}
		
      return retval;
	}
                 				



 	/**
 	 * The priority is clamped to 0..100, so "150" stores 100 and "-5" stores 0. Parent keys are
 	 * created before parseInt, so a non-numeric prio throws after they already exist.
 	 */
 	private int DoServerPriority (Hashtable<String, String> args) throws Exception
   {
      int				retval = 0;
      String   		name, key, prio;
      int         	prioI;
      
      name = args.get("name");
		if (name == null)
			throw new Exception ("Problem in serverpriority: no name specified.");
      
      prio = args.get("prio");
		if (prio == null)
			throw new Exception ("Problem in serverpriority: no prio specified.");
      
		key = "/Servers/BGMD/Servers/" + name + "/";
		AE_TUtl.EnsureParentKeys (iCFSProxy, key, 3);
		prioI = Integer.parseInt(prio);

		if (prioI < 0)
			prioI = 0;
		else
		if (prioI > 100)
			prioI = 100;
			
      iCFSProxy.SetAt (key + "Priority", new BG_TUInt32(prioI));
		
      return retval;
	} // DoServerPriority

	
	

	/**
	 * Each "env" arg is passed through FlipFlop, then has PROGROOT and then DATAROOT indirections
	 * inserted, and is appended in document order. The resulting vector replaces the whole
	 * Environment value, and when no env arg is given only a warning is logged.
	 */
	private int DoServerEnvironment (Element el) throws Exception
   {
      int				retval = 0;
      Node  		   nod = el.getFirstChild ();
      Element  		elm;
      String   		nam, arg, envFF;
      String      	name;
      Vector   		env;
      String      	key;
      
      name = null;
      env = null;
      
      while (nod != null)
      {
         if (nod.getNodeType () == Node.ELEMENT_NODE)
         {
            elm = (Element)nod;
            nam = elm.getNodeName ();
		 		if ("arg".equals (nam))
		 		{
					arg = elm.getAttribute ("nam");
					if ("name".equals(arg))
					{
						name = AE_TUtl.GetElText (elm);
					}
					else
					if ("env".equals(arg))
					{
						if (env == null)
							env = new Vector (5);
							
						envFF = AE_TUtl.FlipFlop (AE_TUtl.ExtractTextValue (elm, iEnvHandler));
						envFF = AE_TUtl.InsertIndirections (envFF, "PROGROOT", iEnvHandler);
						envFF = AE_TUtl.InsertIndirections (envFF, "DATAROOT", iEnvHandler);
						env.add (envFF);
					}
				} // 'arg' elm
			} // elms
			
			nod = nod.getNextSibling ();
		} // while

		if (name == null)
			throw new Exception ("Problem in addclasspath: no name specified.");

		if (env == null)
			sLogger.warn("no environment specified for {}", name);
		else
		{
			key = "/Servers/BGMD/Servers/" + name + "/Environment";
			iCFSProxy.SetAt (key, env);
		}
		
		return retval;
	} // DoServerEnvironment
	


}
