/*
 * Administers a SQL Server instance through a JDBC Connection the caller supplies: creates,
 * attaches, detaches, drops, moves, backs up and restores user databases, reads and sets server
 * settings, and relinks database users to logins after restores. Operations build T-SQL or call
 * system procedures, and many first switch the connection's current database with USE, so the
 * database left current afterwards depends on the last step run. Warnings and progress texts go to
 * java.util.Observable observers as strings. Names and paths spliced into SQL text pass through
 * quoteIdentifier or quoteLiteral, and file copying and deleting run on the server host via
 * xp_cmdshell.
 */
package com.dorviza.server.serveradmin.server;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Has no instance fields of its own, so all state lives in the caller's connection. Callers follow
 * progress only through the observer messages, since many methods return nothing.
 */
public class MSSQLTasks extends Observable {
	private static Logger sLogger = Logger.getLogger(MSSQLTasks.class);

	/**
	 * Initial size and growth step used for both the data and the log file by the short
	 * createDatabase overload. They are written into the SQL without a unit suffix, so the
	 * server's default unit applies.
	 */
	private static final int MASTER_DATA_FILE_SIZE = 5;
	private static final int MASTER_DATA_FILE_GROWTH = 10;

	/**
	 * WINDOWS when the server reports IsIntegratedSecurityOnly as 1, MIXED for any other value
	 * read; see getSQLServerAuthenticationMode.
	 */
	public static enum MSSQLAuthenticationMode {
		WINDOWS, MIXED
	}

	/**
	 * Thrown by verifyDatabaseEngineCompatibility when the major version is below 8; the message
	 * is just the major version number, e.g. "7".
	 */
	public static class UnsupportedMSSQLServerVersionException extends Exception {
		private UnsupportedMSSQLServerVersionException(String aMssqlServerVersion) {
			super(aMssqlServerVersion);
		}
	}

	/**
	 * Thrown by repairDatabase and restoreDatabase when the name is absent from getUserDatabases;
	 * that check is an exact, case-sensitive List.contains.
	 */
	public static class DatabaseNotFoundException extends Exception {
		private String iDatabaseName;

		private DatabaseNotFoundException(String aDatabaseName) {
			super("The database '" + aDatabaseName + "' does not exist");
			iDatabaseName = aDatabaseName;
		}

		public String getDatabaseName() {
			return iDatabaseName;
		}
	}

	/**
	 * Raised when CREATE DATABASE fails with server error 1801, keeping the server error as cause,
	 * or by createDatabaseFromBackup when the name is already listed, without a cause.
	 */
	public static class DatabaseAlreadyExistsException extends Exception {
		private String iDatabaseName;

		private DatabaseAlreadyExistsException(String aDatabaseName) {
			super("The database '" + aDatabaseName + "' already exists");
			iDatabaseName = aDatabaseName;
		}

		private DatabaseAlreadyExistsException(String aDatabaseName, Throwable aCause) {
			super("The database '" + aDatabaseName + "' already exists", aCause);
			iDatabaseName = aDatabaseName;
		}

		public String getDatabaseName() {
			return iDatabaseName;
		}
	}

	/**
	 * Raised for server errors 1802 and 5170 on CREATE DATABASE and 5105 and 5133 on restore;
	 * reinstallDatabase reacts to it by attaching the files instead. The carried files are null
	 * when restoreOrCreateDatabase creates from a backup without explicit targets.
	 */
	public static class DatabaseFilesCannotBeCreatedException extends Exception {
		private File iMasterFile;
		private File iTransactionLogFile;

		private DatabaseFilesCannotBeCreatedException(File aMasterFile, File aTransactionLogFile) {
			super("Database files cannot be created");
			iMasterFile = aMasterFile;
			iTransactionLogFile = aTransactionLogFile;
		}

		private DatabaseFilesCannotBeCreatedException(File aMasterFile, File aTransactionLogFile, Throwable aCause) {
			super("Database files cannot be created", aCause);
			iMasterFile = aMasterFile;
			iTransactionLogFile = aTransactionLogFile;
		}

		public File getMasterFile() {
			return iMasterFile;
		}

		public File getTransactionLogFile() {
			return iTransactionLogFile;
		}
	}

	/**
	 * Filled field by field in getDatabaseProperties, which writes the private fields directly.
	 * The sizes are the raw strings from sp_spaceused, and the two files are the first two rows of
	 * sysfiles.
	 */
	public static class DatabaseProperties {
		private String iCreationDate;
		private String iDBSize;
		private String iDBUsedSize;
		private File iMasterFile;
		private File iTransactionLogFile;
		private String iStatus;

		private DatabaseProperties() {
		}

		public String getCreationDate() {
			return iCreationDate;
		}

		public String getDBSize() {
			return iDBSize;
		}

		public String getDBUsedSize() {
			return iDBUsedSize;
		}

		public File getMasterFile() {
			return iMasterFile;
		}

		public File getTransactionLogFile() {
			return iTransactionLogFile;
		}

		public String getStatus() {
			return iStatus;
		}

		@Override
		public String toString() {
			return "DatabaseProperties [iCreationDate=" + iCreationDate + ", iDBSize=" + iDBSize + ", iDBUsedSize=" + iDBUsedSize + ", iMasterFile=" + iMasterFile + ", iTransactionLogFile=" + iTransactionLogFile
					+ ", iStatus=" + iStatus + "]";
		}
	}

	/**
	 * Header and file list of a backup set, filled only by getBackupInfo through the private
	 * setters. The first file-list row becomes the master file and the second the transaction log;
	 * the logical names are what RESTORE ... WITH MOVE refers to.
	 */
	public static class BackupInfo {
		private String iDatabaseName;
		private String iServerName;
		private String iBackupStartDate;
		private File iMasterFile;
		private String iMasterName;
		private File iTransactionLogFile;
		private String iTransactionLogName;

		private BackupInfo() {
		}

		public String getDatabaseName() {
			return iDatabaseName;
		}

		public String getServerName() {
			return iServerName;
		}

		public String getBackupStartDate() {
			return iBackupStartDate;
		}

		public File getMasterFile() {
			return iMasterFile;
		}

		public String getMasterName() {
			return iMasterName;
		}

		public File getTransactionLogFile() {
			return iTransactionLogFile;
		}

		public String getTransactionLogName() {
			return iTransactionLogName;
		}

		private void setDatabaseName(String aDatabaseName) {
			iDatabaseName = aDatabaseName;
		}

		private void setServerName(String aServerName) {
			iServerName = aServerName;
		}

		private void setBackupStartDate(String aBackupStartDate) {
			iBackupStartDate = aBackupStartDate;
		}

		private void setMasterFile(File aMasterFile) {
			iMasterFile = aMasterFile;
		}

		private void setMasterName(String aMasterName) {
			iMasterName = aMasterName;
		}

		private void setTransactionLogFile(File aTransactionLogFile) {
			iTransactionLogFile = aTransactionLogFile;
		}

		private void setTransactionLogName(String aTransactionLogName) {
			iTransactionLogName = aTransactionLogName;
		}

		@Override
		public String toString() {
			return "BackupInfo [iDatabaseName=" + iDatabaseName + ", iServerName=" + iServerName + ", iBackupStartDate=" + iBackupStartDate + ", iMasterFile=" + iMasterFile + ", iMasterName=" + iMasterName
					+ ", iTransactionLogFile=" + iTransactionLogFile + ", iTransactionLogName=" + iTransactionLogName + "]";
		}

	}

	/**
	 * Result of getMasterFileInfo. Both values come from DBCC checkprimaryfile, and the log file
	 * is null when no file name was returned.
	 */
	public static class MasterFileInfo {
		private String iDatabaseName;
		private File iTransactionLogFile;

		private MasterFileInfo() {
		}

		public String getDatabaseName() {
			return iDatabaseName;
		}

		public File getTransactionLogFile() {
			return iTransactionLogFile;
		}

		private void setDatabaseName(String aDatabaseName) {
			iDatabaseName = aDatabaseName;
		}

		private void setTransactionLogFile(File aTransactionLogFile) {
			iTransactionLogFile = aTransactionLogFile;
		}
	}

