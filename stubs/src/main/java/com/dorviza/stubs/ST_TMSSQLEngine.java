package com.dorviza.stubs;

import com.dorviza.stubs.ST_TTSQL.TCursor;
import com.dorviza.stubs.ST_TTSQL.TToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Part of the stand-in for Microsoft SQL Server (ST_TMSSQLServer): the server's state and the
 * statements it runs. Each database is an Apache Derby database: its data file (.mdf) is the
 * Derby database folder, which also holds the database's own catalogue (files, users, role
 * members, options) in the schema MSSYS; its log file (.ldf) names the database and the log's
 * logical name. The server's catalogue (databases, logins, configuration) is kept in the same way
 * in the database master (DATA/master.mdf of the instance folder); ##tables live in an in-memory
 * Derby database. BACKUP writes a Derby online backup with a header into a zip file that RESTORE
 * reads back. Statements on table data are handed to Derby; the statements that administer the
 * server are run here. The error log is Log/ERRORLOG.
 */
class ST_TMSSQLEngine
{
    private static final Logger sLogger = Logger.getLogger(ST_TMSSQLEngine.class);

    private static final String sCollation = "SQL_Latin1_General_CP1_CI_AS";
    private static final String sFailed = "CREATE DATABASE failed. Some file names listed could not be created. Check related errors.";

    /** The configuration options: name, minimum, maximum, default, advanced. */
    private static final Object[][] sOptions = {
        { "show advanced options", 0, 1, 0, 0 },
        { "max server memory (MB)", 128, Integer.MAX_VALUE, Integer.MAX_VALUE, 1 },
        { "min server memory (MB)", 0, Integer.MAX_VALUE, 0, 1 },
        { "xp_cmdshell", 0, 1, 0, 1 } };

    /** The fixed database roles and their descriptions. */
    private static final String[][] sRoles = {
        { "db_owner", "DB Owners" }, { "db_accessadmin", "DB Access Administrators" },
        { "db_securityadmin", "DB Security Administrators" }, { "db_ddladmin", "DB DDL Administrators" },
        { "db_backupoperator", "DB Backup Operator" }, { "db_datareader", "DB Data Reader" },
        { "db_datawriter", "DB Data Writer" }, { "db_denydatareader", "DB Deny Data Reader" },
        { "db_denydatawriter", "DB Deny Data Writer" } };

    /** A T-SQL error: its number, severity and text, and the errors SQL Server sends after it. */
    static class TError extends Exception
    {
        final int iNumber;
        final int iSeverity;
        final List<TError> iMore = new ArrayList<>();

        TError(int aNumber, String aText)
        {
            this(aNumber, 16, aText);
        }

        TError(int aNumber, int aSeverity, String aText)
        {
            super(aText);
            iNumber = aNumber;
            iSeverity = aSeverity;
        }

        TError Then(int aNumber, String aText)
        {
            iMore.add(new TError(aNumber, aText));
            return this;
        }
    }

    /** What a statement hands back; the server writes it as TDS tokens. */
    interface TReply
    {
        /** Starts a result set; the types are those of java.sql.Types. */
        void Columns(String[] aNames, int[] aTypes);

        void Row(Object[] aValues);

        /** Ends a statement; aCount is its row count, or -1. */
        void Done(long aCount);

        void Info(int aNumber, String aText);

        void Database(String aNew, String aOld);

        /** The value of an output parameter of the procedure called. */
        void Output(Object aValue);
    }

    /** One connection: its login, current database and prepared statements. */
    static class TSession
    {
        final String iLogin;
        final String iSid;
        final int iSpid;
        String iDatabase;
        final Map<Integer, String[]> iPrepared = new HashMap<>();

        TSession(String aLogin, String aSid, int aSpid)
        {
            iLogin = aLogin;
            iSid = aSid;
            iSpid = aSpid;
        }
    }

    private static class TDatabase
    {
        final String iName;
        final File iFile;
        final Connection iConn;
        TSession iSingle;

        TDatabase(String aName, File aFile, Connection aConn)
        {
            iName = aName;
            iFile = aFile;
            iConn = aConn;
        }
    }

    /** Keeps the rows a statement hands back (INSERT ... EXECUTE). */
    private static class TCollect implements TReply
    {
        final List<Object[]> iRows = new ArrayList<>();

        public void Columns(String[] aNames, int[] aTypes) {}
        public void Row(Object[] aValues) { iRows.add(aValues); }
        public void Done(long aCount) {}
        public void Info(int aNumber, String aText) {}
        public void Database(String aNew, String aOld) {}
        public void Output(Object aValue) {}
    }

    private final File iData;
    private final File iErrorLog;
    private final String iServerName;
    private final String iInstance;
    private final String iVersion;
    private final Supplier<String> iSAPassword;
    private final TDatabase iMaster;
    private final TDatabase iTempDb;
    private final String iTempUrl;
    private final Map<String, TDatabase> iOpen = new HashMap<>();
    private final List<TSession> iSessions = new ArrayList<>();
    private int iNextHandle;

    /**
     * Opens the instance kept in aRoot, making its master database on first use. The sa login's
     * password is the one aSAPassword gives at the time of login (none when null).
     */
    ST_TMSSQLEngine(File aRoot, String aServerName, String aInstance, String aVersion, Supplier<String> aSAPassword) throws SQLException, IOException
    {
        iSAPassword = aSAPassword;
        iData = new File(aRoot, "DATA");
        iErrorLog = new File(aRoot, "Log/ERRORLOG");
        iServerName = aServerName;
        iInstance = aInstance;
        iVersion = aVersion;
        iData.mkdirs();
        iErrorLog.getParentFile().mkdirs();
        File master = new File(iData, "master.mdf");
        boolean fresh = !master.exists();
        Connection c = Open(master, fresh);
        if (fresh)
        {
            Catalog(c, "master", "01");
            Update(c, "CREATE TABLE MSSYS.SYSDATABASES (NAME VARCHAR(128), DBID SMALLINT, CRDATE TIMESTAMP, FILENAME VARCHAR(1024), "
                + "STATUS VARCHAR(20), USERACCESS VARCHAR(20), CMPTLEVEL SMALLINT)");
            Update(c, "CREATE TABLE MSSYS.SYSLOGINS (NAME VARCHAR(128), SID VARCHAR(64), PASSWORD VARCHAR(128), DBNAME VARCHAR(128), CREATEDATE TIMESTAMP)");
            Update(c, "CREATE TABLE MSSYS.SYSCONFIGURES (NAME VARCHAR(128), MINIMUM INT, MAXIMUM INT, CONFIG_VALUE INT, RUN_VALUE INT, ADVANCED SMALLINT)");
            for (Object[] o : sOptions)
                Update(c, "INSERT INTO MSSYS.SYSCONFIGURES VALUES (?, ?, ?, ?, ?, ?)", o[0], o[1], o[2], o[3], o[3], o[4]);
            Files(c, new String[] { "master", "mastlog" }, new int[] { 4, 1 }, new int[] { 10, 10 }, master, new File(iData, "mastlog.ldf"));
            WriteLog(new File(iData, "mastlog.ldf"), "master", "mastlog");
            Update(c, "INSERT INTO MSSYS.SYSDATABASES VALUES ('master', 1, ?, ?, 'ONLINE', 'MULTI_USER', 150)", Now(), master.getPath());
            Update(c, "INSERT INTO MSSYS.SYSDATABASES VALUES ('tempdb', 2, ?, 'memory', 'ONLINE', 'MULTI_USER', 150)", Now());
            Update(c, "INSERT INTO MSSYS.SYSLOGINS VALUES ('sa', '01', NULL, 'master', ?)", Now());
        }
        iMaster = new TDatabase("master", master, c);
        iTempUrl = "jdbc:derby:memory:tempdb" + System.identityHashCode(this);
        iTempDb = new TDatabase("tempdb", null, DriverManager.getConnection(iTempUrl + ";create=true", "dbo", "dbo"));
        Log(null, "SQL Server " + iVersion + " (stand-in) is starting; data in " + iData);
    }

    synchronized void Stop()
    {
        for (TDatabase db : new ArrayList<>(iOpen.values()))
            Close(db.iName);
        try
        {
            iMaster.iConn.close();
            iTempDb.iConn.close();
        }
        catch (SQLException e)
        {
            sLogger.warn("closing master", e);
        }
        Shutdown(iMaster.iFile.getPath());
        Shutdown("memory:" + iTempUrl.substring(iTempUrl.lastIndexOf(':') + 1) + ";drop=true");
        Log(null, "SQL Server is terminating.");
    }

    // ---------------------------------------------------------------- sessions

    synchronized TSession Login(String aUser, String aPassword, String aDatabase, int aSpid) throws TError
    {
        try
        {
            Object[] l = First(Rows(iMaster.iConn, "SELECT NAME, SID, PASSWORD, DBNAME FROM MSSYS.SYSLOGINS WHERE UPPER(NAME) = ?", Upper(aUser)));
            if (l != null && "sa".equals(l[0]))
                l[2] = Hash(iSAPassword.get());
            if (l == null || l[2] == null || !l[2].equals(Hash(aPassword)))
            {
                Log(null, "Login failed for user '" + aUser + "'. Reason: " + (l == null ? "Could not find a login matching the name provided."
                    : "Password did not match that for the login provided.") + " [CLIENT: <local machine>]");
                throw new TError(18456, 14, "Login failed for user '" + aUser + "'.");
            }
            TSession s = new TSession((String) l[0], (String) l[1], aSpid);
            String name = (aDatabase == null || aDatabase.isEmpty()) ? (String) l[3] : aDatabase;
            TDatabase db = Find(name);
            if (db == null)
                throw new TError(4060, 11, "Cannot open database \"" + name + "\" requested by the login. The login failed.");
            s.iDatabase = db.iName;
            iSessions.add(s);
            return s;
        }
        catch (SQLException e)
        {
            throw Map(e);
        }
    }

    synchronized void Logout(TSession aSession)
    {
        iSessions.remove(aSession);
        for (TDatabase db : iOpen.values())
            if (db.iSingle == aSession)
                db.iSingle = null;
    }

