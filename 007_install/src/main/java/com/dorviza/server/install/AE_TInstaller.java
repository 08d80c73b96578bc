/*
 * Runs an installation from the command line. main parses the options, sets up logging and the
 * environment, builds an AE_TInstaller and exits with the code returned by run. run opens proxies
 * to the master's configuration and ticket services and to the local configuration service, and
 * settles the BGMDROLE variable. It then prepares the script host objects and one XML parser, and
 * hands either a single data file or every data folder to the per-type processors. .cfs files go
 * to AE_TConfigTool, .ae files are parsed and their child elements dispatched by tag name to
 * handlers kept in a per-document TAEContext, and .stag files are sent to the StoreAgent service
 * over RPC; failures counted per type are offset by 2000, 3000 or 4000.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.dorviza.utl.log4j2.Log_TUtl;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * AE_TInstaller.
 * Command line version.
 * Processes *.cfs, *.ae and *.stag files from data folders or a single data file.
 */
public class AE_TInstaller
{
	/**
	 * Shared by all instances and static methods and set only by SetupLog4j, so SetupLog4j has to
	 * run before the constructor, which logs through it.
	 */
	private static Logger sLogger;

	/**
	 * Master host: the BG_SERVER system property, then the BG_SERVER environment variable, then
	 * localhost; main's --server= option replaces it.
	 */
	private String iMaster;
	private BG_TUserInfo iUserInfo;
	/**
	 * Folders processed in list order when no single file is set; null makes ProcessDataFolder
	 * return 10.
	 */
	private ArrayList<File> iDataFolder;
	/**
	 * When non-null, run processes only this file and the data folders are ignored.
	 */
	private File iSingleShot;
	/**
	 * Assigned only in main; while it is null, run skips setting up resource directories.
	 */
	private AE_TSetupV10 iSetupV10;
	private AE_TEnvHandler iEnvHandler;
	private AE_TLicHandler iLicHandler;
	/**
	 * Handed to each AE_TDBaseHandler created for dbase elements.
	 */
	private List<String> iSupportedDBMSs;
	private AE_TScriptManager iScriptManager;
	private AE_TEventBus iEventBus;
	/**
	 * Passed, together with the conflict collector, to the handlers whose Process takes a
	 * preflight flag.
	 */
	private boolean iPreflight = false;
	private AE_TConflictCollector iConflictCollector;

	public AE_TInstaller()
	{
		iMaster = System.getProperty("BG_SERVER");
		if (iMaster == null) iMaster = System.getenv("BG_SERVER");
		if (iMaster == null) iMaster = "localhost";
		sLogger.info("BG_SERVER={}",iMaster);


		// Anything other than macOS is treated as Windows. It counts as 64 bits when
		// PROCESSOR_ARCHITECTURE or PROCESSOR_ARCHITEW6432 ends in 64: a 32-bit process on a
		// 64-bit system sees x86 and AMD64 and still gets 64. macOS is always OSX with 64 bits.
		String os = "Win";
		int bits = 32;

		if (!BG_TUtils.RunningOnMacX())
		{
			String arch = System.getenv("PROCESSOR_ARCHITECTURE");
			String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");

			bits = (arch.endsWith("64")
					|| wow64Arch != null && wow64Arch.endsWith("64")) ? 64 : 32;
		}
		else
		{
			os = "OSX";
			bits = 64;
		}

		// The environment handler is built first because the script manager and the license check
		// below use it; storing BG_SERVER lets data files resolve %BG_SERVER%.
		iEnvHandler = new AE_TEnvHandler(os,bits);
		iEnvHandler.setEnvVar("BG_SERVER",iMaster);
		iLicHandler = new AE_TLicHandler();
		iScriptManager = new AE_TScriptManager(iEnvHandler);
		iEventBus = new AE_TEventBus();

		iSupportedDBMSs = new ArrayList<String>(4);
		// With the aeps2 license, MSSQLServer is supported only when EG_SQL_AVAILABLE resolves to
		// Y; without that license it is always added.
		if (iLicHandler.CheckLicense("aeps2") && !"Y".equals(iEnvHandler.Resolve("%EG_SQL_AVAILABLE%")))
			sLogger.info("Requests to MSSSQLServer will be ignored.");
		else
		iSupportedDBMSs.add("MSSQLServer");
	}

	/**
	 * Stores the given list itself; it is used only when no single file was set.
	 */
	public void setDataFolder(ArrayList<File> dataFolders)
	{
		iDataFolder = dataFolders;
	}

	private void setSingleShot(File dataFile)
	{
		iSingleShot = dataFile;
	}

	/**
	 * Keeps the BG_SERVER variable in the environment handler in step with the new master host.
	 */
	private void setBGServer(String master)
	{
		iMaster = master;
		iEnvHandler.setEnvVar("BG_SERVER",iMaster);
	}

	/**
	 * User info given to each AE_TTicketClt created while processing .ae documents.
	 */
	public void setUser(BG_TUserInfo userInfo)
	{
		iUserInfo = userInfo;
	}