	public MSSQLTasks() {
	}

	/**
	 * The password of the MS SQL "sa" account that the installation set up, from the setting
	 * mssql.sa.password (system property, else environment variable MSSQL_SA_PASSWORD); null when
	 * neither is set.
	 */
	public static String getDefaultSAPassword() {
		String lPassword = System.getProperty("mssql.sa.password");
		return (lPassword != null) ? lPassword : System.getenv("MSSQL_SA_PASSWORD");
	}

	/**
	 * The password of the login "admin" that the databases are set up for (the connections to
	 * them use it), from the setting mssql.admin.password (system property); "admin" when not set.
	 */
	private static String getAdminPassword() {
		return System.getProperty("mssql.admin.password", "admin");
	}

	/**
	 * Returns true only for major version 8, after logging a deprecation warning, and false for 9
	 * and above; below 8 it throws. Example: productversion 10.50.1600.1 parses to 10, so the
	 * result is false and nothing is logged.
	 */
	public boolean verifyDatabaseEngineCompatibility(Connection aConnection) throws UnsupportedMSSQLServerVersionException, SQLException {
		int majorVersion = getSQLServerMajorVersion(aConnection);
		if (majorVersion < 8)
			throw new UnsupportedMSSQLServerVersionException(String.valueOf(majorVersion));
		else {
			if (majorVersion == 8)
				sLogger.warn("SQL Server version 2000 is DEPRECATED.  Please upgrade to a higher version");
			return majorVersion == 8;
		}

	}