    /** Runs a batch; aVars holds the values of the variables it uses (may be null). */
    synchronized void Batch(TSession aSession, String aSql, Map<String, Object> aVars, TReply aReply) throws TError
    {
        for (List<TToken> st : ST_TTSQL.Statements(aSql))
            try
            {
                Statement(aSession, st, aVars, aReply);
            }
            catch (SQLException e)
            {
                throw Map(e);
            }
            catch (IOException e)
            {
                throw new TError(50000, e.toString());
            }
    }

    /** Runs a stored procedure; gives its return status. */
    synchronized int Call(TSession aSession, String aProc, List<Object> aArgs, TReply aReply) throws TError
    {
        try
        {
            return Proc(aSession, aProc, aArgs, aReply);
        }
        catch (SQLException e)
        {
            throw Map(e);
        }
        catch (IOException e)
        {
            throw new TError(50000, e.toString());
        }
    }

    // ---------------------------------------------------------------- statements

    private void Statement(TSession s, List<TToken> aT, Map<String, Object> aVars, TReply r) throws TError, SQLException, IOException
    {
        // Statements are chosen by their first words. SET, DECLARE and PRINT only end with a done
        // here, so no session option changes, DECLARE makes no variable and PRINT sends no
        // message, whereas SQL Server acts on each of them.
        TCursor c = new TCursor(aT);
        if (c.Accept("USE"))
        {
            String name = c.Name();
            TDatabase db = Find(name);
            if (db == null)
                throw new TError(911, "Database '" + name + "' does not exist. Make sure that the name is entered correctly.");
            if (db.iSingle != null && db.iSingle != s)
                throw new TError(924, 14, "Database '" + db.iName + "' is already open and can only have one user at a time.");
            String old = s.iDatabase;
            s.iDatabase = db.iName;
            r.Database(db.iName, old);
            r.Done(-1);
        }
        else if (c.Is("SET") || c.Is("DECLARE") || c.Is("PRINT"))
            r.Done(-1);
        else if (c.Is("SELECT") && !HasFrom(aT))
            Select(s, c, aVars, r);
        else if (c.Is("CREATE") && c.Peek(1) != null && c.Peek(1).Is("DATABASE"))
        {
            c.iPos += 2;
            CreateDatabase(s, c, aVars, r);
        }
        else if (c.Is("CREATE") && c.Peek(1) != null && c.Peek(1).Is("LOGIN"))
        {
            c.iPos += 2;
            String name = c.Name();
            c.Expect("WITH");
            c.Expect("PASSWORD");
            c.ExpectSym("=");
            Object pw = Value(s, c, aVars);
            // The options after PASSWORD are read and dropped, so DEFAULT_DATABASE, CHECK_POLICY
            // and the rest have no effect. Every new login gets master as its database, whereas
            // SQL Server applies these options.
            while (c.AcceptSym(","))
            {
                c.Next();
                c.ExpectSym("=");
                c.Next();
            }
            if (First(Rows(iMaster.iConn, "SELECT NAME FROM MSSYS.SYSLOGINS WHERE UPPER(NAME) = ?", Upper(name))) != null)
                throw new TError(15025, "The server principal '" + name + "' already exists.");
            byte[] sid = new byte[16];
            new SecureRandom().nextBytes(sid);
            Update(iMaster.iConn, "INSERT INTO MSSYS.SYSLOGINS VALUES (?, ?, ?, 'master', ?)", name, String.format("%032X", new BigInteger(1, sid)),
                Hash(pw == null ? null : pw.toString()), Now());
            r.Done(-1);
        }
        else if (c.Is("DROP") && c.Peek(1) != null && c.Peek(1).Is("DATABASE"))
        {
            c.iPos += 2;
            do
                Drop(s, c.Name());
            while (c.AcceptSym(","));
            r.Done(-1);
        }
        else if (c.Accept("ALTER"))
        {
            c.Expect("DATABASE");
            Alter(s, c, r);
        }
        else if (c.Accept("BACKUP"))
        {
            c.Expect("DATABASE");
            String name = c.Peek(0) != null && c.Peek(0).iType == ST_TTSQL.VAR ? String.valueOf(Value(s, c, aVars)) : c.Name();
            c.Expect("TO");
            c.Expect("DISK");
            c.ExpectSym("=");
            File file = new File(String.valueOf(Value(s, c, aVars)));
            int stats = 0;
            // Only STATS takes effect here. The other WITH options (INIT, FORMAT, COMPRESSION,
            // COPY_ONLY and so on) are parsed and ignored.
            if (c.Accept("WITH"))
                do
                    if (c.Accept("STATS"))
                        stats = c.AcceptSym("=") ? Integer.parseInt(c.Next().iText) : 10;
                    else if (c.Next() != null && c.AcceptSym("="))
                        Value(s, c, aVars);
                while (c.AcceptSym(","));
            Backup(s, name, file, stats, r);
        }
        else if (c.Accept("RESTORE"))
            Restore(s, c, aVars, r);
        else if (c.Accept("DBCC"))
            Dbcc(s, c, aVars, r);
        else if (c.Accept("RECONFIGURE"))
        {
            Update(iMaster.iConn, "UPDATE MSSYS.SYSCONFIGURES SET RUN_VALUE = CONFIG_VALUE");
            r.Done(-1);
        }
        else if (c.Is("EXEC") || c.Is("EXECUTE"))
        {
            Exec(s, c, aVars, r);
            r.Done(-1);
        }
        else if (c.Accept("INSERT"))
        {
            c.Accept("INTO");
            int from = c.iPos;
            c.Name();
            int to = c.iPos;
            if (!c.Is("EXEC") && !c.Is("EXECUTE"))
            {
                Derby(s, aT, aVars, r);
                return;
            }
            TCollect rows = new TCollect();
            Exec(s, c, aVars, rows);
            ST_TTSQL.TDerby d = ST_TTSQL.Derby(aT.subList(from, to));
            Connection db = d.iTemp ? iTempDb.iConn : Db(s, d.iDatabase).iConn;
            for (Object[] row : rows.iRows)
            {
                StringBuilder q = new StringBuilder("INSERT INTO ").append(d.iSql).append(" VALUES (");
                for (int i = 0; i < row.length; i++)
                    q.append(i == 0 ? "?" : ", ?");
                Update(db, q.append(')').toString(), row);
            }
            r.Done(rows.iRows.size());
        }
        else
            Derby(s, aT, aVars, r);
    }

    private static boolean HasFrom(List<TToken> aT)
    {
        int depth = 0;
        for (TToken t : aT)
        {
            if (t.IsSym("("))
                depth++;
            else if (t.IsSym(")"))
                depth--;
            else if (depth == 0 && t.Is("FROM"))
                return true;
        }
        return false;
    }

    /** A SELECT of values, without FROM: one row. */
    private void Select(TSession s, TCursor c, Map<String, Object> aVars, TReply r) throws TError, SQLException
    {
        c.Expect("SELECT");
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        do
        {
            values.add(Value(s, c, aVars));
            String name = "";
            if (c.Accept("AS") || (!c.AtEnd() && !c.IsSym(",") && c.Peek(0).iType != ST_TTSQL.SYM))
                name = c.Next().iText;
            names.add(name);
        }
        while (c.AcceptSym(","));
        // Each item is a single value as Value reads it. So in SELECT 1 + 1 the cursor stops at
        // the plus sign and this gives a syntax error, where SQL Server would compute the sum.
        if (!c.AtEnd())
            throw c.Syntax();
        int[] types = new int[values.size()];
        for (int i = 0; i < types.length; i++)
            types[i] = TypeOf(values.get(i));
        r.Columns(names.toArray(new String[0]), types);
        r.Row(values.toArray());
        r.Done(1);
    }

    private static int TypeOf(Object aValue)
    {
        if (aValue instanceof Integer)
            return Types.INTEGER;
        if (aValue instanceof Short)
            return Types.SMALLINT;
        if (aValue instanceof Byte)
            return Types.TINYINT;
        if (aValue instanceof Long)
            return Types.BIGINT;
        if (aValue instanceof Timestamp)
            return Types.TIMESTAMP;
        return Types.NVARCHAR;
    }

    /** One value: a literal, a variable, a function or a bare word (as EXEC takes it). */
    private Object Value(TSession s, TCursor c, Map<String, Object> aVars) throws TError, SQLException
    {
        TToken t = c.Next();
        switch (t.iType)
        {
            case ST_TTSQL.STRING:
                return t.iText;
            case ST_TTSQL.NUMBER:
                return Number(t.iText);
            case ST_TTSQL.VAR:
                return Variable(s, t.iText, aVars);
            case ST_TTSQL.SYM:
                if (t.IsSym("-") && c.Peek(0) != null && c.Peek(0).iType == ST_TTSQL.NUMBER)
                    return Number("-" + c.Next().iText);
                if (t.IsSym("("))
                {
                    Object v = Value(s, c, aVars);
                    c.ExpectSym(")");
                    return v;
                }
                throw TCursor.Syntax(t);
            default:
                if (t.Is("NULL"))
                    return null;
                if (!c.AcceptSym("("))
                    return t.iText;
                String fn = t.iText.toUpperCase(Locale.ROOT);
                Object v;
                switch (fn)
                {
                    case "SERVERPROPERTY":
                        v = ServerProperty(String.valueOf(Value(s, c, aVars)));
                        break;
                    case "DATABASEPROPERTYEX":
                        Object db = Value(s, c, aVars);
                        c.ExpectSym(",");
                        v = DatabaseProperty(String.valueOf(db), String.valueOf(Value(s, c, aVars)));
                        break;
                    // DB_NAME takes no argument here. DB_NAME(5) leaves the 5 before the closing
                    // parenthesis and gives a syntax error, whereas SQL Server returns the name of
                    // the database with that id.
                    case "DB_NAME":
                        v = s.iDatabase;
                        break;
                    case "CONVERT":
                        String type = c.Next().iText;
                        // The length or precision after the type, as in nvarchar(5), is skipped,
                        // so no value is cut to it. SQL Server truncates CONVERT(nvarchar(5),
                        // 'abcdefgh') to 'abcde'.
                        if (c.AcceptSym("("))
                            while (!c.AcceptSym(")"))
                                c.Next();
                        c.ExpectSym(",");
                        v = Convert(Value(s, c, aVars), type);
                        // The style argument of CONVERT is read and ignored, so date and number
                        // styles have no effect here, unlike SQL Server.
                        if (c.AcceptSym(","))
                            Value(s, c, aVars);
                        break;
                    case "CAST":
                        v = Value(s, c, aVars);
                        c.Expect("AS");
                        v = Convert(v, c.Next().iText);
                        if (c.AcceptSym("("))
                            while (!c.AcceptSym(")"))
                                c.Next();
                        break;
                    default:
                        throw new TError(195, 15, "'" + t.iText + "' is not a recognized built-in function name.");
                }
                c.ExpectSym(")");
                return v;
        }
    }