	public void setPreflight(boolean preflight)
	{
		iPreflight = preflight;
	}

	/**
	 * May stay null; it is passed as is to every handler that takes a conflict collector.
	 */
	public void setConflictCollector(AE_TConflictCollector collector)
	{
		iConflictCollector = collector;
	}

	/**
	 * Listeners receive events from the bus that ticket clients are given; run starts the bus
	 * before processing and stops it in its finally block.
	 */
	public void addEventListener(AE_IEventListener listener)
	{
		iEventBus.addEventListener(listener);
	}

	public void removeEventListener(AE_IEventListener listener)
	{
		iEventBus.removeEventListener(listener);
	}

    /**
     * Opens the connections, settles the role, prepares scripting and parsing, then processes the
     * input. The finally block cancels each connection that was opened and stops the event bus,
     * even when processing throws.
     */
    public int run() throws Exception
	{
		int retval = 0;
		CFS_TProxy cfsMaster = null;
		CFS_TProxy cfsLocal = null;
		AT_TProxy atMaster = null;
		DocumentBuilder xmlParser = null;
		try
		{
			atMaster = new AT_TProxy(iMaster,false);
			cfsMaster = new CFS_TProxy(iMaster);
			try
			{
				// A failure here is only logged: cfsLocal stays null, and EnsurePrerequisiteKeys
				// then skips the local keys.
				cfsLocal = new CFS_TProxy("localhost");
			}
			catch (Throwable t)
			{
				sLogger.error("Problem creating CFS_TProxy to localhost");
			}
			// Role precedence: %BGMDROLE% from the environment, then the
			// local BGMD, then RunAsMaster as final fallback.
			String bgmdRoleSetter = "env";
			String bgmdRoleEnvVar = "%BGMDROLE%";
			String bgmdRole = iEnvHandler.Resolve(bgmdRoleEnvVar);
			// An unresolved %BGMDROLE% means nothing set it, so the local BGMD is asked for its
			// server configuration; any exception is swallowed and the unresolved text is kept.
			if (!iEnvHandler.isFullyResolved(bgmdRole))
			{
				BGM_TProxy pr = null;
				try
				{
					pr = new BGM_TProxy("localhost");
					bgmdRole = pr.GetServerConfiguration();
					bgmdRoleSetter = "BGMD";
				}
				catch (Exception x)
				{
				}
				finally
				{
					// The BGMD connection serves only this one query, so it is cancelled at once.
					if (pr != null) pr.CancelConnection();
				}
			}
			// Covers both the placeholder coming back unchanged and BGMD returning null. With
			// nothing set and no BGMD reachable, bgmdRole stays %BGMDROLE% and becomes
			// RunAsMaster.
			if (bgmdRoleEnvVar.equals(bgmdRole) || bgmdRole == null)
			{
				bgmdRole = "RunAsMaster";
				bgmdRoleSetter = "final fallback";
			}	
			// Writing the role back lets data files resolve %BGMDROLE% and test it in conditions.
			iEnvHandler.setEnvVar("BGMDROLE",bgmdRole);
			sLogger.info("BGMDROLE={} ({})",iEnvHandler.Resolve("%BGMDROLE%"),
					bgmdRoleSetter);
			
			// A NOBGMD role skips both resource directory setup and the prerequisite keys below.
			if (iSetupV10 != null && !"NOBGMD".equals(bgmdRole))
				iSetupV10.setupResourcesDirectories(iEnvHandler,cfsMaster);

			// Scripts reach the master configuration proxy, the ticket proxy and the license
			// handler under these names.
			iScriptManager.InjectHostObject("configtool",cfsMaster);
			iScriptManager.InjectHostObject("ticketclt",atMaster);
			iScriptManager.InjectHostObject("flex", iLicHandler);

        	// Coalescing merges CDATA sections into the neighbouring text, so element text comes
        	// back as one node.
        	DocumentBuilderFactory builderFac = DocumentBuilderFactory.newInstance();
	        builderFac.setCoalescing(true);
	        // no external entities or external DTDs
	        builderFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        builderFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        builderFac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	    // This one parser serves the script manager and every .ae file parsed in this run.
    	    xmlParser = builderFac.newDocumentBuilder();
    	    iScriptManager.setXMLParser(xmlParser);	
    	    if (!"NOBGMD".equals(bgmdRole))
    	    {
				// Runs before the event bus starts and before any file is processed.
				EnsurePrerequisiteKeys(cfsMaster,cfsLocal);
        	}
			iEventBus.Start();
			
			// Only in the master role: any throwable from reading the TaskManager key marks a new
			// install, and AENEWINSTALL is set to Y or N for the data files.
			if ("RunAsMaster".equals(bgmdRole))
			{
				boolean newInstall = false;
				try
				{
					cfsMaster.Get("Servers/BGMD/Servers/TaskManager");
				}
				catch (Throwable t)
				{
					newInstall = true;
				}
				iEnvHandler.setEnvVar("AENEWINSTALL",(newInstall ? "Y" : "N"));
				sLogger.info("AENEWINSTALL={}",iEnvHandler.Resolve("%AENEWINSTALL%"));
			}
			// A single file takes precedence over the data folders.
			if (iSingleShot != null) retval = ProcessSingleShot(bgmdRole,iSingleShot,cfsMaster,cfsLocal,atMaster,xmlParser);
			else retval = ProcessDataFolder(bgmdRole,iDataFolder,cfsMaster,cfsLocal,atMaster,xmlParser);
		}
		finally
		{
			Thread.yield();
			if (cfsMaster != null) cfsMaster.CancelConnection();
			cfsMaster = null;
			if (cfsLocal != null) cfsLocal.CancelConnection();
			cfsLocal = null;
			if (atMaster != null) atMaster.CancelConnection();
			atMaster = null;
			iEventBus.Stop();
		}
		return retval;
    }


