/*
 * Shared string constants for the run-script service: the names of the supported script types, the
 * keys under which service info is listed, and the parameter keys of a script-run request.
 */
package com.dorviza.server.runscript.server;

public interface RunScriptConstants {

	public static final String SCRIPT_TYPE_APPLESCRIPT = "APPLESCRIPT";
	public static final String SCRIPT_TYPE_SHELL = "SHELL";
	public static final String SCRIPT_TYPE_JAVASCRIPT = "JAVASCRIPT";
	public static final String SCRIPT_TYPE_BATCH = "BATCH";
	public static final String SCRIPT_TYPE_WSH = "WSH";
	public static final String SCRIPT_TYPE_ADOBE_EXTENDSCRIPT = "ADOBE_EXTENDSCRIPT";
	
	/**
	 * Keys for entries of a service info table; central and remote script files are listed under
	 * separate keys.
	 */
	public static final String INFO_KEY_SCRIPT_TYPES = "ScriptTypes";
	public static final String INFO_KEY_SCRIPT_FILES = "ScriptFiles";
	public static final String INFO_KEY_CENTRAL_SCRIPT_FILES = "CentralScriptFiles";
	public static final String INFO_KEY_REMOTE_SCRIPT_FILES = "RemoteScriptFiles"; 
	
	/**
	 * Request parameters use short positional keys, so the caller and the service must agree on
	 * this mapping from key to meaning.
	 */
	public static final String REQUEST_PARAM_SCRIPT_NAME = "P1";
	public static final String REQUEST_PARAM_SCRIPT_TYPE = "P2";
	public static final String REQUEST_PARAM_SCRIPT_INPUTS = "P3";
	public static final String REQUEST_PARAM_SCRIPT_OUTPUT_FOLDER = "P4";
	public static final String REQUEST_PARAM_SCRIPT_ARGS = "P5";
	public static final String REQUEST_PARAM_SCRIPT_SOURCE = "P6";
	public static final String REQUEST_PARAM_SCRIPT_CONTENTS = "P7";
	public static final String REQUEST_PARAM_SCRIPT_APPLICATION = "P8";
	
}