    private static Object Number(String aText) throws TError
    {
        try
        {
            if (aText.contains(".") || aText.contains("e") || aText.contains("E"))
                return Double.valueOf(aText);
            long l = Long.parseLong(aText);
            return (l == (int) l) ? (Object) (int) l : (Object) l;
        }
        catch (NumberFormatException e)
        {
            throw TCursor.Syntax(new TToken(ST_TTSQL.NUMBER, aText, false));
        }
    }

    private static Object Convert(Object aValue, String aType)
    {
        if (aValue == null)
            return null;
        switch (aType.toLowerCase(Locale.ROOT))
        {
            case "int":
                return Integer.valueOf(aValue.toString().trim());
            case "smallint":
                return Short.valueOf(aValue.toString().trim());
            case "bigint":
                return Long.valueOf(aValue.toString().trim());
            case "varchar":
            case "nvarchar":
            case "char":
            case "nchar":
            case "sysname":
            case "sql_variant":
                return aValue.toString();
            // Types not listed come back unchanged. CONVERT(datetime, ...) or CAST(x AS
            // decimal(10,2)) keeps the value as it was, where SQL Server would convert it.
            default:
                return aValue;
        }
    }

    private Object Variable(TSession s, String aName, Map<String, Object> aVars) throws TError
    {
        switch (aName.toUpperCase(Locale.ROOT))
        {
            case "@@VERSION":
                return "Microsoft SQL Server - " + iVersion + " (stand-in)\n\ton " + System.getProperty("os.name") + " " + System.getProperty("os.version");
            case "@@MAX_PRECISION":
                return (byte) 38;
            case "@@SERVERNAME":
                return iServerName;
            case "@@SPID":
                return (short) s.iSpid;
            // Always 0 here, whereas SQL Server gives the number of transactions the connection
            // has open.
            case "@@TRANCOUNT":
                return 0;
            default:
                if (aVars != null && aVars.containsKey(aName))
                    return aVars.get(aName);
                throw new TError(137, 15, "Must declare the scalar variable \"" + aName + "\".");
        }
    }

    private Object ServerProperty(String aName)
    {
        switch (aName.toLowerCase(Locale.ROOT))
        {
            case "productversion":
                return iVersion;
            case "servername":
                return iServerName;
            case "machinename":
                return iServerName.split("\\\\")[0];
            case "instancename":
                return iInstance;
            // Fixed at 0, whereas SQL Server reports 1 when the instance accepts Windows logins
            // only.
            case "isintegratedsecurityonly":
                return 0;
            case "collation":
                return sCollation;
            default:
                return null;
        }
    }

    private Object DatabaseProperty(String aDb, String aProperty) throws SQLException
    {
        Object[] row = DbRow(aDb);
        if (row == null)
            return null;
        switch (aProperty.toLowerCase(Locale.ROOT))
        {
            case "status":
                return row[2];
            case "useraccess":
                return row[3];
            // Always READ_WRITE here, even for a database SQL Server would report as READ_ONLY.
            // ALTER DATABASE in this code has no READ_ONLY option.
            case "updateability":
                return "READ_WRITE";
            default:
                TDatabase db = iOpen.get(Key((String) row[0]));
                if (db == null && !"SUSPECT".equals(row[2]))
                    try
                    {
                        db = Db(null, (String) row[0]);
                    }
                    catch (TError e)
                    {
                        return null;
                    }
                return (db == null || db.iFile == null) ? null : Prop(db.iConn, aProperty);
        }
    }

    private void Exec(TSession s, TCursor c, Map<String, Object> aVars, TReply r) throws TError, SQLException, IOException
    {
        c.Next();
        if (c.AcceptSym("("))
        {
            Object sql = Value(s, c, aVars);
            c.ExpectSym(")");
            Batch(s, String.valueOf(sql), aVars, r);
            return;
        }
        String proc = c.Name();
        List<Object> args = new ArrayList<>();
        if (!c.AtEnd())
            do
            {
                if (c.Peek(0).iType == ST_TTSQL.VAR && c.Peek(1) != null && c.Peek(1).IsSym("="))
                    c.iPos += 2;
                args.add(Value(s, c, aVars));
                if (!c.Accept("OUTPUT"))
                    c.Accept("OUT");
            }
            while (c.AcceptSym(","));
        if (!c.AtEnd())
            throw c.Syntax();
        Proc(s, proc, args, r);
    }

    /** Hands a statement on table data to the Derby database that holds it. */
    private void Derby(TSession s, List<TToken> aT, Map<String, Object> aVars, TReply r) throws TError, SQLException
    {
        ST_TTSQL.TDerby d = ST_TTSQL.Derby(aT);
        Connection c = d.iTemp ? iTempDb.iConn : Db(s, d.iDatabase).iConn;
        try (PreparedStatement ps = c.prepareStatement(d.iSql.toString()))
        {
            for (int i = 0; i < d.iParams.size(); i++)
                ps.setObject(i + 1, Variable(s, d.iParams.get(i), aVars));
            if (ps.execute())
                try (ResultSet rs = ps.getResultSet())
                {
                    Send(rs, r);
                }
            else
                r.Done((aT.get(0).Is("INSERT") || aT.get(0).Is("UPDATE") || aT.get(0).Is("DELETE")) ? ps.getUpdateCount() : -1);
        }
    }