	public AE_TEnvHandler getEnvHandler()
	{
		return this.iEnvHandler;
	}
	

	/**
	 * Picks a processor by name suffix. Unlike folder processing, .ae_ files are accepted, .stag
	 * files are sent whatever the role, and exceptions propagate to run instead of being counted.
	 * Any other suffix returns 12.
	 */
	private int ProcessSingleShot(String bgmdRole, File dataFile,
		CFS_TProxy cfsMaster, CFS_TProxy cfsLocal,
		AT_TProxy atMaster, DocumentBuilder xmlParser) throws Exception
	{
		int retval = 0;

		if (dataFile.getName().endsWith(".cfs"))
		{
			AE_TConfigTool configTool = new AE_TConfigTool(iEnvHandler,cfsMaster,
				new T_TProxy(cfsMaster.GetHost()),iLicHandler);
			retval = configTool.Process(dataFile,iPreflight,iConflictCollector);
		}
		else if (dataFile.getName().endsWith(".ae") ||
				dataFile.getName().endsWith(".ae_"))
		{
			Document doc = AE_TUtl.File2XMLDocument(xmlParser,dataFile);
			// The file's parent folder becomes CURR_DATAFOLDER for this document.
			retval = ProcessAEDoc(doc,cfsMaster,cfsLocal,atMaster,dataFile
				.getAbsoluteFile().getParentFile());
		}
		else if (dataFile.getName().endsWith(".stag"))
		{
			File[] stagFiles = new File[1];
			stagFiles[0] = dataFile;
			retval = ProcessSTAGFiles(stagFiles);
		}
		else
		{
			sLogger.warn("Ignoring file with unsupported extension:{}",dataFile);
			retval = 12;
		}
		return retval;
	}

	/**
	 * Returns 11 at the first folder that does not exist, even if earlier folders were already
	 * processed. Each existing folder gets its CFS files, then its AE files, then, only for
	 * RunAsMaster, the example job container and its STAG files.
	 */
	private int ProcessDataFolder(String bgmdRole, ArrayList<File> dataFolders,
		CFS_TProxy cfsMaster, CFS_TProxy cfsLocal,
		AT_TProxy atMaster, DocumentBuilder xmlParser) throws Exception
	{
		int retval = 0;

		if (dataFolders==null)
		{
			sLogger.error("No data folder(s) specified.");
			return 10;
		}

		for(File dataFolder : dataFolders)
		{
			if (!dataFolder.exists())
			{
				sLogger.error("The data folder <{}> cannot be found.",dataFolder);
				return 11;
			}
			int rt1 = ProcessCFSFiles(dataFolder,cfsMaster);
			int rt2 = ProcessAEFiles(dataFolder,cfsMaster,cfsLocal,atMaster,xmlParser);
			int rt3 = 0;
			if ("RunAsMaster".equals(bgmdRole))
			{
				try
				{
					// A failure creating the example job container is logged and does not change
					// the result.
					AE_TContainerClt containerClt =
						new AE_TContainerClt(iEnvHandler,cfsMaster.GetHost());
					containerClt.DoAddExampleJobContainer();
				}
				catch (Throwable t)
				{
					sLogger.error("Problem setting up ExampleJobContainer: {}",
						t.getMessage());
				}

				rt3 = ProcessSTAGFiles(dataFolder);
			}
			// The "keep 1st err code" choice is made within one folder only: CFS errors win over
			// AE errors, which win over STAG errors, and the first folder with a nonzero result
			// decides the returned code.
			int rt = (rt1 != 0 ? rt1 : (rt2 != 0 ? rt2 : rt3));
			// Example: folder A gives rt1=0, rt2=2001, rt3=4002, so rt is 2001, and retval stays
			// 2001 even if folder B fails later.
			if (retval == 0) retval = rt; // keep 1st err code
		}
		return retval;
	}


