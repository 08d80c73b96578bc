/*
 * Each accepted connection gets its own daemon thread and spid. Its session reassembles TDS
 * packets into one message, dispatches the message by type, and collects the reply tokens in one
 * buffer, including those the engine writes through the TReply callbacks. It then sends that
 * buffer back in packets of at most 4096 bytes.
 */
package com.dorviza.stubs;

import com.dorviza.server.serveradmin.server.MSSQLTasks;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Stand-in for Microsoft SQL Server, which can't be had here. It listens on loopback and speaks
 * the TDS protocol (7.1) as far as the jTDS driver needs it: pre-login, login with SQL
 * authentication, SQL batches and remote procedure calls, answered with column metadata, rows,
 * messages, errors and done tokens. The statements are run by ST_TMSSQLEngine on the databases it
 * keeps in DATAROOT/MSSQL/&lt;instance&gt;; ST_TSQLBrowser tells the port of each instance.
 * Settings: mssql.port (default 1433; 0 picks a free port), mssql.instance (default MSSQLSERVER),
 * mssql.version (default 15.0.2000.5); the sa password is the one setting mssql.sa.password of
 * MSSQLTasks.getDefaultSAPassword.
 */
public class ST_TMSSQLServer
{
    private static final Logger sLogger = Logger.getLogger(ST_TMSSQLServer.class);

    /** The running instances, for the SQL Browser. */
    static final List<ST_TMSSQLServer> sInstances = new CopyOnWriteArrayList<>();

    private static final int sPacketSize = 4096;
    /**
     * One fixed collation serves the session and every character column, whereas SQL Server
     * reports its configured collation and each column's own collation.
     */
    private static final byte[] sCollation = { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 };

    private final String iInstance;
    private final String iVersion;
    private final String iServerName;
    private final ServerSocket iSocket;
    private final ST_TMSSQLEngine iEngine;
    private int iSpid = 50;

    public ST_TMSSQLServer(File aDataRoot) throws IOException, SQLException
    {
        this(aDataRoot, System.getProperty("mssql.instance", "MSSQLSERVER"), Integer.getInteger("mssql.port", 1433));
    }

    public ST_TMSSQLServer(File aDataRoot, String aInstance, int aPort) throws IOException, SQLException
    {
        iInstance = aInstance;
        iVersion = System.getProperty("mssql.version", "15.0.2000.5");
        String host = InetAddress.getLocalHost().getHostName().toUpperCase(Locale.ROOT);
        iServerName = IsDefault() ? host : host + "\\" + aInstance;
        iEngine = new ST_TMSSQLEngine(new File(aDataRoot, "MSSQL/" + aInstance), iServerName, IsDefault() ? null : aInstance, iVersion,
            MSSQLTasks::getDefaultSAPassword);
        iSocket = new ServerSocket(aPort, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::Accept, "MSSQL " + aInstance);
        t.setDaemon(true);
        t.start();
        sInstances.add(this);
        sLogger.info("MS SQL Server stand-in " + iServerName + " on port " + GetPort());
    }

    public int GetPort()
    {
        return iSocket.getLocalPort();
    }

    public String GetInstance()
    {
        return iInstance;
    }

    String GetVersion()
    {
        return iVersion;
    }

    boolean IsDefault()
    {
        return iInstance.equalsIgnoreCase("MSSQLSERVER");
    }

    public void Stop() throws IOException
    {
        sInstances.remove(this);
        iSocket.close();
        iEngine.Stop();
    }

    private void Accept()
    {
        while (!iSocket.isClosed())
            try
            {
                Socket s = iSocket.accept();
                int spid;
                synchronized (this)
                {
                    spid = ++iSpid;
                }
                Thread t = new Thread(() -> new TSession(s, spid).Serve(), "MSSQL spid" + spid);
                t.setDaemon(true);
                t.start();
            }
            catch (IOException e)
            {
                if (!iSocket.isClosed())
                    sLogger.warn("accept", e);
            }
    }

    /** One client connection: reads its requests and writes the replies as TDS tokens. */
    private class TSession implements ST_TMSSQLEngine.TReply
    {
        private final Socket iClient;
        private final int iId;
        private DataInputStream iIn;
        private OutputStream iOut;
        private ST_TMSSQLEngine.TSession iSession;
        private final ByteArrayOutputStream iReply = new ByteArrayOutputStream();
        private int iLastDone = -1;
        private boolean iInProc;
        private int[] iTypes;
        private final List<Object> iOutputs = new ArrayList<>();

