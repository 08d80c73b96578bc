package com.ralletor.bg.core.server.bgmware;

import java.util.Hashtable;

/**
 * Serves the calls that a BGM_TServer doesn't answer itself. The request holds the method name
 * under "M" and the arguments under "P1".."P5"; the result goes back to the caller, and an
 * exception goes back as a BG_EException.
 */
public interface BGM_IHandler
{
    public Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception;
}
