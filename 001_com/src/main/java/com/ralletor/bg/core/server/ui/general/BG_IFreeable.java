package com.ralletor.bg.core.server.ui.general;

/**
 * Something of the client that holds resources (connections, threads, listeners) until it is
 * freed, when its window closes.
 */
public interface BG_IFreeable
	{
	void BGFree();
	}
