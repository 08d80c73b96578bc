/*
 * Works out which database to connect to and loads its JDBC driver when setup runs. It reads name,
 * host, port, credentials and DBMS details from the configuration server, fills a URL template,
 * and passes the URL and shutdown URL to the base class. A non-empty db.url system property skips
 * that lookup, and only DBMS info is fetched. Failures are recorded through SetState and logged,
 * not thrown.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;
import java.net.URL;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Iterator;

public class DB_TFSDB extends DB_TDB {
	/**
	 * Created on the first GetAlerter call and reused afterwards, so it keeps the URL that was
	 * current when it was created.
	 */
	private DB_IAlerter iAlerter;
	/**
	 * Configuration-server path of the tree that holds the dbms, database, host, port, user and
	 * password entries.
	 */
	private String iDBResource;

	// ----------------------------------------

	@Override
	public DB_IAlerter GetAlerter() {
		if (iAlerter == null) {
			iAlerter = new DB_TBSAlerter(GetDescription());
			((DB_TBSAlerter) iAlerter).SetDBUrl(GetDBUrl());
		}
		return iAlerter;
	}

	public DB_TFSDB(String aDBResource, long aReconnectTimeout,
			int aMinNbrOfConns) {
		super(aReconnectTimeout, aMinNbrOfConns);
		iDBResource = aDBResource;
	}

	// ----------------------------------------

	public String GetDBResource() {
		return iDBResource;
	}

	// ----------------------------------------

	@Override
	protected void SetupDBSpec() {
		// Runs first so that the URL, shutdown URL, connection properties and DBMS info are
		// already set when the base setup runs.
		GetAndSetConfigurationOfResource();
		super.SetupDBSpec();
	}

	// ----------------------------------------

	private void GetAndSetConfigurationOfResource() {
		String str_URL = null;
		String str_SD_URL = null;
		String strDBMS = null;
		String strJDBC = null;
		try {
			// db.dbms defaults to MSSQLServer and is used only to pick which DBMS info to fetch;
			// this branch loads no driver and leaves the shutdown URL null.
			str_URL = System.getProperty("db.url");
			strDBMS = System.getProperty("db.dbms", "MSSQLServer");
		} catch (Throwable e) {
			// do nothing
		}
		if ((str_URL != null) && (str_URL.length() > 0)) {
			if (sLogger != null)
				sLogger.info("enforced to use " + str_URL);
			SetDBMSInfo(strDBMS, GetDBMSInfoFromCFS(strDBMS, null));
			SetState((byte) 2);
		} else {
			String strDriver = null;
			String str_Jars = null;
			BG_TTree tInstall = null;
			CFS_TProxy cfg = null;

			try {
				String strBgServer = System.getProperty("bg.server",
						"localhost");
				cfg = new CFS_TProxy(strBgServer);

				BG_TTree tJDBC = (BG_TTree) cfg.Get(iDBResource);
				String strDBMSName = (String) tJDBC
						.GetDataOfChild("dbms", 47);

				String strDBName = (String) tJDBC.GetDataOfChild(
						"database", 47);
				String strDBHost = (String) tJDBC.GetDataOfChild(
						"host", 47);
				String strDBPort = (String) tJDBC.GetDataOfChild(
						"port", 47);
				String strDBUser = (String) tJDBC.GetDataOfChild(
						"user", 47);
				Object oDBPassword = tJDBC.GetDataOfChild(
						"password", 47);

				SetDBHost(strDBHost);
				String strDBPassword;
				// The password may be a plain string or a data block decoded by DataBlock2Str; any
				// other value, including a missing entry, aborts the lookup.
				if (oDBPassword instanceof String)
					strDBPassword = (String) oDBPassword;
				else if (oDBPassword instanceof BG_TDataBlock)
					strDBPassword = DataBlock2Str((BG_TDataBlock) oDBPassword);
				else
					throw new Exception("Database password unspecified.");

				iDBName = strDBName;

				if (iDBName == null)
					throw new Exception("Database name unspecified.");
				if ((strDBHost == null)
						&& (!strDBMSName.startsWith("Derby")))
					throw new Exception("Database host unspecified.");
				if (strDBUser != null)
					AddDBProp("user", strDBUser);
				if (strDBPassword != null)
					AddDBProp("password", strDBPassword);
				// replace @date@ in name
				String str_find = "@date@";
				// Only the first @date@ is replaced, for example sales_@date@ becomes sales_
				// followed by DateStr(). The result is what later goes into @database@.
				int idx = iDBName.indexOf(str_find);
				if (idx >= 0)
					iDBName = strDBName.substring(0, idx) + DateStr()
							+ strDBName.substring(idx + str_find.length());

				SetDBMSInfo(strDBMSName, GetDBMSInfoFromCFS(strDBMSName,
						cfg));

				// A JDBC entry in the DBMS info selects the node under Resources/Java/JDBCS/;
				// without one, the generic Resources/Java/JDBC/ node is read.
				strJDBC = (String) GetDBMSInfo("JDBC");

				String strPath = "Resources/Java/JDBC/";
				if (strJDBC != null)
					strPath = "Resources/Java/JDBCS/" + strJDBC;
				BG_TTree tJDBCDetails = (BG_TTree) cfg
						.Get(strPath);
				strDriver = (String) tJDBCDetails.GetDataOfChild(
						"driver", 47);
				String strURLTemplate = (String) tJDBCDetails.GetDataOfChild(
						"url", 47);
				str_Jars = (String) tJDBCDetails.GetDataOfChild(
						"jars", 47);
				str_SD_URL = (String) tJDBCDetails.GetDataOfChild(
						"shutdownurl", 47);

				if (strDriver == null)
					throw new Exception("JDBC driver unspecified.");
				if (strURLTemplate == null)
					throw new Exception("JDBC url    unspecified.");

				// overrule using info from JDBC details
				OverruleDBMSInfo(tJDBCDetails);

				String extension = null;
				// A MSSQLServer host such as srv\INST1 is split: srv fills @host@, and
				// ;instance=INST1 is appended after all substitutions. A backslash in first or
				// last position is left in the host.
				if (strDBMSName.equals("MSSQLServer")) {
					int idxOfBS = strDBHost.indexOf('\\');
					if ((idxOfBS > 0)
							&& (strDBHost.length() > idxOfBS + 1)) {
						extension = ";instance="
								+ strDBHost.substring(idxOfBS + 1);
						strDBHost = strDBHost.substring(0, idxOfBS);
					}
				}
				// replace @host@, @port@, @database@ in urls
				str_URL = strURLTemplate;
				str_find = "@host@";
				idx = str_URL.indexOf(str_find);
				if (idx >= 0)
					str_URL = str_URL.substring(0, idx) + strDBHost
							+ str_URL.substring(idx + str_find.length());

				str_find = "@port@";
				idx = str_URL.indexOf(str_find);
				if (idx >= 0)
					str_URL = str_URL.substring(0, idx) + strDBPort
							+ str_URL.substring(idx + str_find.length());

				str_find = "@database@";
				idx = str_URL.indexOf(str_find);
				if (idx >= 0)
					str_URL = str_URL.substring(0, idx) + iDBName
							+ str_URL.substring(idx + str_find.length());

				// Credentials go into the URL only when a user is configured; the password is
				// always non-null here, because a missing one threw above.
				if (strDBUser != null) {
					str_find = "@user@";
					idx = str_URL.indexOf(str_find);
					if (idx >= 0)
						str_URL = str_URL.substring(0, idx) + strDBUser
								+ str_URL.substring(idx
										+ str_find.length());
					if (strDBPassword != null) {
						str_find = "@password@";
						idx = str_URL.indexOf(str_find);
						if (idx >= 0)
							str_URL = str_URL.substring(0, idx)
									+ strDBPassword
									+ str_URL.substring(idx
											+ str_find.length());
					}
				}

				if (extension != null) {
					str_URL = str_URL + extension;
				}

				SetState((byte) 2);
				// The URL is logged at warn level, and only when alerting is enabled.
				if ((sLogger != null) && (IsAlertingEnabled())) {
					// keep the password out of the log
					String str_LogURL = str_URL;
					if ((strDBPassword != null) && (strDBPassword.length() > 0))
						str_LogURL = str_LogURL.replace(strDBPassword, "***");
					String str_Log = "using " + str_LogURL;
					if (strDBUser != null)
						str_Log = str_Log + " for user " + strDBUser;
					sLogger.warn(str_Log);
				}

				// check if there is an install for that JDBC available
				try {
					// A missing install node is not an error; tInstall stays null and the driver
					// is loaded from the configured jar list.
					strPath = "Resources/Java/JDBCInstalls/" + strJDBC;
					tInstall = (BG_TTree) cfg.Get(strPath);
				} catch (Throwable t) {
					tInstall = null;
				}
			} catch (Exception e) {
				// Any failure above records state 1 with its cause; the finally block releases the
				// configuration-server connection either way.
				SetState((byte) 1,
						"Could not determine which database to use.",
						e);
				if (sLogger != null)
					sLogger.error("", e);
			} finally {
				if (cfg != null)
					cfg.CancelConnection();
			}
			// -------------------------------------
			// try to locate jars
			URL[] urls = null;
			if (tInstall != null)
				urls = LocateLocalJars(tInstall, str_Jars, strJDBC);
			// -------------------------------------
			Driver lDriver = null;
			// load the driver from the located jars if any, otherwise from
			// the jars as configured
			if (urls != null)
				lDriver = SetupJDBCDriver(urls, strDriver, str_URL);
			else
				lDriver = SetupJDBCDriver(str_Jars, strDriver, str_URL);
			// A null driver from either loader records state 3, naming the driver class.
			if (lDriver == null)
				SetState(
						(byte) 3,
						"JDBC driver " + strDriver
								+ " could not be loaded.", null);
			// --------------------------------------------------
		}
		// These are set even after a failed lookup, so either value can be null.
		SetDBUrl(str_URL);
		SetDBShutDownUrl(str_SD_URL);

	}

	// ----------------------------------------

	private BG_TTree GetDBMSInfoFromCFS(String aDBMS, CFS_TProxy aCfg) {
		// Reads Resources/DBMS/<name> through the caller's proxy, which stays open, or through a
		// temporary one on bg.server that is closed here. On failure it records state 1, and in
		// every case it returns a tree rather than null.
		BG_TTree lDBMSInfo = null;
		CFS_TProxy cfg = aCfg;
		try {
			if (cfg == null) {
				String strBgServer = System.getProperty("bg.server",
						"localhost");
				cfg = new CFS_TProxy(strBgServer);
			}
			lDBMSInfo = (BG_TTree) cfg.Get("Resources/DBMS/" + aDBMS);
		} catch (Exception e) {
			SetState((byte) 1,
					"DBMS specifics unknown." + aDBMS, e);
			if (sLogger != null)
				sLogger.error("", e);
		} finally {
			if (lDBMSInfo == null)
				lDBMSInfo = new BG_TTree(5);
			if ((aCfg == null) && (cfg != null))
				cfg.CancelConnection();
		}
		return lDBMSInfo;
	}

	// ----------------------------------------

	private static URL[] LocateLocalJars(BG_TTree tLoc, String astrJars,
			String astrJDBC) {
		// location is a semicolon list. A directory entry adds each configured jar found inside
		// it, and a file entry is added as is. For example, /opt/a;/opt/b.jar with jars x.jar
		// gives /opt/a/x.jar, if present, and /opt/b.jar.
		ArrayList l = new ArrayList<>(5);
		String strLoc = (String) tLoc.GetDataOfChild("location",
				47);
		if (strLoc != null) {
			String[] asLoc = strLoc.split(";");
			String[] asJarrs = (astrJars != null) ? astrJars.split(";")
					: new String[0];
			File f;
			for (int iLoc = 0; iLoc < asLoc.length; iLoc++) {
				f = new File(asLoc[iLoc]);
				if (f.exists()) {
					if (f.isDirectory()) {
						for (int iJar = 0; iJar < asJarrs.length; iJar++) {
							File g = new File(f, asJarrs[iJar]);
							if (g.exists())
								l.add(g);
							else
								sLogger.warn("Location as specified for jdbc driver(1) not found:"
										+ g);
						}
					} else
						l.add(f);
				} else
					sLogger.warn("Location as specified for jdbc driver(2) not found:"
							+ f);
			}
		} else
			sLogger.warn("No location specified for jdbc driver "
					+ astrJDBC);

		// Stays null when nothing was found, and the caller then loads from the configured jar
		// list instead.
		URL[] us = null;
		if (l.size() > 0) {
			us = new URL[l.size()];
			Iterator it = l.iterator();
			int i = 0;
			while (it.hasNext()) {
				URL u = null;
				try {
					u = ((File) it.next()).toURI().toURL();
				} catch (Throwable t) {
				}
				if (u != null)
					us[i++] = u;
			}
		}
		return us;
	}

	// ----------------------------------------

	private static String DataBlock2Str(BG_TDataBlock aDB) {
		// Decodes GetSize bytes as UTF-8, then replaces each character with its 16-bit bitwise
		// complement; for example, 'A' (0x0041) becomes 0xFFBE.
		String str = null;

		try {
			str = new String(aDB.GetData(), 0, aDB.GetSize(),"UTF8");
		} catch (Exception e) {
			// do nothing
		}
		char[] c = new char[str.length()];
		str.getChars(0, c.length, c, 0);
		for (int i = 0; i < c.length; i++) {
			c[i] = (char) (~((short) c[i]) & 0xFFFF);
		}
		return new String(c);
	}
	// ----------------------------------------
}
