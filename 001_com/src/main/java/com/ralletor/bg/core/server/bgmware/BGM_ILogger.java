package com.ralletor.bg.core.server.bgmware;

/**
 * Takes the debug output of a BGM_TServer: up to four texts and an object to dump.
 */
public interface BGM_ILogger
{
    public void Log(String aStr1, String aStr2, String aStr3, String aStr4, Object aObj);
}
