package com.dorviza.server.serveradmin.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Runs the server's batch scripts through CmdStart and passes each output line of a script on to
 * the observers of this object.
 */
public class AppSrvTasks extends Observable
{
	private static Logger sLogger = Logger.getLogger(AppSrvTasks.class);

	/**
	 * Windows service names. The BGMD binary's folder is the base for every script path below, and
	 * the Application Server binary's folder is the base for the log paths.
	 */
	private static String sBGMDServiceName = "BGMD";
	private static String sAppSrvServiceName = "EG Application Server";
	/**
	 * Relative to the folder of the BGMD binary, e.g. <bgmd dir>\..\com_win\sa_start_appsrv.bat.
	 */
	private static String sStartAppCmd = "..\\com_win\\sa_start_appsrv.bat";
	private static String sStopAppCmd = "..\\com_win\\sa_stop_appsrv.bat";
	private static String sActivateAppCmd = "..\\com_win\\sa_activate_appsrv.bat";
	private static String sSetBGMDPWDCmd = "..\\com_win\\sa_setbgmdpwd_appsrv.bat";
	
	//
	//Marks this object as changed first, so every call reaches the observers.
	//
	@Override
	public void notifyObservers(Object message)
	{
		setChanged();
		super.notifyObservers(message);
	}
	
	/**
	 * Looks the service up by name on every call; nothing is cached between calls.
	 */
	public Service.ServiceStatus getApplicationServerStatus() throws Service.ServiceDoesNotExistException, RuntimeException 
	{
		Service appServerService;
		
		appServerService = new Service(sAppSrvServiceName);
	
		return appServerService.getStatus();
	}
	
