package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Client of the jobs of the element server "ElemServer": a job is a folder with an id and its
 * job parameters.
 */
public class J_TProxy
	{
	private BGM_TClient iJob;
	/**
	 * Binds to the remote service named "ElemServer" on host H with a default timeout of 15000.
	 */
	public J_TProxy(String H) throws Exception
		{
		iJob=new BGM_TClient(H,"ElemServer");
		iJob.SetDefaultTimeOut(15000);
		}
	public void CancelConnection()
		{
		iJob.CancelConnection();
		}
	/** The parameters of the job aJID, by name. */
	public Hashtable GetJobParameters(String aJID) throws Exception
		{
		return (Hashtable)iJob.RPC("GetJobParameters",aJID);
		}
	/** Adds every job parameter to aName as a template name of the same name. */
	public static void JP2TName(Hashtable aParams,T_TName aName)
		{
		for(Enumeration e=aParams.keys();e.hasMoreElements();)
			{
			Object k=e.nextElement();
			aName.Add(k.toString(),aParams.get(k).toString());
			}
		}
	/**
	 * Makes the folder aURL a job again (after it was copied in or demoted); aName names the job,
	 * null keeps the folder's name. Null when the folder is no job.
	 */
	public J_TJobWrapper ResurrectJob(BG_TURL aURL,String aName) throws Exception
		{
		// A null argument can't be put into the call, so it goes as BG_TAnyNull.
		Object info=iJob.RPC("ResurrectJob",aURL,(aName==null) ? (Object)BG_TAnyNull.sInstance : aName);
		// A null reply arrives as BG_TAnyNull.
		return (info instanceof Hashtable) ? new J_TJobWrapper((Hashtable)info) : null;
		}
	/** The id of the job whose folder is aURL, null when it is no job's folder. */
	public String IsFolderOfJob(BG_TURL aURL) throws Exception
		{
		// A null reply arrives as BG_TAnyNull.
		Object jid=iJob.RPC("IsFolderOfJob",aURL);
		return (jid instanceof String) ? (String)jid : null;
		}
	/**
	 * Deletes the job aJID. aOptions[0]: keep the folder and its files (the folder is demoted to
	 * a plain folder); aOptions[1]: delete it even while a task runs on it. True when a job was
	 * deleted.
	 */
	public boolean DeleteJob(String aJID,boolean[] aOptions) throws Exception
		{
		return ((Boolean)iJob.RPC("DeleteJob",aJID,Boolean.valueOf(aOptions[0]),Boolean.valueOf(aOptions[1]))).booleanValue();
		}
	/**
	 * Whether aURL lies in a job's folder ({Boolean inside, BG_TURL job folder, String JID});
	 * with aDeep also deeper in it than its top level.
	 */
	public Vector InsideJob(BG_TURL aURL,boolean aDeep) throws Exception
		{
		return (Vector)iJob.RPC("InsideJob",aURL,Boolean.valueOf(aDeep));
		}
	}
