/*
 * Keeps one c3p0 pool for each JDBC URL and creates it on the first getConnection for that URL.
 * Only the URL is set on a new pool; other settings keep c3p0's defaults or its configuration. A
 * pool is cached only after its first connection succeeds, so a failing URL is tried afresh on
 * every call. dispose destroys all cached pools, and a later getConnection builds new ones.
 */
package com.dorviza.server.serveradmin.server;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;
import com.mchange.v2.c3p0.PooledDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SQLConnectionManager {


	private static final Logger sLogger = Logger.getLogger(SQLConnectionManager.class);

	private final HashMap<String, ComboPooledDataSource> iDataSourceMap = new HashMap<>();

	public synchronized void dispose() {
		for (ComboPooledDataSource lDataSource : iDataSourceMap.values()) {
			try {
				DataSources.destroy(lDataSource);
			} catch (SQLException e) {
				sLogger.error("Failed to destroy datasource:" + lDataSource, e);
			}
		}
		iDataSourceMap.clear();
	}

	/**
	 * Reads c3p0's global registry, so every pooled data source in the JVM is listed, not only
	 * this manager's. It is not synchronized with the other methods.
	 */
	public Collection<Map<String, Object>> getStatistics() throws SQLException {

		Set<Map<String, Object>> lResult = new HashSet<>(1);
		
		Set<PooledDataSource> lSources = C3P0Registry.getPooledDataSources();

		for (PooledDataSource lSource : lSources) {
			Map<String, Object> lInfo = new HashMap<>(4);

			lInfo.put("Source", lSource.toString());
			lInfo.put("Number of connections", lSource.getNumConnectionsDefaultUser());
			lInfo.put("Number of busy connections", lSource.getNumBusyConnectionsDefaultUser());
			lInfo.put("Number of idle connections", lSource.getNumIdleConnectionsDefaultUser());

			lResult.add(lInfo);
		}
		return lResult;
	}

	
	/**
	 * No-op for an unknown URL. c3p0's soft reset replaces pooled connections, and connections
	 * already checked out stay valid until they are returned.
	 */
	public synchronized void reset(String pURL) throws SQLException {
		ComboPooledDataSource lDataSource = iDataSourceMap.get(pURL);
		if (lDataSource != null) {
			lDataSource.softResetAllUsers();
		}
	}
	
	/**
	 * hardReset closes pooled and checked-out connections at once. The pool stays in the map and
	 * can hand out new connections later.
	 */
	public synchronized void close(String pURL) {
		ComboPooledDataSource lDataSource = iDataSourceMap.get(pURL);
		if (lDataSource != null) {
			lDataSource.hardReset();
		}
	}
	
	public synchronized Connection getConnection(String pURL) throws SQLException {
		Connection lResult = null;
		ComboPooledDataSource lDataSource = iDataSourceMap.get(pURL);
		if (lDataSource != null) {
			lResult = lDataSource.getConnection();
		}
		else {
			try {
				lDataSource = new ComboPooledDataSource();
				lDataSource.setJdbcUrl(pURL);
				lResult = lDataSource.getConnection();
			}
			catch (SQLException e) {
				// The acquisition failure recorded by c3p0 is read before destroy, because it
				// often holds the driver's real SQLException where getConnection only reports a
				// generic one.
				Throwable lNestedException = lDataSource.getLastAcquisitionFailure(lDataSource.getUser(), lDataSource.getPassword());				
				DataSources.destroy(lDataSource);
				if (lNestedException instanceof SQLException) {
					throw (SQLException)lNestedException;
				}
				throw e;
			}
			iDataSourceMap.put(pURL, lDataSource);
		}
		return lResult;
	}
	
}
