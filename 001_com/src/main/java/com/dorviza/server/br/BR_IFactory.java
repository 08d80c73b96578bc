/*
 * Contract for producing restore, backup and cleanup tasks as Callables, plus reading and writing
 * settings and reading debug information.
 */
package com.dorviza.server.br;

import java.io.File;
import java.util.Hashtable;
import java.util.concurrent.Callable;

interface BR_IFactory
{
    Callable getRestorer(String aId, File aRestoreFolder);
    Callable getBackuper(boolean aComplete, boolean aVerificationMode, boolean aDebug);
    Callable getCleaner();
    boolean putSettings(Hashtable aHashtable) throws Exception;
    Hashtable getSettings();
    Hashtable getDebugInfo();
}
