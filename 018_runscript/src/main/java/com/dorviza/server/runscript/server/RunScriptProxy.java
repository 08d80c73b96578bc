/*
 * Client stub for a remote script service, where every operation except cancelConnection becomes
 * one remote call. Each such method fills a Hashtable with the operation name under "M" and its
 * arguments under "P1" to "P8", passes it to the shared BGM_TClient through RPC, and returns or
 * drops the reply. A constructor must create that client before any call, either from an agent
 * name or from a server and port.
 */
package com.dorviza.server.runscript.server;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class RunScriptProxy {
	/**
	 * Assigned only in the constructors, so every call for the life of this proxy goes through the
	 * same client.
	 */
	private BGM_TClient mClient = null;

	public RunScriptProxy(String sAgent) throws Exception {
		mClient = new BGM_TClient(sAgent, "SCRIPTASSISTANT");
	}

	public RunScriptProxy(String sServer, int port) throws Exception {
		mClient = new BGM_TClient(sServer, port);
	}


	public void cancelConnection() {
		mClient.CancelConnection();
	}


	public void stopIt() throws Exception {
		Hashtable<String, Object> ht = new Hashtable<String, Object>(1);
		ht.put("M", "stopIt");

		mClient.RPC(ht);
	}


	public Object runScript(String sScriptName,
	                        String sSessionName,
	                        Collection<BG_TURL> vInputFileNames,
	                        BG_TURL outputUrl,
	                        Collection<String> vArguments,
	                        String sChannelGUID,
	                        String scriptOptions)
			throws Exception {
		// Hashtable rejects null values, so a null name, URL, channel or options string throws
		// NullPointerException here before anything is sent; null collections fail the same way
		// when they are copied into a Vector.
		Hashtable<String, Object> ht = new Hashtable<>(8);
		ht.put("M", "runScript");
		ht.put("P1", sScriptName);
		ht.put("P2", sSessionName);
		ht.put("P3", new Vector<>(vInputFileNames));
		ht.put("P4", outputUrl);
		ht.put("P5", new Vector<>(vArguments));
		ht.put("P6", sChannelGUID);
		// Key "P7" is deliberately absent here; the two contents variants use that slot for the
		// script body, so this call sends a script name alone.
		ht.put("P8", scriptOptions);

		return mClient.RPC(ht);
	}


	public Object runScriptContents(String sScriptName,
	                                String sSessionName,
	                                Collection<BG_TURL> vInputFileNames,
	                                BG_TURL outputUrl,
	                                Collection<String> vArguments,
	                                String sChannelGUID,
	                                List<String> vScriptContents,
	                                String scriptOptions)
			throws Exception {
		Hashtable<String, Object> ht = new Hashtable<>(9);
		ht.put("M", "runScriptContents");
		ht.put("P1", sScriptName);
		ht.put("P2", sSessionName);
		ht.put("P3", new Vector<>(vInputFileNames));
		ht.put("P4", outputUrl);
		ht.put("P5", new Vector<>(vArguments));
		ht.put("P6", sChannelGUID);
		// The script lines go as a Vector copy, whereas runScriptContentsRaw puts a BG_TDataBlock
		// built from raw bytes under the same key.
		ht.put("P7", new Vector<>(vScriptContents));

		ht.put("P8", scriptOptions);

		return mClient.RPC(ht);
	}


	public Object runScriptContentsRaw(String sScriptName,
	                                   String sSessionName,
	                                   Collection<BG_TURL> vInputFileNames,
	                                   BG_TURL outputUrl,
	                                   Collection<String> vArguments,
	                                   String sChannelGUID,
	                                   byte[] vScriptContentBlock,
	                                   String scriptOptions)
			throws Exception {
		Hashtable<String, Object> ht = new Hashtable<>(9);
		ht.put("M", "runScriptContentsRaw");
		ht.put("P1", sScriptName);
		ht.put("P2", sSessionName);
		ht.put("P3", new Vector<>(vInputFileNames));
		ht.put("P4", outputUrl);
		ht.put("P5", new Vector<>(vArguments));
		ht.put("P6", sChannelGUID);
		ht.put("P7", new BG_TDataBlock(vScriptContentBlock));
		ht.put("P8", scriptOptions);

		return mClient.RPC(ht);
	}


	public Hashtable<?, ?> getInfo() throws Exception {
		Hashtable<String, Object> ht = new Hashtable<>(1);
		ht.put("M", "getInfo");

		// A reply that is not a Hashtable throws ClassCastException, while a null reply is
		// returned as null.
		return (Hashtable<?, ?>) mClient.RPC(ht);
	}


	public void cancelScript(String sSessionName) throws Exception {
		Hashtable<String, Object> ht = new Hashtable<>(2);
		ht.put("M", "cancelScript");
		ht.put("P1", sSessionName);

		mClient.RPC(ht);
	}
}
