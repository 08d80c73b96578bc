/*
 * Backup plugin base: adds a target folder setting and one abstract Backup operation that returns
 * a result table.
 */
package com.dorviza.server.br;

import java.io.File;
import java.util.Hashtable;

public abstract class BR_IBackupPlugin extends BR_IBRPlugin
{
    private File iFolder;

    public void setFolder(File aVal)
    {
        iFolder = aVal;
    }
    protected File getFolder()
    {
        return iFolder;
    }

    public abstract Hashtable Backup(boolean aVerificationMode, boolean aDebug) throws Exception;
}
