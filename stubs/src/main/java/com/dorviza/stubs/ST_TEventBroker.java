package com.dorviza.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TByteArrayOutputStream;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgmware.BGM_TSupport;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Stand-in for the product's EventBroker, which is not in the tree. Listeners open a raw socket
 * on the port that ServerPort names and are greeted with "OK"; they are known by the port of
 * their end of that socket, under which they add and remove filters. Broadcast sends an event,
 * one block holding the Hashtable, to each listener that has a filter whose every entry the
 * event holds too.
 */
public class ST_TEventBroker extends ST_TStandIn
{
    private static final Logger sLogger = Logger.getLogger(ST_TEventBroker.class);

    private final ServerSocket iListenSocket;
    private final Hashtable<Integer, TListener> iListeners = new Hashtable<Integer, TListener>();

    private static final class TListener
    {
        Socket iSocket;
        String iIdentification;
        final Vector<Hashtable> iFilters = new Vector<Hashtable>();
        final BGM_TByteArrayOutputStream iBuffer = new BGM_TByteArrayOutputStream(1024);
    }

    public ST_TEventBroker() throws IOException
    {
        iListenSocket = new ServerSocket(0);
        Thread t = new Thread(this::Accept, "EventBroker-listeners");
        t.setDaemon(true);
        t.start();
        Serve("EventBroker");
    }

    private void Accept()
    {
        while (true)
        {
            try
            {
                Socket s = iListenSocket.accept();
                TListener l = new TListener();
                l.iSocket = s;
                iListeners.put(s.getPort(), l);
                s.getOutputStream().write("OK".getBytes(StandardCharsets.US_ASCII));
            }
            catch (IOException e)
            {
                sLogger.warn("accept failed", e);
                return;
            }
        }
    }

    private TListener Listener(Object aPort) throws BG_EException
    {
        TListener l = iListeners.get(((BG_TUInt16) aPort).intValue());
        if (l == null)
            throw Error(null, "no listener on port " + aPort);
        return l;
    }

    private static boolean Matches(Hashtable aFilter, Hashtable aEvent)
    {
        for (Object o : aFilter.entrySet())
        {
            Map.Entry e = (Map.Entry) o;
            if (!e.getValue().equals(aEvent.get(e.getKey())))
                return false;
        }
        return true;
    }

    private void Broadcast(Hashtable aEvent)
    {
        for (TListener l : iListeners.values().toArray(new TListener[0]))
        {
            boolean match = false;
            for (Hashtable f : l.iFilters.toArray(new Hashtable[0]))
                match = match || Matches(f, aEvent);
            if (!match)
                continue;
            try
            {
                synchronized (l)
                {
                    BGM_TSupport.WriteBlock(l.iSocket, l.iBuffer, aEvent);
                }
            }
            catch (IOException e)
            {
                sLogger.info("listener " + l.iIdentification + " is gone");
                iListeners.remove(l.iSocket.getPort());
            }
        }
    }

    public Object Process(BGM_TServer aServer, Hashtable aRequest) throws Exception
    {
        String m = (String) aRequest.get("M");
        Object p1 = aRequest.get("P1");
        switch (m)
        {
        case "ServerPort":
            return new BG_TUInt16(iListenSocket.getLocalPort());
        case "SetListenerIdentification":
            Listener(aRequest.get("P2")).iIdentification = (String) p1;
            return Boolean.TRUE;
        case "AddFilter":
            Listener(aRequest.get("P2")).iFilters.addElement((Hashtable) p1);
            return Boolean.TRUE;
        case "RemFilter":
            Listener(aRequest.get("P2")).iFilters.removeElement(p1);
            return Boolean.TRUE;
        case "Broadcast":
            Broadcast((Hashtable) p1);
            return Boolean.TRUE;
        default:
            throw Error("EB_ENotImplemented", "EventBroker stand-in: no call " + m);
        }
    }
}