    private static void Send(ResultSet aRs, TReply r) throws SQLException
    {
        ResultSetMetaData md = aRs.getMetaData();
        String[] names = new String[md.getColumnCount()];
        int[] types = new int[names.length];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = md.getColumnLabel(i + 1);
            types[i] = md.getColumnType(i + 1);
        }
        r.Columns(names, types);
        long n = 0;
        while (aRs.next())
        {
            Object[] row = new Object[names.length];
            for (int i = 0; i < row.length; i++)
            {
                row[i] = aRs.getObject(i + 1);
                if (row[i] instanceof Clob)
                    row[i] = aRs.getString(i + 1);
            }
            r.Row(row);
            n++;
        }
        r.Done(n);
    }

    // ---------------------------------------------------------------- databases

    /** The row of a database in sysdatabases: name, dbid, status, user access, file, creation date. */
    private Object[] DbRow(String aName) throws SQLException
    {
        return First(Rows(iMaster.iConn, "SELECT NAME, DBID, STATUS, USERACCESS, FILENAME, CRDATE FROM MSSYS.SYSDATABASES WHERE UPPER(NAME) = ?",
            Upper(aName)));
    }

    private static String Key(String aName)
    {
        return aName.toUpperCase(Locale.ROOT);
    }

    /** The database aName, opened; null when there is none. A SUSPECT one gives error 926. */
    private TDatabase Find(String aName) throws TError
    {
        try
        {
            if (aName.equalsIgnoreCase("master"))
                return iMaster;
            if (aName.equalsIgnoreCase("tempdb"))
                return iTempDb;
            TDatabase db = iOpen.get(Key(aName));
            if (db != null)
                return db;
            Object[] row = DbRow(aName);
            if (row == null)
                return null;
            if ("SUSPECT".equals(row[2]))
                throw Suspect((String) row[0]);
            return Boot(row);
        }
        catch (SQLException e)
        {
            throw Map(e);
        }
    }

    /** Opens a database; one that cannot be opened is marked SUSPECT. */
    private TDatabase Boot(Object[] aRow) throws TError, SQLException
    {
        String name = (String) aRow[0];
        File file = new File((String) aRow[4]);
        try
        {
            TDatabase db = new TDatabase(name, file, Open(file, false));
            Prop(db.iConn, "Database name");
            iOpen.put(Key(name), db);
            return db;
        }
        catch (SQLException e)
        {
            Update(iMaster.iConn, "UPDATE MSSYS.SYSDATABASES SET STATUS = 'SUSPECT' WHERE NAME = ?", name);
            Log(null, "Database '" + name + "' cannot be opened due to inaccessible files or insufficient memory or disk space: " + e.getMessage());
            throw Suspect(name);
        }
    }

    private static TError Suspect(String aName)
    {
        return new TError(926, 14, "Database '" + aName + "' cannot be opened. It has been marked SUSPECT by recovery. See the SQL Server errorlog for more information.");
    }

    /** The database a statement names, or else the session's current one. */
    private TDatabase Db(TSession s, String aName) throws TError
    {
        String name = (aName != null) ? aName : s.iDatabase;
        TDatabase db = Find(name);
        if (db == null)
            throw new TError(911, "Database '" + name + "' does not exist. Make sure that the name is entered correctly.");
        return db;
    }

    private void Close(String aName)
    {
        TDatabase db = iOpen.remove(Key(aName));
        if (db == null)
            return;
        try
        {
            db.iConn.close();
        }
        catch (SQLException e)
        {
            sLogger.warn("closing " + aName, e);
        }
        Shutdown(db.iFile.getPath());
    }

    private static Connection Open(File aFile, boolean aCreate) throws SQLException
    {
        return DriverManager.getConnection("jdbc:derby:" + aFile.getAbsolutePath() + (aCreate ? ";create=true" : ""), "dbo", "dbo");
    }

    private static void Shutdown(String aDerbyName)
    {
        try
        {
            DriverManager.getConnection("jdbc:derby:" + aDerbyName + (aDerbyName.endsWith("=true") ? "" : ";shutdown=true"));
        }
        catch (SQLException e)
        {
            // Derby reports a database shut down as an exception
        }
    }

    /** Makes the catalogue of a new database: its tables, users, roles and options. */
    private static void Catalog(Connection c, String aName, String aOwnerSid) throws SQLException
    {
        Update(c, "CREATE TABLE MSSYS.SYSFILES (FILEID SMALLINT, GROUPID SMALLINT, SIZE INT, MAXSIZE INT, GROWTH INT, STATUS INT, NAME VARCHAR(128), "
            + "FILENAME VARCHAR(1024))");
        Update(c, "CREATE TABLE MSSYS.SYSUSERS (UID SMALLINT, NAME VARCHAR(128), SID VARCHAR(64), ISSQLUSER SMALLINT, ISSQLROLE SMALLINT)");
        Update(c, "CREATE TABLE MSSYS.SYSMEMBERS (MEMBERUID SMALLINT, GROUPUID SMALLINT)");
        Update(c, "CREATE TABLE MSSYS.SYSPROPS (NAME VARCHAR(128), VAL VARCHAR(1024))");
        Update(c, "INSERT INTO MSSYS.SYSUSERS VALUES (0, 'public', NULL, 0, 1), (1, 'dbo', ?, 1, 0), (2, 'guest', NULL, 1, 0), "
            + "(3, 'INFORMATION_SCHEMA', NULL, 1, 0), (4, 'sys', NULL, 1, 0)", aOwnerSid);
        for (int i = 0; i < sRoles.length; i++)
            Update(c, "INSERT INTO MSSYS.SYSUSERS VALUES (?, ?, NULL, 0, 1)", 16384 + i, sRoles[i][0]);
        Update(c, "INSERT INTO MSSYS.SYSMEMBERS VALUES (1, 16384)");
        String[][] props = { { "Database name", aName }, { "Collation", sCollation }, { "Version", "904" }, { "Recovery", "FULL" },
            { "IsAutoShrink", "0" }, { "IsAutoClose", "0" } };
        for (String[] p : props)
            Update(c, "INSERT INTO MSSYS.SYSPROPS VALUES (?, ?)", p[0], p[1]);
    }

    /** Writes the files of a database into its catalogue: the data file first, then the log. */
    private static void Files(Connection c, String[] aNames, int[] aSizes, int[] aGrowths, File aData, File aLog) throws SQLException
    {
        Update(c, "DELETE FROM MSSYS.SYSFILES");
        Update(c, "INSERT INTO MSSYS.SYSFILES VALUES (1, 1, ?, -1, ?, 2, ?, ?)", aSizes[0] * 128, aGrowths[0] * 128, aNames[0], aData.getPath());
        Update(c, "INSERT INTO MSSYS.SYSFILES VALUES (2, 0, ?, -1, ?, 66, ?, ?)", aSizes[1] * 128, aGrowths[1] * 128, aNames[1], aLog.getPath());
    }

    private static void WriteLog(File aLog, String aDatabase, String aName) throws IOException
    {
        try (PrintWriter w = new PrintWriter(aLog, "UTF-8"))
        {
            w.println("# log file of an MS SQL Server stand-in database; the log records are kept in the data file");
            w.println("database=" + aDatabase);
            w.println("name=" + aName);
        }
    }

    private static String Prop(Connection c, String aName) throws SQLException
    {
        Object[] row = First(Rows(c, "SELECT VAL FROM MSSYS.SYSPROPS WHERE UPPER(NAME) = ?", Upper(aName)));
        return (row == null) ? null : (String) row[0];
    }

    private static void SetProp(Connection c, String aName, String aValue) throws SQLException
    {
        if (Update(c, "UPDATE MSSYS.SYSPROPS SET VAL = ? WHERE NAME = ?", aValue, aName) == 0)
            Update(c, "INSERT INTO MSSYS.SYSPROPS VALUES (?, ?)", aName, aValue);
    }

    private void Register(String aName, File aData, TDatabase aDb) throws SQLException
    {
        Object[] max = First(Rows(iMaster.iConn, "SELECT MAX(DBID) FROM MSSYS.SYSDATABASES"));
        int dbid = Math.max(5, ((Number) max[0]).intValue() + 1);
        Update(iMaster.iConn, "INSERT INTO MSSYS.SYSDATABASES VALUES (?, ?, ?, ?, 'ONLINE', 'MULTI_USER', 150)", aName, dbid, Now(), aData.getPath());
        iOpen.put(Key(aName), aDb);
    }

    private void CreateDatabase(TSession s, TCursor c, Map<String, Object> aVars, TReply r) throws TError, SQLException, IOException
    {
        String name = c.Name();
        List<Object[]> data = new ArrayList<>();
        List<Object[]> log = new ArrayList<>();
        if (c.Accept("ON"))
        {
            c.Accept("PRIMARY");
            FileSpecs(s, c, aVars, data);
            if (c.Accept("LOG"))
            {
                c.Expect("ON");
                FileSpecs(s, c, aVars, log);
            }
        }
        boolean attach = c.Accept("FOR");
        if (attach)
            c.Expect("ATTACH");
        if (!c.AtEnd())
            throw c.Syntax();
        if (DbRow(name) != null)
            throw new TError(1801, "Database '" + name + "' already exists. Choose a different database name.");
        if (data.isEmpty())
            data.add(new Object[] { name, new File(iData, name + ".mdf").getPath(), 8, 64 });
        if (log.isEmpty())
            log.add(new Object[] { name + "_log", new File(iData, name + "_log.ldf").getPath(), 8, 64 });
        File mdf = new File(String.valueOf(data.get(0)[1]));
        File ldf = new File(String.valueOf(log.get(0)[1]));
        Connection conn;
        if (attach)
        {
            if (!mdf.exists())
                throw new TError(5120, "Unable to open the physical file \"" + mdf + "\". Operating system error 2: \"2(The system cannot find the file specified.)\".")
                    .Then(1802, sFailed);
            List<Object[]> files;
            try
            {
                conn = Open(mdf, false);
                files = Rows(conn, "SELECT NAME, SIZE, GROWTH FROM MSSYS.SYSFILES ORDER BY FILEID");
            }
            catch (SQLException e)
            {
                Shutdown(mdf.getAbsolutePath());
                throw new TError(5172, "The header for file '" + mdf + "' is not a valid database file header.").Then(1802, sFailed);
            }
            Files(conn, new String[] { (String) files.get(0)[0], (String) files.get(1)[0] }, new int[] { (Integer) files.get(0)[1] / 128,
                (Integer) files.get(1)[1] / 128 }, new int[] { (Integer) files.get(0)[2] / 128, (Integer) files.get(1)[2] / 128 }, mdf, ldf);
            SetProp(conn, "Database name", name);
            if (!ldf.exists())
                WriteLog(ldf, name, (String) files.get(1)[0]);
        }
        else
        {
            for (File f : new File[] { mdf, ldf })
            {
                if (f.exists())
                    throw new TError(5170, "Cannot create file '" + f + "' because it already exists. Change the file path or the file name, and retry the operation.")
                        .Then(1802, sFailed);
                if (!f.getAbsoluteFile().getParentFile().isDirectory())
                    throw new TError(5123, "CREATE FILE encountered operating system error 3(The system cannot find the path specified.) while attempting to open or "
                        + "create the physical file '" + f + "'.").Then(1802, sFailed);
            }
            conn = Open(mdf, true);
            Catalog(conn, name, s.iSid);
            Files(conn, new String[] { (String) data.get(0)[0], (String) log.get(0)[0] }, new int[] { (Integer) data.get(0)[2], (Integer) log.get(0)[2] },
                new int[] { (Integer) data.get(0)[3], (Integer) log.get(0)[3] }, mdf, ldf);
            WriteLog(ldf, name, (String) log.get(0)[0]);
        }
        Register(name, mdf, new TDatabase(name, mdf, conn));
        Log(s, "Starting up database '" + name + "'.");
        r.Done(-1);
    }

    /** ( NAME = n, FILENAME = f, SIZE = s, MAXSIZE = m, FILEGROWTH = g ) [, ...]: name, file, size and growth in MB. */
    private void FileSpecs(TSession s, TCursor c, Map<String, Object> aVars, List<Object[]> aFiles) throws TError, SQLException
    {
        do
        {
            c.ExpectSym("(");
            Object[] f = { null, null, 8, 64 };
            do
            {
                String key = c.Next().iText.toUpperCase(Locale.ROOT);
                c.ExpectSym("=");
                Object v = Value(s, c, aVars);
                int unit = c.Accept("KB") ? -1 : c.Accept("GB") ? 1024 : 1;
                c.Accept("MB");
                c.AcceptSym("%");
                if (key.equals("NAME"))
                    f[0] = String.valueOf(v);
                else if (key.equals("FILENAME"))
                    f[1] = String.valueOf(v);
                else if (key.equals("SIZE") || key.equals("FILEGROWTH"))
                    f[key.equals("SIZE") ? 2 : 3] = (unit < 0) ? Math.max(1, ((Number) v).intValue() / 1024) : ((Number) v).intValue() * unit;
            }
            while (c.AcceptSym(","));
            c.ExpectSym(")");
            aFiles.add(f);
        }
        while (c.AcceptSym(","));
    }

    private void Drop(TSession s, String aName) throws TError, SQLException
    {
        Object[] row = DbRow(aName);
        if (row == null)
            throw new TError(3701, 11, "Cannot drop the database '" + aName + "', because it does not exist or you do not have permission.");
        String name = (String) row[0];
        if (((Number) row[1]).intValue() <= 4)
            throw new TError(3708, "Cannot drop the database '" + name + "' because it is a system database.");
        // Only the calling session's current database counts as in use here. A database that other
        // sessions are in is still dropped, whereas SQL Server refuses with 3702.
        if (name.equalsIgnoreCase(s.iDatabase))
            throw new TError(3702, "Cannot drop database \"" + name + "\" because it is currently in use.");
        List<File> files = new ArrayList<>();
        files.add(new File((String) row[4]));
        try
        {
            for (Object[] f : Rows(Find(name).iConn, "SELECT FILENAME FROM MSSYS.SYSFILES"))
                files.add(new File((String) f[0]));
        }
        catch (TError e)
        {
            // a SUSPECT database is dropped with the file that sysdatabases names
        }
        Close(name);
        for (File f : files)
            Delete(f);
        Update(iMaster.iConn, "DELETE FROM MSSYS.SYSDATABASES WHERE NAME = ?", name);
        Log(s, "Database '" + name + "' was dropped.");
    }

    private void Alter(TSession s, TCursor c, TReply r) throws TError, SQLException
    {
        String name = c.Name();
        c.Expect("SET");
        Object[] row = DbRow(name);
        if (row == null)
            throw new TError(5011, 14, "User does not have permission to alter database '" + name
                + "', the database does not exist, or the database is not in a state that allows access checks.");
        name = (String) row[0];
        String option = c.Next().iText.toUpperCase(Locale.ROOT);
        switch (option)
        {
            case "SINGLE_USER":
            case "MULTI_USER":
                Update(iMaster.iConn, "UPDATE MSSYS.SYSDATABASES SET USERACCESS = ? WHERE NAME = ?", option, name);
                // SINGLE_USER gives the database to the session that set it, and sessions already
                // in it stay. SQL Server instead waits for them, or with WITH ROLLBACK IMMEDIATE
                // rolls them back and disconnects them; those words are skipped just below.
                TDatabase db = Find(name);
                if (db != null)
                    db.iSingle = option.equals("SINGLE_USER") ? s : null;
                while (!c.AtEnd())
                    c.Next();
                break;
            case "RECOVERY":
                SetProp(Db(s, name).iConn, "Recovery", c.Next().iText.toUpperCase(Locale.ROOT));
                break;
            case "AUTO_SHRINK":
            case "AUTO_CLOSE":
                SetProp(Db(s, name).iConn, option.equals("AUTO_SHRINK") ? "IsAutoShrink" : "IsAutoClose", c.Accept("ON") ? "1" : c.Accept("OFF") ? "0" : null);
                break;
            // Other options, such as READ_ONLY, OFFLINE or COMPATIBILITY_LEVEL, give a syntax
            // error here, though SQL Server accepts them.
            default:
                throw TCursor.Syntax(c.iTokens.get(c.iPos - 1));
        }
        if (!c.AtEnd())
            throw c.Syntax();
        r.Done(-1);
    }

    // ---------------------------------------------------------------- backup and restore

    private void Backup(TSession s, String aName, File aFile, int aStats, TReply r) throws TError, SQLException, IOException
    {
        String end = "BACKUP DATABASE is terminating abnormally.";
        TDatabase db = Find(aName);
        if (db == null)
            throw new TError(911, "Database '" + aName + "' does not exist. Make sure that the name is entered correctly.").Then(3013, end);
        if (db.iFile == null)
            throw new TError(3147, "Backup and restore operations are not allowed on database tempdb.").Then(3013, end);
        if (!aFile.getAbsoluteFile().getParentFile().isDirectory() || aFile.isDirectory())
            throw new TError(3201, "Cannot open backup device '" + aFile + "'. Operating system error 3(The system cannot find the path specified.).")
                .Then(3013, end);
        long start = System.currentTimeMillis();
        Path tmp = Files.createTempDirectory("mssqlbackup");
        try
        {
            try (PreparedStatement ps = db.iConn.prepareStatement("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)"))
            {
                ps.setString(1, tmp.toString());
                ps.execute();
            }
            Path copy = tmp.resolve(db.iFile.getName());
            List<Object[]> files = Rows(db.iConn, "SELECT NAME, FILENAME, SIZE FROM MSSYS.SYSFILES ORDER BY FILEID");
            long ldf = new File((String) files.get(1)[1]).length();
            Properties h = new Properties();
            h.setProperty("DatabaseName", db.iName);
            h.setProperty("ServerName", iServerName);
            h.setProperty("UserName", s.iLogin);
            h.setProperty("DatabaseCreationDate", String.valueOf(((Timestamp) DbRow(db.iName)[5]).getTime()));
            h.setProperty("BackupStartDate", String.valueOf(start));
            h.setProperty("Collation", String.valueOf(Prop(db.iConn, "Collation")));
            h.setProperty("DatabaseVersion", String.valueOf(Prop(db.iConn, "Version")));
            h.setProperty("Files", String.valueOf(files.size()));
            for (int i = 0; i < files.size(); i++)
            {
                h.setProperty("File." + (i + 1) + ".LogicalName", (String) files.get(i)[0]);
                h.setProperty("File." + (i + 1) + ".PhysicalName", (String) files.get(i)[1]);
                h.setProperty("File." + (i + 1) + ".Size", String.valueOf(((Integer) files.get(i)[2]) * 8192L));
            }
            List<Path> data;
            try (Stream<Path> w = Files.walk(copy))
            {
                data = w.filter(Files::isRegularFile).collect(Collectors.toList());
            }
            long total = 0;
            for (Path p : data)
                total += Files.size(p);
            h.setProperty("BackupSize", String.valueOf(total + ldf));
            h.setProperty("BackupFinishDate", String.valueOf(System.currentTimeMillis()));
            long done = 0;
            int next = aStats;
            // The device file is always replaced by this one backup. SQL Server by default
            // (NOINIT) appends a new backup set to a device that already holds others.
            try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(aFile)))
            {
                z.putNextEntry(new ZipEntry("header.properties"));
                h.store(z, "MS SQL Server stand-in backup of database " + db.iName);
                for (Path p : data)
                {
                    z.putNextEntry(new ZipEntry("data/" + copy.relativize(p).toString().replace(File.separatorChar, '/')));
                    Files.copy(p, z);
                    done += Files.size(p);
                    next = Stats(aStats, next, done, total, r);
                }
            }
            Processed(s, "BACKUP", db.iName, files, total, ldf, start, r);
            Log(s, "Database backed up. Database: " + db.iName + ", creation date(time): " + DbRow(db.iName)[5] + ", pages dumped: " + (total / 8192)
                + ", number of dump devices: 1, device information: (FILE=1, TYPE=DISK: {'" + aFile + "'}).");
        }
        finally
        {
            Delete(tmp.toFile());
        }
    }

    private static int Stats(int aStats, int aNext, long aDone, long aTotal, TReply r)
    {
        int pct = (aTotal == 0) ? 100 : (int) (aDone * 100 / aTotal);
        while (aStats > 0 && aNext <= pct)
        {
            r.Info(3211, aNext + " percent processed.");
            aNext += aStats;
        }
        return aNext;
    }

    private static void Processed(TSession s, String aWhat, String aDb, List<Object[]> aFiles, long aData, long aLog, long aStart, TReply r)
    {
        r.Info(4035, "Processed " + (aData / 8192) + " pages for database '" + aDb + "', file '" + aFiles.get(0)[0] + "' on file 1.");
        r.Info(4035, "Processed " + (aLog / 8192) + " pages for database '" + aDb + "', file '" + aFiles.get(1)[0] + "' on file 1.");
        double secs = Math.max(0.001, (System.currentTimeMillis() - aStart) / 1000.0);
        r.Info(3014, String.format(Locale.ROOT, "%s DATABASE successfully processed %d pages in %.3f seconds (%.3f MB/sec).", aWhat, (aData + aLog) / 8192, secs,
            (aData + aLog) / 1048576.0 / secs));
        r.Done(-1);
    }

    private static Properties Header(File aFile, String aWhat) throws TError
    {
        String end = "RESTORE " + aWhat + " is terminating abnormally.";
        if (!aFile.isFile())
            throw new TError(3201, "Cannot open backup device '" + aFile + "'. Operating system error 2(The system cannot find the file specified.).")
                .Then(3013, end);
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(aFile)))
        {
            ZipEntry e = z.getNextEntry();
            if (e != null && e.getName().equals("header.properties"))
            {
                Properties h = new Properties();
                h.load(z);
                return h;
            }
        }
        catch (IOException e)
        {
            // not a backup of this server
        }
        throw new TError(3241, "The media family on device '" + aFile + "' is incorrectly formed. SQL Server cannot process this media family.")
            .Then(3013, end);
    }

    private void Restore(TSession s, TCursor c, Map<String, Object> aVars, TReply r) throws TError, SQLException, IOException
    {
        String what = c.Next().iText.toUpperCase(Locale.ROOT);
        String name = null;
        if (what.equals("DATABASE"))
            name = c.Peek(0) != null && c.Peek(0).iType == ST_TTSQL.VAR ? String.valueOf(Value(s, c, aVars)) : c.Name();
        c.Expect("FROM");
        c.Expect("DISK");
        c.ExpectSym("=");
        File file = new File(String.valueOf(Value(s, c, aVars)));
        Map<String, String> moves = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        boolean replace = false;
        int stats = 0;
        // Besides MOVE, REPLACE and STATS, options such as FILE and NORECOVERY are read and
        // ignored. So the zip's single header is read and the database always comes online,
        // whereas with NORECOVERY SQL Server leaves it restoring.
        if (c.Accept("WITH"))
            do
            {
                if (c.Accept("MOVE"))
                {
                    String logical = String.valueOf(Value(s, c, aVars));
                    c.Expect("TO");
                    moves.put(logical, String.valueOf(Value(s, c, aVars)));
                }
                else if (c.Accept("REPLACE"))
                    replace = true;
                else if (c.Accept("STATS"))
                    stats = c.AcceptSym("=") ? ((Number) Value(s, c, aVars)).intValue() : 10;
                else if (c.Next() != null && c.AcceptSym("="))
                    Value(s, c, aVars);
            }
            while (c.AcceptSym(","));
        if (!c.AtEnd())
            throw c.Syntax();
        Properties h = Header(file, what);
        int n = Integer.parseInt(h.getProperty("Files"));
        if (what.equals("HEADERONLY"))
        {
            // HEADERONLY gives only these thirteen columns, with BackupName null and BackupType 1.
            // SQL Server sends many more columns.
            r.Columns(new String[] { "BackupName", "BackupType", "Position", "DeviceType", "UserName", "ServerName", "DatabaseName", "DatabaseVersion",
                "DatabaseCreationDate", "BackupSize", "BackupStartDate", "BackupFinishDate", "Collation" },
                new int[] { Types.NVARCHAR, Types.SMALLINT, Types.SMALLINT, Types.TINYINT, Types.NVARCHAR, Types.NVARCHAR, Types.NVARCHAR,
                    Types.INTEGER, Types.TIMESTAMP, Types.BIGINT, Types.TIMESTAMP, Types.TIMESTAMP, Types.NVARCHAR });
            r.Row(new Object[] { null, (short) 1, (short) 1, (byte) 2, h.getProperty("UserName"), h.getProperty("ServerName"), h.getProperty("DatabaseName"),
                Integer.valueOf(h.getProperty("DatabaseVersion")), Time(h, "DatabaseCreationDate"), Long.valueOf(h.getProperty("BackupSize")), Time(h, "BackupStartDate"),
                Time(h, "BackupFinishDate"), h.getProperty("Collation") });
            r.Done(1);
        }
        else if (what.equals("FILELISTONLY"))
        {
            // FILELISTONLY likewise gives only seven of SQL Server's columns, with a fixed MaxSize
            // for every file.
            r.Columns(new String[] { "LogicalName", "PhysicalName", "Type", "FileGroupName", "Size", "MaxSize", "FileId" }, new int[] { Types.NVARCHAR,
                Types.NVARCHAR, Types.NVARCHAR, Types.NVARCHAR, Types.BIGINT, Types.BIGINT, Types.BIGINT });
            for (int i = 1; i <= n; i++)
                r.Row(new Object[] { h.getProperty("File." + i + ".LogicalName"), h.getProperty("File." + i + ".PhysicalName"), i == 1 ? "D" : "L",
                    i == 1 ? "PRIMARY" : null, Long.valueOf(h.getProperty("File." + i + ".Size")), 35184372080640L, (long) i });
            r.Done(n);
        }
        else if (what.equals("DATABASE"))
            RestoreDatabase(s, name, file, h, moves, replace, stats, r);
        else
            throw TCursor.Syntax(c.iTokens.get(1));
    }

    private static Timestamp Time(Properties aHeader, String aKey)
    {
        return new Timestamp(Long.parseLong(aHeader.getProperty(aKey)));
    }

    private void RestoreDatabase(TSession s, String aName, File aFile, Properties h, Map<String, String> aMoves, boolean aReplace, int aStats, TReply r)
        throws TError, SQLException, IOException
    {
        String end = "RESTORE DATABASE is terminating abnormally.";
        String plan = "Problems were identified while planning for the RESTORE statement. Previous messages provide details.";
        long start = System.currentTimeMillis();
        String[] logical = { h.getProperty("File.1.LogicalName"), h.getProperty("File.2.LogicalName") };
        File[] target = new File[2];
        for (int i = 0; i < 2; i++)
            target[i] = new File(aMoves.getOrDefault(logical[i], h.getProperty("File." + (i + 1) + ".PhysicalName")));
        Object[] row = DbRow(aName);
        String name = (row == null) ? aName : (String) row[0];
        List<File> old = new ArrayList<>();
        if (row != null)
        {
            if (((Number) row[1]).intValue() <= 4)
                throw new TError(3108, "To restore the master database, the server must be running in single-user mode.").Then(3013, end);
            if (!aReplace && !h.getProperty("DatabaseName").equalsIgnoreCase(name))
                throw new TError(3154, "The backup set holds a backup of a database other than the existing '" + name + "' database.").Then(3013, end);
            for (TSession other : iSessions)
                if (name.equalsIgnoreCase(other.iDatabase))
                    throw new TError(3101, "Exclusive access could not be obtained because the database is in use.").Then(3013, end);
            old.add(new File((String) row[4]));
            if (!"SUSPECT".equals(row[2]))
            {
                TDatabase db = Find(name);
                if (!aReplace && "FULL".equals(Prop(db.iConn, "Recovery")))
                    throw new TError(3159, "The tail of the log for the database \"" + name + "\" has not been backed up. Use BACKUP LOG WITH NORECOVERY to "
                        + "backup the log if it contains work you do not want to lose. Use the WITH REPLACE or WITH STOPAT clause of the RESTORE statement "
                        + "to just overwrite the contents of the log.").Then(3013, end);
                for (Object[] f : Rows(db.iConn, "SELECT FILENAME FROM MSSYS.SYSFILES"))
                    old.add(new File((String) f[0]));
            }
        }
        for (int i = 0; i < 2; i++)
        {
            File t = target[i].getAbsoluteFile();
            if (!t.getParentFile().isDirectory())
                throw new TError(5133, "Directory lookup for the file \"" + target[i] + "\" failed with the operating system error 3(The system cannot find the "
                    + "path specified.).").Then(3156, "File '" + logical[i] + "' cannot be restored to '" + target[i]
                        + "'. Use WITH MOVE to identify a valid location for the file.").Then(3119, plan).Then(3013, end);
            Object[] user = First(Rows(iMaster.iConn, "SELECT NAME FROM MSSYS.SYSDATABASES WHERE FILENAME = ? AND UPPER(NAME) <> ?", target[i].getPath(),
                Upper(name)));
            if (user != null)
                throw new TError(1834, "The file '" + target[i] + "' cannot be overwritten.  It is being used by database '" + user[0] + "'.")
                    .Then(3156, "File '" + logical[i] + "' cannot be restored to '" + target[i] + "'. Use WITH MOVE to identify a valid location for the file.")
                    .Then(3119, plan).Then(3013, end);
            if (t.exists() && !aReplace && !old.contains(target[i]))
                throw new TError(3142, "File \"" + logical[i] + "\" cannot be restored over the existing \"" + target[i] + "\". Reissue the RESTORE statement "
                    + "using WITH REPLACE to overwrite pre-existing files, or WITH MOVE to identify an alternate location.").Then(3119, plan).Then(3013, end);
        }
        Close(name);
        for (File f : old)
            Delete(f);
        for (File f : target)
            Delete(f);
        long total = Long.parseLong(h.getProperty("BackupSize"));
        long done = 0;
        int next = aStats;
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(aFile)))
        {
            for (ZipEntry e = z.getNextEntry(); e != null; e = z.getNextEntry())
                if (e.getName().startsWith("data/"))
                {
                    File f = new File(target[0], e.getName().substring(5));
                    f.getParentFile().mkdirs();
                    done += Files.copy(z, f.toPath());
                    next = Stats(aStats, next, done, total, r);
                }
        }
        WriteLog(target[1], name, logical[1]);
        Connection conn = Open(target[0], false);
        List<Object[]> files = Rows(conn, "SELECT SIZE, GROWTH FROM MSSYS.SYSFILES ORDER BY FILEID");
        Files(conn, logical, new int[] { (Integer) files.get(0)[0] / 128, (Integer) files.get(1)[0] / 128 },
            new int[] { (Integer) files.get(0)[1] / 128, (Integer) files.get(1)[1] / 128 }, target[0], target[1]);
        SetProp(conn, "Database name", name);
        TDatabase db = new TDatabase(name, target[0], conn);
        if (row == null)
            Register(name, target[0], db);
        else
        {
            Update(iMaster.iConn, "UPDATE MSSYS.SYSDATABASES SET FILENAME = ?, STATUS = 'ONLINE' WHERE NAME = ?", target[0].getPath(), name);
            db.iSingle = "SINGLE_USER".equals(row[3]) ? s : null;
            iOpen.put(Key(name), db);
        }
        Stats(aStats, next, total, total, r);
        List<Object[]> names = new ArrayList<>();
        names.add(new Object[] { logical[0] });
        names.add(new Object[] { logical[1] });
        Processed(s, "RESTORE", name, names, done, target[1].length(), start, r);
        Log(s, "Database was restored: Database: " + name + ", creation date(time): " + Time(h, "DatabaseCreationDate")
            + ", number of dump devices: 1, device information: (FILE=1, TYPE=DISK: {'" + aFile + "'}).");
    }

    // ---------------------------------------------------------------- DBCC

    private void Dbcc(TSession s, TCursor c, Map<String, Object> aVars, TReply r) throws TError, SQLException
    {
        if (c.Accept("CHECKPRIMARYFILE"))
        {
            c.ExpectSym("(");
            File f = new File(String.valueOf(Value(s, c, aVars)));
            c.ExpectSym(",");
            int option = ((Number) Value(s, c, aVars)).intValue();
            c.ExpectSym(")");
            if (!f.exists())
                throw new TError(5120, "Unable to open the physical file \"" + f + "\". Operating system error 2: \"2(The system cannot find the file specified.)\".");
            TDatabase open = null;
            for (TDatabase db : iOpen.values())
                if (f.getAbsoluteFile().equals(db.iFile.getAbsoluteFile()))
                    open = db;
            Connection conn = null;
            try
            {
                conn = (open != null) ? open.iConn : Open(f, false);
                if (option == 0)
                {
                    r.Columns(new String[] { "" }, new int[] { Types.INTEGER });
                    r.Row(new Object[] { Prop(conn, "Database name") != null ? 1 : 0 });
                    r.Done(1);
                }
                else if (option == 2)
                {
                    r.Columns(new String[] { "property", "value" }, new int[] { Types.NVARCHAR, Types.NVARCHAR });
                    r.Row(new Object[] { "Database name", Prop(conn, "Database name") });
                    r.Row(new Object[] { "Database version", Prop(conn, "Version") });
                    r.Row(new Object[] { "Collation", Prop(conn, "Collation") });
                    r.Done(3);
                }
                else if (option == 3)
                    try (PreparedStatement ps = conn.prepareStatement("SELECT FILEID, GROUPID, SIZE, MAXSIZE, GROWTH, STATUS, 0 AS PERF, NAME, FILENAME "
                        + "FROM MSSYS.SYSFILES ORDER BY FILEID"); ResultSet rs = ps.executeQuery())
                    {
                        Send(rs, r);
                    }
                else
                    throw new TError(2526, "Incorrect DBCC statement. Check the documentation for the correct DBCC syntax and options.");
            }
            catch (SQLException e)
            {
                if (option != 0)
                    throw new TError(5172, "The header for file '" + f + "' is not a valid database file header.");
                r.Columns(new String[] { "" }, new int[] { Types.INTEGER });
                r.Row(new Object[] { 0 });
                r.Done(1);
            }
            finally
            {
                if (open == null && conn != null)
                {
                    conn.close();
                    Shutdown(f.getAbsolutePath());
                }
            }
        }
        else if (c.Accept("DBRECOVER"))
        {
            c.ExpectSym("(");
            String name = c.Peek(0).IsName() ? c.Name() : String.valueOf(Value(s, c, aVars));
            c.ExpectSym(")");
            Object[] row = DbRow(name);
            if (row == null)
                throw new TError(911, "Database '" + name + "' does not exist. Make sure that the name is entered correctly.");
            if (!iOpen.containsKey(Key(name)))
                Boot(row);
            Update(iMaster.iConn, "UPDATE MSSYS.SYSDATABASES SET STATUS = 'ONLINE' WHERE NAME = ?", row[0]);
            Log(s, "Recovery of database '" + row[0] + "' is complete.");
            r.Info(2528, "DBCC execution completed. If DBCC printed error messages, contact your system administrator.");
            r.Done(-1);
        }
        else
            throw new TError(2526, "Incorrect DBCC statement. Check the documentation for the correct DBCC syntax and options.");
    }

    // ---------------------------------------------------------------- procedures

    private int Proc(TSession s, String aProc, List<Object> aArgs, TReply r) throws TError, SQLException, IOException
    {
        String proc = aProc.substring(aProc.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        Object a0 = aArgs.isEmpty() ? null : aArgs.get(0);
        Object a1 = aArgs.size() < 2 ? null : aArgs.get(1);
        switch (proc)
        {
            case "sp_prepare":
                int handle = ++iNextHandle;
                s.iPrepared.put(handle, new String[] { String.valueOf(aArgs.get(2)), (String) a1 });
                r.Output(handle);
                return 0;
            case "sp_execute":
                String[] p = s.iPrepared.get(((Number) a0).intValue());
                if (p == null)
                    throw new TError(8179, "Could not find prepared statement with handle " + a0 + ".");
                Batch(s, p[0], Bind(p[1], aArgs.subList(1, aArgs.size())), r);
                return 0;
            case "sp_unprepare":
                s.iPrepared.remove(((Number) a0).intValue());
                return 0;
            case "sp_executesql":
                // Values are bound to the declared parameters by position only, because Exec drops
                // the "@name =" part. So @a = 1, @b = 2 against a declaration '@b int, @a int'
                // gives @b 1. OUTPUT values are not sent back, unlike SQL Server.
                Batch(s, String.valueOf(a0), Bind((String) a1, aArgs.subList(Math.min(2, aArgs.size()), aArgs.size())), r);
                return 0;
            case "sp_configure":
                Configure(a0, a1, r);
                return 0;
            case "sp_detach_db":
                Object[] row = DbRow(String.valueOf(a0));
                if (row == null)
                    throw new TError(15010, "The database '" + a0 + "' does not exist. Supply a valid database name. To see available databases, use sys.databases.");
                // Only the caller's own current database blocks a detach here. SQL Server also
                // refuses while other connections use the database.
                if (((String) row[0]).equalsIgnoreCase(s.iDatabase))
                    throw new TError(3703, "Cannot detach the database '" + row[0] + "' because it is currently in use.");
                Close((String) row[0]);
                Update(iMaster.iConn, "DELETE FROM MSSYS.SYSDATABASES WHERE NAME = ?", row[0]);
                Log(s, "Database '" + row[0] + "' was detached.");
                return 0;
            case "sp_resetstatus":
                row = DbRow(String.valueOf(a0));
                if (row == null)
                    throw new TError(15010, "The database '" + a0 + "' does not exist. Supply a valid database name. To see available databases, use sys.databases.");
                Update(iMaster.iConn, "UPDATE MSSYS.SYSDATABASES SET STATUS = 'ONLINE' WHERE NAME = ?", row[0]);
                r.Info(0, "The suspect flag on the database \"" + row[0] + "\" is reset. Ensure that you restart SQL Server to bring the database online.");
                return 0;
            case "sp_spaceused":
                // The arguments are ignored, so the current database's totals are given even for
                // sp_spaceused 'table', where SQL Server reports that one object.
                SpaceUsed(Db(s, null), r);
                return 0;
            case "sp_change_users_login":
                UsersLogin(s, String.valueOf(a0).toLowerCase(Locale.ROOT), (String) a1, r);
                return 0;
            case "sp_grantdbaccess":
                Connection db = Db(s, null).iConn;
                Object[] login = First(Rows(iMaster.iConn, "SELECT NAME, SID FROM MSSYS.SYSLOGINS WHERE UPPER(NAME) = ?", Upper(String.valueOf(a0))));
                if (login == null)
                    throw new TError(15007, "'" + a0 + "' is not a valid login or you do not have permission.");
                String user = (a1 != null) ? (String) a1 : (String) login[0];
                if (First(Rows(db, "SELECT UID FROM MSSYS.SYSUSERS WHERE UPPER(NAME) = ?", Upper(user))) != null)
                    throw new TError(15023, "User, group, or role '" + user + "' already exists in the current database.");
                if (First(Rows(db, "SELECT UID FROM MSSYS.SYSUSERS WHERE SID = ?", login[1])) != null)
                    throw new TError(15063, "The login already has an account under a different user name.");
                Object[] uid = First(Rows(db, "SELECT MAX(UID) FROM MSSYS.SYSUSERS WHERE UID < 16384"));
                Update(db, "INSERT INTO MSSYS.SYSUSERS VALUES (?, ?, ?, 1, 0)", Math.max(5, ((Number) uid[0]).intValue() + 1), user, login[1]);
                return 0;
            case "sp_helpdbfixedrole":
                r.Columns(new String[] { "DbFixedRole", "Description" }, new int[] { Types.NVARCHAR, Types.NVARCHAR });
                int n = 0;
                for (Object[] role : Rows(Db(s, null).iConn, "SELECT NAME FROM MSSYS.SYSUSERS WHERE ISSQLROLE = 1 AND UID >= 16384 ORDER BY UID"))
                    for (String[] fixed : sRoles)
                        if (fixed[0].equals(role[0]) && (a0 == null || fixed[0].equalsIgnoreCase(a0.toString())))
                        {
                            r.Row(new Object[] { fixed[0], fixed[1] });
                            n++;
                        }
                r.Done(n);
                return 0;
            case "sp_addrolemember":
                db = Db(s, null).iConn;
                Object[] role = First(Rows(db, "SELECT UID FROM MSSYS.SYSUSERS WHERE UPPER(NAME) = ? AND ISSQLROLE = 1", Upper(String.valueOf(a0))));
                if (role == null)
                    throw new TError(15151, "Cannot alter the role '" + a0 + "', because it does not exist or you do not have permission.");
                Object[] member = First(Rows(db, "SELECT UID FROM MSSYS.SYSUSERS WHERE UPPER(NAME) = ?", Upper(String.valueOf(a1))));
                if (member == null)
                    throw new TError(15151, "Cannot add the principal '" + a1 + "', because it does not exist or you do not have permission.");
                if (First(Rows(db, "SELECT MEMBERUID FROM MSSYS.SYSMEMBERS WHERE MEMBERUID = ? AND GROUPUID = ?", member[0], role[0])) == null)
                    Update(db, "INSERT INTO MSSYS.SYSMEMBERS VALUES (?, ?)", member[0], role[0]);
                return 0;
            case "xp_readerrorlog":
                // The arguments (log number, log type, search strings) are ignored, and every
                // parsable line of the current ERRORLOG is returned. SQL Server filters by these
                // arguments.
                r.Columns(new String[] { "LogDate", "ProcessInfo", "Text" }, new int[] { Types.TIMESTAMP, Types.NVARCHAR, Types.NVARCHAR });
                n = 0;
                for (String line : Files.readAllLines(iErrorLog.toPath(), StandardCharsets.UTF_8))
                {
                    try
                    {
                        r.Row(new Object[] { new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(line.substring(0, 19)).getTime()
                            + Integer.parseInt(line.substring(20, 22)) * 10), line.substring(23, 35).trim(), line.substring(35) });
                        n++;
                    }
                    catch (java.text.ParseException | IndexOutOfBoundsException e)
                    {
                        // not a line of this log
                    }
                }
                r.Done(n);
                return 0;
            case "xp_cmdshell":
                return CmdShell(String.valueOf(a0), r);
            default:
                throw new TError(2812, "Could not find stored procedure '" + aProc + "'.");
        }
    }

    /** The values of a prepared statement's variables, declared in aDefs ("@P0 int,@P1 nvarchar(4000)"). */
    private static Map<String, Object> Bind(String aDefs, List<Object> aValues)
    {
        Map<String, Object> vars = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Matcher m = Pattern.compile("@\\w+").matcher(aDefs == null ? "" : aDefs);
        for (int i = 0; i < aValues.size() && m.find(); i++)
            vars.put(m.group(), aValues.get(i));
        return vars;
    }

    private void Configure(Object aName, Object aValue, TReply r) throws TError, SQLException
    {
        boolean advanced = ((Integer) First(Rows(iMaster.iConn, "SELECT RUN_VALUE FROM MSSYS.SYSCONFIGURES WHERE NAME = 'show advanced options'"))[0]) == 1;
        List<Object[]> options = Rows(iMaster.iConn, "SELECT NAME, MINIMUM, MAXIMUM, CONFIG_VALUE, RUN_VALUE FROM MSSYS.SYSCONFIGURES"
            + (advanced ? "" : " WHERE ADVANCED = 0") + " ORDER BY NAME");
        if (aName != null)
        {
            List<Object[]> match = new ArrayList<>();
            for (Object[] o : options)
                if (((String) o[0]).equalsIgnoreCase(aName.toString()))
                    match.add(o);
            if (match.isEmpty())
                for (Object[] o : options)
                    if (((String) o[0]).toLowerCase(Locale.ROOT).contains(aName.toString().toLowerCase(Locale.ROOT)))
                        match.add(o);
            if (match.isEmpty())
                throw new TError(15123, "The configuration option '" + aName + "' does not exist, or it may be an advanced option.");
            if (match.size() > 1)
                throw new TError(15124, "The configuration option '" + aName + "' is not unique.");
            options = match;
        }
        if (aName == null || aValue == null)
        {
            r.Columns(new String[] { "name", "minimum", "maximum", "config_value", "run_value" }, new int[] { Types.NVARCHAR, Types.INTEGER, Types.INTEGER,
                Types.INTEGER, Types.INTEGER });
            for (Object[] o : options)
                r.Row(o);
            r.Done(options.size());
            return;
        }
        Object[] o = options.get(0);
        int v;
        try
        {
            v = Integer.parseInt(aValue.toString().trim());
        }
        catch (NumberFormatException e)
        {
            v = -1;
        }
        if (v < (Integer) o[1] || v > (Integer) o[2])
            throw new TError(15129, "'" + aValue + "' is not a valid value for configuration option '" + o[0] + "'.");
        Update(iMaster.iConn, "UPDATE MSSYS.SYSCONFIGURES SET CONFIG_VALUE = ? WHERE NAME = ?", v, o[0]);
        r.Info(15457, "Configuration option '" + o[0] + "' changed from " + o[3] + " to " + v + ". Run the RECONFIGURE statement to install.");
    }

    private void SpaceUsed(TDatabase aDb, TReply r) throws SQLException, IOException
    {
        long files = 0;
        for (Object[] f : Rows(aDb.iConn, "SELECT FILENAME FROM MSSYS.SYSFILES"))
            files += Size(new File((String) f[0]));
        Object[] used = First(Rows(aDb.iConn, "SELECT SUM(T.NUMALLOCATEDPAGES * T.PAGESIZE), SUM(CASE WHEN T.ISINDEX = 1 THEN T.NUMALLOCATEDPAGES * "
            + "T.PAGESIZE ELSE 0 END), SUM(T.NUMFREEPAGES * T.PAGESIZE) FROM SYS.SYSSCHEMAS S, SYS.SYSTABLES ST, "
            + "TABLE(SYSCS_DIAG.SPACE_TABLE(S.SCHEMANAME, ST.TABLENAME)) T WHERE S.SCHEMAID = ST.SCHEMAID AND ST.TABLETYPE = 'T'"));
        long alloc = (used[0] == null) ? 0 : ((Number) used[0]).longValue();
        long index = (used[1] == null) ? 0 : ((Number) used[1]).longValue();
        long free = (used[2] == null) ? 0 : ((Number) used[2]).longValue();
        r.Columns(new String[] { "database_name", "database_size", "unallocated space" }, new int[] { Types.NVARCHAR, Types.NVARCHAR, Types.NVARCHAR });
        r.Row(new Object[] { aDb.iName, String.format(Locale.ROOT, "%.2f MB", files / 1048576.0),
            String.format(Locale.ROOT, "%.2f MB", Math.max(0, files - alloc - free) / 1048576.0) });
        r.Done(1);
        r.Columns(new String[] { "reserved", "data", "index_size", "unused" }, new int[] { Types.NVARCHAR, Types.NVARCHAR, Types.NVARCHAR, Types.NVARCHAR });
        r.Row(new Object[] { ((alloc + free) / 1024) + " KB", ((alloc - index) / 1024) + " KB", (index / 1024) + " KB", (free / 1024) + " KB" });
        r.Done(1);
    }

    private void UsersLogin(TSession s, String aAction, String aUser, TReply r) throws TError, SQLException
    {
        Connection db = Db(s, null).iConn;
        List<Object[]> logins = Rows(iMaster.iConn, "SELECT NAME, SID FROM MSSYS.SYSLOGINS");
        if (aAction.equals("report"))
        {
            r.Columns(new String[] { "UserName", "UserSID" }, new int[] { Types.NVARCHAR, Types.NVARCHAR });
            int n = 0;
            for (Object[] u : Rows(db, "SELECT NAME, SID FROM MSSYS.SYSUSERS WHERE ISSQLUSER = 1 AND UID > 4 AND SID IS NOT NULL ORDER BY UID"))
            {
                boolean found = false;
                for (Object[] l : logins)
                    found |= u[1].equals(l[1]);
                if (!found)
                {
                    r.Row(u);
                    n++;
                }
            }
            r.Done(n);
        }
        else if (aAction.equals("auto_fix"))
        {
            Object[] u = First(Rows(db, "SELECT NAME FROM MSSYS.SYSUSERS WHERE ISSQLUSER = 1 AND UID > 4 AND UPPER(NAME) = ?", Upper(String.valueOf(aUser))));
            if (u == null)
                throw new TError(15291, "Terminating this procedure. The User name '" + aUser + "' is absent or invalid.");
            Object[] l = null;
            for (Object[] x : logins)
                if (((String) x[0]).equalsIgnoreCase((String) u[0]))
                    l = x;
            // Auto_Fix only links the user to an existing login of the same name. The password
            // argument is never read, so no login is created, as SQL Server does when a password
            // is given.
            if (l == null)
                throw new TError(15600, "An invalid parameter or option was specified for procedure 'sys.sp_change_users_login'.");
            Update(db, "UPDATE MSSYS.SYSUSERS SET SID = ? WHERE NAME = ?", l[1], u[0]);
            r.Info(0, "The row for user '" + u[0] + "' will be fixed by updating its login link to a login already in existence.");
            r.Info(0, "The number of orphaned users fixed by updating users was 1.");
            r.Info(0, "The number of orphaned users fixed by adding new logins and then updating users was 0.");
        }
        else
            throw new TError(15600, "An invalid parameter or option was specified for procedure 'sys.sp_change_users_login'.");
    }

    /** Runs the copy and del commands of the command shell of this (the SQL Server's) machine. */
    private int CmdShell(String aCommand, TReply r) throws TError, SQLException, IOException
    {
        Object[] on = First(Rows(iMaster.iConn, "SELECT RUN_VALUE FROM MSSYS.SYSCONFIGURES WHERE NAME = 'xp_cmdshell'"));
        if (((Integer) on[0]) != 1)
            throw new TError(15281, "SQL Server blocked access to procedure 'sys.xp_cmdshell' of component 'xp_cmdshell' because this component is turned off "
                + "as part of the security configuration for this server. A system administrator can enable the use of 'xp_cmdshell' by using "
                + "sp_configure. For more information about enabling 'xp_cmdshell', search for 'xp_cmdshell' in SQL Server Books Online.");
        List<String> words = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(aCommand);
        while (m.find())
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        List<String> out = new ArrayList<>();
        int status = 0;
        String cmd = words.isEmpty() ? "" : words.get(0).toLowerCase(Locale.ROOT);
        // Only copy and del are run, and by Java file calls, not by a command shell. Here copy
        // copies a folder as a whole tree and del removes a whole folder. Every other command
        // gives the not-recognized lines and status 1, whereas SQL Server runs the text through
        // cmd.exe.
        if (cmd.equals("copy") && words.size() == 3)
        {
            File from = new File(words.get(1));
            if (!from.exists())
            {
                out.add("The system cannot find the file specified.");
                status = 1;
            }
            else
            {
                Copy(from.toPath(), new File(words.get(2)).toPath());
                out.add("        1 file(s) copied.");
            }
        }
        else if (cmd.equals("del") && words.size() == 2)
        {
            File f = new File(words.get(1));
            if (f.exists())
                Delete(f);
            else
                out.add("Could Not Find " + f);
        }
        else
        {
            out.add("'" + cmd + "' is not recognized as an internal or external command,");
            out.add("operable program or batch file.");
            status = 1;
        }
        out.add(null);
        r.Columns(new String[] { "output" }, new int[] { Types.NVARCHAR });
        for (String line : out)
            r.Row(new Object[] { line });
        r.Done(out.size());
        return status;
    }

    // ---------------------------------------------------------------- helpers

    private static void Copy(Path aFrom, Path aTo) throws IOException
    {
        try (Stream<Path> w = Files.walk(aFrom))
        {
            for (Path p : (Iterable<Path>) w::iterator)
            {
                Path t = aTo.resolve(aFrom.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(t);
                else
                    Files.copy(p, t, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void Delete(File aFile)
    {
        if (!aFile.exists())
            return;
        try (Stream<Path> w = Files.walk(aFile.toPath()))
        {
            w.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        catch (IOException e)
        {
            sLogger.warn("deleting " + aFile, e);
        }
    }

    private static long Size(File aFile) throws IOException
    {
        if (!aFile.exists())
            return 0;
        try (Stream<Path> w = Files.walk(aFile.toPath()))
        {
            return w.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
    }

    private void Log(TSession s, String aText)
    {
        String process = (s == null) ? "Server" : "spid" + s.iSpid;
        try (FileWriter w = new FileWriter(iErrorLog, StandardCharsets.UTF_8, true))
        {
            long now = System.currentTimeMillis();
            w.write(String.format("%tF %<tT.%02d %-12s%s%n", now, now % 1000 / 10, process, aText.replace('\n', ' ')));
        }
        catch (IOException e)
        {
            sLogger.warn("writing " + iErrorLog, e);
        }
    }

    private static String Hash(String aPassword)
    {
        if (aPassword == null)
            return null;
        try
        {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(aPassword.getBytes(StandardCharsets.UTF_8))));
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static Timestamp Now()
    {
        return new Timestamp(System.currentTimeMillis());
    }

    private static String Upper(String aName)
    {
        return (aName == null) ? null : aName.toUpperCase(Locale.ROOT);
    }

    private static Object[] First(List<Object[]> aRows)
    {
        return aRows.isEmpty() ? null : aRows.get(0);
    }

    private static List<Object[]> Rows(Connection c, String aSql, Object... aArgs) throws SQLException
    {
        List<Object[]> res = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(aSql))
        {
            for (int i = 0; i < aArgs.length; i++)
                ps.setObject(i + 1, aArgs[i]);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    Object[] row = new Object[rs.getMetaData().getColumnCount()];
                    for (int i = 0; i < row.length; i++)
                        row[i] = rs.getObject(i + 1);
                    res.add(row);
                }
            }
        }
        return res;
    }

    private static int Update(Connection c, String aSql, Object... aArgs) throws SQLException
    {
        try (PreparedStatement ps = c.prepareStatement(aSql))
        {
            for (int i = 0; i < aArgs.length; i++)
                ps.setObject(i + 1, aArgs[i]);
            return ps.executeUpdate();
        }
    }

    /** A Derby error as the SQL Server error that means the same. */
    private static TError Map(SQLException e)
    {
        String state = String.valueOf(e.getSQLState());
        Matcher m = Pattern.compile("'([^']*)'").matcher(String.valueOf(e.getMessage()));
        String name = m.find() ? m.group(1) : "";
        switch (state)
        {
            case "42X05":
            case "42Y07":
                return new TError(208, "Invalid object name '" + name + "'.");
            case "42X04":
                return new TError(207, "Invalid column name '" + name + "'.");
            case "X0Y32":
                return new TError(2714, "There is already an object named '" + name + "' in the database.");
            case "23505":
                return new TError(2627, "Violation of PRIMARY KEY constraint. Cannot insert duplicate key. (" + e.getMessage() + ")");
            case "42X01":
                return new TError(102, "Incorrect syntax: " + e.getMessage());
            // Derby errors with no mapping come back as 50000, the number SQL Server uses for
            // user-raised errors, with Derby's own message text.
            default:
                sLogger.debug("Derby error", e);
                return new TError(50000, e.getMessage());
        }
    }
}
