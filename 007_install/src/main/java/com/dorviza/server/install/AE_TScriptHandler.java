/*
 * Runs one embedded setup script, choosing how by the element's type attribute. Process compares
 * the type case-insensitively with four known names and calls the script manager, a batch file,
 * mysql or a shell-script helper. Each platform-bound type is silently skipped on other platforms.
 * Output from external runs is taken from index 1 of the helper's result array and logged when
 * non-empty.
 */
package com.dorviza.server.install;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

// ------------------------------------------------------------
class AE_TScriptHandler
{
    // ------------------------------------------------------------
	private static final Logger sLogger = LoggerFactory.getLogger(AE_TScriptHandler.class);

    /**
     * These names are matched case-insensitively against the type attribute, so "JavaScript" and
     * "javascript" select the same branch.
     */
    private static final String sJavaScript = "javascript";
    private static final String sBatFile = "bat";
    private static final String sShellScript = "sh";
	private static final String sMySqlOSX = "mysql_osx";
    
    private AE_TEnvHandler iEnvHandler;
    private AE_TScriptManager iScriptManager;
    
    // ------------------------------------------
    AE_TScriptHandler(final AE_TEnvHandler aHandler, final AE_TScriptManager aScriptManager)
    {
        this.iEnvHandler = aHandler;
        this.iScriptManager = aScriptManager;
    }

    // ------------------------------------------
	int Process(final Element anEl) 
	throws Exception
	{
		int retval = 0;
        // A missing type attribute reads as an empty string and so falls through to the exception
        // at the end.
        final String typ = anEl.getAttribute("type");
        String script = AE_TUtl.GetElText(anEl);
		if (sJavaScript.equalsIgnoreCase(typ))
		{
			// The environment handler is passed along with the script text so the script can use
			// it.
			iScriptManager.EvalScript(sJavaScript, script, iEnvHandler);
		}
		else if (sBatFile.equalsIgnoreCase(typ))
		{
			if (iEnvHandler.isRunningOnWin())
			{
				// For batch files the element text is not used; only the nam attribute selects the
				// file.
				final String nam = anEl.getAttribute("nam");
				ExecuteBatFile(nam);
			}
		}
		else if (sMySqlOSX.equalsIgnoreCase(typ))
		{
			if (iEnvHandler.isRunningOnMac())
				ExecuteMySQLFile_OSX(script);
		}
		else if (sShellScript.equalsIgnoreCase(typ))
		{
			if (iEnvHandler.isRunningOnMac())			// can for now only run .sh scripts on OS X
				ExecuteSh_OSX(script);
		}
		else
		{
			// Any other type stops the install step with an exception, whereas an unavailable
			// platform does not.
			throw new Exception("Problem supporting script of type " + typ);
		}
		return retval;
	}
	
	//---------------------------------------
	private void ExecuteBatFile(final String nam)
		throws Exception
	{
    	final String baseDir = iEnvHandler.Resolve("%PROGROOT%");
    	// E.g. nam "init" runs <PROGROOT>/dat/setup/init.bat.
    	final File batFile = new File(baseDir + File.separator + "dat" + File.separator + "setup" + 
    									File.separator + nam + ".bat");
    	// A missing batch file is logged as an error without throwing, so the install continues.
    	if (!batFile.exists())
    	{
    		sLogger.error("Problem executing " + batFile + " : file not found.");
    	}
    	else
    	{
    		// Note that the order of items in this 'array' matters!
    		Object[] result = AE_TUtl.ExecuteDosCommand(batFile.toString());
    		String outp = (String) result[1];
			if(outp != null && outp.length() > 0)
				sLogger.info(outp);
    	}
    }
    
	// ----------------------------------------------------
	private void ExecuteMySQLFile_OSX(final String aScript)
		throws Exception
	{
		final ArrayList<String> args = new ArrayList<>(4);
		args.add("mysql");
		args.add("-u");
		args.add("root");
		// The script text is handed to ExecuteProcess together with the command line mysql -u
		// root.
		Object[] result = AE_TUtl2.ExecuteProcess(args, aScript);
		String output = (String) result[1];
		if (output != null && output.length() > 0)
			sLogger.info(output);
	}

	// ----------------------------------------------------
	private void ExecuteSh_OSX(final String aScript)
		throws Exception
	{
		Object[] result = AE_TUtl.ExecuteShellScript_OSX(aScript);
		String output = (String) result[1];
		if (output != null && output.length() > 0)
			sLogger.info(output);
	}

}