	/**
	 * Sends each path with its own numeric argument to AE_TUtl.EnsureParentKeys. The local paths
	 * are handled only when cfsLocal could be created, the master paths only when cfsMaster is
	 * non-null.
	 */
	private void EnsurePrerequisiteKeys(CFS_TProxy cfsMaster, CFS_TProxy cfsLocal)
		throws Exception
	{
		if (cfsLocal != null)
		{
			AE_TUtl.EnsureParentKeys(cfsLocal,"/Servers/BGMD/Servers/",
				0);
			AE_TUtl.EnsureParentKeys(cfsLocal,"/Servers/BGMD/Programs/",
				2);
			AE_TUtl.EnsureParentKeys(cfsLocal,"/Resources/Servers/",
				0);
		}

		if (cfsMaster != null)
		{
			AE_TUtl.EnsureParentKeys(cfsMaster,"/Tasks/Instances/",
				0);
			AE_TUtl.EnsureParentKeys(cfsMaster,"/Resources/",
				0);
			AE_TUtl.EnsureParentKeys(cfsMaster,"/Resources/Localization/tm/",
				1);
			AE_TUtl.EnsureParentKeys(cfsMaster,"/Resources/Servers/",
				1);
		}
	}

	/**
	 * Runs a folder's .cfs files in name order through one shared AE_TConfigTool. The loop stops
	 * at the first nonzero result and returns it unchanged; an exception is counted and the loop
	 * goes on. If no call returned nonzero, n exceptions give 3000 + n, so two failing files give
	 * 3002.
	 */
	private int ProcessCFSFiles(final File dataFolder,
		CFS_TProxy cfsProxy) throws Exception
	{
		int retval = 0;
		int err = 0;
		AE_TConfigTool configTool = new AE_TConfigTool(iEnvHandler,cfsProxy,
			new T_TProxy(cfsProxy.GetHost()),iLicHandler);
		File[] cfsFiles = dataFolder.listFiles(new TExtensionFilter(".cfs"));
		// Name order comes from TFileNameSorter, a case-sensitive String comparison of file names.
		Arrays.sort(cfsFiles,new TFileNameSorter());
		for(int i = 0; retval == 0 && i < cfsFiles.length; i++)
		{
			try
			{
				int rt = configTool.Process(cfsFiles[i],iPreflight,
					iConflictCollector);
				if (retval == 0) retval = rt; // keep 1st err code
			}
			catch (Throwable t)
			{
				sLogger.error("Problem occured while parsing {}",cfsFiles[i],t);
				err++;
			}
		}
		if (retval == 0 && err > 0) retval = 3000 + err;
		return retval;
	}


	/**
	 * Same scheme as ProcessCFSFiles, applied to .ae files: name order, stop at the first nonzero
	 * code, count exceptions, and return 2000 + count, so one unparsable file gives 2001. The
	 * filter matches only .ae; .ae_ files are handled by ProcessSingleShot alone.
	 */
	private int ProcessAEFiles(final File dataFolder,
		CFS_TProxy cfsMaster, CFS_TProxy cfsLocal,
		AT_TProxy atMaster, DocumentBuilder xmlParser) throws Exception
	{
		int retval = 0;
		int err = 0;
	
		File[] aeFiles = dataFolder.listFiles(new TExtensionFilter(".ae"));
		Arrays.sort(aeFiles,new TFileNameSorter());
		for(int i = 0; retval == 0 && i < aeFiles.length; i++)
		{
			sLogger.debug("Processing {}",aeFiles[i]);
			try
			{
				Document doc = AE_TUtl.File2XMLDocument(xmlParser,aeFiles[i]);
				int rt = ProcessAEDoc(doc,cfsMaster,cfsLocal,atMaster,
					dataFolder);
				if (retval == 0) retval = rt; // keep 1st err code
			}
			catch (Throwable t)
			{
				sLogger.error("Problem occured while parsing {}",aeFiles[i],t);
				err++;
			}
		}
		if (retval == 0 && err > 0) retval = 2000 + err;
		return retval;
	}


	/**
	 * Sorting is skipped for a single file; with no .stag files the result is 0 and no StoreAgent
	 * connection is opened.
	 */
	private int ProcessSTAGFiles(final File dataFolder) throws Exception
	{
		int err = 0;

		File[] stagFiles = dataFolder.listFiles(new TExtensionFilter(".stag"));
		if (stagFiles.length > 0)
		{
			if (stagFiles.length > 1)
				Arrays.sort(stagFiles,new TFileNameSorter());
			err = ProcessSTAGFiles(stagFiles);
		}

		// The count comes already offset by 4000.
		return err;
	}

	/**
	 * Opens one StoreAgent client on the master and makes one installNow RPC per file, passing the
	 * file path. Every file is tried even after failures; n failures return 4000 + n and none
	 * returns 0. The connection is cancelled in finally, including when the client cannot be
	 * constructed.
	 */
	private int ProcessSTAGFiles(final File[] stagFiles) throws Exception
	{
		int err = 0;
		BGM_TClient clt = null;
		try
		{
			clt = new BGM_TClient(iMaster,"StoreAgent");
			for (int i = 0; i < stagFiles.length; i++)
			{
				sLogger.info("Processing {}",stagFiles[i]);
				try
				{
					clt.RPC(60000,"installNow",new Object[] {  // 60 sec
					stagFiles[i].toString() }); 
				}
				catch (Throwable t)
				{
					sLogger.error("Problem occured while handling {}",
						stagFiles[i],t);
					err++;
				}
			}
		}
		finally
		{
			if (clt != null) clt.CancelConnection();
		}
		return (err <= 0 ? err : 4000 + err);
	}

