package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;

import java.io.File;

/**
 * Starts the stand-ins of the product's servers on this machine: BGMD on port 8088 and the
 * named servers, which register with it. The data folder is the property DATAROOT (default
 * ./data). Run it, then start a program of the project beside it:
 * java -DDATAROOT=/path/to/data -cp ... com.dorviza.stubs.ST_TStandIns
 */
public class ST_TStandIns
{
    private static ST_TStandIns sRunning;

    public final ST_TBGMD iBGMD;
    public final ST_TCFS iCFS;
    public final ST_TEventBroker iEventBroker;
    public final ST_TTicketServer iTicketServer;
    public final ST_TTemplateNameServer iTemplateNameServer;
    public final ST_TJobServer iJobServer;
    public final ST_TContainerServer iContainerServer;
    public final ST_TAuthServer iAuthServer;
    public final ST_TStoreAgent iStoreAgent;
    public final ST_TLogonServer iLogonServer;
    public final ST_TTaskManager iTaskManager;
    public final ST_TLoadServer iLoadServer;
    public final ST_TMSSQLServer iMSSQLServer;
    public final ST_TSQLBrowser iSQLBrowser;
    public final ST_TRunScript iRunScript;
    public final ST_TServerLauncher iServerLauncher;
    public final ST_TFileServer iFileServer;
    public final ST_TCMSServer iCMSServer;
    public final ST_TLogServer iLogServer;

    private ST_TStandIns(File aDataRoot) throws Exception
    {
        iBGMD = new ST_TBGMD();
        iCFS = new ST_TCFS(aDataRoot);
        iEventBroker = new ST_TEventBroker();
        iTicketServer = new ST_TTicketServer(aDataRoot);
        iTemplateNameServer = new ST_TTemplateNameServer();
        iJobServer = new ST_TJobServer(aDataRoot);
        iContainerServer = new ST_TContainerServer(aDataRoot);
        iAuthServer = new ST_TAuthServer(aDataRoot);
        iStoreAgent = new ST_TStoreAgent(aDataRoot);
        iLogonServer = new ST_TLogonServer();
        iTaskManager = new ST_TTaskManager();
        iLoadServer = new ST_TLoadServer();
        iMSSQLServer = new ST_TMSSQLServer(aDataRoot);
        iSQLBrowser = new ST_TSQLBrowser();
        iRunScript = new ST_TRunScript(aDataRoot);
        iServerLauncher = new ST_TServerLauncher();
        iFileServer = new ST_TFileServer();
        // the ShuttleServer runs only when asked for: BGMD starts it
        iBGMD.SetStarter("ShuttleServer", ST_TShuttleServer::Start);
        iCMSServer = new ST_TCMSServer(aDataRoot);
        iLogServer = new ST_TLogServer();
    }

    /** Starts the stand-ins once in this process; later calls hand back the running ones. */
    public static synchronized ST_TStandIns Start(File aDataRoot) throws Exception
    {
        if (sRunning == null)
            sRunning = new ST_TStandIns(aDataRoot);
        return sRunning;
    }

    public static void main(String[] aArgs) throws Exception
    {
        File root = new File(System.getProperty("DATAROOT", "data"));
        root.mkdirs();
        BGM_TServer bgmd = Start(root).iBGMD.GetServer();
        System.out.println("Stand-ins running; BGMD on port 8088, data in " + root.getAbsolutePath());
        bgmd.EventLoop();
    }
}
