package com.dorviza.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Stand-in for the SQL Server Browser service, which can't be had here. It answers the SQL
 * Server Resolution Protocol on UDP port 1434 of loopback (setting mssql.browser.port) from the
 * running ST_TMSSQLServer instances: CLNT_BCAST_EX (2) and CLNT_UCAST_EX (3) with every
 * instance, CLNT_UCAST_INST (4 and the instance name) with that instance, or no answer when it
 * is unknown.
 */
public class ST_TSQLBrowser
{
    private static final Logger sLogger = Logger.getLogger(ST_TSQLBrowser.class);

    private final DatagramSocket iSocket;

    public ST_TSQLBrowser() throws IOException
    {
        // Binds loopback only; the SQL Server Browser service listens on UDP 1434 of all
        // interfaces, so only clients on this machine get an answer here.
        iSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("mssql.browser.port", 1434)));
        Thread t = new Thread(this::Serve, "SQL Browser");
        t.setDaemon(true);
        t.start();
    }

    public void Stop()
    {
        iSocket.close();
    }

    private void Serve()
    {
        byte[] buf = new byte[1024];
        while (!iSocket.isClosed())
            try
            {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                iSocket.receive(p);
                if (p.getLength() < 1)
                    continue;
                int type = buf[0];
                String wanted = null;
                // Any other request type gets no answer here, CLNT_UCAST_DAC (15) among them,
                // which the SQL Server Browser service answers with the port of the dedicated
                // admin connection.
                if (type == 4)
                    wanted = new String(buf, 1, p.getLength() - 1, StandardCharsets.US_ASCII).replace("\0", "");
                else if (type != 2 && type != 3)
                    continue;
                StringBuilder answer = new StringBuilder();
                String host = InetAddress.getLocalHost().getHostName().toUpperCase();
                for (ST_TMSSQLServer s : ST_TMSSQLServer.sInstances)
                    if (wanted == null || wanted.equalsIgnoreCase(s.GetInstance()))
                        answer.append("ServerName;").append(host).append(";InstanceName;").append(s.GetInstance()).append(";IsClustered;No;Version;")
                            .append(s.GetVersion()).append(";tcp;").append(s.GetPort()).append(";np;\\\\").append(host).append("\\pipe\\")
                            .append(s.IsDefault() ? "" : "MSSQL$" + s.GetInstance() + "\\").append("sql\\query;;");
                if (answer.length() == 0)
                    continue;
                byte[] text = answer.toString().getBytes(StandardCharsets.US_ASCII);
                byte[] reply = new byte[text.length + 3];
                reply[0] = 5;
                reply[1] = (byte) text.length;
                reply[2] = (byte) (text.length >> 8);
                System.arraycopy(text, 0, reply, 3, text.length);
                iSocket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            }
            catch (IOException e)
            {
                if (!iSocket.isClosed())
                    sLogger.warn("SQL Browser", e);
            }
    }
}