	/**
	 * Processes one parsed .ae document only when the root's license attribute passes. A new
	 * AE_TEnvHandler built from the shared one holds this document's variables, with
	 * CURR_DATAFOLDER set on it, inside a fresh TAEContext. The root's condition must also pass
	 * before its children are dispatched.
	 */
	private int ProcessAEDoc(final Document doc,
		CFS_TProxy cfsMaster, CFS_TProxy cfsLocal,
		AT_TProxy atMaster, File dataFolder) throws Exception
	{
		int retval = 0;
		Element el = doc.getDocumentElement();
	
		boolean licOk = iLicHandler.CheckLicense(el.getAttribute("license"));
	
		if (licOk)
		{
			AE_TEnvHandler envHandler = new AE_TEnvHandler(iEnvHandler);
			TAEContext ctx = new TAEContext();
			ctx.iEnvHandler = envHandler;
			ctx.iCFSMaster = cfsMaster;
			ctx.iCFSLocal = cfsLocal;
			ctx.iATMaster = atMaster;
			ctx.iUserInfo = iUserInfo;
			envHandler.setEnvVar("CURR_DATAFOLDER",dataFolder.toString());
			boolean doIt = true;
			String noLicAtt = el.getAttribute("nolicense");
			// getAttribute returns an empty string for a missing attribute, so the length check
			// decides whether nolicense is present: a value longer than one character runs the
			// element only when that license is absent, and a shorter one falls back to the
			// license attribute.
			if (noLicAtt != null && noLicAtt.length() > 1)
				doIt = !iLicHandler.CheckLicense(noLicAtt);
			else
				doIt = iLicHandler.CheckLicense(el.getAttribute("license"));
			if (doIt && ctx.iEnvHandler.CheckCondition(el.getAttribute("condition")))
				ProcessInstallElement(ctx,el);
		}
		return retval;
	}