	/**
	 * Returns the script's exit code. Throws TimeoutException if the script is still running after
	 * 120000 ms; the process is ended in that case.
	 */
	public int startApplicationServer() throws IOException, InterruptedException, Service.ServiceDoesNotExistException, TimeoutException
	{
		sLogger.debug("Starting local Application Server");
		
		File uPath = getBGMDPath();
				
		CmdStart theStart;
		int lResult;
		
		theStart = new CmdStart(uPath.getParent() + File.separator + sStartAppCmd);
		//New Observer added
		Observer lObserver;
		// Each line the script prints reaches this object's observers on the CmdStart reader
		// thread, not on the thread that called this method.
		theStart.addObserver(lObserver=new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				notifyObservers(arg);
			}

		});
		
	   // Blocks the calling thread until the script exits or the timeout passes.
	   lResult = theStart.exec(120000); //Wait up to 2 minutes
	   
	   theStart.deleteObserver(lObserver);
	   
	   sLogger.debug("Started local Application Server:" + lResult);

	   return lResult;
	}
	
	public int stopApplicationServer() throws IOException, InterruptedException, Service.ServiceDoesNotExistException, TimeoutException
	{
		sLogger.debug("Stopping the local Application Server");
		
		File lPath = getBGMDPath();
				
		CmdStart theStart;
		int lResult;
		
		theStart = new CmdStart(lPath.getParent() + File.separator + sStopAppCmd);
		//New Observer added
		Observer lObserver;
		theStart.addObserver(lObserver=new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				notifyObservers(arg);
			}

		});
		
	    lResult = theStart.exec(120000); //Wait up to 2 minutes
	   
	    theStart.deleteObserver(lObserver);
	   
	    sLogger.debug("Stopped local Application Server:" + lResult);

	    return lResult;
	}
	
	public int activateApplicationServer() throws IOException, InterruptedException, Service.ServiceDoesNotExistException, TimeoutException
	{
		sLogger.debug("Activating the local Application Server");
		
		File lPath = getBGMDPath();
				
		CmdStart theStart;
		int lResult;
		
		theStart = new CmdStart(lPath.getParent() + File.separator + sActivateAppCmd);
		//New Observer added
		Observer lObserver;
		theStart.addObserver(lObserver=new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				notifyObservers(arg);
			}

		});
		
	   lResult = theStart.exec(600000); //Wait up to 10 minutes
	   
	   theStart.deleteObserver(lObserver);
	   
	   sLogger.debug("Activated the local Application Server:" + lResult);

	   return lResult;
	}
   
	public int deployOnApplicationServer(String pParameter) throws IOException, InterruptedException, Service.ServiceDoesNotExistException, TimeoutException
	{
		sLogger.debug("Deploying on Application Server:"+pParameter);
		
		// The parameter is wrapped in double quotes below. A quote inside it would end that quoted
		// token early, so the value would be split at the wrong place.
		if (pParameter != null && pParameter.indexOf('"') >= 0)
			throw new IllegalArgumentException("Deploy parameters must not contain quotes: " + pParameter);
		
		File lPath = getBGMDPath();
		
		CmdStart theStart;
		int lResult;
		StringBuffer lCmdLine = new StringBuffer(80);
		
		// Builds <bgmd dir>\..\com_win\sa_deploy_appsrv.bat -params "<pParameter>".
		lCmdLine.append(lPath.getParent()).append(File.separator);
		lCmdLine.append("..").append(File.separator);
		lCmdLine.append("com_win").append(File.separator);
		lCmdLine.append("sa_deploy_appsrv.bat");
		// CmdStart keeps the quoted value as one token and later splits it on whitespace into
		// separate arguments, e.g. "a b" becomes the arguments a and b.
		lCmdLine.append(" -params ").append("\"").append(pParameter).append("\"");
		
		theStart = new CmdStart(lCmdLine.toString());
		
		//New Observer added
		Observer lObserver;
		theStart.addObserver(lObserver=new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				notifyObservers(arg);
			}

		});
		
	   lResult = theStart.exec(120000); //Wait up to 2 minutes
	   
	   theStart.deleteObserver(lObserver);
	   
	   sLogger.debug("Deployed on Application Server:" + lResult);

	   return lResult;
	}
	
	public File  getApplicationServerLogFile() throws Service.ServiceDoesNotExistException 
	{
		File lPath = getEGAppSrvPath(); //The location of EG Application Server
		
		// Resolved against the folder of the Application Server binary, not the BGMD binary.
		return new File(lPath.getParent(), "..\\jboss\\server\\default\\log\\server.log");
	}
	
	/**
	 * 
	 * @return a Map containing DirectoryStream of Path with the following entries:
	 * name			description
	 * jbosslogs	Jboss logs
	 * egappsrvlogs	EG Application Server ImageList and hs_err_pid logs
	 * @throws Service.ServiceDoesNotExistException
	 * @throws IOException 
	 */
	public Map<String, DirectoryStream<Path>> getApplicationServerLogs()
			throws Service.ServiceDoesNotExistException, IOException {

		// Each stream holds an open directory handle. The caller owns both streams and must close
		// them.
		final Map<String, DirectoryStream<Path>> lRetMap = new HashMap<>(2);

		File lPath = getEGAppSrvPath(); // The location of EG Application Server

		lRetMap.put("jbosslogs", Files.newDirectoryStream(
				new File(lPath.getParent(), "..\\jboss\\server\\default\\log").toPath(), "*.log"));

		File lEGAppSrvFolder = new File(lPath.getParent(), "..\\egappsrv");
		// A regex PathMatcher must match the whole file name, so ImageList_1.log and
		// hs_err_pid42.log are listed but server.log is not.
		final PathMatcher lMatcher = lEGAppSrvFolder.toPath().getFileSystem()
				.getPathMatcher("regex:(ImageList|hs_err_pid).*\\.log");

		java.nio.file.DirectoryStream.Filter<Path> lFilter = new DirectoryStream.Filter<Path>() {

			@Override
			public boolean accept(Path entry) throws IOException {
				return lMatcher.matches(entry.getFileName());
			}
		};

		try {
			lRetMap.put("egappsrvlogs",
					Files.newDirectoryStream(lEGAppSrvFolder.toPath(), lFilter));
		} catch (IOException | RuntimeException e) {
			try {
				lRetMap.get("jbosslogs").close();
			} catch (IOException c) {
				e.addSuppressed(c);
			}
			throw e;
		}

		return lRetMap;
	}
	
	/**
	 * Modifies the System Password of the local Application Server
	 * @param pPassword - not used by this method.
	 * @return exit status of modifying the system password.
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws ServiceDoesNotExistException
	 * @throws TimeoutException
	 */
	  int modifySystemPassword(String pPassword) throws IOException, InterruptedException, Service.ServiceDoesNotExistException, TimeoutException
	   {
		   sLogger.debug("Modifying Local Application Password from BGMD");
		   
		  File lPath = getBGMDPath();
				
		  CmdStart theStart;
		  int lResult;
		
		  theStart = new CmdStart(lPath.getParent() + File.separator + sSetBGMDPWDCmd);
		//New Observer added
		Observer lObserver;
		theStart.addObserver(lObserver=new Observer()
		{
			@Override
			public void update(Observable o, Object arg)
			{
				notifyObservers(arg);
			}

		});
		
	  // The script runs without pPassword. Up to 300000 ms (5 minutes) is allowed.
	  lResult = theStart.exec(300000); //Wait up to 5 minutes
	   
	  theStart.deleteObserver(lObserver);
	   
	  sLogger.debug("Modified Local Application Password from BGMD:" + lResult);
	  return lResult;
	   }
	 
	/**
	 * Retrieve the service's command.
	 * A quoted leading path is taken whole; otherwise everything up to the first whitespace is considered to be the actual filepath of the command.
	 * @return a File for the filepath of the command.
	 * @throws ServiceDoesNotExistException
	 */
	private File getBGMDPath()  throws Service.ServiceDoesNotExistException
	{
		/*Create a service according to specifications.*/
		Service lService;
		
		lService = new Service(sBGMDServiceName);
		// For a binary path such as C:\eg\bin\bgmd.exe -service, the first token
		// C:\eg\bin\bgmd.exe is kept and its parent folder C:\eg\bin is the script base.
		return lService.getConfiguration().getBinaryFile();
	}
	
/**
 * Retrieve EG Application Server's command.
 * A quoted leading path is taken whole; otherwise everything up to the first whitespace is considered to be the actual filepath of the command.
 * @return a File for the filepath of the command.
 * @throws ServiceDoesNotExistException
 */
private File getEGAppSrvPath()  throws Service.ServiceDoesNotExistException
{
	/*Create a service according to specifications.*/
	Service lService;
	
	lService = new Service(sAppSrvServiceName);
	return lService.getConfiguration().getBinaryFile();
}	
}
