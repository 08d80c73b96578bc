package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TList;

import java.util.Hashtable;
import java.util.Map;

/**
 * Client of the ticket server "TicketServer". A ticket is addressed as "task/name"; an unknown
 * task is refused with a BG_EException of sub-class name AT_EIllegalPath.
 */
public class AT_TProxy
	{
	private BGM_TClient iTic;
	/**
	 * Binds to the remote service named "TicketServer" on host H with a default timeout of
	 * 15000. With aConnect false the server is looked up at the first call, not here.
	 */
	public AT_TProxy(String H,boolean aConnect) throws Exception
		{
		iTic=new BGM_TClient();
		iTic.SetConnectionAddress(H,"TicketServer");
		iTic.SetDefaultTimeOut(15000);
		if(aConnect)
			iTic.Reconnect();
		}
	public void CancelConnection()
		{
		iTic.CancelConnection();
		}
	/** Stores aTicket as aPath, replacing a ticket stored there before. */
	public void Save(String aPath,AT_TTicket aTicket) throws Exception
		{
		iTic.RPC("Save",aPath,aTicket);
		}
	public AT_TTicket Load(String aPath) throws Exception
		{
		return (AT_TTicket)iTic.RPC("Load",aPath);
		}
	public void Delete(String aPath) throws Exception
		{
		iTic.RPC("Delete",aPath);
		}
	/**
	 * The names of the tickets of the task aTask whose name matches aName and that are locked by
	 * a user matching aLockedBy; "*" matches any name, and any ticket, locked or not.
	 */
	public BG_TList TicketsAt(String aTask,String aName,String aLockedBy) throws Exception
		{
		return (BG_TList)iTic.RPC("TicketsAt",aTask,aName,aLockedBy);
		}
	/** The attributes ("Locked", "LockedBy", ...) of the ticket at aPath, null when there is none. */
	public Map<String,Object> getTicketAttributes(String aPath) throws Exception
		{
		// A null reply arrives as BG_TAnyNull.
		Object attrs=iTic.RPC("GetTicketAttributes",aPath);
		return (attrs instanceof Hashtable) ? (Hashtable<String,Object>)attrs : null;
		}
	}