	/**
	 * Walks the direct element children in document order and skips text and other node kinds.
	 * Each child runs only if its license and condition tests pass, and is dispatched by tag name
	 * to a handler created on first use and cached in ctx, so later elements of that kind in the
	 * same document reuse it. retval is overwritten by each handler call that returns a code.
	 */
	private int ProcessInstallElement(TAEContext ctx, Element el) throws Exception
	{
		int retval = 0;
		boolean licOk = true;
		boolean condOk = true;
	
		for(Node nod = el.getFirstChild(); nod != null; nod = nod
			.getNextSibling())
		{
			if (nod.getNodeType() == Node.ELEMENT_NODE)
			{
				Element elm = (Element)nod;
				String nam = elm.getNodeName();
				String noLicAtt = elm.getAttribute("nolicense");
				// Same nolicense rule as for the root element, applied to each child.
				if (noLicAtt != null && noLicAtt.length() > 1)
					licOk = !iLicHandler.CheckLicense(noLicAtt);
				else
					licOk = iLicHandler.CheckLicense(elm.getAttribute("license"));
    	    	if (licOk)
        	    	condOk = ctx.iEnvHandler.CheckCondition(elm.getAttribute("condition"));
				if (licOk && condOk)
				{
					// echo logs its text after resolving variables; variables hands the element to
					// the document's environment handler, whose Resolve and CheckCondition serve
					// the later siblings.
					if (nam.equals("echo"))
						sLogger.info(ctx.iEnvHandler.Resolve(AE_TUtl.GetElText(elm)));
					else if (nam.equals("variables"))
						ctx.iEnvHandler.Process(elm);
					else if (nam.equals("fileop"))
					{
						// File operations get the local configuration proxy, which is null when
						// the local connection could not be created.
						if (ctx.iFileOp == null)
							ctx.iFileOp = new AE_TFileOp(ctx.iEnvHandler,ctx.iCFSLocal);
						retval = ctx.iFileOp.Process(elm,iPreflight,iConflictCollector);
					}
					else if (nam.equals("tasktool"))
					{
						if (ctx.iTaskTool == null)
							ctx.iTaskTool = new AE_TTaskTool(ctx.iEnvHandler,ctx.iCFSMaster,
								ctx.iATMaster);
						retval = ctx.iTaskTool.Process(elm);
					}
					else if (nam.equals("bgmwtool"))
					{
						if (ctx.iBgmwTool == null)
							ctx.iBgmwTool = new AE_TBgmwTool(ctx.iEnvHandler,ctx.iCFSLocal);
						retval = ctx.iBgmwTool.Process(elm);
					}
					else if (nam.equals("configtool"))
					{
						if (ctx.iConfigTool == null)
							ctx.iConfigTool = new AE_TConfigTool(ctx.iEnvHandler,ctx.iCFSMaster,new
								T_TProxy(ctx.iCFSMaster.GetHost()),iLicHandler);
						retval = ctx.iConfigTool.Process(elm);
					}
					else if (nam.equals("ticketclt"))
					{
						if (ctx.iTicketClt == null)
						{
							// The ticket client is the only handler given the event bus and the
							// user info.
							ctx.iTicketClt = new AE_TTicketClt(ctx.iEnvHandler,iEventBus,
								ctx.iATMaster);
							ctx.iTicketClt.setUser(ctx.iUserInfo);
						}
						retval = ctx.iTicketClt.Process(elm,iPreflight,
							iConflictCollector);
					}
					else if (nam.equals("jobclt"))
					{
						if (ctx.iJobClt == null)
							ctx.iJobClt = new AE_TJobClt(ctx.iEnvHandler,
								ctx.iCFSMaster.GetHost());
						retval = ctx.iJobClt.Process(elm);
					}
					else if (nam.equals("containerclt"))
					{
						if (ctx.iContainerClt == null)
							ctx.iContainerClt = new AE_TContainerClt(
								ctx.iEnvHandler,ctx.iCFSMaster.GetHost());
						retval =	ctx.iContainerClt.Process(elm);
					}
					else if (nam.equals("script"))
					{
						if (ctx.iScriptHandler == null)
							ctx.iScriptHandler = new AE_TScriptHandler(
											ctx.iEnvHandler,iScriptManager);
						retval = ctx.iScriptHandler.Process(elm);
					}
					else if (nam.equals("service"))
					{
						if (ctx.iServiceHandler == null)
							ctx.iServiceHandler = new AE_TServiceHandler(
											ctx.iEnvHandler,iLicHandler);
						retval = ctx.iServiceHandler.Process(elm);
					}
					else if (nam.equals("dbase"))
					{
						// Database handlers get the DBMS list built in the constructor.
						if (ctx.iDBaseHandler == null)
							ctx.iDBaseHandler = new AE_TDBaseHandler(
											ctx.iEnvHandler,iSupportedDBMSs);
						retval = ctx.iDBaseHandler.Process(elm);
					}
					else if (nam.equals("install"))
					{
						// A nested install element shares ctx, so cached handlers and the
						// environment handler carry across nesting levels.
						ProcessInstallElement(ctx,elm);
					}
					else if (nam.equals("markclt"))
					{
						if (ctx.iMarkClt == null)
							ctx.iMarkClt = new AE_TMarkClt(ctx.iEnvHandler,ctx.iCFSMaster);
						retval = ctx.iMarkClt.Process(elm,iPreflight,
							iConflictCollector);

					}
					else if (nam.equals("dynamicmarkclt"))
					{
						if (ctx.iDynamicMarkClt == null)
							ctx.iDynamicMarkClt =
								new AE_TDynamicMarkClt(ctx.iEnvHandler,ctx.iCFSMaster);
						retval = ctx.iDynamicMarkClt.Process(elm,iPreflight,
							iConflictCollector);
					}
					else if (nam.equals("aalclt"))
					{
						if (ctx.iAALClt == null)
							ctx.iAALClt = new AE_TAALClt(ctx.iEnvHandler,ctx.iCFSMaster);
						retval = ctx.iAALClt.Process(elm,iPreflight,iConflictCollector);
					}
					else if (nam.equals("palclt"))
					{
						if (ctx.iPALClt == null)
							ctx.iPALClt = new AE_TPALClt(ctx.iEnvHandler,
								ctx.iCFSMaster);
						retval = ctx.iPALClt.Process(elm,iPreflight,iConflictCollector);

					}
					else if (nam.equals("notiftemplclt"))
					{
						if (ctx.iNotifTemplClt == null)
							ctx.iNotifTemplClt = new AE_TNotifTemplClt(ctx.iEnvHandler);
						retval = ctx.iNotifTemplClt.Process(elm,iPreflight,
							iConflictCollector);

					}
					else if (nam.equals("prcclt"))
					{
						if (ctx.iPrcClt == null)
							ctx.iPrcClt = new AE_TPrcClt(ctx.iEnvHandler,ctx.iCFSMaster);
						retval = ctx.iPrcClt.Process(elm,iPreflight,
							iConflictCollector);
					}
					else if (nam.equals("dfsclt"))
					{
						if (ctx.iDFSClt == null)
							ctx.iDFSClt = new AE_TDFSClt(ctx.iEnvHandler,ctx.iCFSMaster);
						retval = ctx.iDFSClt.Process(elm,iPreflight,
							iConflictCollector);
					}
					else if (nam.equals("cadclt"))
					{
						if (ctx.iCadClt == null)
							ctx.iCadClt = new AE_TCadFileClt(ctx.iEnvHandler,
								ctx.iCFSMaster);
						retval = ctx.iCadClt.Process(elm,iPreflight,
							iConflictCollector);
					}
					else if (nam.equals("gvclt"))
					{
						if (ctx.iGVClt == null)
							ctx.iGVClt = new AE_TGVFileClt(ctx.iEnvHandler,
								ctx.iCFSMaster);
						retval = ctx.iGVClt.Process(elm,iPreflight,
							iConflictCollector);
					}
					else if (nam.equals("ppdclt"))
					{
						if (ctx.iPpdClt == null)
							ctx.iPpdClt = new AE_TPpdClt(ctx.iEnvHandler,
								ctx.iCFSMaster);
						retval = ctx.iPpdClt.Process(elm,iPreflight,
							iConflictCollector);
					}
					else if (nam.equals("ttclt"))
					{
						if (ctx.iTTClt == null)
							ctx.iTTClt =
								new AE_TTilingTemplateClt(ctx.iEnvHandler,ctx.iCFSMaster);
						retval = ctx.iTTClt.Process(elm,iPreflight,
							iConflictCollector);
					}
					else if (nam.equals("ppclt"))
					{
						if (ctx.iPPClt == null)
							 ctx.iPPClt = new AE_TPPClt(ctx.iEnvHandler);
						retval = ctx.iPPClt.Process(elm,iPreflight,
							iConflictCollector);
					}
					else if (nam.equals("scriptclt"))
					{
						if (ctx.iRunScriptClt == null)
							ctx.iRunScriptClt = new AE_TRunScriptClt(ctx.iEnvHandler);
						retval = ctx.iRunScriptClt.Process(elm,iPreflight,
							iConflictCollector);
					}
					else if (nam.equals("security"))
					{
						if (ctx.iSecurityHandler == null)
							ctx.iSecurityHandler = new AE_TSecurityHandler(ctx.iEnvHandler);
						retval = ctx.iSecurityHandler.Process(elm);
					}
					else
						sLogger.warn("Ignoring unsupported element {}",nam);

				}
	    	}
    	}
    	return retval;
	}


