/*
 * Publishes events to the event broker through RPC calls on a BGM_TClient, without opening a
 * listening socket. The constructors choose the broker host; the form taking attempts and an
 * interval configures a retrying connection and declares no checked exception. The static helpers
 * build alert event tables and set their delivery flags, and Alert sends one of these tables with
 * "Broadcast".
 */
package com.ralletor.bg.core.server.eventbroker;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.net.InetAddress;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class EB_TSender
{
	private BGM_TClient iClient;

	public EB_TSender() throws Exception
	{
		// The bg.server property is used if set; otherwise "localhost".
		Connect(
			System.getProperty("bg.server", "localhost")
		);
	}
	public EB_TSender(String hostname) throws Exception
	{
		Connect(hostname);
	}
	public EB_TSender(String hostname, int connectAttempts, int interval)
	{
		Connect(hostname, connectAttempts, interval);
	}
	private void Connect(String hostname) throws Exception
	{
		iClient = new BGM_TClient(hostname, "EventBroker");
	}
	private void Connect(String hostname, int connectAttempts, int interval)
	{
		iClient = new BGM_TClient();
		iClient.SetConnectAttempts(connectAttempts);
		iClient.SetConnectionAddress(hostname, "EventBroker", 0, interval);
	}
	public void CancelConnection()
	{
		if (iClient != null)
			iClient.CancelConnection();	
	}
	public void Broadcast(Hashtable aEvent) throws Exception
	{
		iClient.RPC("Broadcast", aEvent);
	}
	public void Alert(String who, String subject, String msg) throws Exception
	{
		// Leaves out the alerter and both argument vectors, so those keys are not put in the
		// event.
		Alert(who, subject, null, msg, null);
	}
	public void Alert(String who, String subject, Vector subjectArgs, String msg, Vector msgArgs) throws Exception
	{
		iClient.RPC("Broadcast", CreateAlertEvent(who, subject, subjectArgs, msg, msgArgs));
	}
	public static Hashtable CreateAlertEvent(String who, String subject, Vector subjectArgs, String msg, Vector msgArgs)
	{
		// Hashtable.put throws NullPointerException on a null value, so subject and msg must not
		// be null; the other arguments are added only when non-null.
		Hashtable ret = new Hashtable(6);
		ret.put("Type", "Alert");
		ret.put("Subject", subject);
		ret.put("Msg", msg);
		if (who != null)
			ret.put("Alerter", who);
		if (subjectArgs != null)
			ret.put("SubjectArgs", subjectArgs);
		if (msgArgs != null)
			ret.put("MsgArgs", msgArgs);
		ret.put("Created", new Date());
		String host = null;
		try
		{
			host = InetAddress.getLocalHost().getHostName();
		}
		catch (Throwable t)
		{
		}
		// If the local host name cannot be looked up, the event carries no "Host" entry.
		if (host != null)
			ret.put("Host", host);
		return ret;
	}
	public static void ConfigAlertEvent(Hashtable ev, Boolean toGui, Boolean toMail)
	{
		ConfigAlertEvent(ev, toGui, toMail, null);
	}
	/**
	 * A null flag leaves that key as it is in the event, so earlier settings are kept.
	 */
	public static void ConfigAlertEvent(Hashtable ev, Boolean toGui, Boolean toMail, Boolean adminsOnly)
	{
		if (toGui != null)
			ev.put("2GUI", toGui);
		if (toMail != null)
			ev.put("Mail", toMail);
		if (adminsOnly != null)
			ev.put("AdminsOnly", adminsOnly);
	}
}