        TSession(Socket aClient, int aId)
        {
            iClient = aClient;
            iId = aId;
        }

        void Serve()
        {
            try (Socket s = iClient)
            {
                iIn = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                iOut = s.getOutputStream();
                for (;;)
                {
                    int[] type = new int[1];
                    byte[] msg = Read(type);
                    if (msg == null)
                        break;
                    Handle(type[0], msg);
                }
            }
            catch (IOException e)
            {
                sLogger.debug("connection closed", e);
            }
            finally
            {
                if (iSession != null)
                    iEngine.Logout(iSession);
            }
        }

        /** Reads the packets of one message; null at the end of the stream. */
        private byte[] Read(int[] aType) throws IOException
        {
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            byte[] head = new byte[8];
            do
            {
                try
                {
                    iIn.readFully(head);
                }
                catch (EOFException e)
                {
                    return null;
                }
                aType[0] = head[0] & 0xFF;
                byte[] body = new byte[((head[2] & 0xFF) << 8 | (head[3] & 0xFF)) - 8];
                iIn.readFully(body);
                msg.write(body);
            }
            while ((head[1] & 1) == 0);
            return msg.toByteArray();
        }

        private void Send(byte[] aData) throws IOException
        {
            int id = 1;
            for (int off = 0; off == 0 || off < aData.length; id++)
            {
                int n = Math.min(sPacketSize - 8, aData.length - off);
                boolean last = off + n >= aData.length;
                byte[] p = new byte[n + 8];
                p[0] = 4;
                p[1] = (byte) (last ? 1 : 0);
                p[2] = (byte) ((n + 8) >> 8);
                p[3] = (byte) (n + 8);
                p[4] = (byte) (iId >> 8);
                p[5] = (byte) iId;
                p[6] = (byte) id;
                System.arraycopy(aData, off, p, 8, n);
                iOut.write(p);
                off += n;
                if (last)
                    break;
            }
            iOut.flush();
        }

        private void Handle(int aType, byte[] aMsg) throws IOException
        {
            iReply.reset();
            iLastDone = -1;
            switch (aType)
            {
                case 0x12:
                    // pre-login: version, no encryption, no instance, no thread id
                    Send(new byte[] { 0, 0, 11, 0, 6, 1, 0, 17, 0, 1, (byte) 0xFF, (byte) Integer.parseInt(iVersion.split("\\.")[0]), 0, 0, 0, 0, 0, 2 });
                    return;
                case 0x10:
                    Login(aMsg);
                    break;
                case 0x01:
                    try
                    {
                        iInProc = false;
                        iEngine.Batch(iSession, new String(aMsg, StandardCharsets.UTF_16LE), null, this);
                    }
                    catch (ST_TMSSQLEngine.TError e)
                    {
                        Error(e, 0xFD);
                    }
                    break;
                case 0x03:
                    Rpc(aMsg);
                    break;
                case 0x06:
                    Done(0xFD, 0x20, 0);
                    break;
                default:
                    Error(new ST_TMSSQLEngine.TError(50000, "TDS message type " + aType + " is not supported."), 0xFD);
            }
            if (iLastDone < 0)
                Done(0xFD, 0, 0);
            byte[] reply = iReply.toByteArray();
            reply[iLastDone + 1] &= ~1;
            Send(reply);
        }

        private void Login(byte[] aMsg) throws IOException
        {
            int version = GetInt(aMsg, 4);
            String user = GetUcs2(aMsg, 40);
            char[] pw = GetUcs2(aMsg, 44).toCharArray();
            for (int i = 0; i < pw.length; i++)
            {
                int lo = (pw[i] & 0xFF) ^ 0xA5;
                int hi = ((pw[i] >> 8) & 0xFF) ^ 0xA5;
                pw[i] = (char) ((((hi << 4) | (hi >> 4)) & 0xFF) << 8 | (((lo << 4) | (lo >> 4)) & 0xFF));
            }
            String database = GetUcs2(aMsg, 68);
            try
            {
                if (user.isEmpty())
                    throw new ST_TMSSQLEngine.TError(18452, 14, "Login failed. The login is from an untrusted domain and cannot be used with Windows authentication.");
                iSession = iEngine.Login(user, new String(pw), database, iId);
            }
            catch (ST_TMSSQLEngine.TError e)
            {
                Error(e, 0xFD);
                return;
            }
            Database(iSession.iDatabase, "master");
            Token(0xE3);
            byte[] env = { 7, 5, sCollation[0], sCollation[1], sCollation[2], sCollation[3], sCollation[4], 0 };
            Short(env.length);
            iReply.write(env);
            // The packet size the client asks for in its login is ignored and 4096 is reported.
            // SQL Server normally grants the client's requested size within its configured limits.
            EnvString(4, String.valueOf(sPacketSize), String.valueOf(sPacketSize));
            String prog = "Microsoft SQL Server";
            String[] v = iVersion.split("\\.");
            int build = Integer.parseInt(v[2]);
            Token(0xAD);
            Short(1 + 4 + 1 + prog.length() * 2 + 4);
            iReply.write(1);
            iReply.write(new byte[] { (byte) (version >> 24), (byte) (version >> 16), (byte) (version >> 8), (byte) version });
            BVarchar(prog);
            iReply.write(new byte[] { (byte) Integer.parseInt(v[0]), (byte) Integer.parseInt(v[1]), (byte) (build >> 8), (byte) build });
            Done(0xFD, 0, 0);
        }