	public String getSQLServerVersionInfo(Connection aConnection) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = aConnection.prepareStatement("SELECT @@VERSION AS 'SQL Server Version'");
			rs = stmt.executeQuery();
			rs.next();
			String versionInfo = rs.getString("SQL Server Version").trim();
			return versionInfo;
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Returns null when the query yields no row. The property is converted to varchar and read
	 * back with getInt, so "1" maps to WINDOWS and "0" to MIXED.
	 */
	public MSSQLAuthenticationMode getSQLServerAuthenticationMode(Connection aConnection) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		MSSQLAuthenticationMode mode = null;
		try {
			stmt = aConnection.prepareStatement("SELECT CONVERT(varchar,serverproperty ('IsIntegratedSecurityOnly'))");
			rs = stmt.executeQuery();
			if (rs.next()) {
				int value = rs.getInt(1);
				if (value == 1)
					mode = MSSQLAuthenticationMode.WINDOWS;
				else
					mode = MSSQLAuthenticationMode.MIXED;
			}
		} finally {
			if (stmt != null)
				stmt.close();
		}
		return mode;
	}

	/**
	 * Switches to master before calling xp_readerrorlog, then flattens its first result set: each
	 * row's columns are joined by single spaces, a SQL NULL prints as "null", and every row ends
	 * with CRLF. An empty log gives an empty string.
	 */
	public String getSQLServerLogs(Connection aConnection) throws SQLException {
		CallableStatement stmt = null;
		ResultSet rs = null;

		changeDbContext(aConnection, "master");
		try {
			stmt = aConnection.prepareCall("{call xp_readerrorlog}");
			stmt.execute();
			rs = stmt.getResultSet();
			ResultSetMetaData metaData = rs.getMetaData();
			int numberOfColumns = metaData.getColumnCount();

			StringBuffer buffer = new StringBuffer();
			while (rs.next()) {
				for (int i = 1; i <= numberOfColumns; i++) {
					buffer.append(rs.getObject(i));
					buffer.append(" ");
				}
				buffer.append("\r\n");
			}
			return buffer.toString();
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Returns {run_value, minimum, maximum / 1048576} of 'max server memory'; all three stay 0 if
	 * sp_configure returns no row. Example: a maximum of 2147483647 becomes 2047. The option is an
	 * advanced one, hence the attempt to show advanced options first.
	 */
	public int[] getSQLServerMaxMemory(Connection aConnection) throws SQLException {
		CallableStatement stmt = null;
		Statement stmt1 = null;
		int[] memory = new int[3];
		ResultSet rs = null;

		// start by trying to enable showing the advanced SQL Server options
		// and reconfigure the server
		try {
			stmt = aConnection.prepareCall("{call sp_configure('show advanced option', '1')}");
			stmt.execute();
			notifySQLWarning(stmt.getWarnings());
			stmt.close();
			stmt = null;

			stmt1 = aConnection.createStatement();
			stmt1.executeUpdate("reconfigure with override");
			notifySQLWarning(stmt1.getWarnings());
			stmt1.close();
			stmt1 = null;
		} catch (SQLException x) {
			// A failure here is only logged and the open statement closed, so the read below still
			// runs and raises its own error if the option stays hidden.
			sLogger.warn("Enabling showing advanced SQL server options failed", x);
			if (stmt != null)
				stmt.close();
			if (stmt1 != null)
				stmt1.close();
		}

		// then retrieve the configuration data
		try {
			stmt = aConnection.prepareCall("{call sp_configure('max server memory')}");
			rs = stmt.executeQuery();
			if (rs.next()) {
				memory[0] = rs.getInt("run_value");
				memory[1] = rs.getInt("minimum");
				memory[2] = rs.getInt("maximum") / (1024 * 1024);
			}
			stmt.close();
			stmt = null;
		} finally {
			if (stmt != null)
				stmt.close();
			if (stmt1 != null)
				stmt1.close();
		}
		return memory;
	}

	/**
	 * Order matters: advanced options are shown and applied with RECONFIGURE before 'max server
	 * memory' can be set, and a second RECONFIGURE WITH OVERRIDE makes the new value the running
	 * one. aMemory goes to sp_configure unchanged, in the same unit as run_value from
	 * getSQLServerMaxMemory.
	 */
	public void setSQLServerMaxMemory(Connection aConnection, int aMemory) throws SQLException {
		CallableStatement stmt = null;
		Statement stmt1 = null;

		changeDbContext(aConnection, "master");
		try {
			stmt = aConnection.prepareCall("{call sp_configure('show advanced option', '1')}");
			stmt.execute();
			notifySQLWarning(stmt.getWarnings());
			stmt.close();
			// Each statement is closed and set to null right after use, so the finally block
			// closes only the one that was open when an exception struck.
			stmt = null;

			stmt1 = aConnection.createStatement();
			stmt1.executeUpdate("reconfigure with override");
			notifySQLWarning(stmt1.getWarnings());
			stmt1.close();
			stmt1 = null;

			stmt = aConnection.prepareCall("{call sp_configure('max server memory', ?)}");
			stmt.setInt(1, aMemory);
			stmt.execute();
			notifySQLWarning(stmt.getWarnings());
			stmt.close();
			stmt = null;

			stmt1 = aConnection.createStatement();
			stmt1.executeUpdate("reconfigure with override");
			notifySQLWarning(stmt1.getWarnings());
			stmt1.close();
			stmt1 = null;
		} finally {
			if (stmt != null)
				stmt.close();
			if (stmt1 != null)
				stmt1.close();
		}
	}

	/**
	 * Derives file names from the database name, e.g. Sales in C:\data gives C:\data\Sales_DAT.mdf
	 * and C:\data\Sales_LOG.ldf. An existing database is kept as is; when the files cannot be
	 * created, the same files are attached instead, and if that attach fails its SQLException is
	 * thrown with the create failure added as suppressed. installDBProperties runs last in every
	 * non-throwing case.
	 */
	public void reinstallDatabase(Connection aConnection, String aDatabaseName, File aDBLocation) throws SQLException, UnsupportedMSSQLServerVersionException {
		verifyDatabaseEngineCompatibility(aConnection);

		File dataFile = new File(aDBLocation, aDatabaseName + "_DAT.mdf");
		File logFile = new File(aDBLocation, aDatabaseName + "_LOG.ldf");
		try {
			createDatabase(aConnection, aDatabaseName, dataFile, logFile, false);
		} catch (DatabaseAlreadyExistsException x) {
			// ignore this
		} catch (DatabaseFilesCannotBeCreatedException x) {
			try {
				attachDB(aConnection, aDatabaseName, dataFile, logFile);
			} catch (SQLException y) {
				y.addSuppressed(x);
				throw y;
			}
		}
		installDBProperties(aConnection, aDatabaseName);
	}

	/**
	 * Creates with the default sizes, forwards any warnings, then applies installDBProperties; if
	 * creation throws, no properties are installed.
	 */
	public void createDatabase(Connection aConnection, String aDatabaseName, File aMasterFile, File aTransactionLogFile) throws SQLException, DatabaseAlreadyExistsException,
			DatabaseFilesCannotBeCreatedException {
		SQLWarning warning = createDatabase(aConnection, aDatabaseName, aMasterFile, aTransactionLogFile, false);
		notifySQLWarning(warning);
		installDBProperties(aConnection, aDatabaseName);
	}

	/**
	 * Same path as createDatabase but with FOR ATTACH appended, so the server opens the existing
	 * files at these paths instead of making new ones.
	 */
	public void attachDatabaseFiles(Connection aConnection, String aDatabaseName, File aMasterFile, File aTransactionLogFile) throws SQLException, DatabaseAlreadyExistsException,
			DatabaseFilesCannotBeCreatedException {
		SQLWarning warning = createDatabase(aConnection, aDatabaseName, aMasterFile, aTransactionLogFile, true);
		notifySQLWarning(warning);
		installDBProperties(aConnection, aDatabaseName);
	}

	/**
	 * Refuses a name already listed by getUserDatabases; otherwise restores the backup into a new
	 * database whose files go to the given paths.
	 */
	public void createDatabaseFromBackup(Connection aConnection, String aDatabaseName, File aBackupFile, File aMasterFile, File aTransactionLogFile) throws SQLException, DatabaseAlreadyExistsException,
			DatabaseFilesCannotBeCreatedException {
		if (!getUserDatabases(aConnection).contains(aDatabaseName))
			createDBFromBackup(aConnection, aDatabaseName, aBackupFile, aMasterFile, aTransactionLogFile);
		else
			throw new DatabaseAlreadyExistsException(aDatabaseName);
	}

	/**
	 * Passes null targets, so the restore reuses the physical paths recorded in the backup.
	 */
	private void createDBFromBackup(Connection aConnection, String aDatabaseName, File aBackupFile) throws DatabaseFilesCannotBeCreatedException, SQLException {
		createDBFromBackup(aConnection, aDatabaseName, aBackupFile, null, null);
	}

	/**
	 * Builds RESTORE DATABASE [name] FROM DISK = 'backup' WITH MOVE 'logical data' TO 'file', MOVE
	 * 'logical log' TO 'file', REPLACE, STATS. Each null target falls back to the physical path
	 * stored in the backup. After a successful restore it switches into the new database and
	 * relinks orphaned users via checkUsersLogins.
	 */
	private void createDBFromBackup(Connection aConnection, String aDatabaseName, File aBackupFile, File aMasterFile, File aTransactionLogFile) throws DatabaseFilesCannotBeCreatedException, SQLException {
		String statement;
		Statement stmt = null;

		StringBuffer createDBCommand = new StringBuffer();

		createDBCommand.append("RESTORE DATABASE ");
		createDBCommand.append(quoteIdentifier(aDatabaseName));
		createDBCommand.append(" FROM DISK= ");
		createDBCommand.append(quoteLiteral(aBackupFile.toString()));

		// getBackupInfo runs inside this try, so its SQLExceptions also pass through the
		// error-code mapping below.
		try {
			BackupInfo backupInfo = getBackupInfo(aConnection, aBackupFile);
			createDBCommand.append(" WITH MOVE ");
			createDBCommand.append(quoteLiteral(backupInfo.getMasterName()));
			createDBCommand.append(" TO ");
			createDBCommand.append(quoteLiteral(aMasterFile == null ? backupInfo.getMasterFile().toString() : aMasterFile.toString()));
			createDBCommand.append(" , MOVE ");
			createDBCommand.append(quoteLiteral(backupInfo.getTransactionLogName()));
			createDBCommand.append(" TO ");
			createDBCommand.append(quoteLiteral(aTransactionLogFile == null ? backupInfo.getTransactionLogFile().toString() : aTransactionLogFile.toString()));
			createDBCommand.append(" ,");

			createDBCommand.append(" REPLACE");
			createDBCommand.append(", STATS");

			statement = createDBCommand.toString();
			// The connection moves to master before RESTORE; the USE into the restored database
			// follows only after the restore succeeded.
			changeDbContext(aConnection, "master");

			stmt = aConnection.createStatement();
			stmt.executeUpdate(statement);
			SQLWarning warning = stmt.getWarnings();
			notifySQLWarning(warning);
			changeDbContext(aConnection, aDatabaseName);
			checkUsersLogins(aConnection);
		} catch (SQLException x) {
			// Errors 5105 and 5133 become DatabaseFilesCannotBeCreatedException carrying the
			// requested files, which are null on the three-argument path; any other code is
			// rethrown unchanged.
			switch (x.getErrorCode()) {
			case 5105:
			case 5133:
				throw new DatabaseFilesCannotBeCreatedException(aMasterFile, aTransactionLogFile, x);
			default:
				throw x;
			}
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Behaves as the four-argument form with aForce false, so the database is dropped or detached
	 * without disconnecting other sessions.
	 */
	@Deprecated()
	public void removeDatabase(Connection aConnection, String aDatabaseName, boolean aDropDb) throws SQLException {
		removeDatabase(aConnection, aDatabaseName, aDropDb, false);
	}

	/**
	 * aDropDb chooses DROP DATABASE, which removes the database and its files, or sp_detach_db,
	 * which leaves the files on disk. aForce first switches the database to single user, rolling
	 * back other sessions.
	 */
	public void removeDatabase(Connection aConnection, String aDatabaseName, boolean aDropDb, boolean aForce) throws SQLException {
		SQLWarning warning = null;
		if (aDropDb)
			warning = dropDB(aConnection, aDatabaseName, aForce);
		else
			warning = detachDB(aConnection, aDatabaseName, aForce);

		notifySQLWarning(warning);

	}

	/**
	 * Behaves as the seven-argument form with aForce false, so the detach does not disconnect
	 * other sessions.
	 */
	@Deprecated()
	public void moveDatabase(Connection aConnection, String aDatabaseName, File aNewMdfFile, File aNewLdfFile, File aOldMdfFile, File aOldLdfFile) throws SQLException {
		moveDatabase(aConnection, aDatabaseName, aNewMdfFile, aNewLdfFile, aOldMdfFile, aOldLdfFile, false);
	}

	/**
	 * Sequence: enable xp_cmdshell, detach, copy both files with the server's shell, attach from
	 * the new paths, then delete the old files. All paths are on the server host, since copy and
	 * del run there. A failed copy or attach reattaches the old files and rethrows the original
	 * error, while a failure while reattaching is only logged. Observers get a message after each
	 * stage plus each copy's first output line.
	 */
	public void moveDatabase(Connection aConnection, String aDatabaseName, File aNewMdfFile, File aNewLdfFile, File aOldMdfFile, File aOldLdfFile, boolean aForce) throws SQLException {
		enableCommandShell(aConnection);
		// detach the database
		SQLWarning warning = detachDB(aConnection, aDatabaseName, aForce);
		notifySQLWarning(warning);
		notifyObservers("Database detached");

		// copy the database files
		try {
			String result = copyDBFile(aConnection, aOldMdfFile, aNewMdfFile);
			notifyObservers(result);
			result = copyDBFile(aConnection, aOldLdfFile, aNewLdfFile);
			notifyObservers(result);
			notifyObservers("Database files copied");
		} catch (SQLException x) {
			// copy failed, so reattach the old DB back
			try {
				attachDB(aConnection, aDatabaseName, aOldMdfFile, aOldLdfFile);
			} catch (SQLException y) {
				sLogger.error("Failed to attach old db files", y);
			}
			throw x;
		}

		// attach the database using the new file paths
		try {
			// attachDB goes through createDatabase with FOR ATTACH, using the default sizes and
			// growth.
			changeDbContext(aConnection, "master");
			warning = attachDB(aConnection, aDatabaseName, aNewMdfFile, aNewLdfFile);
			notifySQLWarning(warning);
			notifyObservers("Database attached");
		} catch (SQLException x) {
			// attaching failed, so reattach the old DB back
			try {
				attachDB(aConnection, aDatabaseName, aOldMdfFile, aOldLdfFile);
			} catch (Exception y) {
				sLogger.error("Failed to attach old db files", y);
			}

			throw x;
		}

		// delete the old files
		try {
			changeDbContext(aConnection, "master");
			deleteDBFile(aConnection, aOldMdfFile);
			deleteDBFile(aConnection, aOldLdfFile);
			notifyObservers("Old database files deleted");
		} catch (SQLException y) {
			// failing to delete the old files is not fatal
			try {
				// Unlike the earlier stages, a failure while deleting is not rethrown; the old
				// files are attached again, and a failure of that is only logged.
				attachDB(aConnection, aDatabaseName, aOldMdfFile, aOldLdfFile);
			} catch (SQLException x) {
				sLogger.error("Failed to attach old db files", x);
			}
		}
	}

	/**
	 * Returns null unless DBCC checkprimaryfile with option 0 reports the file as valid; then the
	 * database name and log file are read from the same file with options 2 and 3.
	 */
	public MasterFileInfo getMasterFileInfo(Connection aConnection, File aMasterFile) throws SQLException {
		MasterFileInfo info = null;
		if (isValidMdfFile(aConnection, aMasterFile)) {
			info = new MasterFileInfo();
			info.setDatabaseName(getDbNameFromMdf(aConnection, aMasterFile));
			info.setTransactionLogFile(getLdfnameFromMdf(aConnection, aMasterFile));
		}
		return info;
	}

	/**
	 * Only a database whose Status property reads SUSPECT is reset with sp_resetstatus and then
	 * recovered with DBCC DBRECOVER; any other status just gets its users relinked to logins from
	 * inside the database.
	 */
	public void repairDatabase(Connection aConnection, String aDatabaseName) throws SQLException, DatabaseNotFoundException {
		changeDbContext(aConnection, "master");
		if (getUserDatabases(aConnection).contains(aDatabaseName)) {
			// let's see if database is in 'suspect' mode
			changeDbContext(aConnection, "master");
			String status = getDBProperty(aConnection, aDatabaseName, "Status");
			if ("SUSPECT".equals(status)) {
				SQLWarning warning = resetDBStatus(aConnection, aDatabaseName);
				notifySQLWarning(warning);
				warning = dbrecovery(aConnection, aDatabaseName);
				notifySQLWarning(warning);
			} else {
				changeDbContext(aConnection, aDatabaseName);
				checkUsersLogins(aConnection);
			}
		} else
			throw new DatabaseNotFoundException(aDatabaseName);
	}

	/**
	 * Returns names only, in the order the catalog query yields them; the list is empty when no
	 * user database exists.
	 */
	public List<String> getUserDatabases(Connection aConnection) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> result = new ArrayList<String>();
		try {
			// skip the system databases (ids 1 to 4)
			stmt = aConnection.prepareStatement("SELECT name, dbid FROM master.dbo.sysdatabases WHERE dbid > 4");
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		} finally {
			if (stmt != null)
				stmt.close();
		}
		return result;
	}

	/**
	 * Runs four lookups in order: creation date from master, then inside the database the
	 * sp_spaceused figures, the sysfiles rows and the Status property. Each step reads a first
	 * row, so the database must exist. The connection is left in the named database afterwards.
	 */
	public DatabaseProperties getDatabaseProperties(Connection aConnection, String aDatabaseName) throws SQLException {
		PreparedStatement stmt = null;
		CallableStatement stmt1 = null;
		ResultSet rs = null;
		DatabaseProperties props = new DatabaseProperties();
		try {
			changeDbContext(aConnection, "master");
			stmt = aConnection.prepareStatement("SELECT crdate from master.dbo.sysdatabases where name=?");
			stmt.setString(1, aDatabaseName);
			rs = stmt.executeQuery();
			rs.next();
			props.iCreationDate = rs.getString(1);
			stmt.close();
			stmt = null;

			// get the used and free space in the DB
			changeDbContext(aConnection, aDatabaseName);
			stmt1 = aConnection.prepareCall("{call sp_spaceused}");
			stmt1.execute();
			rs = stmt1.getResultSet();
			rs.next();
			props.iDBSize = rs.getString(2);

			stmt1.getMoreResults();
			rs = stmt1.getResultSet();
			rs.next();
			props.iDBUsedSize = rs.getString(2);
			stmt1.close();
			stmt1 = null;

			// get the database file names
			stmt = aConnection.prepareStatement("select filename from sysfiles");
			rs = stmt.executeQuery();
			rs.next();
			props.iMasterFile = new File(rs.getString(1).trim());
			rs.next();
			props.iTransactionLogFile = new File(rs.getString(1).trim());
			stmt.close();
			stmt = null;

			// get the status of the database (SUSPECT, etc)
			stmt = aConnection.prepareStatement("select cast(DATABASEPROPERTYEX(?, 'Status') as nvarchar(128))");
			stmt.setString(1, aDatabaseName);
			rs = stmt.executeQuery();
			rs.next();
			props.iStatus = rs.getString(1);
			stmt.close();
			stmt = null;
		} finally {
			if (stmt != null)
				stmt.close();
			if (stmt1 != null)
				stmt1.close();
		}
		return props;
	}

	/**
	 * Switches into the database and lists every sysfiles entry, trimmed of padding; restoreDB
	 * relies on the data file coming first and the log second.
	 */
	public List<File> getDatabaseFiles(Connection aConnection, String aDatabaseName) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<File> result = new ArrayList<File>(2);
		changeDbContext(aConnection, aDatabaseName);
		try {
			stmt = aConnection.prepareStatement("SELECT filename FROM sysfiles");
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(new File(rs.getString("filename").trim()));
			}
		} finally {
			if (stmt != null)
				stmt.close();
		}
		return result;

	}

	/**
	 * Both the database name and the target path are bound as parameters. STATS = 1 asks for
	 * progress every percent, and any warnings left on the statement are forwarded to observers.
	 */
	public void backupDatabase(Connection aConnection, String aDatabaseName, File aBackupFile) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = aConnection.prepareStatement("BACKUP DATABASE ? TO DISK=? with stats = 1");
			stmt.setString(1, aDatabaseName);
			stmt.setString(2, aBackupFile.toString());
			stmt.executeUpdate();
			SQLWarning warning = stmt.getWarnings();
			notifySQLWarning(warning);
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Defaults aForce to true, so other sessions are disconnected for the restore.
	 */
	public void restoreDatabase(Connection aConnection, String aDatabaseName, File aBackupFile) throws SQLException, DatabaseNotFoundException {
		restoreDatabase(aConnection, aDatabaseName, aBackupFile, true);
	}

	/**
	 * Checks the name against getUserDatabases first, so a missing database raises
	 * DatabaseNotFoundException instead of a server error.
	 */
	public void restoreDatabase(Connection aConnection, String aDatabaseName, File aBackupFile, boolean aForce) throws SQLException, DatabaseNotFoundException {
		if (getUserDatabases(aConnection).contains(aDatabaseName))
			restoreDB(aConnection, aDatabaseName, aBackupFile, aForce);
		else
			throw new DatabaseNotFoundException(aDatabaseName);
	}

	/**
	 * Restores over the existing database into the files it already has, so file locations stay
	 * the same. The DBLocker opens first and closes last: with aForce the database is single user
	 * for the whole restore and is set back to multi user even when the restore fails. Afterwards
	 * orphaned users are relinked with checkUsersLogins.
	 */
	private void restoreDB(Connection aConnection, String aDatabaseName, File aBackupFile, boolean aForce) throws SQLException {
		try (DBLocker lck = new DBLocker(aConnection, aDatabaseName, aForce); Statement stmt = aConnection.createStatement()) {
			// get the backup data
			BackupInfo backupInfo = getBackupInfo(aConnection, aBackupFile);
			// get the current db's file names
			List<File> dbFiles = getDatabaseFiles(aConnection, aDatabaseName);
			// restore database from backup file
			String sqlStatement;
			// getDatabaseFiles left the connection inside the database; moving to master keeps
			// this session from holding the database that RESTORE replaces.
			changeDbContext(aConnection, "master");

			StringBuffer createDBCommand = new StringBuffer();

			createDBCommand.append("RESTORE DATABASE ");
			createDBCommand.append(quoteIdentifier(aDatabaseName));
			createDBCommand.append(" FROM DISK= ");
			createDBCommand.append(quoteLiteral(aBackupFile.toString()));
			createDBCommand.append(" WITH MOVE ");
			createDBCommand.append(quoteLiteral(backupInfo.getMasterName()));
			createDBCommand.append(" TO ");
			// dbFiles index 0 is the data file and index 1 the log, in the order sysfiles listed
			// them.
			createDBCommand.append(quoteLiteral(dbFiles.get(0).toString()));
			createDBCommand.append(" , MOVE ");
			createDBCommand.append(quoteLiteral(backupInfo.getTransactionLogName()));
			createDBCommand.append(" TO ");
			createDBCommand.append(quoteLiteral(dbFiles.get(1).toString()));
			createDBCommand.append(" ,");

			createDBCommand.append(" REPLACE");
			createDBCommand.append(", STATS");

			sqlStatement = createDBCommand.toString();
			stmt.executeUpdate(sqlStatement);
			SQLWarning warning = stmt.getWarnings();
			notifySQLWarning(warning);
			stmt.close();
			changeDbContext(aConnection, aDatabaseName);
			checkUsersLogins(aConnection);
		}
	}

	/**
	 * ROLLBACK IMMEDIATE rolls back and disconnects other sessions instead of waiting for them;
	 * the statement runs from master.
	 */
	private void forceSingleUserAccess(Connection aConnection, String aDatabaseName) throws SQLException {
		Statement stmt = null;
		try {
			changeDbContext(aConnection, "master");
			String statement = "ALTER DATABASE " + quoteIdentifier(aDatabaseName) + " SET SINGLE_USER WITH ROLLBACK IMMEDIATE";
			stmt = aConnection.createStatement();
			stmt.executeUpdate(statement);
			stmt.close();
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Counterpart of forceSingleUserAccess, used by DBLocker.close and by the failure paths of
	 * dropDB and detachDB.
	 */
	private void forceMultiUserAccess(Connection aConnection, String aDatabaseName) throws SQLException {
		Statement stmt = null;
		try {
			changeDbContext(aConnection, "master");
			String statement = "ALTER DATABASE " + quoteIdentifier(aDatabaseName) + " SET MULTI_USER WITH ROLLBACK IMMEDIATE";
			stmt = aConnection.createStatement();
			stmt.executeUpdate(statement);
			stmt.close();
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * An existing database is restored with forced single-user access; a new one is created from
	 * the backup at the file paths stored in the backup.
	 */
	public void restoreOrCreateDatabase(Connection aConnection, String aDatabaseName, File aBackupFile) throws SQLException, DatabaseFilesCannotBeCreatedException {
		if (getUserDatabases(aConnection).contains(aDatabaseName))
			restoreDB(aConnection, aDatabaseName, aBackupFile, true);
		else
			createDBFromBackup(aConnection, aDatabaseName, aBackupFile);
	}

	/**
	 * Reads the first row of RESTORE HEADERONLY and the first two rows of RESTORE FILELISTONLY,
	 * taken as data file then log file. Runs from master; only the first two files of the backup
	 * are recorded.
	 */
	public BackupInfo getBackupInfo(Connection aConnection, File aBackupFile) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		BackupInfo backupInfo = new BackupInfo();

		try {
			changeDbContext(aConnection, "master");
			stmt = aConnection.prepareStatement("restore headeronly from disk = ?");
			stmt.setString(1, aBackupFile.toString());
			rs = stmt.executeQuery();
			rs.next();
			backupInfo.setDatabaseName(rs.getString("DatabaseName"));
			backupInfo.setServerName(rs.getString("ServerName"));
			backupInfo.setBackupStartDate(rs.getString("BackupStartDate"));
			stmt.close();

			stmt = aConnection.prepareStatement("restore filelistonly from disk = ?");
			stmt.setString(1, aBackupFile.toString());
			rs = stmt.executeQuery();
			rs.next();
			backupInfo.setMasterFile(new File(rs.getString("PhysicalName")));
			backupInfo.setMasterName(rs.getString("LogicalName"));
			rs.next();
			backupInfo.setTransactionLogFile(new File(rs.getString("PhysicalName")));
			backupInfo.setTransactionLogName(rs.getString("LogicalName"));
		} finally {
			if (stmt != null)
				stmt.close();
		}
		return backupInfo;
	}

	/**
	 * Loads the name/value pairs that DBCC checkprimaryfile option 2 reports into the global
	 * temporary table ##tmp_db via INSERT ... EXECUTE, then picks the 'Database name' row; the
	 * result is null when that row is absent.
	 */
	private String getDbNameFromMdf(Connection aConnection, File aMdfFile) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		String dbName = null;
		try {
			sb.append("CREATE TABLE ##tmp_db (PROP sql_variant, VAL sql_variant)");
			stmt = aConnection.createStatement();
			stmt.executeUpdate(sb.toString());
			sb.setLength(0);

			sb.append("INSERT ##tmp_db EXECUTE(");
			// The path is quoted twice because its literal sits inside the EXECUTE string literal:
			// C:\a'b.mdf becomes 'C:\a''b.mdf' inside, and the outer quoting doubles again to
			// ''C:\a''''b.mdf''.
			sb.append(quoteLiteral("dbcc checkprimaryfile (" + quoteLiteral(aMdfFile.toString()) + ",2)"));
			sb.append(")");
			stmt.close();
			stmt = aConnection.createStatement();
			stmt.executeUpdate(sb.toString());
			sb.setLength(0);

			sb.append("DECLARE @dbname1 nvarchar(255)");
			stmt.close();
			stmt = aConnection.createStatement();
			stmt.executeUpdate(sb.toString());
			sb.setLength(0);

			sb.append("SELECT CONVERT(nvarchar(255), VAL) from ##tmp_db where PROP = 'Database name'");
			stmt.close();
			stmt = aConnection.createStatement();
			rs = stmt.executeQuery(sb.toString());
			if (rs.next()) {
				dbName = rs.getString(1);
			}
		} finally {
			// The drop uses a fresh statement because stmt has just been closed.
			if (stmt != null) {
				stmt.close();
				sb.setLength(0);
				sb.append("DROP TABLE ##tmp_db");
				Statement tmpStmt = aConnection.createStatement();
				tmpStmt.executeUpdate(sb.toString());
				tmpStmt.close();
			}
		}
		return dbName;
	}

	/**
	 * Option 3 of DBCC checkprimaryfile lists the files recorded in the primary file. The loop
	 * stops after the first name ending in lowercase "ldf"; if none does, the last name read is
	 * returned. Example: rows X_DAT.mdf then X_LOG.ldf stop after the second. No rows gives null.
	 */
	private File getLdfnameFromMdf(Connection aConnection, File aMdfFile) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		String ldf = "";

		sb.append("DBCC checkprimaryfile (");
		sb.append(quoteLiteral(aMdfFile.toString()));
		sb.append(", 3)");

		try {
			stmt = aConnection.createStatement();
			rs = stmt.executeQuery(sb.toString());
			while (rs.next() && !ldf.endsWith("ldf")) {
				ldf = rs.getString("filename").trim();
			}
		} finally {
			if (stmt != null)
				stmt.close();
		}
		return ldf.length() == 0 ? null : new File(ldf);
	}

	/**
	 * A nonzero first column from option 0 means the file is a valid primary data file; no row
	 * gives false.
	 */
	private boolean isValidMdfFile(Connection aConnection, File aMdfFile) throws SQLException {
		Statement stmt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		boolean valid = false;

		sb.append("DBCC checkprimaryfile (");
		sb.append(quoteLiteral(aMdfFile.toString()));
		sb.append(", 0)");

		try {
			stmt = aConnection.createStatement();
			rs = stmt.executeQuery(sb.toString());
			if (rs.next()) {
				valid = rs.getInt(1) != 0;
			}
		} finally {
			if (stmt != null)
				stmt.close();
		}
		return valid;
	}

	/**
	 * sp_change_users_login report yields the database users that have no matching login. Users
	 * lacking a server login get one created first; then every user except dbo and guest is
	 * relinked with auto_fix. Warnings from both steps go to observers.
	 */
	private void checkUsersLogins(Connection aConnection) throws SQLException {
		SQLWarning warning = null;

		Collection<String> badLogins = usersLoginReport(aConnection);
		for (String curLogin : badLogins) {
			if (!checkLoginExists(aConnection, curLogin)) {
				// admin gets the password its connections use; any other login one that no one knows
				warning = createLogin(aConnection, curLogin, "admin".equals(curLogin) ? getAdminPassword() : UUID.randomUUID().toString());
				notifySQLWarning(warning);
			}
			if (!"dbo".equals(curLogin) && !"guest".equals(curLogin))
				warning = fixUsersLogins(aConnection, curLogin);
			notifySQLWarning(warning);
		}
	}

	/**
	 * auto_fix links the named user in the current database to the login of the same name, so the
	 * caller must already be in that database.
	 */
	private SQLWarning fixUsersLogins(Connection aConnection, String aLogin) throws SQLException {
		CallableStatement stmt = null;
		try {
			stmt = aConnection.prepareCall("{call sp_change_users_login (auto_fix, ?)}");
			stmt.setString(1, aLogin);
			stmt.execute();
			return stmt.getWarnings();
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * sp_resetstatus clears the suspect flag of the named database; repairDatabase follows it with
	 * DBCC DBRECOVER.
	 */
	private SQLWarning resetDBStatus(Connection aConnection, String aDatabaseName) throws SQLException {
		CallableStatement stmt = null;
		try {
			stmt = aConnection.prepareCall("{call sp_resetstatus (?)}");
			stmt.setString(1, aDatabaseName);
			stmt.execute();
			return stmt.getWarnings();
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	private SQLWarning dbrecovery(Connection aConnection, String aDatabaseName) throws SQLException {
		Statement stmt = null;
		StringBuffer sb = new StringBuffer();
		sb.append("DBCC DBRECOVER(");
		sb.append(quoteIdentifier(aDatabaseName));
		sb.append(")");
		try {
			stmt = aConnection.createStatement();
			stmt.executeUpdate(sb.toString());
			return stmt.getWarnings();
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * DATABASEPROPERTYEX returns sql_variant, hence the cast to nvarchar; the result is null when
	 * no row comes back or the server does not know the property.
	 */
	private String getDBProperty(Connection aConnection, String aDatabaseName, String aProperty) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String result = null;
		try {
			stmt = aConnection.prepareStatement("select cast(DATABASEPROPERTYEX(?, ?) as nvarchar(128))");
			stmt.setString(1, aDatabaseName);
			stmt.setString(2, aProperty);
			stmt.execute();
			rs = stmt.getResultSet();
			if (rs.next()) {
				result = rs.getString(1);
			}
		} finally {
			if (stmt != null)
				stmt.close();
		}
		return result;
	}

	/**
	 * Looks the name up in master.dbo.syslogins, so the result does not depend on the current
	 * database.
	 */
	private boolean checkLoginExists(Connection aConnection, String aLoginName) throws SQLException {
		PreparedStatement stmt = null;
		boolean exists = false;
		try {
			stmt = aConnection.prepareStatement("SELECT name FROM master.dbo.syslogins WHERE name = ?");
			stmt.setString(1, aLoginName);
			if (stmt.executeQuery().next())
				exists = true;
		} finally {
			stmt.close();
		}

		return exists;
	}

	/**
	 * Unlike checkLoginExists this reads sysusers of the current database, so the caller must have
	 * switched into the target database first, as installDBProperties does.
	 */
	private boolean checkUserExists(Connection aConnection, String aUserName) throws SQLException {
		PreparedStatement stmt = null;
		boolean exists = false;
		try {
			stmt = aConnection.prepareStatement("SELECT name FROM sysusers WHERE name = ?");
			stmt.setString(1, aUserName);
			if (stmt.executeQuery().next())
				exists = true;
		} finally {
			if (stmt != null)
				stmt.close();
		}

		return exists;
	}

	/**
	 * Version 9 and above use CREATE LOGIN with CHECK_POLICY off, so the password is not checked
	 * against the Windows password policy; older servers use sp_addlogin. The version is queried
	 * on every call.
	 */
	private SQLWarning createLogin(Connection aConnection, String aLoginName, String aPassword) throws SQLException {
		int majorVersion = getSQLServerMajorVersion(aConnection);
		Statement stmt = null;
		try {
			if (majorVersion >= 9) {
				StringBuffer sb = new StringBuffer();
				sb.append("create login ");
				sb.append(quoteIdentifier(aLoginName));
				sb.append(" with password = '");
				// quotes in the password are doubled to keep it a single literal
				sb.append(aPassword == null ? null : aPassword.replace("'", "''"));
				sb.append("', check_policy=off");
				stmt = aConnection.createStatement();
				stmt.executeUpdate(sb.toString());
			} else {
				// sp_addlogin takes name and password as bound parameters, so this branch needs no
				// manual quoting.
				stmt = aConnection.prepareCall("{call sp_addlogin (?, ?)}");
				((CallableStatement) stmt).setString(1, aLoginName);
				((CallableStatement) stmt).setString(2, aPassword);
				((CallableStatement) stmt).execute();
			}
			return stmt.getWarnings();
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Collected into a set, so a user name repeated in the report is handled once.
	 */
	private Collection<String> usersLoginReport(Connection aConnection) throws SQLException {
		CallableStatement stmt = null;
		ResultSet rs = null;
		Set<String> logins = new HashSet<String>();
		try {
			stmt = aConnection.prepareCall("{call sp_change_users_login (report)}");
			stmt.execute();
			rs = stmt.getResultSet();
			while (rs.next()) {
				logins.add(rs.getString("UserName"));
			}
		} finally {
			if (stmt != null)
				stmt.close();
		}
		return logins;
	}

	/**
	 * Asks master..xp_fileexist through EXECUTE, with the path quoted twice as in
	 * getDbNameFromMdf; true when the first column parses to a positive number.
	 */
	@SuppressWarnings("unused")
	private boolean fileExists(Connection aConnection, File aFile) throws SQLException {
		boolean result = false;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		changeDbContext(aConnection, "master");
		try {
			stmt = aConnection.prepareStatement("execute (" + quoteLiteral("master..xp_fileexist " + quoteLiteral(aFile.toString())) + ")");
			stmt.execute();
			rs = stmt.getResultSet();
			if (rs.next())
				result = Integer.parseInt(rs.getString(1)) > 0;
		} finally {
			if (stmt != null)
				stmt.close();
		}
		return result;
	}

	/**
	 * For callers that only handle SQLException: the two specific exceptions are logged and
	 * rethrown wrapped, keeping the original as cause.
	 */
	private SQLWarning attachDB(Connection aConnection, String aDatabaseName, File aMasterFile, File aTransactionLogFile) throws SQLException {
		SQLWarning warning = null;
		try {
			warning = createDatabase(aConnection, aDatabaseName, aMasterFile, aTransactionLogFile, true);
		} catch (DatabaseAlreadyExistsException x) {
			sLogger.error("", x);
			throw new SQLException(x.getMessage(), x);
		} catch (DatabaseFilesCannotBeCreatedException x) {
			sLogger.error("", x);
			throw new SQLException(x.getMessage(), x);
		}
		return warning;
	}

	/**
	 * Enables xp_cmdshell, then runs del on the server host with the path in double quotes so
	 * spaces survive; the command's output is not examined.
	 */
	private void deleteDBFile(Connection aConnection, File aFile) throws SQLException {
		CallableStatement stmt = null;
		enableCommandShell(aConnection);
		String cmd = "del \"" + aFile.toString() + "\"";
		changeDbContext(aConnection, "master");
		try {
			stmt = aConnection.prepareCall("{call xp_cmdshell (?)}");
			stmt.setString(1, cmd);
			stmt.execute();
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Runs copy on the server host through xp_cmdshell with both paths in double quotes and
	 * returns only the first line of the output column, trimmed; moveDatabase passes that text on
	 * to observers.
	 */
	private String copyDBFile(Connection aConnection, File aSourceFile, File aDestinationFile) throws SQLException {
		CallableStatement stmt = null;
		ResultSet rs = null;
		StringBuffer result = new StringBuffer();
		String cmd = "copy \"" + aSourceFile.toString() + "\" \"" + aDestinationFile.toString() + "\"";
		changeDbContext(aConnection, "master");
		try {
			stmt = aConnection.prepareCall("{call xp_cmdshell (?)}");
			stmt.setString(1, cmd);
			stmt.execute();
			rs = stmt.getResultSet();

			rs.next();
			result.append(rs.getString("output").trim());
		} finally {
			if (stmt != null)
				stmt.close();
		}
		return result.toString();
	}

	@SuppressWarnings("resource")
	private void enableCommandShell(Connection aConnection) throws SQLException {
		CallableStatement stmt = null;
		Statement stmt1 = null;
		try {
			// first change the DB context to master (xp_cmdshell is stored in
			// the master DB)
			changeDbContext(aConnection, "master");

			// then enable advanced options on the server
			stmt = aConnection.prepareCall("{call sp_configure('show advanced option', '1')}");
			stmt.execute();
			notifySQLWarning(stmt.getWarnings());
			stmt.close();

			stmt1 = aConnection.createStatement();
			stmt1.executeUpdate("reconfigure with override");
			notifySQLWarning(stmt1.getWarnings());
			stmt1.close();

			// enable command shell
			try {
				// The inner try covers only the xp_cmdshell step, so error 15123 there is
				// tolerated while failures while showing advanced options still propagate.
				stmt = aConnection.prepareCall("{call sp_configure 'xp_cmdshell', '1'}");
				stmt.execute();
				notifySQLWarning(stmt.getWarnings());

				stmt1 = aConnection.createStatement();
				stmt1.executeUpdate("reconfigure with override");
				notifySQLWarning(stmt1.getWarnings());
			} catch (SQLException x) {
				if (x.getErrorCode() == 15123) {
					// the option may not be recognized by the SQL server
					// (e.g. an old version); just log it and continue
					sLogger.debug("Enabling cmdshell failed.  Probably old SQL Server", x);
				} else
					throw x;
			}
		} finally {
			if (stmt != null)
				stmt.close();
			if (stmt1 != null)
				stmt1.close();
		}
	}

	/**
	 * With aForce the database is first made single user; if the DROP then fails it is set back to
	 * multi user, and a failure of that is attached as suppressed so the DROP error stays the one
	 * thrown. After a successful drop nothing is reset.
	 */
	private SQLWarning dropDB(Connection aConnection, String aDatabaseName, boolean aForce) throws SQLException {
		SQLWarning warning = null;
		Statement stmt = null;

		if (aForce)
			forceSingleUserAccess(aConnection, aDatabaseName);

		try {
			changeDbContext(aConnection, "master");
			String statement = "DROP DATABASE " + quoteIdentifier(aDatabaseName);
			stmt = aConnection.createStatement();
			stmt.executeUpdate(statement);
			warning = stmt.getWarnings();
			stmt.close();
		} catch (SQLException x) {
			if (aForce) {
				try {
					forceMultiUserAccess(aConnection, aDatabaseName);
				} catch (SQLException y) {
					x.addSuppressed(y);
				}
			}
			throw x;
		} finally {
			if (stmt != null)
				stmt.close();
		}

		return warning;
	}

	/**
	 * Same forcing pattern as dropDB, but detaches with sp_detach_db, so the files stay on disk
	 * for attachDB or a copy.
	 */
	private SQLWarning detachDB(Connection aConnection, String aDatabaseName, boolean aForce) throws SQLException {
		CallableStatement stmt = null;
		SQLWarning warning = null;

		if (aForce)
			forceSingleUserAccess(aConnection, aDatabaseName);

		try {
			changeDbContext(aConnection, "master");
			stmt = aConnection.prepareCall("{call sp_detach_db (?)}");
			stmt.setString(1, aDatabaseName);
			stmt.execute();
			warning = stmt.getWarnings();
			stmt.close();
			stmt = null;
		} catch (SQLException x) {
			try {
				if (aForce)
					forceMultiUserAccess(aConnection, aDatabaseName);
			} catch (SQLException y) {
				x.addSuppressed(y);
			}
			throw x;
		} finally {
			if (stmt != null)
				stmt.close();
		}

		return warning;
	}

	/**
	 * Uses MASTER_DATA_FILE_SIZE and MASTER_DATA_FILE_GROWTH for both files.
	 */
	private SQLWarning createDatabase(Connection aConnection, String aDatabaseName, File aMasterFile, File aTransactionLogFile, boolean aAttach) throws SQLException, DatabaseAlreadyExistsException,
			DatabaseFilesCannotBeCreatedException {
		return createDatabase(aConnection, aDatabaseName, aMasterFile, aTransactionLogFile, aAttach, MASTER_DATA_FILE_SIZE, MASTER_DATA_FILE_GROWTH);
	}

	/**
	 * Example: Sales with C:\d\Sales_DAT.mdf and C:\d\Sales_LOG.ldf gives CREATE DATABASE [Sales]
	 * ON PRIMARY ( NAME = 'Sales_DAT', FILENAME = 'C:\d\Sales_DAT.mdf', SIZE = 5, MAXSIZE =
	 * UNLIMITED, FILEGROWTH = 10 ) LOG ON ( NAME = 'Sales_LOG', ... ) with the same size and
	 * growth for the log. The logical names are always name_DAT and name_LOG.
	 */
	private SQLWarning createDatabase(Connection aConnection, String aDatabaseName, File aMasterFile, File aTransactionLogFile, boolean aAttach, int aDataFileSize, int aDataFileGrowth)
			throws SQLException, DatabaseAlreadyExistsException, DatabaseFilesCannotBeCreatedException {
		StringBuffer sb = new StringBuffer("CREATE DATABASE");
		sb.append(" " + quoteIdentifier(aDatabaseName));
		sb.append(" ON PRIMARY ( NAME = ");
		sb.append(quoteLiteral(aDatabaseName + "_DAT"));
		sb.append(", FILENAME = ");
		sb.append(quoteLiteral(aMasterFile.toString()));
		sb.append(", SIZE = ");
		sb.append(aDataFileSize);
		sb.append(", MAXSIZE = UNLIMITED");
		sb.append(", FILEGROWTH = ");
		sb.append(aDataFileGrowth);
		sb.append(" ) LOG ON ( NAME = ");
		sb.append(quoteLiteral(aDatabaseName + "_LOG"));
		sb.append(", FILENAME = ");
		sb.append(quoteLiteral(aTransactionLogFile.toString()));
		sb.append(", SIZE = ");
		sb.append(aDataFileSize);
		sb.append(", MAXSIZE = UNLIMITED");
		sb.append(", FILEGROWTH = ");
		sb.append(aDataFileGrowth);
		sb.append(")");

		if (aAttach)
			sb.append("FOR ATTACH");

		Statement stmt = aConnection.createStatement();
		try {
			stmt.executeUpdate(sb.toString());
			return stmt.getWarnings();
		} catch (SQLException x) {
			// Server errors are mapped to the checked exceptions callers branch on: 1801 to
			// DatabaseAlreadyExistsException, 1802 and 5170 to
			// DatabaseFilesCannotBeCreatedException; reinstallDatabase uses this to choose between
			// ignoring, attaching and failing.
			switch (x.getErrorCode()) {
			case 1801:
				throw new DatabaseAlreadyExistsException(aDatabaseName, x);
			case 1802:
			case 5170:
				throw new DatabaseFilesCannotBeCreatedException(aMasterFile, aTransactionLogFile, x);
			default:
				throw x;
			}
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Each step has its own try, so a failing setting or grant is reported to observers and logged
	 * without stopping the rest: recovery model simple, auto_shrink on, auto_close on, then the
	 * admin login, the admin user in the database and its role memberships. The USE into the
	 * database sits outside any try, so its failure ends the method before the access steps.
	 */
	private void installDBProperties(Connection aConnection, String aDatabaseName) throws SQLException {
		try {
			notifySQLWarning(setDBProperty(aConnection, aDatabaseName, "recovery", "simple"));
			notifyObservers("recovery mode set");
		} catch (SQLException x) {
			notifyObservers(x.getMessage());
			sLogger.debug("Failed to set database recovery mode", x);
		}

		try {
			notifySQLWarning(setDBProperty(aConnection, aDatabaseName, "auto_shrink", "on"));
			notifyObservers("auto_shrink set");
		} catch (SQLException x) {
			notifyObservers(x.getMessage());
			sLogger.debug("Failed to set database auto_shrink", x);
		}

		try {
			notifySQLWarning(setDBProperty(aConnection, aDatabaseName, "auto_close", "on"));
			notifyObservers("auto_close set");
		} catch (SQLException x) {
			notifyObservers(x.getMessage());
			sLogger.debug("Failed to set database auto_close", x);
		}

		// add login and roles in order for the future connections
		notifySQLWarning(changeDbContext(aConnection, aDatabaseName));
		try {
			if (!checkLoginExists(aConnection, "admin")) {
				notifySQLWarning(createLogin(aConnection, "admin", getAdminPassword()));
				notifyObservers("login admin created");
			}
		} catch (SQLException x) {
			notifyObservers(x.getMessage());
			sLogger.warn("Failed to create server login admin", x);
		}

		try {
			if (!checkUserExists(aConnection, "admin")) {
				notifySQLWarning(grantDatabaseAccess(aConnection));
				notifyObservers("user admin added");
			}
		} catch (SQLException x) {
			notifyObservers(x.getMessage());
			sLogger.warn("Failed to create database user admin in database  " + aDatabaseName, x);
		}

		try {
			// The two deny roles are skipped because membership would block the user from reading
			// or writing; every other fixed role is granted. One failing addRoleMember ends the
			// loop, since the try wraps it whole.
			List<String> dbRoles = getDBFixedRoles(aConnection);
			for (String role : dbRoles) {
				if (!"db_denydatawriter".equals(role) && !"db_denydatareader".equals(role)) {
					notifySQLWarning(addRoleMember(aConnection, role));
					notifyObservers("role member added:" + role);
				}
			}
		} catch (SQLException x) {
			notifyObservers(x.getMessage());
			sLogger.warn("Setting database roles failed", x);
		}
	}

	/**
	 * Takes the text before the first dot of productversion: 10.50.1600.1 gives 10.
	 */
	private int getSQLServerMajorVersion(Connection aConnection) throws SQLException {
		String versionInfo = getSQLServerMajorMinorBuild(aConnection);
		return Integer.parseInt(versionInfo.substring(0, versionInfo.indexOf(".")));
	}

	/**
	 * Returns null when the query gives no row.
	 */
	private String getSQLServerMajorMinorBuild(Connection aConnection) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String versionInfo = null;
		try {
			stmt = aConnection.prepareStatement("SELECT CONVERT(varchar,serverproperty ('productversion'))");
			rs = stmt.executeQuery();
			if (rs.next())
				versionInfo = rs.getString(1);
		} finally {
			if (stmt != null)
				stmt.close();
		}
		return versionInfo;
	}

	/**
	 * Only the database name is quoted; aProperty and aValue go into the statement as given, so
	 * callers pass fixed keywords such as recovery and simple.
	 */
	private SQLWarning setDBProperty(Connection aConnection, String aDatabaseName, String aProperty, String aValue) throws SQLException {
		Statement stmt = null;
		try {
			stmt = aConnection.createStatement();
			StringBuffer sb = new StringBuffer("ALTER DATABASE");
			sb.append(" " + quoteIdentifier(aDatabaseName));
			sb.append(" SET ");
			sb.append(aProperty);
			sb.append(" ");
			sb.append(aValue);
			stmt.executeUpdate(sb.toString());

			return stmt.getWarnings();
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Walks the warning chain and sends each message to observers in order; a null chain sends
	 * nothing.
	 */
	private void notifySQLWarning(SQLWarning aWarnings) {
		while (aWarnings != null) {
			notifyObservers(aWarnings.getMessage());
			aWarnings = aWarnings.getNextWarning();
		}
	}

	/**
	 * USE changes the database for every later statement on this connection, not just this one,
	 * which is why so many methods call this before their own work.
	 */
	private SQLWarning changeDbContext(Connection aConnection, String aDatabaseName) throws SQLException {
		Statement stmt = null;
		try {
			stmt = aConnection.createStatement();
			StringBuffer sb = new StringBuffer("USE ");
			sb.append(quoteIdentifier(aDatabaseName));
			stmt.executeUpdate(sb.toString());

			return stmt.getWarnings();
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * Wraps a name in brackets and doubles any closing bracket so it cannot end the identifier
	 * early: a]b becomes [a]]b].
	 */
	private static String quoteIdentifier(String aName) {
		return "[" + aName.replace("]", "]]") + "]";
	}

	/**
	 * Wraps text in single quotes and doubles embedded quotes: it's becomes 'it''s'.
	 */
	private static String quoteLiteral(String aValue) {
		return "'" + aValue.replace("'", "''") + "'";
	}

	@Override
	public void notifyObservers(Object aArg) {
		setChanged();
		super.notifyObservers(aArg);
	}

	/**
	 * Adds database user admin for the login of the same name in the current database;
	 * installDBProperties calls it only after switching into the target database and finding the
	 * user missing.
	 */
	private static SQLWarning grantDatabaseAccess(Connection aConnection) throws SQLException {
		CallableStatement stmt = null;
		try {
			stmt = aConnection.prepareCall("{call sp_grantdbaccess (?)}");
			stmt.setString(1, "admin");
			stmt.executeUpdate();
			return stmt.getWarnings();
		} finally {
			if (stmt != null)
				stmt.close();
		}
	}

	/**
	 * sp_helpdbfixedrole lists the fixed database roles; only the first column, the role name, is
	 * kept. A null result set gives an empty list.
	 */
	private List<String> getDBFixedRoles(Connection aConnection) throws SQLException {
		CallableStatement stmt = null;
		ResultSet rs = null;
		List<String> result = new ArrayList<String>();
		try {
			stmt = aConnection.prepareCall("{call sp_helpdbfixedrole}");
			rs = stmt.executeQuery();
			if (rs != null) {
				while (rs.next()) {
					result.add(rs.getString(1));
				}
			}
		} finally {
			if (stmt != null)
				stmt.close();
		}
		return result;
	}

	/**
	 * Makes user admin a member of aRole in the current database.
	 */
	private SQLWarning addRoleMember(Connection aConnection, String aRole) throws SQLException {
		CallableStatement stmt = null;
		try {
			stmt = aConnection.prepareCall("{call sp_addrolemember (?,?)}");
			stmt.setString(1, aRole);
			stmt.setString(2, "admin");
			stmt.executeUpdate();
			return stmt.getWarnings();
		} finally {
			stmt.close();
		}
	}

	/**
	 * This will prevent any normal users from accessing the DB from now until
	 * close() is called. It basically toggles the single-user mode whenever the
	 * aForce param is set to true
	 *
	 */
	private class DBLocker implements AutoCloseable {
		private final Connection iConnection;
		private final String iDbName;
		private final boolean iForce;

		/**
		 * If forcing single user throws, the constructor fails and try-with-resources never calls
		 * close, so no multi-user reset is attempted.
		 */
		public DBLocker(Connection aConnection, String aDbName, boolean aForce) throws SQLException {
			iConnection = aConnection;
			iDbName = aDbName;
			iForce = aForce;
			if (iForce) {
				forceSingleUserAccess(iConnection, iDbName);
			}
		}

		@Override
		public void close() throws SQLException {
			if (iForce) {
				forceMultiUserAccess(iConnection, iDbName);
			}
		}
	}

}
