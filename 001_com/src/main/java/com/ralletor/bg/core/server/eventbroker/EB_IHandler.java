/*
 * Callback that EB_TListener's dispatcher thread calls with each received event table.
 */
package com.ralletor.bg.core.server.eventbroker;

import java.util.Hashtable;

public interface EB_IHandler
{
	public abstract void HandleEvent(Hashtable iEvent);
}
