/*
 * Client-side stub that forwards each call as a remote procedure call through one BGM_TClient,
 * opened in the constructor to the "RUNSCRIPT" service at the given address. Each request is a
 * Hashtable whose "M" entry names the remote method and whose "P1", "P2", ... entries carry the
 * arguments in order. Only the getInfo variants return the reply.
 */
package com.dorviza.server.runscript.task;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.server.runscript.server.CallbackProxy;
import com.dorviza.server.runscript.utl.ScriptResult;

import java.util.Hashtable;

/**
 * Proxy class for the Task Side (client of the remote service).
 */
public class RunScriptTaskProxy implements CallbackProxy 
{
	private BGM_TClient mClient;
	
	public RunScriptTaskProxy(String pAddress) throws Exception
	{
		mClient = new BGM_TClient(pAddress, "RUNSCRIPT");
	}
	
	@Override
	public void cancelConnection()
	{
		mClient.CancelConnection();
	}
	
	public void stopIt() throws Exception
	{
		Hashtable<Object, Object> lRequest = new Hashtable<Object, Object>(1);
		lRequest.put("M", "stopIt");
		mClient.RPC(lRequest);
	}
		
	@Override
	public void scriptFinished(ScriptResult lResult, BG_TURL pReservationTURL, String pStoreURL) throws Exception 
	{
		Hashtable<Object, Object> lRequest = new Hashtable<Object, Object>(4);
		lRequest.put("M", "scriptFinished");
		// The result is sent in its Hashtable form rather than as the object itself. Hashtable
		// rejects null values, so a null reservation URL or store URL fails with
		// NullPointerException before any RPC is made.
		lRequest.put("P1", lResult.toHashtable());
		lRequest.put("P2", pReservationTURL);
		lRequest.put("P3", pStoreURL);
		mClient.RPC(lRequest);
	}
	
	@Override
	public void scriptFinished(Throwable pThrowable, BG_TURL pReservationTURL, String pStoreURL) throws Exception
	{
		Hashtable<Object, Object> lRequest = new Hashtable<Object, Object>(4);
		// A separate remote method name tells this overload apart, since the remote side sees only
		// the "M" string and not the Java parameter types.
		lRequest.put("M", "scriptFinishedExc");
		lRequest.put("P1", BG_EException.ThrowExc(pThrowable));
		lRequest.put("P2", pReservationTURL);
		lRequest.put("P3", pStoreURL);
		mClient.RPC(lRequest);
	}
	
	public Hashtable<?, ?> getInfo(String pStoreURL) throws Exception {
		Hashtable<Object, Object> lRequest = new Hashtable<Object, Object>(2);
		lRequest.put("M", "getInfo");
		lRequest.put("P1", pStoreURL);
		// The reply is cast to Hashtable, so a reply of any other type throws ClassCastException.
		return (Hashtable<?, ?>) mClient.RPC(15000, lRequest);
	}
	
	public Hashtable<?, ?> getInfo(String pHost, int pPort) throws Exception {
		Hashtable<Object, Object> lRequest = new Hashtable<Object, Object>(3);
		lRequest.put("M", "getInfoViaHostAndPort");
		lRequest.put("P1", pHost);
		lRequest.put("P2", pPort);
		return (Hashtable<?, ?>) mClient.RPC(15000, lRequest);
	}
}
