package com.dorviza.server.br;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Driver wrapper that forwards every call unchanged to the wrapped driver.
 */
final class BR_TDynJDBCDriver implements Driver
{
	private Driver iDriver;

	BR_TDynJDBCDriver(Driver pDriver)
	{
		iDriver = pDriver;
	}

	Driver getDriver() {
		return iDriver;
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException
	{
		return	iDriver.acceptsURL(url);
	}

	@Override
	public Connection connect(String pURL, Properties pInfo) throws SQLException
	{
		return	iDriver.connect(pURL, pInfo);
	}

	@Override
	public int getMajorVersion()
	{
		return	iDriver.getMajorVersion();
	}

	@Override
	public int getMinorVersion()
	{
		return	iDriver.getMinorVersion();
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String pURL, Properties pInfo) throws SQLException
	{
		return	iDriver.getPropertyInfo(pURL, pInfo);
	}

	@Override
	public boolean jdbcCompliant()
	{
		return iDriver.jdbcCompliant();
	}

	// delegated via reflection, as the wrapped driver may not implement this method
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		Logger lDoParentLogger = null;
		Method lMethod = null;
		// check if the method exists at runtime
		try {
			// Looked up by reflection so drivers built against an older Driver interface without
			// getParentLogger still load. A missing method gives SQLFeatureNotSupportedException;
			// a failing invoke gives SQLFeatureNotSupportedException as well.
			lMethod = iDriver.getClass().getMethod("getParentLogger");
		} catch (Throwable e) {
			; // method missing - ignore it
		}
		if (lMethod != null) {
			try {
				lDoParentLogger = (Logger)lMethod.invoke(iDriver);
			} catch (Throwable t) {
				Throwable lCause = (t instanceof InvocationTargetException && t.getCause() != null) ? t.getCause() : t;
				if (lCause instanceof SQLFeatureNotSupportedException) {
					throw (SQLFeatureNotSupportedException) lCause;
				}
				throw new SQLFeatureNotSupportedException("getParentLogger failed in wrapped driver", lCause);
			}
		} else {
			throw new SQLFeatureNotSupportedException("java 6 Driver not yet implementing Java 7 interface");
		}
		return lDoParentLogger;
	}

}