        /** Remote procedure calls: sp_prepare, sp_execute and the procedures of the engine. */
        private void Rpc(byte[] aMsg)
        {
            int[] pos = { 0 };
            while (pos[0] < aMsg.length)
            {
                String proc;
                int len = GetShort(aMsg, pos);
                if (len == 0xFFFF)
                {
                    String[] ids = { null, "sp_cursor", "sp_cursoropen", "sp_cursorprepare", "sp_cursorexecute", "sp_cursorprepexec", "sp_cursorunprepare",
                        "sp_cursorfetch", "sp_cursoroption", "sp_cursorclose", "sp_executesql", "sp_prepare", "sp_execute", "sp_prepexec", "sp_prepexecrpc",
                        "sp_unprepare" };
                    proc = ids[GetShort(aMsg, pos)];
                }
                else
                {
                    proc = new String(aMsg, pos[0], len * 2, StandardCharsets.UTF_16LE);
                    pos[0] += len * 2;
                }
                GetShort(aMsg, pos);
                List<Object> args = new ArrayList<>();
                while (pos[0] < aMsg.length && (aMsg[pos[0]] & 0xFF) != 0x80 && (aMsg[pos[0]] & 0xFF) != 0xFF)
                {
                    pos[0] += 1 + (aMsg[pos[0]] & 0xFF) * 2;
                    pos[0]++;
                    args.add(Param(aMsg, pos));
                }
                if (pos[0] < aMsg.length)
                    pos[0]++;
                iOutputs.clear();
                iInProc = true;
                try
                {
                    int status = iEngine.Call(iSession, proc, args, this);
                    // Each output value goes back as an unnamed INTEGER return value, whatever its
                    // real type. SQL Server returns each output parameter under its own name and
                    // type.
                    Token(0x79);
                    Int(status);
                    for (Object o : iOutputs)
                    {
                        Token(0xAC);
                        Short(0);
                        BVarchar("");
                        iReply.write(1);
                        Short(0);
                        Short(0);
                        Type(Types.INTEGER);
                        Value(Types.INTEGER, o);
                    }
                    Done(0xFE, pos[0] < aMsg.length ? 1 : 0, 0);
                }
                catch (ST_TMSSQLEngine.TError e)
                {
                    Error(e, 0xFE);
                    break;
                }
            }
        }

        /** The value of one RPC parameter, after its name and status. */
        private Object Param(byte[] m, int[] p)
        {
            int type = m[p[0]++] & 0xFF;
            switch (type)
            {
                case 0x26:
                case 0x68:
                case 0x6D:
                case 0x6F:
                    p[0]++;
                    int n = m[p[0]++] & 0xFF;
                    long v = 0;
                    for (int i = n - 1; i >= 0; i--)
                        v = (v << 8) | (m[p[0] + i] & 0xFF);
                    p[0] += n;
                    if (n == 0)
                        return null;
                    if (type == 0x68)
                        return v != 0;
                    if (type == 0x6D)
                        return (n == 4) ? (double) Float.intBitsToFloat((int) v) : Double.longBitsToDouble(v);
                    if (type == 0x6F)
                        return DateTime((int) (v & 0xFFFFFFFFL), (int) (v >>> 32), n);
                    return (n == 8) ? (Object) v : (Object) (int) v;
                case 0xE7:
                case 0xEF:
                case 0xA7:
                case 0xAF:
                    p[0] += 2 + 5;
                    n = GetShort(m, p);
                    if (n == 0xFFFF)
                        return null;
                    p[0] += n;
                    return new String(m, p[0] - n, n, type >= 0xE7 ? StandardCharsets.UTF_16LE : Charset.forName("windows-1252"));
                case 0x63:
                case 0x23:
                    p[0] += 4 + 5;
                    n = GetInt(m, p[0]);
                    p[0] += 4;
                    if (n < 0)
                        return null;
                    p[0] += n;
                    return new String(m, p[0] - n, n, type == 0x63 ? StandardCharsets.UTF_16LE : Charset.forName("windows-1252"));
                case 0xA5:
                case 0xAD:
                    p[0] += 2;
                    n = GetShort(m, p);
                    if (n == 0xFFFF)
                        return null;
                    p[0] += n;
                    return java.util.Arrays.copyOfRange(m, p[0] - n, p[0]);
                default:
                    throw new IllegalArgumentException("RPC parameter type 0x" + Integer.toHexString(type));
            }
        }

