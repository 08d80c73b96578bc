package com.ralletor.bg.core.server.bgmware;

/**
 * Hears the connection events of a BGM_TServer.
 */
public interface BGM_IEventListener
{
    public void HandleBGMEvent(BGM_TEvent aEvent);
}
