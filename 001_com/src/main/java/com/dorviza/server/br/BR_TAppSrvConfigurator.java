/*
 * Locates and reads the app server's database settings for backup and restore. ExtractConfigInfo
 * must run first, because it fills the JBossServer, JBossShare and JBossConfigFile fields that
 * getAppServerHost and ParseAppSrvInfo depend on. ParseAppSrvInfo builds a UNC path to the
 * server's share and loads the config file as properties. The getters, DBSpec2Tree and
 * ConstructJDBCUrl read APPSRV_DATABASE_* keys from that map, replacing "localhost" with the host
 * name given at construction. Other methods place or find the database dump under
 * AppServer/Database in a backup folder, open JDBC connections, and parse jTDS-style JDBC URLs
 * back into host, instance and database name.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.dorviza.server.serveradmin.server.JTDSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class BR_TAppSrvConfigurator
{
	private static Logger sLogger = Logger.getLogger(BR_TAppSrvConfigurator.class) ;	

	private static String sAppSrvFolder ="AppServer";
	private static String sDBFolder ="Database";
	static String sDBName ="Fastlane_JBoss";
	static final String sDBMSType = "MSSQLServer" ;

	BR_TAppSrvConfigurator(String aLHost) { iLHost = aLHost ; }

	
	/**
	 * Only direct element children are read, a later duplicate overwrites an earlier one, and a
	 * missing element leaves its field null.
	 */
	void ExtractConfigInfo(Element fromel)
	{
		for (Node kid = fromel.getFirstChild(); kid != null; kid = kid.getNextSibling())
		{
			if (kid.getNodeType() == Node.ELEMENT_NODE)
			{
				String nm = ((Element) kid).getNodeName() ;
				if (nm.equals("JBossServer"))
					iJBossServer = BR_TUtl.GetElText((Element)kid) ;
				else if (nm.equals("JBossShare"))
					iJBossShare = BR_TUtl.GetElText((Element)kid) ;
				else if (nm.equals("JBossConfigFile"))
					iJBossConfigFile = BR_TUtl.GetElText((Element)kid) ;
			}
		}
		
	}
	private String iLHost ;
	private String iJBossServer ;
	private String iJBossShare ;
	private String iJBossConfigFile ;
	
	//--------------------------------------------------------------
	String getAppServerHost(BG_TTree aCfgCfs)
	{
		String result = null ;
		try {
			// iJBossServer serves as the child path into the config tree. Any failure is
			// swallowed, which leaves the result null.
			result = (String) aCfgCfs.GetDataOfChild(iJBossServer, 47) ;
		}catch(Throwable t){}
		// "localhost" is replaced with the host passed to the constructor.
		if ("localhost".equals(result))
			result = iLHost ;
		return result ;
	}
	
	File calcCandidateDBDump(File aBUFolder, Hashtable aResult)
	{
		File result = null ;
		File appsrvfld = new File(aBUFolder, sAppSrvFolder) ;
		File dbfld = new File(appsrvfld, sDBFolder) ;
		if (!dbfld.exists())
		{
			dbfld.mkdirs() ;
		}
		// The result of mkdirs is not checked; existence is tested again instead.
		if (!dbfld.exists())
		{
			String err = "Problem writing on folder "+dbfld ;
			sLogger.error("Skipping AppServer Database:"+err) ;
			aResult.put("Error", err) ;
			return result ;
		}
		// Only the path of the dump file is built here, and nothing is written.
		result = new File(dbfld, sDBName) ;
		return result ;
	}
	
	File getCandidateDBDump(File aBUFolder, Hashtable aResult)
	{
		File result = null ;
		File appsrvfld = new File(aBUFolder, sAppSrvFolder) ;
		File dbfld = new File(appsrvfld, sDBFolder) ;
		if (!dbfld.exists())
		{
			// Passing a null aResult suppresses both logging and the Error entry, so callers can
			// probe without reporting.
			if (aResult != null)
			{
				String err = "Problem restoring AppSrv-DB: no folder AppServer\\Database found (full backup?) in "+ aBUFolder ;
				sLogger.error(err) ;
				aResult.put("Error", err) ;
			}
			return result ;
		}
		File[] kids = dbfld.listFiles() ;
		if (kids == null || kids.length <= 0)
		{
			if (aResult != null)
			{
				String err = "Problem restoring AppSrv-DB: no database dump found in "+dbfld ;
				sLogger.error(err) ;
				aResult.put("Error", err) ;
			}
			return result ;
		}
		// Takes the first entry, and listFiles gives no ordering.
		result = kids[0] ;
		return result ;
	}
	
	Hashtable ParseAppSrvInfo(String aServer, Hashtable aResult)
	{
		Hashtable result = null ;
		final String prefix = "Skipping AppServer Database:" ;
		String err = null ;
		
		// determine CFG file to be parsed
		File share = null ;
		File effconffile = null ;
		// The do/while(false) lets each break jump straight to the shared error handling below.
		do {
			// For example, server "srv" and share "jb" give \\srv\jb.
			String fqjbshare = "\\\\" + aServer + "\\" + this.iJBossShare ;
			share = new File(fqjbshare) ;
			if (!share.exists())
			{
				err = "Folder not found: "+share ;
				break ;
			}
			effconffile = new File(share, iJBossConfigFile) ;
			if (!effconffile.exists())
			{
				err = "File not found: "+effconffile ;
				break ;
			}
		}while(false) ;
		if (err != null)
		{
			sLogger.error(prefix+err) ;
			aResult.put("Error", err) ;
			return result ;
		}
		
		// parse cfg file
		sLogger.info("Parsing AppServer-Info in "+ effconffile) ;
		aResult.put("AppSrvConfigFile", ""+effconffile) ;
		try {
			// If parsing fails the method returns null, with Exception and Error entries added to
			// aResult.
			result = ParseAppSrvConfigFile(effconffile) ;
		}catch (Throwable t)
		{
			err = "Problem parsing AppServer-Info from "+effconffile ;
			aResult.put("Exception", BG_EException.ThrowExc(t)) ;
			aResult.put("Error", ""+t.getMessage()) ;
			sLogger.error(prefix+err, t) ;
		}
		
		return result ;
	}
	
	String getDBMSType(Hashtable aAppSrvInfo)
	{
		return (String)aAppSrvInfo.get("APPSRV_DATABASE_TYPE") ;
	}
	String getDBName(Hashtable aAppSrvInfo)
	{
		return (String)aAppSrvInfo.get("APPSRV_DATABASE_DATABASENAME") ;
	}
	String getDBInstance(Hashtable aAppSrvInfo)
	{
		return (String)aAppSrvInfo.get("APPSRV_DATABASE_INSTANCENAME") ;
	}
	String getDBHost(Hashtable aAppSrvInfo)
	{
		String result = (String)aAppSrvInfo.get("APPSRV_DATABASE_HOSTNAME") ;
		if ("localhost".equals(result))
			result = iLHost ;
		return result ;
	}
	boolean isDBMSNotApplicable(String aDBMSType)
	{
		return "NONE".equals(aDBMSType) ;
	}
	boolean isDBMSNotSupported(String aDBMSType)
	{
		// Every type other than "MSSQL", null included, counts as unsupported. "NONE" is checked
		// separately by isDBMSNotApplicable.
		return ("MSSQL".equals(aDBMSType) == false) ;
	}
	BG_TTree DBSpec2Tree(Hashtable aAppsrvInfo)
	{
		BG_TTree result = new BG_TTree(3) ;
		// dbms is always the constant "MSSQLServer", whatever APPSRV_DATABASE_TYPE says. Other
		// entries are added only when present, and no password is copied into the tree.
		result.Add("dbms", new BG_TTree(sDBMSType)) ;
		Object val = aAppsrvInfo.get("APPSRV_DATABASE_HOSTNAME") ;
		if (val != null)
			result.Add("host", new BG_TTree(val)) ;
		val = aAppsrvInfo.get("APPSRV_DATABASE_INSTANCENAME") ;
		if (val != null)
			result.Add("instance", new BG_TTree(val)) ;
		val = aAppsrvInfo.get("APPSRV_DATABASE_DATABASENAME") ;
		if (val != null)
			result.Add("database", new BG_TTree(val)) ;
		val = aAppsrvInfo.get("APPSRV_DATABASE_USERNAME") ;
		if (val != null)
			result.Add("user", new BG_TTree(val)) ;
		val = aAppsrvInfo.get("APPSRV_DATABASE_PORTNUMBER") ;
		if (val != null)
			result.Add("port", new BG_TTree(val)) ;
		return result ;
	}

	String ConstructJDBCUrl(Hashtable aDBSpec)
	{
		String user = (String)aDBSpec.get("APPSRV_DATABASE_USERNAME") ;
		String pswd = (String)aDBSpec.get("APPSRV_DATABASE_PASSWORD") ;
		return ConstructJDBCUrl(aDBSpec, user, pswd ) ;
	}
	String ConstructJDBCUrl(Hashtable aDBSpec, String aOverridingUser, String aOverridingPswd)
	{
		String host = getDBHost(aDBSpec) ;
		String instance = (String)aDBSpec.get("APPSRV_DATABASE_INSTANCENAME") ;
		// A missing or non-numeric port makes Integer.valueOf throw NumberFormatException. A
		// positive port builds the URL from host and port, and zero or a negative value builds it
		// from the named instance.
		int port = Integer.valueOf((String)aDBSpec.get("APPSRV_DATABASE_PORTNUMBER")) ;
		String result = null ;
		if (port > 0)
			result = JTDSUtil.makeJDBCUrlSQLAuth(host, port, aOverridingUser, aOverridingPswd) ;
		else
			result = JTDSUtil.makeJDBCUrlSQLAuth(host, instance, aOverridingUser, aOverridingPswd) ;
		return result ;
	}
	
	//--------------------------------------------------------------
	private Hashtable ParseAppSrvConfigFile(File aFile) throws Exception
	{
		Properties p = new Properties() ;
		try (FileInputStream fis = new FileInputStream(aFile))
		{
			p.load(fis) ;
		}
		return p ;
	}

	//--------------------------------------------------------------

	Connection ConnectTo(BR_IJDBCDriverHandler aDrvrHandler, String aSpec4Url, String aDrvClass, String aUser, String aPswd)  throws Exception
	{
		// With a handler, driver loading is delegated, and without one it falls back to
		// Class.forName. In both cases a failure is only logged, and DriverManager.getConnection
		// then reports any real problem.
		if (aDrvrHandler != null)
		{
			try
			{
				if (!aDrvrHandler.ensureLoaded("jTDS", aSpec4Url))
					sLogger.warn("Possible problem loading jdbc-driver for "+aDrvClass) ;
			}catch(Throwable t)
			{
				sLogger.warn("",t) ;
			}
		}
		else{
			try { Class.forName(aDrvClass) ; }catch(Throwable t)
			{
				sLogger.warn("Possible problem: JDBC Driver not loaded:"+ aDrvClass) ;
			}
		}
		Connection con = DriverManager.getConnection(aSpec4Url, aUser, aPswd) ;
		return con ;
	}


	//--------------------------------------------------------------


	static BG_TTree jdbcUrl2Tree(String aJdbcUrl)
	{
		BG_TTree cfg = new BG_TTree(3) ;
		String host = CalcHostSpecFromJdbcUrl(aJdbcUrl) ;
		if (host == null)
			host = "" ;
		// A missing DatabaseName becomes "". Host is never null here, because host parsing
		// defaults to "localhost".
		String dbName = CalcDatabaseNameFromJdbcUrl(aJdbcUrl) ;
		if (dbName == null)
			dbName = "" ;
	
		cfg.Add("host", new BG_TTree(host)) ;
		cfg.Add("dbms", new BG_TTree("MSSQLServer")) ;
		cfg.Add("database", new BG_TTree(dbName)) ;
		return cfg ;
	}
	
	static String CalcHostSpecFromJdbcUrl(String aJdbcUrl)
	{
		String host = CalcHostFromJdbcUrl(aJdbcUrl) ;
		String instance = CalcInstanceFromJdbcUrl(aJdbcUrl) ;
		if (instance != null)
			host += "\\" + instance ;
		return host ;
	}
	static String CalcHostFromJdbcUrl(String aJdbcUrl)
	{
		String result = "localhost" ;
  		// The group captures the text after the last "//" up to the next ";". A URL with no ";"
  		// fails to match, so it yields "localhost".
  		String pat = ".*//(.*?);.*" ;
  		try {
  			Pattern p = Pattern.compile(pat) ;
  			Matcher mt = p.matcher(aJdbcUrl) ;
  			if (mt.matches())
  				result = mt.group(1) ;
   		}
  		catch (Throwable t)
  		{
  			sLogger.debug("Problem applying pattern " + pat + " on " + aJdbcUrl, t) ;
  		}
 		return result ;
	}
	private static String CalcInstanceFromJdbcUrl(String aJdbcUrl)
	{
		return ExtractAttrFromJdbcUrl(aJdbcUrl, "instance") ;
	}
	private static String CalcDatabaseNameFromJdbcUrl(String aJdbcUrl)
	{
		return ExtractAttrFromJdbcUrl(aJdbcUrl, "DatabaseName") ;
	}
	private static String ExtractAttrFromJdbcUrl(String aJdbcUrl, String aAttr)
	{
		String result  = null ;
		String prefix = aAttr + "=" ;
		try {
			// Matching is case-sensitive and the first match wins. "DatabaseName=db" yields "db",
			// but "databasename=db" is not matched.
			String[] attrs = aJdbcUrl.split(";") ;
			for (int i=0; result == null && i < attrs.length; i++)		
			{
				if (attrs[i].startsWith(prefix))
					result = attrs[i].substring(prefix.length()) ;
			}
		}
  		catch (Throwable t)
  		{
  			sLogger.debug("Problem determining " +aAttr + " from " + aJdbcUrl, t) ;
  		}
		return result ;
	}

}