        // ------------------------------------------------------------ replies of the engine

        public void Columns(String[] aNames, int[] aTypes)
        {
            iTypes = aTypes;
            Token(0x81);
            Short(aNames.length);
            for (int i = 0; i < aNames.length; i++)
            {
                Short(0);
                Short(1);
                Type(aTypes[i]);
                BVarchar(aNames[i]);
            }
        }

        public void Row(Object[] aValues)
        {
            Token(0xD1);
            for (int i = 0; i < aValues.length; i++)
                Value(iTypes[i], aValues[i]);
        }

        public void Done(long aCount)
        {
            Done(iInProc ? 0xFF : 0xFD, 1 | (aCount >= 0 ? 0x10 : 0), (int) Math.max(0, aCount));
        }

        public void Info(int aNumber, String aText)
        {
            Message(0xAB, aNumber, 10, aText);
        }

        public void Database(String aNew, String aOld)
        {
            EnvString(1, aNew, aOld);
        }

        public void Output(Object aValue)
        {
            iOutputs.add(aValue);
        }

        private void Error(ST_TMSSQLEngine.TError e, int aDone)
        {
            Message(0xAA, e.iNumber, e.iSeverity, e.getMessage());
            for (ST_TMSSQLEngine.TError more : e.iMore)
                Message(0xAA, more.iNumber, more.iSeverity, more.getMessage());
            Done(aDone, 2, 0);
        }

        // ------------------------------------------------------------ token encoding

        private void Token(int aToken)
        {
            iReply.write(aToken);
        }

        private void Short(int aValue)
        {
            iReply.write(aValue);
            iReply.write(aValue >> 8);
        }

        private void Int(int aValue)
        {
            Short(aValue);
            Short(aValue >> 16);
        }

        private void Ucs2(String aText)
        {
            iReply.writeBytes(aText.getBytes(StandardCharsets.UTF_16LE));
        }

        private void BVarchar(String aText)
        {
            iReply.write(aText.length());
            Ucs2(aText);
        }

        private void Done(int aToken, int aStatus, int aCount)
        {
            Token(aToken);
            iLastDone = iReply.size() - 1;
            Short(aStatus);
            Short(0);
            Int(aCount);
        }

        private void EnvString(int aType, String aNew, String aOld)
        {
            Token(0xE3);
            Short(1 + 1 + aNew.length() * 2 + 1 + aOld.length() * 2);
            iReply.write(aType);
            BVarchar(aNew);
            BVarchar(aOld);
        }

        private void Message(int aToken, int aNumber, int aSeverity, String aText)
        {
            Token(aToken);
            Short(4 + 1 + 1 + 2 + aText.length() * 2 + 1 + iServerName.length() * 2 + 1 + 2);
            Int(aNumber);
            iReply.write(1);
            iReply.write(aSeverity);
            Short(aText.length());
            Ucs2(aText);
            BVarchar(iServerName);
            // The procedure name here is always empty and the line number always 1. SQL Server
            // reports the procedure and the line where the message arose.
            iReply.write(0);
            Short(1);
        }

        private void Type(int aType)
        {
            switch (aType)
            {
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                case Types.BIGINT:
                    Token(0x26);
                    iReply.write(Width(aType));
                    break;
                case Types.BIT:
                case Types.BOOLEAN:
                    Token(0x68);
                    iReply.write(1);
                    break;
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                // Decimal and numeric columns travel as 8-byte floats, so precision and scale are
                // lost. SQL Server sends them as decimal values with their precision and scale.
                case Types.DECIMAL:
                case Types.NUMERIC:
                    Token(0x6D);
                    iReply.write(8);
                    break;
                case Types.TIMESTAMP:
                case Types.DATE:
                case Types.TIME:
                    Token(0x6F);
                    iReply.write(8);
                    break;
                default:
                    Token(0xE7);
                    Short(8000);
                    // Every column type not matched above is declared as nvarchar of 8000 bytes.
                    // This includes byte arrays, which are sent as text with one character per
                    // byte, where SQL Server would send them as varbinary.
                    iReply.writeBytes(sCollation);
            }
        }

