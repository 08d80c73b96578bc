package com.ralletor.bg.core.server.bgmware;

/**
 * A client's connection to a BGM_TServer, as the server sees it.
 */
public interface BGM_IClientConnection
{
    public String GetHost();
    public String GetHostIP();
    public String GetID();
}
