package com.dorviza.server.install;

/**
 * Constants used in the install tool.
 */
abstract class AE_TConstants
{
	// exit value's
	static final int sErrInstallError = 1;
	static final int sErrNoBGSERVER = 3;
	static final int sErrLog4jSetup = 4;
	
	// start up values
	static final int sErrNoDataFolderSpecified = 10;
	static final int sErrDataFolderNotFound = 11;
	static final int sErrUnsupportedExtension = 12;
	
	// problems in the installation : a base for problemfile-handling
	static final int sErrAEProblemFiles = 2000;
	static final int sErrCFSProblemFiles = 3000;
	
	// config server keys
	static final String sServersBGMDServers = "/Servers/BGMD/Servers/";
	static final String sServersBGMDPrograms = "/Servers/BGMD/Programs/";
	static final String sTasksInstances = "/Tasks/Instances/";
	static final String sResources = "/Resources/";
	static final String sResourcesLocalizationtm = "/Resources/Localization/tm/";
	static final String sResourcesServers = "/Resources/Servers/";
	
	// config server key-values
	static final String sRunAsMaster = "RunAsMaster";
	static final String sRunAsSlave = "RunAsSlave";
	static final String sRunAsSlaveFailSafe = "RunAsSlaveFailSafe";

	// os mapping
	static final String sOS_WIN = "Win";
	static final String sOS_OSX = "OSX";
}