        private int Width(int aType)
        {
            return aType == Types.BIGINT ? 8 : aType == Types.SMALLINT ? 2 : aType == Types.TINYINT ? 1 : 4;
        }

        private void Value(int aType, Object aValue)
        {
            switch (aType)
            {
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                case Types.BIGINT:
                    int w = Width(aType);
                    iReply.write(aValue == null ? 0 : w);
                    long v = (aValue == null) ? 0 : ((Number) aValue).longValue();
                    for (int i = 0; aValue != null && i < w; i++)
                        iReply.write((int) (v >> (8 * i)));
                    break;
                case Types.BIT:
                case Types.BOOLEAN:
                    iReply.write(aValue == null ? 0 : 1);
                    if (aValue != null)
                        iReply.write(Boolean.TRUE.equals(aValue) || (aValue instanceof Number && ((Number) aValue).intValue() != 0) ? 1 : 0);
                    break;
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                case Types.DECIMAL:
                case Types.NUMERIC:
                    iReply.write(aValue == null ? 0 : 8);
                    if (aValue != null)
                    {
                        long bits = Double.doubleToLongBits(aValue instanceof BigDecimal ? ((BigDecimal) aValue).doubleValue() : ((Number) aValue).doubleValue());
                        Int((int) bits);
                        Int((int) (bits >>> 32));
                    }
                    break;
                case Types.TIMESTAMP:
                case Types.DATE:
                case Types.TIME:
                    iReply.write(aValue == null ? 0 : 8);
                    if (aValue != null)
                    {
                        Calendar c = Calendar.getInstance();
                        c.setTime((java.util.Date) aValue);
                        Calendar base = Calendar.getInstance();
                        base.clear();
                        base.set(1900, Calendar.JANUARY, 1);
                        Calendar day = (Calendar) c.clone();
                        day.set(Calendar.HOUR_OF_DAY, 0);
                        day.set(Calendar.MINUTE, 0);
                        day.set(Calendar.SECOND, 0);
                        day.set(Calendar.MILLISECOND, 0);
                        long ms = c.getTimeInMillis() - day.getTimeInMillis();
                        Int((int) Math.round((day.getTimeInMillis() - base.getTimeInMillis()) / 86400000.0));
                        Int((int) (ms * 300 / 1000));
                    }
                    break;
                default:
                    if (aValue == null)
                        Short(0xFFFF);
                    else
                    {
                        String s = (aValue instanceof byte[]) ? new String((byte[]) aValue, StandardCharsets.ISO_8859_1) : aValue.toString();
                        Short(s.length() * 2);
                        Ucs2(s);
                    }
            }
        }
    }

    // ---------------------------------------------------------------- decoding helpers

    private static Timestamp DateTime(int aDays, int aTicks, int aWidth)
    {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(1900, Calendar.JANUARY, 1);
        if (aWidth == 4)
        {
            c.add(Calendar.DATE, aDays & 0xFFFF);
            c.add(Calendar.MINUTE, aDays >>> 16);
        }
        else
        {
            c.add(Calendar.DATE, aDays);
            c.add(Calendar.MILLISECOND, (int) Math.round(aTicks * 1000.0 / 300));
        }
        return new Timestamp(c.getTimeInMillis());
    }

    private static int GetShort(byte[] m, int[] p)
    {
        int v = (m[p[0]] & 0xFF) | (m[p[0] + 1] & 0xFF) << 8;
        p[0] += 2;
        return v;
    }

    private static int GetInt(byte[] m, int aAt)
    {
        return (m[aAt] & 0xFF) | (m[aAt + 1] & 0xFF) << 8 | (m[aAt + 2] & 0xFF) << 16 | (m[aAt + 3] & 0xFF) << 24;
    }

    /** A string of the login packet whose offset and length are at aAt. */
    private static String GetUcs2(byte[] m, int aAt)
    {
        int off = (m[aAt] & 0xFF) | (m[aAt + 1] & 0xFF) << 8;
        int len = (m[aAt + 2] & 0xFF) | (m[aAt + 3] & 0xFF) << 8;
        return new String(m, off, len * 2, StandardCharsets.UTF_16LE);
    }
}
