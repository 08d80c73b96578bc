package com.dorviza.server.runscript.server;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.server.runscript.utl.ScriptResult;

/**
 * Reports the outcome of a script run, either as a ScriptResult or as the Throwable the run failed
 * with.
 */
public interface CallbackProxy {
	/**
	 * The script finished with a regular ScriptResult object.
	 */
	public void scriptFinished(ScriptResult lResult, BG_TURL pReservationTURL, String pStoreURL) throws Exception;
	/**
	 * The script finished with an exception.
	 */
	public void scriptFinished(Throwable pThrowable, BG_TURL pReservationTURL, String pStoreURL) throws Exception;
	
	public void cancelConnection();
}
