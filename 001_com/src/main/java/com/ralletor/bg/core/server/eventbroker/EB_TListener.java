/*
 * Subscribes to an event broker and delivers its events to a handler. The constructor asks a
 * BGM_TClient for the broker's "ServerPort", opens a socket there, and expects a two-byte "OK"
 * reply. It then registers the socket's local port and installs the stored filters. A reader
 * thread decodes each block from the socket into a Hashtable and queues it in a TDispatcher, whose
 * own daemon thread hands events to the handler in arrival order. When a read fails, the reader
 * reconnects every 1.5 s, which reinstalls the filters, until it succeeds or Stop is called.
 */
package com.ralletor.bg.core.server.eventbroker;

import com.ralletor.bg.core.server.bgmware.BGM_TBuf;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TSupport;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EB_TListener implements Runnable
{
	/**
	 * Timestamps the diagnostic messages printed by both threads.
	 */
	private static SimpleDateFormat sDateFormatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
	private TDispatcher iDispatcher;
	private EB_IHandler iHandler;
	private BGM_TClient iClient;
	private Thread iThread;
	private String iWhoAmI;
	private String iHost;
	private Socket iSocket;
	/**
	 * Copies of the installed filters, kept so that Reconnect can register them again on a new
	 * socket.
	 */
	private Vector<Hashtable<?,?>> iFilters;
	/**
	 * Cleared by Stop; the reader loop, its reconnect loop and Dispatch all check it.
	 */
	private boolean iContinue = true;

	/**
	 * FIFO queue that separates socket reading from handler calls, so a slow handler does not
	 * stall the reader.
	 */
	private class TDispatcher implements Runnable
	{
		private Vector<Hashtable<?,?>> iEvents;
		/**
		 * Once false, GetEvent returns null and any events still queued are never delivered.
		 */
		private boolean iContinue = true;

		TDispatcher()
		{
			iEvents = new Vector<Hashtable<?,?>>(10);
		}
		void Start()
		{
			Thread thr = new Thread(this, "TDispatcher(J)");
			thr.setDaemon(true);
			thr.start();
		}
		synchronized void Stop()
		{
			iContinue = false;
			// Wakes a dispatcher thread blocked in GetEvent so that it sees the cleared flag and
			// exits.
			notifyAll();
		}
		synchronized void AddEvent(Hashtable<?,?> iEvent)
		{
			iEvents.addElement(iEvent);
			notifyAll();
		}
		synchronized int GetQueueLength()
		{
			return iEvents.size();
		}
		/**
		 * Index 0 is the next event to be dispatched; an index out of range throws from
		 * Vector.elementAt.
		 */
		synchronized Hashtable<?,?> GetQueueElement(int idx)
		{
			return iEvents.elementAt(idx);
		}
		synchronized Hashtable<?,?> GetEvent() throws Exception
		{
			// The wait is in a loop so that a wakeup with the queue still empty waits again.
			while (iContinue && iEvents.isEmpty())
				wait();
			Hashtable<?,?> ret = null;
			if (iContinue)
			{
				ret = iEvents.firstElement();
				iEvents.removeElementAt(0);
			}
			return ret;
		}
		public void run()
		{
			while (iContinue)
			{
				// Exceptions from the handler are logged here and the loop goes on, so one failing
				// event does not stop dispatching.
				try
				{
					Hashtable<?,?> ev = GetEvent();
					if (ev != null)
						Dispatch(ev);
				}
				catch (Exception e)
				{
					System.err.println(iWhoAmI + "-Dispatcher:Exception caught on " +
							sDateFormatter.format(new Date()));
					e.printStackTrace();
				}
			}
			System.out.println(iWhoAmI + " " + Thread.currentThread().getName() + ": run(thread) stopped.");
		}
	}
	public EB_TListener() throws Exception
	{
		this((String)null);
	}
	public EB_TListener(String host) throws Exception
	{
		iFilters = new Vector<Hashtable<?,?>>(10);
		iDispatcher = new TDispatcher();
		// An explicit host wins; otherwise GHost chooses one.
		iHost = (host != null) ? host : GHost();
		iWhoAmI = MakeProcessIdentificationString("EB_TListener(J)");
		iClient = new BGM_TClient(iHost, "EventBroker");
		// The connection is made before either thread starts, so the reader always has a socket; a
		// failed first connect makes the constructor throw.
		Reconnect();
		iDispatcher.Start();
		iThread = new Thread(this, "EB_TListener(J)");
		iThread.setDaemon(true);
		iThread.start();
	}
	/**
	 * Uses the bg.server property, then the local host's IP address, then "localhost" if the
	 * lookup failed.
	 */
	private static String GHost()
	{
		String host = System.getProperty("bg.server");
		if (host == null)
		{
			try
			{
				host = InetAddress.getLocalHost().getHostAddress();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		if (host == null)
			host = "localhost";
		return host;
	}
	/**
	 * For example, on host "srv1" with bgmware.clientidf unset, the result is "EB_TListener(J)
	 * srv1 pid=" followed by the process id.
	 */
	private static String MakeProcessIdentificationString(String aString)
	{
		String rc = aString;
		String str = BG_TUtils.HostName();
		if (str != null)
			rc = rc + " " + str;
		str = System.getProperty("bgmware.clientidf");
		if (str != null)
		{
			rc = rc + " " + str;
		}
		else
		{
			rc = rc + " pid=" + BG_TUtils.ProcessID();
		}
		return rc;
	}
	public void Stop()
	{
		// The flag is cleared before the socket is closed, so the exception this causes in the
		// reader is not treated as a lost connection.
		iContinue = false;
		iDispatcher.Stop();
		try
		{
			if (iClient != null)
				iClient.CancelConnection();
		}
		catch (Throwable t)
		{}
		try
		{
			// Closing the socket unblocks the reader's pending ReadBlock; errors during shutdown
			// are ignored.
			if (iSocket != null)
				iSocket.close();
			iThread.interrupt();
		}
		catch (Throwable t)
		{}
	}
	/**
	 * Synchronized with AddFilter and RemFilter, so the filter list cannot change while it is
	 * being reinstalled on the new socket.
	 */
	public synchronized void Reconnect() throws Exception
	{
		int port = ((BG_TUInt16)iClient.RPC(10000, "ServerPort")).intValue();
		iSocket = new Socket(iHost, port);
		// Linger with a zero timeout makes close reset the connection immediately instead of
		// draining unsent data.
		iSocket.setSoLinger(true, 0);
		iSocket.setKeepAlive(true);
		try
		{
			try
			{
				// The 10 s timeout covers only the "OK" handshake; the finally block sets it back
				// to 0 (no timeout) so that run's blocking reads never time out.
				if (iSocket != null)
					iSocket.setSoTimeout(10000/*ms*/);
			}
			catch (Exception e)
			{}
			// check whether our request has been processed, we will read an
			// 'OK' string out of the socket's inputStream
			byte[] bytes = new byte[2];
			BGM_TSupport.ReadBytes(iSocket, bytes, 2/*bytes*/);
			if ((char)bytes[0] != 'O' || (char)bytes[1] != 'K')
				throw new IOException("EB_TListener Reconnect:received bad status from eventbroker");
		}
		catch (InterruptedIOException e)
		{
			// SocketTimeoutException is an InterruptedIOException, so a missing "OK" within 10 s
			// ends up here.
			throw new Exception("No response from EventBroker within timeout");
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			try
			{
				if (iSocket != null)
					iSocket.setSoTimeout(0/*ms*/);
			}
			catch (Exception e)
			{}
		}
		String clientIdf = iClient.GetIdentification();
		int p = 0;
		// A failure to register the identification is only logged; the connection is still used
		// and the filters are still installed.
		try
		{
			if (iSocket != null)
			{
				p = iSocket.getLocalPort();
				iClient.RPC("SetListenerIdentification", clientIdf, new BG_TUInt16(p));
			}
		}
		catch (Throwable t)
		{
			System.out.println("Problem with " + clientIdf + " " + p);
			t.printStackTrace();
		}
		// Filters are keyed by the socket's local port, which changes with every new socket, so
		// each one must be sent again.
		InstallFilters();
	}
	private void InstallFilters() throws Exception
	{
		BG_TUInt16 lport = new BG_TUInt16(iSocket.getLocalPort());
		Enumeration<Hashtable<?,?>> e = iFilters.elements();
		while (e.hasMoreElements())
		{
			Hashtable<?,?> filter = (Hashtable<?,?>)e.nextElement();
			iClient.RPC("AddFilter", filter, lport);
		}
	}
	protected void ConnectionLost(Exception e)
	{
		String s = iWhoAmI + " ConnectionLost on " + sDateFormatter.format(new Date());
		if (e != null)
		{
			// The "java." prefix is dropped, so java.net.SocketException is shown as
			// net.SocketException.
			String cn = e.getClass().getName();
			if (cn.startsWith("java."))
				cn = cn.substring(5);
			s += " " + cn;
			s += " " + e.getMessage();
		}
		s += "     Reconnecting ...";
		System.err.println(s);
	}
	public void ConnectionLost()
	{
		ConnectionLost(null/*Exception*/);
	}
	protected void Reconnected()
	{
		System.err.println(iWhoAmI + " Reconnected on " + sDateFormatter.format(new Date()));
	}
	public synchronized void AddFilter(Hashtable<?,?> iFilter) throws Exception
	{
		// Duplicates are detected with Hashtable.equals. The RPC is sent before the copy is
		// stored, so a failed RPC leaves the list unchanged, and later edits to the caller's table
		// do not alter the stored copy.
		if (iFilters.contains(iFilter))
			return;
		iClient.RPC("AddFilter", iFilter, new BG_TUInt16(iSocket.getLocalPort()));
		iFilters.addElement((Hashtable<?,?>)iFilter.clone());
	}
	public synchronized void RemFilter(Hashtable<?,?> iFilter) throws Exception
	{
		// The RPC is sent only if the filter was stored; unknown filters are ignored.
		if (iFilters.removeElement(iFilter))
			iClient.RPC("RemFilter", iFilter, new BG_TUInt16(iSocket.getLocalPort()));
	}
	public void Broadcast(Hashtable<?,?> iEvent) throws Exception
	{
		// Sent through the RPC client, not through the listener socket.
		iClient.RPC("Broadcast", iEvent);
	}
	public EB_IHandler GetHandler()
	{
		return iHandler;
	}
	public void SetHandler(EB_IHandler h)
	{
		iHandler = h;
	}
	/**
	 * The value is a snapshot; the dispatcher may remove events right after it is read.
	 */
	public int GetQueueLength()
	{
		return iDispatcher.GetQueueLength();
	}
	public Hashtable<?,?> GetQueueElement(int idx)
	{
		return iDispatcher.GetQueueElement(idx);
	}
    /**
     * Helper method for thread behaviour; reads blocks from the socket and adds each block to the dispatch
     * queue.
     */
	public void run()
	{
		// The buffer is reused for every block, and the stream is created once and then pointed at
		// each new block.
		BGM_TBuf buf = new BGM_TBuf();
		BG_TInputStream is = null;
		while (iContinue)
		{
			try
			{
				BGM_TSupport.ReadBlock(iSocket, buf);
				// Checked again after the blocking read, because Stop may have been called while
				// it waited.
				if (iContinue)
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(buf.GetBuffer());
					if (is == null)
					{
						is = new BG_TInputStream(bais);
					}
					else
					{
						is.SetInputStream(bais);
					}
					// Each block must hold one serialized Hashtable; any other content throws, and
					// the catch below then treats it as a lost connection and reconnects.
					Hashtable<?,?> event = (Hashtable<?,?>)is.ReadObject();
					iDispatcher.AddEvent(event);
				}
			}
			catch (Exception e)
			{
				if (iContinue)
				{
					ConnectionLost(e);
					boolean retry = true;
					// Reconnect is retried every 1500 ms until it succeeds or Stop clears the
					// flag.
					while (retry && iContinue)
					{
						try
						{
							if (iContinue)
								Reconnect();
							retry = false;
						}
						catch (Exception e2)
						{
							System.err.println(iWhoAmI + " Reconnect failed on " + sDateFormatter.format(new Date()) + ":" + e2.getMessage());
							try
							{
								Thread.sleep(1500);
							}
							catch (Exception e3)
							{}
						}
					}
					if (iContinue)
						Reconnected();
				}
			}
		}
		System.out.println(iWhoAmI + " " + Thread.currentThread().getName() + ": run(thread) stopped.");
	}
	/**
	 * Runs on the dispatcher thread; with no handler set, events are dropped.
	 */
	void Dispatch(Hashtable<?,?> event)
	{
		if (iContinue && iHandler != null)
			iHandler.HandleEvent(event);
	}
}
