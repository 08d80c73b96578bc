/*
 * Runs the database steps of an install script. Process checks the element's dbms attribute
 * against the list given at construction, logs each echo child and passes each cmd child to
 * ProcessCmd. ProcessCmd accepts only reinstall, parses its arguments through the shared
 * environment handler and calls DoReinstall. For MSSQLServer, DoReinstall prepares the data
 * folder, fills in default credentials, connects to the host named by %HOSTNAME% and asks
 * MSSQLTasks to rebuild the named database, then disposes the connection manager.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.dorviza.server.serveradmin.server.JTDSUtil;
import com.dorviza.server.serveradmin.server.MSSQLTasks;
import com.dorviza.server.serveradmin.server.SQLConnectionManager;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class AE_TDBaseHandler {
	private static final Logger sLogger = LoggerFactory.getLogger(AE_TDBaseHandler.class);

	private AE_TEnvHandler iEnvHandler;
	/**
	 * Names accepted in the dbms attribute; any other value makes Process throw before a child
	 * element is read.
	 */
	private List<String> iSupportedDBMSs;
	
	AE_TDBaseHandler(AE_TEnvHandler envHandler, List<String> supportedDbmss) {
		iEnvHandler = envHandler;
		iSupportedDBMSs = supportedDbmss;
	}
	
	int Process(Element el) throws Exception {
		int retval = 0;
		
		String dbms = AE_TUtl.GetElAttr(el, "dbms");
		if (!iSupportedDBMSs.contains(dbms)) {
			throw new Exception("Unsupported DBMS:" + dbms);
		}
		// Children are handled in document order, so echo messages appear between commands as
		// written; text nodes are skipped and unknown element names are ignored.
		for(Node nod = el.getFirstChild(); nod != null; nod =  nod.getNextSibling()) {
			if (nod.getNodeType() == Node.ELEMENT_NODE) {
				Element elm = (Element)nod;
				final String nam = elm.getNodeName();
				if("echo".equals(nam)) {
					sLogger.info(AE_TUtl.GetElText(elm));
				} else if("cmd".equals(nam)) {
					ProcessCmd(elm, dbms);
				} 
			}
		}
		
		return retval;
	}

	
	private int ProcessCmd(Element el, String dbms) throws Exception {
		int retval = 0;
		
		// A DOM getAttribute call returns an empty string for a missing attribute, so the length
		// check catches both a missing and an empty nam.
		final String cmd = el.getAttribute("nam");
		if(cmd != null && cmd.length() > 0) {
			if ("reinstall".equals(cmd)) {
				retval = DoReinstall(AE_TUtl.ParseArgs(el, iEnvHandler), dbms);
			} else {
				throw new Exception("Not implemented: "+cmd);
			}
		} else {
			throw new Exception("Problem in dbase element: no cmd specified.");
		}
		
		return retval;
	}
	
	private int DoReinstall(Hashtable<String, String> args, String dbms) throws Exception {
		int retval = 0;
		
		String name = args.get("name");
		String fold = args.get("folder");
		String user = args.get("usr");
		// An empty usr counts as absent, so it later falls back to sa.
		if(user != null && user.length() <= 0) {
			user = null;
		}
		String pw = args.get("pw");
		if(name == null) {
			throw new Exception("Problem in db-reinstall start: no name specified.");
		}
		sLogger.info("Reinstalling DB {} folder: {}", name, fold);
		
		
		// For any other dbms value nothing more is done and 0 is returned after the name check and
		// log line.
		if (dbms.equals("MSSQLServer")) {
			if(fold == null) {
				throw new Exception("Problem in db-reinstall start: no folder specified.");
			}
			
			SQLConnectionManager sqlConnMgr = null;
			File folder = new File(fold);
			boolean creaF = false;
			// A failed creation is only logged; the writability check below then warns about the
			// folder.
			if(!folder.exists()) {
				creaF = true;
				try {
					Path created = java.nio.file.Files.createDirectories(folder.toPath());
					if (java.nio.file.Files.exists(created)) {
						sLogger.info("Created folder {}", created);
					}
				} catch (Throwable ex) {
					sLogger.error("Problem in mkdir element: could not create: {}",folder, ex);
				}
			}

			boolean secondTry = false;
			//first try makeing it writable, newer NIO
			try {
				// Setting the DOS read-only attribute throws where the file system has no dos
				// view, which turns on the fallback below.
				java.nio.file.Files.setAttribute(folder.toPath(), "dos:readonly", false);
			} catch(Throwable ex) {
				secondTry = true;
			}
			
			if(secondTry) {
				try {
					//second try, less fancy
					BG_TUtils.SetFileAttribute(folder, (short) 5, false);
				} catch (Throwable ex) {
				}
			}
			// Only a warning is logged; the reinstall still goes ahead with a folder that is not
			// writable.
			if(!java.nio.file.Files.isWritable(folder.toPath())) {
				if(creaF) {
					sLogger.warn("Problem applying write attrib on {}",folder);
				} else {
					sLogger.warn("Problem applying write attrib on (already existing) {}",folder);
				}
			}
					
			if(user == null) {
				user = "sa";
			}
			if(pw == null) {
				pw = MSSQLTasks.getDefaultSAPassword();
			}
			final String host = iEnvHandler.Resolve("%HOSTNAME%");
			
			sqlConnMgr = new SQLConnectionManager();
			try {
				String jdbcUrl;

				sLogger.info("  constructing jdbc-url for user <{}>", user);
				jdbcUrl = JTDSUtil.makeJDBCUrlSQLAuth(host, -1, user, pw);
				
				Connection conn = sqlConnMgr.getConnection(jdbcUrl);
				// The message rebuilds the URL with *** in place of the password so the real one
				// is not logged.
				if (conn == null)
					throw new Exception("No connection obtained to "+JTDSUtil.makeJDBCUrlSQLAuth(host, -1, user, "***"));

				MSSQLTasks tasks = new MSSQLTasks();
				tasks.reinstallDatabase(conn, name, folder);
			} finally {
				if(sqlConnMgr != null) {
					sqlConnMgr.dispose();
				}
			}
		}
		return retval;
	}
}