	/**
	 * Per-document state: the connections, the document's environment handler and user info, and
	 * one lazily created handler per element kind. ProcessAEDoc makes a new instance for each
	 * processed document.
	 */
	private static class TAEContext
	{
		CFS_TProxy iCFSMaster;
		CFS_TProxy iCFSLocal;
		AT_TProxy iATMaster;
		AE_TTaskTool iTaskTool;
		AE_TBgmwTool iBgmwTool;
		AE_TFileOp iFileOp;
		AE_TConfigTool iConfigTool;
		AE_TTicketClt iTicketClt;
		AE_TJobClt iJobClt;
		AE_TContainerClt iContainerClt;
		AE_TScriptHandler iScriptHandler;
		AE_TEnvHandler iEnvHandler;
		AE_TServiceHandler iServiceHandler;
		AE_TDBaseHandler iDBaseHandler;
		AE_TMarkClt iMarkClt;
		AE_TDynamicMarkClt iDynamicMarkClt;
		AE_TAALClt iAALClt;
		AE_TPALClt iPALClt;
		AE_TPrcClt iPrcClt;
		AE_TNotifTemplClt iNotifTemplClt;
		AE_TDFSClt iDFSClt;
		AE_TCadFileClt iCadClt;
		AE_TGVFileClt iGVClt;
		AE_TPpdClt iPpdClt;
		AE_TTilingTemplateClt iTTClt;
		AE_TPPClt iPPClt;
		AE_TRunScriptClt iRunScriptClt;
		AE_TSecurityHandler iSecurityHandler;
		BG_TUserInfo iUserInfo;
	}
	
	/**
	 * Accepts names that end with the suffix, compared case-sensitively, so .CFS does not match
	 * .cfs.
	 */
	private static class TExtensionFilter implements FilenameFilter
	{
		private String iExtension;
		TExtensionFilter(String extension)
		{
			iExtension = extension;
		}

		public boolean accept(File dir, String name)
		{
			return (name.endsWith(iExtension));
		}
	}
	
	/**
	 * Orders files by name with String.compareTo, which compares UTF-16 code units: uppercase
	 * sorts before lowercase, and 10_a sorts before 2_a.
	 */
	private static class TFileNameSorter implements Comparator<File>
	{
		TFileNameSorter()
		{
		}
	
    	public boolean equals(Object obj)
    	{
	   		if (obj == null) {
			    return false;
		    }
		   	return (obj instanceof TFileNameSorter);
    	}
	
    	public int compare(File f1, File f2) 
    	{
        	String s1 = f1.getName();
	        String s2 = f2.getName();
        	return s1.compareTo(s2);
   		}
	}

	/**
	 * Prints the options and property names, then ends the process with exit code 3.
	 */
	private static void PrintUsage()
	{
		System.out.println("Usage:");
		System.out.println(" --folder=<datafolder>");
		System.out.println(" --file=<datafile>");
		System.out.println(" [--server=<server>]");
		System.out.println(" [--jsengine=<jsengine>]");
		System.out.println("import properties  ");
		System.out.println("  -DPRODUCT=  ");
		System.out.println("  -DDATA_PRODUCT= ");
		System.out.println("  -DPROGROOT= ");
		System.out.println("  -DDATAROOT= ");
		System.exit(3);
	}
	
