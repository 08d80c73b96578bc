/*
 * Wraps a BGM_TClient connected to the "CFS" service on the given host and turns each method into
 * one named RPC, passing the key and, for writes, the value. Lookup methods cast the reply to the
 * expected type, so a reply of another type fails with ClassCastException. Write methods ignore
 * the reply and return this so that calls can be chained. The nested exception classes frame their
 * packed form with a header and trailer named after the parent class, and unpacking must extract
 * them in the same order as packing wrote them.
 */
package com.ralletor.bg.core.server.configserver;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.IOException;
import java.util.Hashtable;

public class CFS_TProxy
	{
	private BGM_TClient iCfg;
    /**
     * The parent's fields sit between a header and a trailer that both carry the name
     * BG_EException; BG_UnPack reads that same header first.
     */
    public static class CFS_EConfigException extends BG_EException
    	{
    	public void BG_Pack(BG_IOutputStream O) throws IOException
    		{
    		O.InsertClassHeader(BG_EException.class.getSimpleName());
    		super.BG_Pack(O);
    		O.InsertClassTrailer(BG_EException.class.getSimpleName());
    		}
    	public void BG_UnPack(BG_IInputStream I) throws IOException
    		{
    		I.ExtractClassHeader(BG_EException.class.getSimpleName());
    		super.BG_UnPack(I);
    		I.ExtractClassTrailer(BG_EException.class.getSimpleName());
    		}
    	}
    /**
     * Packing adds a CFS_EConfigException frame around the parent's own BG_EException frame, so
     * the stream holds two nested frames.
     */
    public static class CFS_EIllegalPath extends CFS_EConfigException
    	{
    	public void BG_Pack(BG_IOutputStream O) throws IOException
    		{
    		O.InsertClassHeader(CFS_EConfigException.class.getSimpleName());
    		super.BG_Pack(O);
    		O.InsertClassTrailer(CFS_EConfigException.class.getSimpleName());
    		}
    	public void BG_UnPack(BG_IInputStream I) throws IOException
    		{
    		I.ExtractClassHeader(CFS_EConfigException.class.getSimpleName());
    		super.BG_UnPack(I);
    		I.ExtractClassTrailer(CFS_EConfigException.class.getSimpleName());
    		}
    	}
    /**
     * The layout matches CFS_EIllegalPath, so these methods write the two subclasses with
     * identical framing.
     */
    public static class CFS_EValueNotSet extends CFS_EConfigException
    	{
    	public void BG_Pack(BG_IOutputStream O) throws IOException
    		{
    		O.InsertClassHeader(CFS_EConfigException.class.getSimpleName());
    		super.BG_Pack(O);
    		O.InsertClassTrailer(CFS_EConfigException.class.getSimpleName());
    		}
    	public void BG_UnPack(BG_IInputStream I) throws IOException
    		{
    		I.ExtractClassHeader(CFS_EConfigException.class.getSimpleName());
    		super.BG_UnPack(I);
    		I.ExtractClassTrailer(CFS_EConfigException.class.getSimpleName());
    		}
    	}

	public CFS_TProxy(String H) throws Exception
		{
        iCfg=new BGM_TClient(H,"CFS");
		// The default time-out is set once, before any RPC goes through the client.
		iCfg.SetDefaultTimeOut(15000);
		}
	public void CancelConnection()
		{
		iCfg.CancelConnection();
		}
	public String GetHost()
		{
		return (iCfg!=null)?iCfg.GetHost():null;
		}
	public Object Get(String K) throws Exception
		{
		// "[]" is the RPC name the service uses for a plain lookup by key.
		return iCfg.RPC("[]",K);
		}
	public Object Expand(String K) throws Exception
		{
		return iCfg.RPC("Expand",K);
		}
	public Object Retrieve(String K) throws Exception
		{
		return iCfg.RPC("Retrieve",K);
		}
	public BG_TList KeysAt(String K) throws Exception
		{
		return (BG_TList)iCfg.RPC("KeysAt",K);
		}
	public Hashtable KeyInfo(String K) throws Exception
		{
		return (Hashtable)iCfg.RPC("KeyInfo",K);
		}
	public CFS_TProxy SetAt(String K,Object V) throws Exception
		{
		iCfg.RPC("SetAt",K,V);
		return this;
		}
	/**
	 * This differs from SetAt only in the RPC name that is sent.
	 */
	public CFS_TProxy SetAtNoNotify(String K,Object V) throws Exception
		{
        iCfg.RPC("SetAtNoNotify",K,V);
		return this;
        }
	public CFS_TProxy BranchAt(String K) throws Exception
		{
		iCfg.RPC("BranchAt",K);
		return this;
		}
	public CFS_TProxy Delete(String K) throws Exception
		{
		iCfg.RPC("Delete",K);
		return this;
		}
	/**
	 * This RPC sends no argument.
	 */
	public String GetServerTreeName() throws Exception
		{
		return (String)iCfg.RPC("ServerTreeName");
        }
    public BG_TURL GetRootDirectory(String S) throws Exception
		{
		return (BG_TURL)iCfg.RPC("GetRootDirectory",S);
		}
	public BG_TURL GetRootDirectory(String K,String V) throws Exception
		{
		return (BG_TURL)iCfg.RPC("GetRootDirectory",K,V);
		}
	public String getJBossServer() throws Exception
		{
		// 47 is the '/' path separator
		String JBossServer=((BG_TTree)Get("FastTrack/Configuration")).GetDataOfChild("JBossServer",47).toString();
		// A stored value of "localhost" means the configuration server's own machine, so it is
		// replaced by the host this proxy connects to. For example, "LocalHost" becomes the host
		// name that was given to the constructor.
		if("localhost".equalsIgnoreCase(JBossServer))
			JBossServer=GetHost();
		return JBossServer;
		}
	}
