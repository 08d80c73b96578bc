package com.dorviza.utl.log4j2;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Sets up logging from code, for programs that bring no logging configuration of their own.
 */
public class Log_TUtl
{
	/**
	 * Replaces the logging setup by one console appender (stdout) with the pattern, and gives the
	 * root logger the level ("DEBUG", "INFO", "ERROR", ...).
	 */
	public static void initializeLogging(String pRootLevel, String pPattern)
	{
		LogManager.resetConfiguration();
		Logger lRoot = Logger.getRootLogger();
		lRoot.addAppender(new ConsoleAppender(new PatternLayout(pPattern), ConsoleAppender.SYSTEM_OUT));
		lRoot.setLevel(Level.toLevel(pRootLevel));
	}

	/**
	 * Gives the logger of the class the level. pAdditive says whether its events also go to the
	 * appenders of the loggers above it (the console of initializeLogging).
	 */
	public static void setLevel(String pLevel, Class<?> pClass, boolean pAdditive)
	{
		Logger lLogger = Logger.getLogger(pClass);
		lLogger.setLevel(Level.toLevel(pLevel));
		lLogger.setAdditivity(pAdditive);
	}
}