	public static void SetupLog4j()
	{
		sLogger = LoggerFactory.getLogger(AE_TInstaller.class);
	}
	
	/**
	 * Handles the arguments in order, so a later --folder or --file replaces an earlier one, and
	 * unknown arguments are skipped. The exit code is 3 for usage, 1 for any other throwable, and
	 * otherwise the result of run.
	 */
	public static void main(String[] args)
	{
		int k = 0;
	    if (args.length <= 0) PrintUsage();
		// Builds a Properties that uses the system properties as defaults, adds the com.mchange
		// logging settings, and installs it as the system properties.
		Properties p = new Properties(System.getProperties());
		p.put("com.mchange.v2.log.MLog",
			"com.mchange.v2.log.FallbackMLog");
		p.put("com.mchange.v2.log.FallbackMLog.DEFAULT_CUTOFF_LEVEL",
			"OFF");
		System.setProperties(p);
		// Root logging at ERROR with this class raised to INFO; SetupLog4j follows so that sLogger
		// is set before the constructor logs.
		Log_TUtl.initializeLogging("ERROR", "AE %d{HH:mm:ss} %-5p - %m%n");
		Log_TUtl.setLevel("INFO", AE_TInstaller.class, true);
		SetupLog4j();
		AE_TInstaller installer = new AE_TInstaller();
		while (k < args.length)
		{
			String arg = args[k]; k++;
			if (arg.startsWith("--folder="))
        	{
				// One option can name several folders, split on the platform path separator, which
				// is ; on Windows and : elsewhere.
				String[] folders = arg.substring(9).split(File.pathSeparator);
				ArrayList<File> ffolders = new ArrayList<File>(folders.length+1);
				for (int i = 0; i < folders.length; i++)
					ffolders.add(new File(folders[i]));

            		installer.setDataFolder(ffolders);
        	}
	        else if (arg.startsWith("--file="))
    	    	installer.setSingleShot(new File(arg.substring(7)));
			else if (arg.startsWith("--server="))
	   	     	installer.setBGServer(arg.substring(9));
			else if (arg.startsWith("--jsengine="))
				installer.iScriptManager.setJSEngine(arg.substring(11));
			else if (arg.startsWith("--help"))
            	PrintUsage();
    	}
		int rt = 0;
		// Created only here, so run sets up resource directories only when started through main.
		installer.iSetupV10 = new AE_TSetupV10();
		try
		{
			if (installer.iMaster == null) throw new IllegalStateException();

			installer.iSetupV10.InitializeEnv(installer.iEnvHandler,
				installer.iLicHandler);
			String mH = installer.iMaster;
			// For MASTER, localhost in any case is replaced by the resolved %HOSTNAME%; the
			// proxies in run still connect to iMaster.
			if (mH.equalsIgnoreCase("localhost"))
				mH = installer.iEnvHandler.Resolve("%HOSTNAME%");
			installer.iEnvHandler.setEnvVar("MASTER",mH);
			String dataRoot = installer.iEnvHandler.Resolve("%DATAROOT%");
			sLogger.info("PRODUCT={} ",
				installer.iEnvHandler.Resolve("%PRODUCT%"));
			sLogger.info("DATA_PRODUCT={} ",
				installer.iEnvHandler.Resolve("%DATA_PRODUCT%"));
			sLogger.info("PROGROOT={} ",
				installer.iEnvHandler.Resolve("%PROGROOT%"));
			sLogger.info("DATAROOT={} ",dataRoot);
			sLogger.info("HOSTNAME={} ({} bits) ",
				installer.iEnvHandler.Resolve("%HOSTNAME%"),
				installer.iEnvHandler.Resolve("%BITS%"));
			sLogger.info("MASTER={} ",mH);
			sLogger.info("AESAAS={} ",
				installer.iLicHandler.CheckLicense("aesaas"));
			sLogger.info("AEPS2={} ",
				installer.iLicHandler.CheckLicense("aeps2"));
			sLogger.info("MODE={} ",installer.iEnvHandler.Resolve("%MODE%"));
			sLogger.info("USER={} ",
				System.getProperty("user.name"));
			// Data directories are initialized from DATAROOT before run opens any connection.
			installer.iSetupV10.InitializeDataDirs(dataRoot);
			rt = installer.run();
			sLogger.info("Done. **********************************");
		}
		catch(IllegalStateException t)
		{ // only when master not specified
			rt = 3;
			if (sLogger != null)
				sLogger.error("FATAL-Installation aborted: "+
					"BG_SERVER must be specified.");
		}
		catch (Throwable t)
		{
			// sLogger is null when the logger was never obtained, and the stack trace then goes to
			// standard error.
			if (sLogger == null) t.printStackTrace();
			else sLogger.error("FATAL-Problem occured during installation.",t);
			rt = 1;
		}
		System.exit(rt);
	}
}
