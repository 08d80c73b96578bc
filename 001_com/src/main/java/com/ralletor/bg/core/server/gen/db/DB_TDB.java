/*
 * Manages one JDBC database for the server. A daemon setup thread makes a first pooled connection,
 * reads driver capabilities and type mappings, and checks the dbcnv conversion table. A byte state
 * guarded by this object's monitor lets callers wait until the database is usable. Connections
 * come from an inner pool whose factory is MakeConnection; the data methods borrow one, give it up
 * on SQL failure and return it otherwise. Table schemas are read from JDBC metadata and aligned
 * with XML definitions through DDL, and open client queries keep their connection in a shared
 * table until QueryClose.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.dorviza.utl.cloader.EG_TClassLoaderFac;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * A subclass supplies GetAlerter and sets the URL, the host and the DBMS info tree before DoSetup,
 * because setup, the connection factory and GetDBMSInfo all read iDBUrl, iDBHost and iDBMSInfo.
 */
public abstract class DB_TDB
{
  protected static Logger sLogger = Logger.getLogger (DB_TDB.class);

  /**
   * Directory of the XML table definitions, shared by all instances; TableName2XmlFile fills it
   * once the resolved path turns out to be a directory.
   */
  private static File sXMLSources;

  //DB availability and readiness states
  protected static final byte sDBUnInitialized = 0;
  /**
   * Values of iDBState. MakeFirstConnection sets reachable, MakeConnection sets unreachable on a
   * final failure, and SetState sends an alert on unknown or unreachable.
   */
  protected static final byte sDBUnKnown = 1;
  protected static final byte sDBKnown = 2;
  protected static final byte sDBUnReachable = 3;
  protected static final byte sDBReachable = 4;


  //DBMS Names
  public static final String sDBMSMSSqlServer = "MSSQLServer";

  /**
   * Admin table that records which named conversions have run; SetupDBSpec verifies it and
   * IsConversionRan and AddConversionRan read and write it.
   */
  protected static final String sDbCnvTable = "dbcnv";

  /**
   * Keys of optional per-DBMS settings read through GetDBMSInfo; a missing key leaves the built-in
   * default in force.
   */
  protected static final String sCatalogueKey = "Catalogue";
  protected static final String sSchemaKey = "Schema";
  protected static final String sUnicodePrefixKey = "UnicodePrefix";

  private static final String sHostAsPropKey = "HostAsProp";
  private static final String sHostIsDirKey = "HostIsDir";
  protected static final String sCheckForDeletedRowsKey = "CheckForDeletedRows";
  protected static final String sUniqueIndexDDLWordKey = "UniqueIndex";
  protected static final String sIdentityDDLWordKey = "IdentityWord";
  protected static final String sLockHintsKey = "LockHints";
  protected static final String sUseCreateParamsKey = "UseCreateParams";
  protected static final String sIdentitySupportKey = "IdentitySupport";
  protected static final String sUnicodeUpdFix1Key = "UnicodeUpdFix1";

  /**
   * BLOB and CLOB name a DBMS type that CalcDBMSTypes maps onto Types.BLOB or Types.CLOB.
   * CLOB_class and the two method keys name the driver class and the methods that MakeEmptyCLOB
   * and FillCLOB call by reflection.
   */
  private static final String sBLOBKey = "BLOB";
  private static final String sCLOBKey = "CLOB";
  protected static final String sCLOBClassKey = "CLOB_class";
  protected static final String sCLOBMeth1Key = "CLOB_meth1";
  protected static final String sCLOBMeth2Key = "CLOB_meth2";

  /**
   * Settings for CalcDBMSTypes: the value 0 turns local type codes off, and the two subtrees
   * override the local code or the local type of single JDBC types.
   */
  private static final String sUseLocalDataTypesKey = "UseDataTypesLocalCode";
  protected static final String sLocalDataTypesKey = "DataTypesLocalCode";
  private static final String sOverRuleDataTypesKey = "OverRuleDataTypes";

  /**
   * The value 0 makes the default QueryStart open scroll-insensitive cursors instead of
   * scroll-sensitive ones.
   */
  protected static final String sUseScrollSensitive1Key = "UseScrollSensitive1";

  /**
   * The value 0 makes CalcScrollConcurTypeToUse turn forward-only read-only requests into
   * scroll-insensitive ones.
   */
  protected static final String sScrollForward = "ScrollForward";

  /**
   * MakeOrderByClause appends this after a column name; the spaces around it keep it apart from
   * the next comma or clause.
   */
  protected static final String sDescending = " DESC ";

  /**
   * Alert text for TableCheck failures; its two placeholders take iDBName and iDBHost, in that
   * order.
   */
  private static final String sAlertDB = "Problem with database:{0} on host {1}";

  /**
   * Used for every pooled connection and by IsOnLine; the shutdown URL is opened only in
   * CloseDown.
   */
  private String iDBUrl;
  private String iDBShutDownUrl; //set with shutdown if supported
  protected String iDBName = "";
  private String iDBHost;
  private String iDBMS; //dbms
  /**
   * Per-DBMS settings read by GetDBMSInfo. It has no default, so SetDBMSInfo has to run before
   * anything reads it.
   */
  private BG_TTree iDBMSInfo; //details dbms
  /**
   * JDBC connection properties passed on every connect; CalcSchemaValue also reads the user entry.
   */
  private Properties iDBProps;
  private String iDBDesc = "";
  private boolean iAlertingEnabled = true;

  /**
   * Defaults to true; SetDBMSInfo replaces it with the CheckForDeletedRows setting when that
   * setting is present.
   */
  public  boolean iCheckForDeletedRows = true;

  private boolean iRSSSDelDetected; //Scroll Sensitive: deletes visible?
  private boolean iRSSSInsDetected; //Scroll Sensitive: inserts visible?
  private boolean iRSSSUpdDetected; //Scroll Sensitive: updates visible?

  private boolean iRSUpdForw; //supports ResultSet CONCUR_UPDATABLE & FORWARD_ONLY
  private boolean iRSUpdInSens; //supports ResultSet CONCUR_UPDATABLE & SCROLL_INSENSITIVE
  private boolean iRSUpdSens; //supports ResultSet CONCUR_UPDATABLE & SCROLL_SENSITIVE


  private boolean iRSReadForw; //supports ResultSet CONCUR_READ_ONLY & FORWARD_ONLY
  private boolean iRSReadInSens; //supports ResultSet CONCUR_READ_ONLY & SCROLL_INSENSITIVE
  private boolean iRSReadSens; //supports ResultSet CONCUR_READ_ONLY & SCROLL_SENSITIVE

  /**
   * Taken from driver metadata in ParseDatabaseMetaData; only the Supports methods report them.
   */
  private boolean iSupportsPositionedDelete;
  private boolean iSupportsSelectForUpdate;

  private Hashtable iDBMSTypes = null; //populated in connection setup
  /**
   * Maps the upper-cased schema name to {schema, catalog or null}, filled from getSchemas; a later
   * duplicate name replaces the earlier entry.
   */
  private Hashtable iSchemas = new Hashtable(10);
  /**
   * Settings handed to every DB_TTableSchema. GetDBMSPropsForTableSchema builds them once, so
   * later changes to the DBMS info do not reach them.
   */
  private Hashtable iDBMSPropsForTableSchema;

  /**
   * Written only in SetState under this object's monitor, which also wakes every waiter in the
   * Wait methods.
   */
  private byte iDBState;
  /**
   * Non-null while setup runs; TSetup clears it when done, and WaitUntilStarted takes that as
   * completion.
   */
  private Thread iSetupThread;
  /**
   * NotifyDBWatchers creates it on first use; CloseDown stops it.
   */
  private TNotifier iNotifier;
  private ArrayList iWatchers; //containing DB_IWatcher's

  private TJDBCConnectionPool iConnPool;
  /**
   * Last issued query id. GetNewQueryNbr increments it before use, so ids start at 1 and -1 stays
   * free to mean no query.
   */
  private int iQueryNbr = 0;

  //Open client queries by query id, and query id by session id
  private Hashtable iQueries;

  /**
   * iCLOB true means no CLOB setting exists and the driver's standard Clob is used, so ReadCLOB
   * goes through getClob. MakeFirstConnection sets iUpdFix1 when UnicodeUpdFix1 is 1.
   */
  protected boolean iCLOB = false;
  protected boolean iBLOB = false;
  protected boolean iUpdFix1 = false;

  /**
   * Stays null when the table is missing or could not be created; IsConversionRan then reports
   * every conversion as already run.
   */
  private DB_TTableSchema iDbCnvSch; // Cached if available

  ///////////////////////////////////////////   protected ///////////////////////////////////////////

  protected DB_TDB(long aTimeOutMillis, int aPoolSize)
  {
    super();
    // The state starts uninitialized, so SanityCheck and MakeConnection wait for setup before
    // acting.
    iDBState = sDBUnInitialized;
    iDBProps = new Properties();
    // The pool is created here but opens no connection; connections are made on checkout through
    // CreateResource, that is MakeConnection.
    iConnPool = GetConnectionPool(aTimeOutMillis, aPoolSize, 15);
    iQueries = new Hashtable (20);
    iWatchers = new ArrayList (5);
  }

  /**
   * Overridable pool factory. It runs from the constructor, before the field initialisers of any
   * subclass have run.
   */
  protected TJDBCConnectionPool GetConnectionPool(long aTimeOutMillis, int aPoolSize, int aExpirationTime)
  {

    return new TJDBCConnectionPool(aTimeOutMillis, aPoolSize, aExpirationTime);
  }



  ///////////////////////////////////////////   public   ///////////////////////////////////////////

  protected abstract DB_IAlerter GetAlerter();

  /**
   * Creates thread which examines available DBMS
   * @see DB_TDB#SetupDBSpec
   */
  public void DoSetup()
  {
    // A daemon thread never keeps the JVM alive. The name suffix is the current milliseconds
    // modulo 1000, for example SetupDBThread_417.
    iSetupThread = new Thread(new TSetup(), "SetupDBThread_" + System.currentTimeMillis()%1000);
    iSetupThread.setDaemon(true);
    iSetupThread.start();
  }

  /**
   * Wait until thread which examines available DBMS has finished
   * @see DB_TDB#DoSetup
   * @see DB_TDB#SetupDBSpec
   */
  public boolean WaitUntilStarted (long aTimeOut)
  {
    // join with 0 waits without limit. The result is true only after TSetup has cleared
    // iSetupThread, or if DoSetup never ran. A timeout or an interrupt gives false while setup is
    // still running.
    if (iSetupThread != null)
    {
      try
      {
        iSetupThread.join(aTimeOut);
      }
      catch (Throwable t)
      {
      }
    }
    return iSetupThread == null;
  }


  /**
   * JDBC property
   */
  public void AddDBProp (String aKey, String aValue)
  {
    iDBProps.put (aKey, aValue);
  }

  /**
   * Human readable description (optional)
   */
  public void SetDescription (String aDBDesc)
  {
    iDBDesc = aDBDesc;
  }

  /**
   * Description, or the database url if none was set
   */
  protected String GetDescription()
  {
    String retVal = iDBDesc;
    if ((retVal == null) || (retVal.length() <= 0))
      retVal = GetDBUrl();
    return retVal;
  }

  /**
   * Sending of alerts controller, set to false *before* DoSetup
   */
  public void EnableAlerting (boolean aFlag)
  {
    // SendAlert reads this each time it sends, so a change affects later alerts; MakeConnection
    // also logs the failed URL itself when alerting is off.
    iAlertingEnabled = aFlag;
  }

  protected boolean IsAlertingEnabled()
  {
    return iAlertingEnabled;
  }

  public String GetDBUrl()
  {
    return iDBUrl;
  }

  ///////////////////////////////////////////   protected interspecies communication  ///////////////////////////////////////////


  protected void SetDBUrl(String aUrl)
  {
    iDBUrl = aUrl;
  }

  protected void SetDBShutDownUrl(String aUrl)
  {
    iDBShutDownUrl = aUrl;
  }

  protected void SetDBHost(String aHost)
  {
    iDBHost = aHost;
  }

  /**
   * Optional
   */
  public void CloseDown(boolean aForceShutDown)
  {
    sLogger.info("CloseDown");

    // Watchers are told synchronously, not through the notifier, so they handle the shutdown
    // before the pool and the notifier stop.
    DoNotifyDBWatchers (new DB_TEvent (this, DB_TEvent.sOpPrepareShutDown));

    if (iConnPool != null)
      iConnPool.ShutDown(aForceShutDown);

    if (iNotifier != null)
      iNotifier.Stop();

    try //databases shutdown..
    {
      // Opening the shutdown URL asks the DBMS to shut down; every outcome, including an
      // exception, is ignored.
      if (iDBShutDownUrl != null)
      {
        sLogger.info("DB closedown:" + iDBShutDownUrl);
        DriverManager.getConnection(iDBShutDownUrl);
      }
    }
    catch (Throwable ignore)
    {
    }
  }

  /**
   * Setup JDBC driver & retrieved corresponding Driver for database url
   */
  public static Driver SetupJDBCDriver(String aPathDrv, String aClass, String aUrl)
  {
    // Without a path the default class loader is used. With one, a class loader is built over the
    // path list and each of its URLs is logged as found or missing; any failure still reaches
    // LoadJDBCDriver, with a null loader.
    ClassLoader cl=null;
    if (aPathDrv != null)
    {
      try
      {
        cl = EG_TClassLoaderFac.MakeClassLoaderForList("mail.jar", aPathDrv, null);

        if (sLogger != null)
        {
          sLogger.info("Using classloader "+cl);
          if (cl != null && cl instanceof URLClassLoader)
          {
            URL[] urls = ((URLClassLoader)cl).getURLs();
            if (urls != null)
            {
              for (int i=0; i<urls.length; i++)
              {
                // toURI throws for a URL that is not a valid URI; that ends the listing and is
                // logged by the catch below.
                if (new File(urls[i].toURI()).exists())
                  sLogger.info("added to classpath(jdbc-1):"+urls[i].toString());
                else
                  sLogger.error("problems expected on add to classpath(jdbc-1) for "+urls[i].toString());
              }
            }
          }
        }
      }
      catch (Throwable t)
      {
        if (sLogger != null)
          sLogger.error ("", t);
      }
    }

    return LoadJDBCDriver(cl, aClass, aUrl);
  }

  static Driver SetupJDBCDriver(URL[] aPathDrv, String aClass, String aUrl)
  {
    // Like the path-list variant, but with URLs given directly; the existence checks are only
    // logged.
    URLClassLoader cl = new URLClassLoader(aPathDrv);
    if (aPathDrv != null)
    {
      try
      {
        for (int i=0; i<aPathDrv.length; i++)
        {
          if (new File(aPathDrv[i].toURI()).exists())
            sLogger.info("added to classpath(jdbc-2):"+aPathDrv[i].toString());
          else
            sLogger.error("problems expected on add to classpath(jdbc-2) for "+aPathDrv[i].toString());
        }
      }
      catch (Throwable t)
      {
      }
    }

    return LoadJDBCDriver(cl, aClass, aUrl);
  }

  private static Driver LoadJDBCDriver(ClassLoader aClassLoader, String aClass, String aUrl)
  {
    Driver retVal = null;
    Class driverClass = null;

    // Class.forName with initialize set runs the driver's static initialiser, which is where JDBC
    // drivers normally register with DriverManager. A class that cannot be loaded is logged, and
    // the lookup still goes on.
    if (aClass != null)
    {
      try
      {
        if (aClassLoader == null)
        {
          driverClass = Class.forName(aClass);
        }
        else
        {
          driverClass = Class.forName(aClass, true, aClassLoader);
        }
        if (sLogger != null)
          sLogger.info("driver loaded:"+driverClass.getName());
      }
      catch (Throwable t)
      {
        if (sLogger != null)
          sLogger.error ("", t);
      }
    }

    try
    {
      // DriverManager skips drivers whose class the calling code's loader cannot see. On a miss, a
      // driver loaded through a separate loader is instantiated, registered inside the
      // DB_TDynJDBCDriver wrapper and looked up again. Null is returned if both lookups fail.
      retVal = DriverManager.getDriver(aUrl);
    }
    catch (SQLException sqle)
    {
      if (sLogger != null)
        sLogger.info("explecitely registering JDBC driver");

      try
      {
        if (driverClass != null)
        {
          Driver driver = (Driver)driverClass.newInstance(); 
          DriverManager.registerDriver (new DB_TDynJDBCDriver(driver));
          retVal = DriverManager.getDriver(aUrl);
        }
      }
      catch (Throwable t)
      {
        if (sLogger != null)
          sLogger.error ("", t);
      }
    }

    return retVal;
  }

  ///////////////////////////////////////////   private   ///////////////////////////////////////////

  private class TSetup implements Runnable
  {
    public void run()
    {
      // Clearing iSetupThread afterwards is the completion signal that WaitUntilStarted reads.
      SetupDBSpec();
      iSetupThread = null;
    }
  }

  /**
   * Makes the first connection and, if the database is reachable,
   * verifies the conversion administration table.
   */
  protected void SetupDBSpec()
  {
    // The conversion table is verified only if the first connection marked the database reachable;
    // otherwise iDbCnvSch stays null.
    MakeFirstConnection();

    if (iDBState == sDBReachable)
      iDbCnvSch = VerifyTable (sDbCnvTable); //current (database)schema
  }

  /**
   * Reads the database capabilities through a first connection
   */
  private void MakeFirstConnection()
  {
    Connection c;

    // While the state is still uninitialized, the factory MakeConnection may first wait up to ten
    // seconds. A null result means no connection, and the state stays as MakeConnection left it.
    c = BorrowConnection();
    if (c != null)
    {
      // Set as soon as a connection exists, so waiters in SanityCheck and WaitUntilReachable are
      // released before the capabilities are known.
      SetState (sDBReachable);

      try
      {
        // Order matters below. Capabilities come first, then CalcDBMSTypes on this same connection
        // so it borrows no second one. Only then comes GetDBMSPropsForTableSchema, whose datatypes
        // entry would otherwise call CalcDBMSTypes(null).
        DatabaseMetaData dbmsmd = c.getMetaData();

        //establish capabilities & details dbms
        ParseDatabaseMetaData (dbmsmd);

        //determination of datatypes JDBC <> DBMS
        CalcDBMSTypes (c);

        // Only the exact string 1 turns the fix on; any other value or a missing setting leaves it
        // off.
        String fix1=(String)GetDBMSInfo(sUnicodeUpdFix1Key);
        if ((fix1 != null) && (fix1.equals("1")))
          iUpdFix1 = true;

        sLogger.info("Using CLOB/updFix1:"+(iCLOB?"yes":"no")+"/"+(iUpdFix1?"yes":"no"));

        //store details dbms of interest for Table Schema; provide defaults if needed
        GetDBMSPropsForTableSchema();
        // The default comes from the driver: true when the catalog name is written before the
        // table name. A configured table.index wins because GetDBMSPropsForTableSchema copied it
        // in first.
        if (!iDBMSPropsForTableSchema.containsKey("table.index"))
          iDBMSPropsForTableSchema.put ("table.index", new Boolean(dbmsmd.isCatalogAtStart()));
        sLogger.info("First Connection successful");
      }
      catch (Throwable t)
      {
        if (sLogger != null)
          sLogger.error ("", t);

        // On any failure the connection leaves the pool and is closed. Setting it to null turns
        // the ReturnConnection below into a no-op; the other borrowers use the same pattern.
        GiveUpConnection(c);
        c = null;
      }
      ReturnConnection(c);
    }
  }

  private void ParseDatabaseMetaData(DatabaseMetaData aDBMSMetaData) throws Exception
  {
    ResultSet rs;
    String sParts[];
    int nCols;

    //collect schemas
    rs = aDBMSMetaData.getSchemas();
    // Some drivers return only TABLE_SCHEM, so the catalog is read only when a second column
    // exists.
    nCols = rs.getMetaData().getColumnCount(); //TABLE_SCHEM,  TABLE_CATALOG

    while (rs.next())
    {
      sParts = new String[2];
      sParts[0] = rs.getString(1);

      if (nCols > 1)
         sParts[1] = rs.getString(2);
      else
         sParts[1] = null;
      sLogger.debug("schema-catalog:"+sParts[0]+" "+sParts[1]);
      // Keys are upper-cased so lookups can ignore case; the stored value keeps the original
      // spelling.
      iSchemas.put (sParts[0].toUpperCase(), sParts);
    }
    rs.close();

    rs = null;

    sLogger.debug("----------------------------------");
    sLogger.info("DriverName:"+aDBMSMetaData.getDriverName());
    sLogger.info("DriverVersion:"+aDBMSMetaData.getDriverVersion());
    String outUrl = aDBMSMetaData.getURL();
    sLogger.info("Database url:"+outUrl);
    // Logged only when :derby appears after the first character of the URL.
    if (outUrl != null && outUrl.indexOf(":derby") > 0)
    {
      String key = "derby.system.home";
      sLogger.info(key+":"+System.getProperty(key));
    }
    sLogger.info("Database user:"+aDBMSMetaData.getUserName());

    // These flags are cached for CalcScrollConcurTypeToUse and the Supports methods; the
    // transaction and isolation values are only logged.
    iRSSSDelDetected=(aDBMSMetaData.deletesAreDetected     (ResultSet.TYPE_SCROLL_SENSITIVE));
    sLogger.debug("deletesAreDetected:SCROLL_SENSITIVE:"+iRSSSDelDetected);
    iRSSSInsDetected=(aDBMSMetaData.insertsAreDetected     (ResultSet.TYPE_SCROLL_SENSITIVE));
    sLogger.debug("insertsAreDetected:SCROLL_SENSITIVE:"+iRSSSInsDetected);
    iRSSSUpdDetected=(aDBMSMetaData.updatesAreDetected     (ResultSet.TYPE_SCROLL_SENSITIVE));
    sLogger.debug("updatesAreDetected:SCROLL_SENSITIVE:"+iRSSSUpdDetected);
    boolean dmlTransactionsOnly=(aDBMSMetaData.supportsDataManipulationTransactionsOnly());
    sLogger.debug("supportsDataManipulationTransactionsOnly:"+dmlTransactionsOnly);
    iSupportsPositionedDelete=(aDBMSMetaData.supportsPositionedDelete());
    sLogger.debug("supportsPositionedDelete:"+iSupportsPositionedDelete);
    iSupportsSelectForUpdate=(aDBMSMetaData.supportsSelectForUpdate());
    sLogger.debug("supportsSelectForUpdate:"+iSupportsSelectForUpdate);

    iRSUpdForw = (aDBMSMetaData.supportsResultSetConcurrency (ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE));
    sLogger.debug("supportsResultSetConcurrency:FORWARD_ONLY/CONCUR_UPDATABLE:"+iRSUpdForw);
    iRSUpdInSens=(aDBMSMetaData.supportsResultSetConcurrency (ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE));
    sLogger.debug("supportsResultSetConcurrency:SCROLL_INSENSITIVE/CONCUR_UPDATABLE:"+iRSUpdInSens);
    iRSUpdSens=(aDBMSMetaData.supportsResultSetConcurrency (ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE));
    sLogger.debug("supportsResultSetConcurrency:SCROLL_SENSITIVE/CONCUR_UPDATABLE:"+iRSUpdSens);

    iRSReadForw=(aDBMSMetaData.supportsResultSetConcurrency (ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY));
    sLogger.debug("supportsResultSetConcurrency:FORWARD_ONLY/CONCUR_READ_ONLY:"+iRSReadForw);
    iRSReadInSens=(aDBMSMetaData.supportsResultSetConcurrency (ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY));
    sLogger.debug("supportsResultSetConcurrency:SCROLL_INSENSITIVE/CONCUR_READ_ONLY:"+iRSReadInSens);
    iRSReadSens=(aDBMSMetaData.supportsResultSetConcurrency (ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_READ_ONLY));
    sLogger.debug("supportsResultSetConcurrency:SCROLL_SENSITIVE/CONCUR_READ_ONLY:"+iRSReadSens);

    int defaultIsolation = (aDBMSMetaData.getDefaultTransactionIsolation());
    sLogger.debug("getDefaultTransactionIsolation:"+defaultIsolation);
  }


  /**
   * Establish capabilities & details dbms of interest
   */
  protected void SetDBMSInfo (String aDBMS, BG_TTree aDBMSInfo)
  {
    // Call after SetDBHost, because UseHostAsDirIfSpecified at the end reads iDBHost and iDBMS.
    // The given tree is kept and edited in place.
    iDBMS = aDBMS;
    iDBMSInfo = aDBMSInfo;

    if (sDBMSMSSqlServer.equals(iDBMS))
    {
      // For SQL Server a unicode prefix n is added unless one is configured, and SUBSTR is always
      // mapped to SUBSTRING.
      if (((String)iDBMSInfo.GetDataOfChild(sUnicodePrefixKey, 47)) == null)
        iDBMSInfo.Add (sUnicodePrefixKey, new BG_TTree("n")); //SQL Server-specific
      iDBMSInfo.Add ("BuiltinFunction-SUBSTR", new BG_TTree("SUBSTRING"));  //SQL Server-specific
    }

    //check if exists & apply
    Boolean Boo  = (Boolean)iDBMSInfo.GetDataOfChild(sCheckForDeletedRowsKey, 47);
    // CheckForDeletedRows has to hold a Boolean; when it is absent the field keeps its current
    // value.
    if (Boo != null)
      iCheckForDeletedRows = Boo.booleanValue();

    UseHostAsDirIfSpecified();
  }



  /**
   * Merges child by child. A child with data sets or adds that value; a child without data
   * replaces the whole existing subtree of that name. For example, Schema=APP changes only that
   * value, while a DataTypesLocalCode subtree replaces the old one entirely. Properties already
   * cached for table schemas are not refreshed.
   */
  public void OverruleDBMSInfo(BG_TTree aDBMSInfo)
  {
    if (aDBMSInfo == null)
      return;

    //copy each property, replacing an existing one
    String[] props = aDBMSInfo.GetChildrenList();
    for (int i = 0; i < props.length; i++)
    {
      Object val = aDBMSInfo.GetDataOfChild(props[i], 47);
      BG_TTree test = iDBMSInfo.GetChild(props[i]);
      if (val == null)
      {
        BG_TTree tree = aDBMSInfo.GetChild(props[i]);
        if (tree != null)
        {
          if (test != null)
            iDBMSInfo.Remove(props[i]);
          iDBMSInfo.Add(props[i], tree);
        }
      }
      else
      {
        if (test == null)
          iDBMSInfo.Add(props[i], new BG_TTree(val));
        else
        {
          test.SetData(val);
        }
      }
    }
  }

  public void AddDBWatcher(DB_IWatcher aWatcher)
  {
    // The list's own monitor guards it, and DoNotifyDBWatchers holds that monitor while calling
    // watchers. A watcher added twice is notified twice, and one remove drops one entry.
    synchronized (iWatchers)
    {
      iWatchers.add (aWatcher);
    }
  }

  public void RemoveDBWatcher (DB_IWatcher aWatcher)
  {
    synchronized (iWatchers)
    {
      iWatchers.remove (aWatcher);
    }
  }

  /**
   * Hands the event to the notifier thread
   */
  protected void NotifyDBWatchers (DB_TEvent aEvent)
  {
    // The notifier is created on first use under this object's lock, so concurrent callers share
    // one thread. Events are then queued and handled in order on that thread, not on the caller's.
    synchronized (this)
    {
      if (iNotifier == null)
      {
        iNotifier = new TNotifier(iDBName + "_Notifier_" + System.currentTimeMillis()%1000);
        iNotifier.Start();
      }
    }
    iNotifier.Submit(aEvent);
  }


  private void DoNotifyDBWatchers (DB_TEvent aEvent)
  {
    // Runs each HandleEvent on the calling thread while holding the list lock, so add and remove
    // calls from other threads wait until all watchers are done. An exception from one watcher
    // ends the loop for the rest.
    synchronized (iWatchers)
    {
      for (int i = 0; i < iWatchers.size(); i++)
      {
        DB_IWatcher w = (DB_IWatcher)iWatchers.get(i);
        w.HandleEvent(aEvent);
      }
    }
  }

  public void SendAlert (String aResBundleName, String aMsgKey, Exception aE)
  {
    // Short form: no class name and no parameters; the exception may be null.
    SendAlert (null, aResBundleName, null, aMsgKey, null, aE);
  }

  public void SendAlert (String aClassName, String aResBundleName, Vector aResBundleParams, String aMsgKey, Vector aMsgParams, Exception aE)
  {
    // When alerting is disabled, or when GetAlerter returns null, the alert is dropped without
    // notice.
    if (!iAlertingEnabled)
      return;

    DB_IAlerter alerter = GetAlerter();
    if (alerter != null)
      alerter.SendAlert (aClassName, aResBundleName, aResBundleParams, aMsgKey, aMsgParams, aE);
  }

  private void Sleep (long aMillis)
  {
    try
    {
      Thread.sleep (aMillis);
    }
    catch (Throwable t)
    {
    }
  }


  protected synchronized void SetState (byte aDBState)
  {
    SetState (aDBState, null, null);
  }

  protected synchronized void SetState (byte aDBState, String aResBundleName, Exception aE)
  {
    // The state is written and waiters are woken before any alert goes out, and the alert is sent
    // while this lock is still held. aResBundleName is passed on as the message key, with no
    // bundle name.
    iDBState = aDBState;

    notifyAll();

    if (iDBState == sDBUnKnown)
    {
      SendAlert (null, aResBundleName, aE);
    }
    else if (iDBState == sDBUnReachable)
    {
      SendAlert (null, aResBundleName, aE);
    }
  }


  /**
   * Optional waiting use before usage
   */
  public synchronized boolean WaitUntilReachable(long aTimeout)
  {
    // An unreachable state returns false at once. With a positive timeout the wait happens once,
    // so the call returns after that time or after the first state change. A timeout of 0 keeps
    // waiting until the state is reachable.
    if (iDBState != sDBUnReachable)
    {
      while (iDBState != sDBReachable)
      {
        try
        {
          //positive timeout: wait once
          wait(aTimeout);
          if (aTimeout > 0)
            break;
        }
        catch (Throwable t)
        {
        }
      }
    }
    return iDBState == sDBReachable;
  }

  private synchronized boolean WaitUntilInitialized(long aTimeout)
  {
    // Same single-wait rule as WaitUntilReachable; true once setup has set any other state.
    while (iDBState == sDBUnInitialized)
    {
      try
      {
        //positive timeout: wait once
        wait(aTimeout);
        if (aTimeout > 0)
          break;
      }
      catch (Throwable t)
      {
      }
    }
    return iDBState != sDBUnInitialized;
  }


  /**
   * Waits for the database to become reachable; throws if it does not
   */
  public void SanityCheck(String aContext) throws Exception
  {
    // Waits at most about 70 s: up to 25 s for setup to set a state, then up to 45 s for
    // reachability. Unknown fails at once; unreachable fails right after WaitUntilReachable
    // returns. Messages carry the context prefix, for example QueryStart:No connection to database
    // within Timeout.
    if (iDBState == sDBReachable)
      return;

    if (iDBState == sDBUnInitialized)
    {
      WaitUntilInitialized(25*1000);
      if ((iDBState == sDBUnInitialized) || (iDBState == sDBUnKnown))
        throw new Exception(aContext + "Connection to Database stays uninitialized.");
    }

    if (iDBState == sDBReachable)
      return;

    WaitUntilReachable (45*1000);

    if (iDBState != sDBReachable)
      throw new Exception(aContext + "No connection to database within Timeout.");
  }

  /**
   * Turns the host into a directory and/or publishes it as system property, if so configured
   */
  private void UseHostAsDirIfSpecified()
  {
    try
    {
      // HostAsProp names a system property that receives the final host; HostIsDir has to hold a
      // Boolean. Both are optional.
      String prop = (String)iDBMSInfo.GetDataOfChild (sHostAsPropKey, 47);
      Boolean boo  = (Boolean) iDBMSInfo.GetDataOfChild(sHostIsDirKey, 47);
      String hostDir = iDBHost;

      if ((boo != null) && (boo.booleanValue()) && (hostDir != null))
      {
        // A host that is only the separator becomes the empty string. A host without a separator
        // is replaced by a new folder <user.home>/<iDBMS>/<yyyyMMddHHmmss>, created if absent. A
        // host with a separator is kept. In the last two cases a trailing separator is added.
        int pos = hostDir.indexOf(File.separatorChar);
        if ((pos == 0) && (hostDir.length() == 1))
        {
          iDBHost = "";
        }
        else
        {
          //no path given: make a dated folder below the user home (c:\temp by default)
          if (pos < 0)
          {
            String mainDir = System.getProperty("user.home", "c:\\temp") + File.separator + iDBMS;
            String subDir = mainDir + File.separator + DateStr();
            File f = new File (subDir);
            if (!f.exists())
              f.mkdirs ();
            hostDir = subDir;
            iDBHost = hostDir;
          }

          if (!iDBHost.endsWith (File.separator))
            iDBHost += File.separator;
        }
      }

      // Runs even when HostIsDir is absent, so the property then receives the host exactly as set.
      if ((prop != null) && (iDBHost != null))
      {
        System.getProperties().put (prop, iDBHost);
        if (sLogger != null)
          sLogger.info("Setting "+prop+" to "+iDBHost);
      }
    }
    catch (Throwable t)
    {
      sLogger.error("", t);
    }
  }

  /**
   * Optional
   */
  public Object GetDBMSInfo(String aSpecification)
  {
    // Throws if SetDBMSInfo has not supplied a tree. A missing key returns null, which the callers
    // here take as use the default.
    return iDBMSInfo.GetDataOfChild (aSpecification, 47);
  }


  String GetDBMS()
  {
    return iDBMS;
  }

  /**
   * Optional
   */
  private BG_TTree GetDBMSInfoSubTree (String aSpecification)
  {
    return iDBMSInfo.GetChild (aSpecification);
  }


  public boolean IsCheckForDeletedRowsAllowed()
  {
    return iCheckForDeletedRows;
  }


  public boolean SupportsPositionedDeletes()
  {
    return iSupportsPositionedDelete;
  }

  public boolean SupportsSelectForUpdate()
  {
    return iSupportsSelectForUpdate;
  }


  /**
   * Adjusts the requested scroll/concurrency type to what the driver supports
   */
  public int[] CalcScrollConcurTypeToUse(int aScrollType, int aConcurType)
  {
    // Within the same concurrency it falls back to the nearest supported scroll type, then drops
    // to read-only. Example: SCROLL_SENSITIVE/UPDATABLE with only FORWARD_ONLY/UPDATABLE supported
    // becomes FORWARD_ONLY/UPDATABLE. With no updatable support but SCROLL_INSENSITIVE/READ_ONLY
    // supported, it becomes SCROLL_INSENSITIVE/READ_ONLY. A combination with no fallback stays
    // unchanged and a warning is logged.
    int[] retVal = new int[2];
    retVal[0] = aScrollType;
    retVal[1] = aConcurType;
    String zeroOrOne;

    //ScrollForward=0: use scroll insensitive instead of forward only
    if (retVal[0] == ResultSet.TYPE_FORWARD_ONLY && retVal[1] == ResultSet.CONCUR_READ_ONLY)
    {
      zeroOrOne = (String)GetDBMSInfo(sScrollForward);
      if (zeroOrOne != null && zeroOrOne.equals("0"))
        retVal[0] = ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    // Read-only keeps a supported type, or steps down from sensitive to insensitive to
    // forward-only. Forward-only has nothing lower, so it only warns.
    if (retVal[1] == ResultSet.CONCUR_READ_ONLY)
    {
      if (retVal[0] == ResultSet.TYPE_FORWARD_ONLY)
      {
        if (!iRSReadForw)
        {
          sLogger.warn("strongly advised to use another driver/dbms (1)");
        }
      }
      else if (retVal[0] == ResultSet.TYPE_SCROLL_INSENSITIVE)
      {
        if (!iRSReadInSens)
        {
          if (iRSReadForw)
            retVal[0] = ResultSet.TYPE_FORWARD_ONLY;
          else
            sLogger.warn("strongly advised to use another driver/dbms (2)");
        }
      }
      else if (retVal[0] == ResultSet.TYPE_SCROLL_SENSITIVE)
      {
        if (!iRSReadSens)
        {
          if (iRSReadInSens)
            retVal[0] = ResultSet.TYPE_SCROLL_INSENSITIVE;
          else if (iRSReadForw)
            retVal[0] = ResultSet.TYPE_FORWARD_ONLY;
          else
            sLogger.warn("strongly advised to use another driver/dbms (3)");
        }
      }
    }

    else if (retVal[1] == ResultSet.CONCUR_UPDATABLE)
    {
      // An unsupported updatable forward-only request becomes read-only when forward-only
      // read-only is supported; the scroll type stays the same.
      if (retVal[0] == ResultSet.TYPE_FORWARD_ONLY)
      {
        if (!iRSUpdForw)
        {
          sLogger.warn("strongly advised to use another driver/dbms (4)");
          if (iRSReadForw)
            retVal[1] = ResultSet.CONCUR_READ_ONLY;
        }
      }
      else if (retVal[0] == ResultSet.TYPE_SCROLL_INSENSITIVE)
      {
        if (!iRSUpdInSens)
        {
          if (iRSUpdForw)
            retVal[0] = ResultSet.TYPE_FORWARD_ONLY;
          else
          {
            sLogger.warn("strongly advised to use another driver/dbms (5)");
            retVal[1] = ResultSet.CONCUR_READ_ONLY;
            if (!iRSReadInSens)
              retVal[0] = ResultSet.TYPE_FORWARD_ONLY;
          }
        }
      }
      else if (retVal[0] == ResultSet.TYPE_SCROLL_SENSITIVE)
      {
        if (!iRSUpdSens)
        {
          if (iRSUpdInSens)
            retVal[0] = ResultSet.TYPE_SCROLL_INSENSITIVE;
          else if (iRSUpdForw)
            retVal[0] = ResultSet.TYPE_FORWARD_ONLY;
          else
          {
            sLogger.warn("strongly advised to use another driver/dbms (6)");
            retVal[1] = ResultSet.CONCUR_READ_ONLY;
            if (!iRSReadSens)
            {
              if (iRSReadInSens)
                retVal[0] = ResultSet.TYPE_SCROLL_INSENSITIVE;
              else
                retVal[0] = ResultSet.TYPE_FORWARD_ONLY;
            }
          }
        }
      }
    }

    // Index 0 holds the scroll type and index 1 the concurrency; a change is logged only at debug
    // level.
    if (sLogger.isDebugEnabled())
    {
      if ((retVal[0] != aScrollType) || (retVal[1] != aConcurType))
        sLogger.debug(".... changed scrollType from "+RSType2Str(aScrollType, aConcurType)+" to "+RSType2Str(retVal[0], retVal[1]));
    }

    return retVal;
  }

  public Connection BorrowConnection()
  {
    // A null checkout means the factory made no connection. Watchers hear of it asynchronously,
    // and the caller gets null and has to handle it.
    Object ret = iConnPool.CheckOut();
    if (sLogger.isDebugEnabled())
      sLogger.debug("BorrowConnection:used:"+iConnPool.GetNumberOfCheckedOut()+" unused:"+iConnPool.GetNumberOfFree());

    if (ret == null)
      NotifyDBWatchers (new DB_TEvent (this, DB_TEvent.sOpNoConnCreated));
    return (Connection) ret;
  }

  public void ReturnConnection(Connection aConnection)
  {
    // Null is accepted and skipped, so callers can always call this from finally after setting a
    // given-up connection to null.
    if (aConnection != null)
      iConnPool.CheckIn (aConnection);
    if (sLogger.isDebugEnabled())
      sLogger.debug("ReturnConnection:used:"+iConnPool.GetNumberOfCheckedOut()+" unused:"+iConnPool.GetNumberOfFree());
  }

  public void GiveUpConnection(Connection aConnection)
  {
    if (aConnection == null)
      return;

    // The pool forgets the connection before it is closed, so it is never handed out again. closed
    // starts as true, so a failing isClosed counts as already closed; in both cases watchers get
    // an exception event.
    iConnPool.ThrowOut(aConnection);
    boolean closed = true;
    try
    {
      closed = aConnection.isClosed();
      if (!closed)
        aConnection.close();
      else
        sLogger.info("A DataBase Connection was unexpectedly closed.");
    }
    catch (Throwable t)
    {
      if (sLogger != null)
        sLogger.error ("", t);
    }
    if (sLogger.isDebugEnabled())
      sLogger.debug("GiveUpConnection:used:"+iConnPool.GetNumberOfCheckedOut()+" unused:"+iConnPool.GetNumberOfFree());

    if (closed)
      NotifyDBWatchers (new DB_TEvent (this, DB_TEvent.sOpException));
  }


  private Connection MakeConnection(boolean aRetryWhenNioLockedFile)
  {
    // Waits up to ten seconds if setup has set no state yet, then goes on even if it still has
    // none. Unknown and unreachable return null without trying.
    if (iDBState == sDBUnInitialized)
      WaitUntilInitialized(10*1000);

    if (iDBState == sDBUnKnown)
      return null;

    if (iDBState == sDBUnReachable)
      return null;

    Connection retVal = null;

    boolean allowRetry = false;
    String err = "";
    //error texts of a locked database (derby)
    final String sNIOLockedFile = "NIOLockFile";
    final String sInUseFile = "in use";

    // Up to four attempts. A silent first try, then a second after 2 s whose SQLException is
    // examined. When retrying is allowed for a locked database, one recursive call after 6 s
    // repeats the pair without any further retry.
    try
    {
      try
      {
        retVal = DriverManager.getConnection(iDBUrl, iDBProps);
      }
      catch (Throwable throwable)
      {
      }
      if (retVal == null)
      {
        try
        {
          Thread.sleep (2 *1000);
        }
        catch (Throwable t)
        {
        }
        retVal = DriverManager.getConnection(iDBUrl, iDBProps);
      }
    }
    catch (SQLException sqle)
    {
      // A lock message, or XSDB6 in the last chained exception, keeps giveUp false, but only at
      // the first level. Any other failure marks the database unreachable, which sends an alert
      // and makes later MakeConnection calls return null.
      boolean giveUp = true;
      err = sqle.getMessage();
      if (aRetryWhenNioLockedFile && (err != null))
      {
        if (err.indexOf(sNIOLockedFile) >= 0)
          giveUp = false;
        else if (err.indexOf(sInUseFile) >= 0)
          giveUp = false;
      }

      if (aRetryWhenNioLockedFile && giveUp)
      {
        SQLException sqldb = sqle;
        // Walks to the last chained exception, where the SQL state is checked.
        while (sqldb.getNextException() != null)
          sqldb = sqldb.getNextException();
        //XSDB6 Another instance of Derby may have already booted the database
        if ("XSDB6".equals(sqldb.getSQLState()))
          giveUp = false;
      }

      if (giveUp)
      {
        String resBund = "Connection to database could not be made.";
        sLogger.error (err+iDBUrl, sqle);
        SetState (sDBUnReachable, resBund, sqle);
        if (!iAlertingEnabled)
          sLogger.error("Connecting failed to "+iDBUrl);
      }
      else
        allowRetry = true;
    }

    if (allowRetry)
    {
      sLogger.warn("Retrying MakeConnection to "+iDBUrl+" err:"+err);
      try
      {
        Thread.sleep (6*1000);
      }
      catch (Throwable t)
      {
      }
      // Passing false allows no further retry, so the recursion stops here.
      retVal = MakeConnection(false);
    }

    return retVal;
  }

  public boolean IsOnLine() throws SQLException
  {
    boolean retVal = false;
    Connection con;

    // Opens a fresh connection outside the pool. An unreachable database comes out as the
    // SQLException, so the method returns true or throws.
    con = DriverManager.getConnection (iDBUrl, iDBProps);
    con.close();
    con = null;

    retVal = true;
    return retVal;
  }

  /**
   * Configured catalogue, else the catalogue of the connection
   */
  private String CalcCatalogValue(Connection aConnection) throws SQLException
  {
    // A configured Catalogue wins; otherwise the connection's current catalog is used.
    String retVal = (String)GetDBMSInfo(sCatalogueKey);
    if (retVal == null)
      retVal = aConnection.getCatalog();
    return retVal;
  }

  /**
   * Configured schema pattern; "null" means none, @user@/@USER@ stand for the (upper case) user
   */
  private String CalcSchemaValue()
  {
    // Maps the Schema setting to a JDBC schema pattern. Absent gives %, which matches all schemas.
    // The text null gives null, so the schema does not narrow the search. @user@ and @USER@ give
    // the connection user, for example app with @USER@ gives APP; with no user property they give
    // null.
    String retVal = (String)GetDBMSInfo(sSchemaKey);
    if (retVal == null)
      retVal = "%";
    else if (retVal.equals("null"))
      retVal = null;
    else if (retVal.equals("@user@"))
    {
      String user = (String)iDBProps.get("user");
      retVal = (user != null ? user : null);
    }
    else if (retVal.equals("@USER@"))
    {
      String user = (String)iDBProps.get("user");
      retVal = (user != null ? user.toUpperCase() : null);
    }
    return retVal;
  }

  public ResultSet getBestRowIdentifier(Connection aConnection, String aTableName) throws Exception
  {
    String catalog = CalcCatalogValue(aConnection);
    String schema = CalcSchemaValue();
    // Uses session scope and excludes nullable columns; catalog and schema are resolved as in
    // GetTableSchema. The caller owns the result set and must close it.
    return aConnection.getMetaData().getBestRowIdentifier(catalog, schema, aTableName, DatabaseMetaData.bestRowSession, false);
  }

  /**
   * Reads the table schema (columns and indices) from the database metadata
   */
  public DB_TTableSchema GetTableSchema(Connection aConnection, String aTableName)
  {
    // Never returns null. Errors are logged and the schema keeps what was read, so zero columns
    // means the table was not found, which TableCheck uses to decide on creating it.
    DB_TTableSchema retVal = new DB_TTableSchema(aTableName, GetDBMSPropsForTableSchema());

    try
    {
      String catalog = CalcCatalogValue(aConnection);
      String schema = CalcSchemaValue();

      ResultSet rs;

      sLogger.debug("Using catalogue:"+catalog);

      DatabaseMetaData dmd;
      dmd = aConnection.getMetaData();

      sLogger.debug("Looking up metadata for :"+aTableName);
      //try the name as given, then in upper case
      boolean nameFound = false;
      // The name is tried as given, then in upper case, because DBMSs store identifiers in
      // different case; the first pass that yields any column wins.
      for (int pass = 0; pass < 2; pass++)
      {
        String table = aTableName;
        if (pass == 1)
          table = table.toUpperCase();
        nameFound = false;
        rs = dmd.getColumns (catalog, schema, table, "%");
        while (rs.next())
        {
          nameFound = true;
          //remember the schema the table was found in
          schema = rs.getString(2);
          // getColumns positions: 4 COLUMN_NAME, 5 DATA_TYPE from java.sql.Types, 6 TYPE_NAME, 7
          // COLUMN_SIZE.
          String colName = rs.getString(4);
          short sqlType = rs.getShort(5);
          String dbmsTypeName = rs.getString(6);
          int colWidthInt = rs.getInt(7);
          sLogger.debug ("Column:"+colName+" "+sqlType+" "+dbmsTypeName);

          retVal.AddColumn (colName, sqlType, dbmsTypeName, colWidthInt);
        }
        rs.close();
        if (nameFound)
          break;
      }

      //obtain index columns
      if (retVal.GetAntColumns() > 0)
      {
        //taking IdxColNamPat[optional] & IdxColNamLookUp[optional]into account
        Pattern pat = null;
        // Both settings are optional. The pattern is used only together with the lookup statement,
        // which takes the index name and the ordinal position as its two parameters.
        String patStr = (String)GetDBMSInfo("IdxColNamPat");
        String lookup = (String)GetDBMSInfo("IdxColNamLookUp");
        if (patStr != null)
          pat = Pattern.compile(patStr);

        sLogger.debug("TABLE:INDICES:"+aTableName+":using schema "+schema);
        DB_TTableSchema.TTableIndex currIdx = null;
        // The index lookup uses the schema found while reading columns, with the same as-given
        // then upper-case retry.
        for (int pass = 0; pass < 2; pass++)
        {
          String table = aTableName;
          if (pass == 1)
            table = table.toUpperCase();
          nameFound = false;
          rs = dmd.getIndexInfo (catalog, schema, table, false, false);
          String currIdxName;
          while (rs.next())
          {
            nameFound = true;
            String colName;
            boolean add = false;
            //getIndexInfo columns used: 4 NON_UNIQUE, 6 INDEX_NAME, 8 ORDINAL_POSITION,
            //9 COLUMN_NAME, 10 ASC_OR_DESC ("A", "D" or null)

            boolean nonUnique = rs.getBoolean(4);
            String indexName = rs.getString(6);
            // Rows without an index name, such as table statistics rows, are skipped.
            if (indexName != null)
            {
              if (retVal.IsSystemDefinedIndex(indexName))
                continue;
              // Index names are expected to start with the table name, which is cut off: table
              // orders with index ordersIdx1 gives Idx1. JDBC returns rows ordered by index name,
              // so a new index starts whenever the short name changes. A name shorter than the
              // table name throws and ends reading at the outer catch.
              currIdxName = indexName.substring(aTableName.length());
              add = (currIdx == null) || (!currIdx.iName.equals(currIdxName));
              short ordinalPosition = rs.getShort(8);
              colName = rs.getString(9);
              String colDir = rs.getString(10);

              //column names matching the pattern are resolved with the lookup statement
              if (pat != null)
              {
                // A column name that matches is replaced by the lookup result, and a found row
                // also forces the direction to descending.
                if (pat.matcher(colName).matches())
                {
                  PreparedStatement ps = null;
                  ResultSet rs2 = null;
                  try
                  {
                    ps = aConnection.prepareStatement(lookup);
                    ps.setString(1, indexName);
                    ps.setShort(2, ordinalPosition);
                    rs2 = ps.executeQuery();
                    if (rs2.next())
                    {
                      colDir = "D";
                      colName = rs2.getString(1);
                      colName = colName.replaceAll("\\\"", ""); //throw away double quotes
                    }
                  }
                  catch (Throwable ignore)
                  {
                  }
                  finally
                  {
                    if (rs2 != null)
                    {
                      try
                      {
                        rs2.close();
                      }
                      catch (Throwable ignore)
                      {
                      }
                    }
                    if (ps != null)
                    {
                      try
                      {
                        ps.close();
                      }
                      catch (Throwable ignore)
                      {
                      }
                    }
                  }
                }
              }

              // currIdx carries across rows, so the columns of one index are appended in ordinal
              // order to the index created on its first row.
              if (add)
                currIdx = retVal.AddIndex(currIdxName, !nonUnique);
              currIdx.AddColumn (colName, colDir);
            }
          } //all indexcolumns processed
          rs.close();
          if (nameFound)
            break;
        } //all table schema names
      }
      else
      {
        sLogger.warn("No metadata found for :"+aTableName);
      }
    }
    catch (Throwable t)
    {
      if (sLogger != null)
        sLogger.error("", t);
    }

    return retVal;
  }


  protected DB_TTableSchema GetTableSchema(File aXmlFile) throws Exception
  {
    DB_TTableSchema retVal = null;

    // Built from the XML root element with the same DBMS settings as schemas read from metadata,
    // so the two compare like for like.
    Document doc = File2JDocument(aXmlFile);
    retVal = new DB_TTableSchema(doc.getRootElement(), GetDBMSPropsForTableSchema());

    return retVal;
  }

  protected DB_TTableSchema GetTableSchema(Document aDoc) throws Exception
  {
    DB_TTableSchema retVal = null;

    retVal = new DB_TTableSchema(aDoc.getRootElement(), GetDBMSPropsForTableSchema());

    return retVal;
  }

  /**
  Parse the xml database file of the supplied table name and return result
 */
  public Document ParseDBXmlFile(String aTableName) throws Exception
  {
    Document retVal = null;

    // The file name uses the table name as given, unlike VerifyTable, which lower-cases it. With
    // no XML directory the file is null and parsing fails.
    File fl = TableName2XmlFile (aTableName);
    retVal = File2JDocument(fl);

    return retVal;
  }

  /**
  Parse the xml file and populate document
 */
  private static Document File2JDocument(File aXmlFile) throws Exception
  {
    Document retVal = null;

    // The stream is closed in finally whether or not parsing succeeds; parser errors go to the
    // caller.
    FileInputStream in = new FileInputStream(aXmlFile);
    try
    {
      InputSource xmlSrc = new InputSource (in);
      SAXBuilder parser = new SAXBuilder();
      retVal = parser.build(xmlSrc);
    }
    finally
    {
      in.close();
    }

    return retVal;
  }



  /**
   * If a current dbms table schema does not met xml, an attempt has to be made to rectify.
   * If no table exists an attempt has to be made to create it.
   */
  public DB_TTableSchema VerifyTable (String aTableName)
  {
    return VerifyTable(aTableName, null);
  }

  /**
   * If a current dbms table schema does not met xml, an attempt has to be made to rectify.
   * If no table exists an attempt has to be made to create it.
   * Optionally not to take table definition from file but from Document
   */
  public DB_TTableSchema VerifyTable (String aTableName, Document aDoc)
  {
    DB_TTableSchema schema = null;
    Connection c = null;

    try
    {
      sLogger.info("VerifyTable for "+aTableName);
      // The live schema is read first, then the XML one: from aDoc when given, else from the
      // lower-cased name plus .xml, so Orders reads orders.xml.
      c = BorrowConnection();
      if (c != null)
      {
        DB_TTableSchema tableSchema = GetTableSchema(c, aTableName);

        //compare with xml definition
        DB_TTableSchema xmlSchema = null;
        if (aDoc == null)
          xmlSchema = GetTableSchema(TableName2XmlFile(aTableName.toLowerCase()));
        else
          xmlSchema = GetTableSchema(aDoc);

        schema = TableCheck (c, tableSchema, xmlSchema);
      }
    }
    catch (Throwable t)
    {
      // Any failure, including a missing XML file, gives up the connection and returns null.
      sLogger.error ("Problem in VerifyTable for "+aTableName, t);
      if (c != null)
        GiveUpConnection(c);
      c = null;
    }
    finally
    {
      ReturnConnection(c);
    }

    return schema;
  }


  /**
   * Aligns the existing table with the xml schema, or creates it
   */
  private DB_TTableSchema TableCheck (Connection aConnection, DB_TTableSchema aCurrSchema, DB_TTableSchema aXmlSchema)
  {
    if (aXmlSchema == null)
      return null;

    DB_TTableSchema retVal = null;
    boolean doOk = false;

    // An existing table is altered in two rounds, columns then indices. Both rounds are planned
    // from the schema read before any change, and the table is read again after each round that
    // ran statements.
    if (aCurrSchema.GetAntColumns() > 0)
    {
      try
      {
        DB_TTableSchema currSchema = null;
        //add/alter/drop  columns, TABLE only
        String[] statements = aCurrSchema.CheckColumns(aXmlSchema);
        if (statements.length > 0)
        {
          PrStr(statements);
          // A failed round throws into the catch below, which sends the database alert and leaves
          // the result null.
          if (!ExecuteStatements (aConnection, null, statements))
            throw new Exception ("Check log file.");
          currSchema = GetTableSchema(aConnection, aCurrSchema.GetTableName());
        }
        //add/drop indexcolumns
        String[] statements2 = aCurrSchema.CheckIndices(aXmlSchema);
        if (statements2.length > 0)
        {
          PrStr(statements2);
          if (!ExecuteStatements (aConnection, null, statements2))
            throw new Exception ("Check log file.");
          currSchema = GetTableSchema(aConnection, aCurrSchema.GetTableName());
        }
        if (currSchema != null)
          aCurrSchema = currSchema;
        retVal = aCurrSchema;

        doOk = true;
      }
      catch (Exception ex)
      {
        Vector vtRbp = new Vector(2);
        vtRbp.addElement (iDBName);
        vtRbp.addElement (iDBHost);
        SendAlert (this.getClass().getName(), sAlertDB, vtRbp, ex.getMessage(), null, null);
      }
    }
    else
    {
      //create table..
      doOk = CreateTable(aConnection, aXmlSchema);
      // After creation the table is read again from metadata, so the result shows what the DBMS
      // actually built.
      if (doOk)
        retVal = GetTableSchema(aConnection, aCurrSchema.GetTableName());
    }

    if (doOk)
    {
      // On success the result takes the XML column order and the XML identity column, whatever
      // order the metadata gave.
      retVal.ImposeOrder(aXmlSchema.GetColumnNames());
      retVal.EnsureIdentityColumn(aXmlSchema);
    }

    return retVal;
  }


  /******************************************************************************************************************/
  //    ADMINISTRATIVE SPECIALS ACTING ON METADATA: create table etc
  /******************************************************************************************************************/

  /**
   * Create a new database table
   */
  protected boolean CreateTable (Connection aConnection, DB_TTableSchema aSchema)
  {
    String statements[] = null;
    String statements2[] = null;
    Vector vt;

    //obtain ddl from dbms if provided .. back door
    vt = (Vector)GetDBMSInfo("CreateTable" + aSchema.GetTableName());
    // A DBMS info entry named CreateTable plus the table name, for example CreateTableorders,
    // holds a Vector of statements that replaces the generated DDL; in that case no index
    // statements run.
    if (vt == null)
    {
      statements = aSchema.MakeSQLCreateTable();
      statements2 = aSchema.MakeSQLCreateIndices();
    }
    else
    {
      statements = new String[vt.size()];
      vt.copyInto (statements);
    }

    if (statements != null)
    {
      for (int i = 0; i < statements.length; i++)
        sLogger.info(statements[i]);
    }
    if (statements2 != null)
      {
      for (int i = 0; i < statements2.length; i++)
        sLogger.info(statements2[i]);
    }

    // Table statements run before index statements, all on one Statement.
    return ExecuteStatements(aConnection, statements, statements2);
  }

  /**
   * Destroy a existing database table
   */
  public boolean DropTable (DB_TTableSchema aSchema) throws Exception
  {
    String statements[] = null;
    Vector vt;

    //obtain ddl from dbms if provided .. back door
    vt = (Vector)GetDBMSInfo("DropTable" + aSchema.GetTableName());
    // Same override scheme as CreateTable, keyed DropTable plus the table name.
    if (vt == null)
      statements = aSchema.MakeSQLDropTable();
    else
    {
      statements = new String[vt.size()];
      vt.copyInto (statements);
    }

    if (statements != null)
    {
      for (int i = 0; i < statements.length; i++)
        sLogger.info(statements[i]);
    }

    boolean retVal = false;
    Connection c = null;

    try
    {
      c = BorrowConnection();
      if (c != null)
        retVal = ExecuteStatements (c, statements, null);
      else
      {
        String resBundle = "No connection could be made. Check logfile.";
        throw new Exception (resBundle);
      }
    }
    catch (SQLException e)
    {
      // SQL failures give up the connection and are rethrown. Any other failure, including having
      // no connection, is logged and the method returns false.
      sLogger.error ("", e);
      GiveUpConnection (c);
      c = null;
      throw e;
    }
    catch (Throwable t)
    {
      if (sLogger != null)
        sLogger.error ("", t);
    }
    finally
    {
      ReturnConnection(c);
    }

    return retVal;
  }


  /**
   * Runs the table statements followed by the index statements
   */
  private boolean ExecuteStatements(Connection aConnection, String[] aStatementsTb, String[] aStatementsIdx)
  {
    boolean retVal = true;
    Statement stmt = null;
    String currStatement = null;

    try
    {
      // Statements run in order and stop at the first SQLException, whose text is logged.
      // Statements that ran before it are not undone here.
      stmt = aConnection.createStatement();
      if (aStatementsTb != null)
      {
        for (int i = 0; i < aStatementsTb.length; i++)
        {
          currStatement = aStatementsTb[i];
          stmt.executeUpdate(currStatement);
        }
      }
      if (aStatementsIdx != null)
      {
        for (int i = 0; i < aStatementsIdx.length; i++)
        {
          currStatement = aStatementsIdx[i];
          stmt.executeUpdate(currStatement);
        }
      }
    }
    catch (SQLException e)
    {
      sLogger.error("Problem with:"+currStatement);
      sLogger.error("", e);
      retVal = false;
    }
    finally
    {
      try
      {
        if (stmt != null)
             stmt.close();
      }
      catch (Throwable t)
      {
      }
      stmt = null;
    }
    return retVal;
  }



  /******************************************************************************************************************/
  //    ADMINISTRATIVE SPECIALS ACTING ON DATA (admin tables): dbcnv, ...
  /******************************************************************************************************************/

  private static final String[] sDbCnvCols = {"Name", "Date1"};
  /**
   * Indices into sDbCnvCols, also used to pick parameter positions out of the orders array.
   */
  private static final short sDbCnvColName = 0;
  private static final short sDbCnvColDate1 = 1;

  public boolean IsConversionRan(String aConversionName)
  {
    // Defaults to true, so with no dbcnv schema, or on any error, a conversion counts as already
    // run. Otherwise it counts rows whose Name equals the given name.
    boolean retVal = true;

    if (iDbCnvSch != null)
    {
      try
      {
        DB_TFilterSet fst = new DB_TFilterSet();
        fst.Add(new DB_TFilter(sDbCnvCols[sDbCnvColName], " = ", aConversionName));
        int cnt = CountRecords(iDbCnvSch, fst);
        retVal = (cnt > 0);
      }
      catch (Throwable ignore)
      {
      }
    }

    return retVal;
  }

  public void AddConversionRan(String aConversionName)
  {
    if (iDbCnvSch != null)
    {
      // The parameter positions used below are read from orders after MakeSQLInsert has filled it,
      // one entry per column of sDbCnvCols.
      short[] orders = new short[sDbCnvCols.length];
      Connection c = null;
      try
      {
        String sql = iDbCnvSch.MakeSQLInsert (sDbCnvCols, orders);
        c = BorrowConnection();

        PreparedStatement ps = c.prepareStatement (sql);
        ps.setString (orders[sDbCnvColName], aConversionName);
        // The current time is stored as a TIMESTAMP. Failures are swallowed after giving up the
        // connection, so a failed insert leaves no record.
        ps.setObject (orders[sDbCnvColDate1], Date2Timestamp(new Date()), Types.TIMESTAMP);
        ps.executeUpdate();
        ps.close();
      }
      catch (Throwable t)
      {
        GiveUpConnection(c);
        c = null;
      }
      finally
      {
        ReturnConnection(c);
      }
    }
  }



  // ========================================= Query helpers ===============================================================

  /**
   * Produces commaseperated column name list, ddl
   */
  public static final String ToCommaSep(BG_TList aList)
  {
    // Joins the elements with commas and no spaces: a, b, c gives a,b,c, and an empty list gives
    // the empty string.
    StringBuffer sb = new StringBuffer(40);
    int i = 0;

    Enumeration keysEnu = aList.elements();
    String key;
    while (keysEnu.hasMoreElements())
    {
      if (i > 0)
        sb.append(",");
      key = (String)keysEnu.nextElement();
      sb.append(key);

      i++;
    }

    return sb.toString();
  }


  /**
   * Produces (empty) JDBC type from date
   */
  public static final Timestamp Date2Timestamp(Date aDate)
  {
    Timestamp retVal = null;

    // Null in gives null out; the millisecond value is carried over unchanged.
    if (aDate != null)
      retVal = new Timestamp(aDate.getTime());

    return retVal;
  }

  /**
   * Produces date from (empty) JDBC type
   */
  public static final Date Timestamp2Date (Timestamp aTimeStamp)
  {
    Date retVal = null;

    if (aTimeStamp != null)
    {
      retVal = new Date (aTimeStamp.getTime());
    }

    return retVal;
  }


  /**
   * Produces an order clause, ddl
   */
  public static final String MakeOrderByClause (String[] aColumns, short[] aOrders)
  {
    return MakeOrderByClause (null, aColumns, aOrders);
  }

  /**
   * Produces an order clause, ddl; a negative order means descending
   */
  public static final String MakeOrderByClause (String aTableName, String[] aColumns, short[] aOrders)
  {
    StringBuffer sb = null;
    int ord;
    boolean desc;
    // Each order entry is an index into aColumns, negative for descending. Because -0 equals 0,
    // Short.MIN_VALUE stands for the first column descending. Example: columns id, name, date with
    // orders 2, -1 give ORDER BY date,name DESC; with table t they give t.date,t.name DESC. Null
    // or empty orders give the empty string.
    if ((aOrders != null) && (aOrders.length != 0))
    {
      sb = new StringBuffer(60);
      sb.append (" ORDER BY ");



      for (int j = 0; j < aOrders.length; j++)
      {
        if (j > 0)
          sb.append (",");

        ord = aOrders[j];
        desc = false;
        if (ord < 0)
        {
          desc = true;
          if (ord == Short.MIN_VALUE)
            ord = 0; //descending first column
          else
            ord = (short)-ord;
        }
        if (aTableName != null)
          sb.append (aTableName).append (".");
        sb.append (aColumns[ord]);
        if (desc)
          sb.append (sDescending);
      }
    }
    else
      sb = new StringBuffer("");

    return sb.toString();
  }

  /**
   * Appends entries for values, dml
   */
  public static final void ResolveWhereClause(PreparedStatement aStm, DB_TFilterSet aFilterSet, DB_TTableSchema aSchemaToUse) throws SQLException
  {
    ResolveWhereClause (aStm, new DB_TTableSchema[]{aSchemaToUse}, aFilterSet, 0);
  }

  /**
   * Appends entries for values, dml
   */
  public static final void ResolveWhereClause(PreparedStatement aStm, DB_TFilterSet aFilterSet, DB_TTableSchema[] aSchemas) throws SQLException
  {
    ResolveWhereClause (aStm, aSchemas, aFilterSet, 0);
  }


  /**
   * Appends entries for values, dml
   */
  private static final void ResolveWhereClause (PreparedStatement aStm, DB_TTableSchema[] aSchemas, DB_TFilterSet aFilterSet, int aAlreadySet) throws SQLException
  {
    if (aFilterSet == null)
      return;
    DB_TFilter[] filters = aFilterSet.AsFilters();
    if (filters == null)
      return;

    // With exactly one schema, every filter uses it whatever its table name; with several, each
    // filter takes the schema whose table name equals its own.
    DB_TTableSchema schemaToUse = null;
    if (aSchemas != null)
    {
      if (aSchemas.length == 1)
        schemaToUse = aSchemas[0];
    }

    Vector vt;
    int sqlType = 0;
    // Parameters are numbered from aAlreadySet + 1, so UpdateRecords can bind its SET values
    // first. Each value of each filter takes the next position: with 3 SET columns, the first
    // filter value goes to position 4.
    int nCurrentPos = aAlreadySet + 1;
    //column width for truncating CHAR/VARCHAR values
    int cLen = -1;

    for (int j = 0; j < filters.length; j++)
    {
      if (filters[j] == null)
        continue;

      cLen = -1;
      boolean useToString = filters[j].IsRelBGEquals();
      boolean useNull = filters[j].IsRelExists();
      vt = filters[j].GetValuesToBeExpanded();
      if (vt != null)
      {
        String colName = filters[j].GetColumnName();
        if (useNull)
        {
          // Integer.MAX_VALUE marks an unknown type, and such values are bound without a type so
          // the driver decides. Exists relations and filters with no matching schema use it.
          sqlType = Integer.MAX_VALUE;
        }
        else if (schemaToUse != null)
        {
          sqlType = schemaToUse.GetColumnType(colName);
          if ((sqlType == Types.CHAR) || (sqlType == Types.VARCHAR))
            cLen = schemaToUse.GetColumnWidth(colName);
        }
        else
        {
          boolean schemaFound = false;
          for (int i = 0; !schemaFound && i < aSchemas.length; i++)
          {
            if ((aSchemas[i] != null) && aSchemas[i].GetTableName().equals(filters[j].GetTableName()))
            {
              sqlType = aSchemas[i].GetColumnType(colName);
              schemaFound = true;
              if ((sqlType == Types.CHAR) || (sqlType == Types.VARCHAR))
                cLen = aSchemas[i].GetColumnWidth(colName);
            }
          }

        if (!schemaFound)
        {
          sqlType = Integer.MAX_VALUE;
        }
        }

        // A since date, when the filter computes one, replaces every value. BG-equals filters bind
        // the human-readable string form of the object instead.
        Date sinceDate = filters[j].CalcSinceDate();
        Object curr;
        // The value vector is locked during enumeration, so edits from other threads cannot
        // interleave with binding.
        synchronized (vt)
        {
          Enumeration keysEnu = vt.elements();
          while (keysEnu.hasMoreElements())
          {
            curr = keysEnu.nextElement();
            if (sinceDate != null)
              curr = sinceDate;
            else if (useToString)
            {
              String objStr = "";
              try
              {
                objStr = ObjAsHRString(null, null, curr);
              }
              catch (Throwable t)
              {
                sLogger.error ("", t);
              }
              curr = objStr;
            }

            if (sqlType != Integer.MAX_VALUE)
            {
              // Typed binding turns a Date into a Timestamp for TIMESTAMP columns and cuts strings
              // to the CHAR or VARCHAR width: width 5 turns abcdefg into abcde.
              if ((sqlType == Types.TIMESTAMP) && (curr instanceof Date))
              {
                curr =  Date2Timestamp((Date)curr);
              }
              else if (curr instanceof java.lang.Short)
              {
                //Short values for DECIMAL columns are bound as BigDecimal
                if (sqlType == JDBC_DERBY_SHORT)
                  curr = new BigDecimal(((java.lang.Short)curr).doubleValue());
              }
              else if ((cLen > 0) && (curr instanceof String))
              {
                //truncate to the column width
                curr = Truncate((String)curr, cLen);
              }
              aStm.setObject(nCurrentPos, curr, sqlType);
            }
            else
              aStm.setObject(nCurrentPos, curr);
            nCurrentPos++;
          }
        }
      }
    }
  }

  /**
   * Appends entries for values, dml
   */
  private static final void ResolveColumns (PreparedStatement aStm, DB_TTableSchema aSchema, String[] aColumns, Object[] aValues, int aAlreadySet) throws SQLException
  {
    int sqlType;
    // Binds one value per column at aAlreadySet + 1 + j, in the column order of the SQL built from
    // the same array.
    for (int j = 0; j < aColumns.length; j++)
    {
      if (aSchema != null)
        sqlType = aSchema.GetColumnType(aColumns[j]);
      else
        sqlType = Integer.MAX_VALUE;
      Object curr = aValues[j];
      // BG_TAnyNull marks an SQL NULL and is bound with setNull using the column type.
      if (curr instanceof BG_TAnyNull)
        aStm.setNull(aAlreadySet + 1 + j, sqlType);

      //CLOB values are passed as character stream
      else if (sqlType == Types.CLOB)
      {
        // The value has to be a String; its length is passed as the stream length.
        String curr2 = (String)curr;
        aStm.setCharacterStream(aAlreadySet + 1 + j,  new StringReader(curr2), curr2.length());
      }
      else if (sqlType != Integer.MAX_VALUE)
      {
        if ((sqlType == Types.TIMESTAMP) && (curr instanceof Date))
        {
          curr = Date2Timestamp((Date)aValues[j]);
        }
        else if (curr instanceof Short && sqlType == JDBC_DERBY_SHORT)
            curr = new BigDecimal(((Short)aValues[j]).doubleValue());
        aStm.setObject(aAlreadySet + 1 + j, curr, sqlType);
      }
      else
        aStm.setObject(aAlreadySet + 1 + j, curr);
    }
  }


  // ====================== query protocols ===================================


  /**
   * Vector mutable ShortObject to [] short
   */
  public static final short[] ShortVec2Arr (Vector aVector)
  {
    short[] orders = null;

    // Null or empty vectors give null, not an empty array; each element has to be a Short.
    if ((aVector != null) && (aVector.size() > 0))
    {
      orders = new short[aVector.size()];
      synchronized (aVector)
      {
        for (int i = 0; i < orders.length; i++)
          orders[i] = ((java.lang.Short)aVector.elementAt(i)).shortValue();
      }
    }

    return orders;
  }

  /**
   * internal timing control
   */
  public static final long Timings(String aMessageStart, long aBegin)
  {
    long now;
    // Call with 0 to start timing and keep the returned time, then call again with that time to
    // log the elapsed milliseconds.
    if (aBegin == 0)
    {
      sLogger.debug(aMessageStart + " started.");
      now = System.currentTimeMillis();
    }
    else
    {
      now = System.currentTimeMillis();
      sLogger.debug(aMessageStart + " millis:" + String.valueOf((now - aBegin)));
    }

    return now;
  }


  // ====================== Connection Pool protocol ===================================

  /**
   * ConnectionPoolStatus
   */
  public void ConnectionPoolStatus()
  {
    sLogger.info("ConnectionPoolStatus at "+System.currentTimeMillis());
    sLogger.info("  connections   used:"+iConnPool.GetNumberOfCheckedOut());
    sLogger.info("  connections unused:"+iConnPool.GetNumberOfFree());
  }

  /**
   * Build Up Database Listings
   */
  public Hashtable GetDebugInfo()
  {
    Hashtable retVal = new Hashtable(10);

    // The props are copied into a new table, so callers cannot change the live connection
    // properties through the result.
    retVal.put("Props", new Hashtable(iDBProps));
    retVal.put ("DB", iDBName);
    retVal.put ("DBMS", iDBMS);

    if (iDBUrl != null)
      retVal.put ("jdbc-url", iDBUrl);
    if (iDBHost != null)
      retVal.put ("Host", iDBHost);

    retVal.put ("Resource=Connection", iConnPool.GetDebugInfo());

    return retVal;
  }


  /**
   * Build Up Database Listings
   */
  public Hashtable GetQueryInfo()
  {
    Hashtable retVal = new Hashtable(10);
    Object key;
    Object val;

    // Both kinds of key are listed: query ids with their DB_TQuery text, and session ids with the
    // query id they point to.
    synchronized (iQueries)
    {
      Enumeration keysEnu = iQueries.keys();
      while (keysEnu.hasMoreElements())
      {
        key = keysEnu.nextElement();
        val = iQueries.get(key);
        retVal.put (key.toString(), val.toString());
      }
    }

    return retVal;
  }

  //############################# protected classes

  protected class TJDBCConnectionPool extends DB_TResourcePool
  {
    protected TJDBCConnectionPool(long aTimeOutMillis, int aPoolSize, int aExpirationTime)
    {
      super(aTimeOutMillis, aPoolSize, aExpirationTime);
    }

    /**
     * Factory.
     */
    public Object CreateResource ()
    {
      // Returns null when the database is unusable; BorrowConnection treats that as a failed
      // checkout.
      return MakeConnection(true);
    }

    /**
     * Validator.
     */
    public boolean ValidateResource (Object aResource)
    {
      // Only closed connections are rejected; a failing isClosed also counts as invalid.
      boolean retVal = true;
      try
      {
        if (((Connection) aResource).isClosed())
          retVal = false;
      }
      catch (Exception e)
      {
        retVal = false;
        sLogger.error ("", e);
      }

      return retVal;
    }

    /**
     * Destructor.
     */
    public void ExpireResource (Object aResource)
    {
      // Closes the connections the pool expires; close errors are only logged.
      sLogger.debug("ExpireResource");
      try
      {
        if (aResource != null)
          ((Connection) aResource).close();
      }
      catch (Exception e)
      {
        sLogger.error ("", e);
      }
      if (sLogger.isDebugEnabled())
        sLogger.debug("ExpireResource:connections used:"+iConnPool.GetNumberOfCheckedOut()+" unused:"+iConnPool.GetNumberOfFree());
    }
  } //class TJDBCConnectionPool

  // Query handling for clients on top of JDBC result sets (scrollable where supported)

  public void ConnectionDropped(String aSessionID)
  {
    // iQueries maps a session id to its query id, so the dropped client's open query is closed and
    // its connection returned; close errors are only logged. Only the last query started for a
    // session is linked.
    Integer queryID = (Integer) iQueries.get(aSessionID);
    if (queryID != null)
    {
      sLogger.debug("Misbehaving client:ConnectionDropped:"+aSessionID);
      try
      {
        QueryClose(queryID);
      }
      catch (Throwable ignore) //in any case..
      {
        sLogger.error ("", ignore);
      }

    }
  }

  /**
   * Open query for the given id, or null
   */
  public DB_TQuery QueryForID(Integer aQueryID)
  {
    return (DB_TQuery) iQueries.get (aQueryID);
  }


  /**
   * Runs the query and returns all rows at once
   */
  public Vector QueryAll (String aQuery, DB_TFilterSet aFilterSet, DB_TTableSchema aSchemaToUse, String aSorting, String aSessionID) throws Exception
  {
    Vector retVal = null;

    // vt holds the query id and the row count. Rows 1 to nRows are fetched and the query is
    // closed; id -1, meaning no rows, gives an empty Vector. For forward-only cursors the count is
    // 1.
    Vector vt = QueryStart (aQuery, aFilterSet, aSchemaToUse, aSorting, aSessionID);
    Integer queryID = (Integer)vt.elementAt(0);
    Integer nRows = (Integer)vt.elementAt(1);

    if (queryID.intValue() != -1)
    {
      retVal = Query (queryID, new Integer(1), nRows);
      QueryClose(queryID);
    }
    else
    {
      retVal = new Vector(1);
    }

    return retVal;
  }


  /**
   * This base version fetches nothing and returns null.
   */
  protected Vector Query (Integer aQueryID, Integer aStart, Integer aEnd) throws Exception
  {
    return null;
  }

  /**
   * Default: JDBC cursor supports scrolling in both directions.
   */
  public Vector QueryStart (String aQuery, DB_TFilterSet aFilterSet, DB_TTableSchema aSchemaToUse, String aSorting, String aSessionID) throws Exception
  {
    return QueryStart (aQuery, aFilterSet, new DB_TTableSchema[]{aSchemaToUse}, aSorting, aSessionID);
  }

  /**
   * Default: JDBC cursor supports scrolling in both directions.
   */
  public Vector QueryStart (String aQuery, DB_TFilterSet aFilterSet, DB_TTableSchema[] aSchemas, String aSorting, String aSessionID) throws Exception
  {
    // The default cursor is scroll-sensitive read-only, or scroll-insensitive when
    // UseScrollSensitive1 is 0; CalcScrollConcurTypeToUse may still lower it.
    int cursorType = ResultSet.TYPE_SCROLL_SENSITIVE;
    //UseScrollSensitive1=0: use scroll insensitive cursors
    String zeroOrOne = (String)GetDBMSInfo(sUseScrollSensitive1Key);
    if ((zeroOrOne != null) && (zeroOrOne.equals("0")))
      cursorType = ResultSet.TYPE_SCROLL_INSENSITIVE;
    return QueryStart(aQuery, aFilterSet, aSchemas, aSorting, cursorType, ResultSet.CONCUR_READ_ONLY, aSessionID);
  }

  /**
   * Produces an unique id to host for resultset (-1 if a problem arises)
   * .. and rows in resultsets
   */
  public Vector QueryStart (String aQuery, DB_TFilterSet aFilterSet, DB_TTableSchema aSchemaToUse,
      String aSorting, int aScrollType, int aConcurType, String aSessionID) throws Exception
  {
    return QueryStart(aQuery, aFilterSet, new DB_TTableSchema[]{aSchemaToUse},
      aSorting, aScrollType, aConcurType, aSessionID);
  }


  /**
   * Produces an unique id to host for resultset (-1 if a problem arises)
   * .. and rows in resultsets
   */
  public Vector QueryStart (String aQuery, DB_TFilterSet aFilterSet, DB_TTableSchema[] aSchemaToUse,
      String aSorting, int aScrollType, int aConcurType, String aSessionID) throws Exception
  {
    // The filter's WHERE text and then aSorting are appended to aQuery as they are, so aSorting
    // has to be a full clause like the one MakeOrderByClause produces.
    SanityCheck ("QueryStart:");
    long begin = 0L;
    Integer queryID = new Integer(-1);
    int rsRows = 0;
    int rsType = -1; /*denotes ResultSet not yet created*/
    Connection c = null;
    String query = aQuery;
    String filterPart = aFilterSet != null ? aFilterSet.AsWhereClauseString() : null;
    if (filterPart != null)
    {
      if (filterPart.length() > 0)
        query += filterPart;
    }
    if (aSorting != null)
    {
      if (aSorting.length() > 0)
      query += aSorting;
    }

    sLogger.debug("QueryStart:"+query);

    try
    {
      c = BorrowConnection();
      if (c != null)
      {
        int[] types = CalcScrollConcurTypeToUse(aScrollType, aConcurType);

        PreparedStatement ps = c.prepareStatement(query, types[0], types[1]);
        // Filter values are bound from position 1, matching the placeholders in the appended WHERE
        // text.
        ResolveWhereClause(ps, aSchemaToUse, aFilterSet, 0/*already set*/);

        String timwhat = "executeQuery";
        if (sLogger.isDebugEnabled())
          begin = Timings(timwhat, 0L);

        ResultSet rs = ps.executeQuery();

        if (sLogger.isDebugEnabled())
          Timings(timwhat, begin);

        if (rs != null)
        {
          rsType = rs.getType();

          if (sLogger.isDebugEnabled())
          {
            DumpResultSetType(rs);
            timwhat = "tolast";
          }

          //forward only: the row count cannot be determined up front
          if ((rsType == ResultSet.TYPE_FORWARD_ONLY) || (aScrollType == ResultSet.TYPE_FORWARD_ONLY))
            rsRows = 1;
          else
          {
            if (sLogger.isDebugEnabled())
              begin = Timings(timwhat, 0L);
            // Scrollable cursors are moved to the last row to read the count, so the cursor is
            // left there; an empty result gives 0.
            if (rs.last())
              rsRows = rs.getRow();
            if (sLogger.isDebugEnabled())
              Timings(timwhat, begin);
          }

          if (sLogger.isDebugEnabled())
            DumpMetaData(rs);
        }
        else
        {
          sLogger.debug("QueryStart:ResultSet null");
        }

        // With rows, the query keeps the connection, statement and result set until QueryClose.
        // With none, the statement is closed, the connection is returned now and the id stays -1.
        if (rsRows > 0)
          queryID = QueryStart(new DB_TQuery(c, ps, rs, rsRows, query), aSessionID);
        else
        {
          ps.close();
          ReturnConnection(c);
        }

        if (sLogger.isDebugEnabled())
        {
          String srows = String.valueOf(rsRows);
          if (rsType == ResultSet.TYPE_FORWARD_ONLY)
            srows = "forward";
          sLogger.debug("QueryStart:rows:" +srows);
          sLogger.debug("QueryStart:query id:"+queryID.toString());
        }
      }
    }
    catch (SQLException se)
    {
      // SQL errors are rethrown as they are, and other errors become a generic exception after
      // logging; the connection is given up in both cases.
      GiveUpConnection(c);
      c = null;
      sLogger.error ("", se);

      throw se;
    }
    catch (Throwable t)
    {
      GiveUpConnection(c);
      c = null;
      sLogger.error ("", t);

      String resBundle = "Check log file.";
      throw new Exception (resBundle);
    }

    Vector retVal = new Vector(2);
    retVal.addElement (queryID);
    retVal.addElement (new Integer(rsRows));

    return retVal;
  }

  public Integer QueryStart(DB_TQuery aQuery, String aSessionID)
  {
    // Registers the query by id and, when a session is given, links the session to that id in the
    // same table. The keys are Integer versus String, so the two never collide.
    if (aSessionID != null)
      aQuery.iSID = aSessionID;
    iQueries.put (aQuery.iID, aQuery);
    if (aSessionID != null)
      iQueries.put (aQuery.iSID, aQuery.iID);
    return aQuery.iID;
  }

  public Boolean QueryClose (Integer aQueryID) throws Exception
  {
    sLogger.debug("QueryClose :"+aQueryID.toString());
    // Unknown or already closed ids return FALSE. Otherwise closing also returns the connection to
    // the pool, even if closing throws.
    DB_TQuery query = UnLinkProxy(aQueryID);
    if (query == null)
      return Boolean.FALSE;

    Boolean retVal = Boolean.TRUE;
    try
    {
      query.Close();
    }
    catch (SQLException se)
    {
      sLogger.error ("", se);
      throw se;
    }

    return retVal;
  }


  /**
   * Counts the records matching the filter, using a pooled connection
   */
  public int CountRecords (DB_TTableSchema aSchemaToUse, DB_TFilterSet aFilterSet) throws Exception
  {
    // Borrow, use and return wrapper. SQL errors give up the connection and are rethrown; other
    // errors, including having no connection, become a generic exception.
    SanityCheck ("CountRecords:");
    int retVal = 0;
    Connection c = null;

    try
    {
      c = BorrowConnection();
      if (c != null)
        retVal = CountRecords (c, aSchemaToUse, aFilterSet);
      else
      {
        throw new Exception ("No connection could be made. Check logfile.");
      }
    }
    catch (SQLException e)
    {
      sLogger.error ("", e);
      GiveUpConnection (c);
      c = null;
      throw e;
    }
    catch (Throwable t)
    {
      sLogger.error ("", t);
      GiveUpConnection (c);
      c = null;
      throw new Exception ("Check log file.");
    }
    finally
    {
      ReturnConnection(c);
    }

    return retVal;
  }

  /**
   * Counts the records matching the filter
   */
  public int CountRecords (Connection aConnection, DB_TTableSchema aSchemaToUse, DB_TFilterSet aFilterSet) throws Exception
  {
    SanityCheck ("CountRecords:");
    int retVal = -1;

    // Counts with select count(*) on the table plus the filter's WHERE text; returns -1 if the
    // query yields no row.
    String query = "select count(*) from " + aSchemaToUse.GetTableName();
    String filterPart = aFilterSet != null ? aFilterSet.AsWhereClauseString() : null;
    if (filterPart != null)
    {
      if (filterPart.length() > 0)
        query += filterPart;
    }

    sLogger.debug("CountRecords:"+query);

    PreparedStatement ps = null;
    try
    {
      if (aConnection != null)
      {
        ps = aConnection.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        ResolveWhereClause(ps,  new DB_TTableSchema[]{aSchemaToUse}, aFilterSet, 0/*already set*/);
        ResultSet rs = ps.executeQuery();
        if ((rs != null) && (rs.next()))
          retVal = rs.getInt(1);
        else
          sLogger.debug("CountRecords:ResultSet null");
      }
    }
    catch (SQLException e)
    {
      sLogger.error ("", e);
      ps = null;
      throw e;
    }
    catch (Throwable t)
    {
      sLogger.error ("", t);
      ps = null;
      throw new Exception ("Check log file.");
    }
    finally
    {
      if (ps != null)
        ps.close();
    }

    return retVal;
  }

  /**
   * Deletes the records matching the filter, using a pooled connection
   */
  public int DeleteRecords (DB_TTableSchema aSchemaToUse, DB_TFilterSet aFilterSet) throws Exception
  {
    SanityCheck ("DeleteRecords:");
    int retVal = 0;
    Connection c = null;

    try
    {
      c = BorrowConnection();
      if (c != null)
        retVal = DeleteRecords (c, aSchemaToUse, aFilterSet);
      else
      {
        throw new Exception ("No connection could be made. Check logfile.");
      }
    }
    catch (SQLException e)
    {
      sLogger.error ("", e);
      GiveUpConnection (c);
      c = null;
      throw e;
    }
    catch (Throwable t)
    {
      sLogger.error ("", t);
      GiveUpConnection (c);
      c = null;
      throw new Exception ("Check log file.");
    }
    finally
    {
      ReturnConnection(c);
    }

    return retVal;
  }


  /**
   * Deletes the records matching the filter
   */
  public int DeleteRecords (Connection aConnection, DB_TTableSchema aSchemaToUse, DB_TFilterSet aFilterSet) throws Exception
  {
    SanityCheck("DeleteRecords:");
    int retVal = 0;
    PreparedStatement ps = null;

    try
    {
      long begin = 0L;
      // MakeSQLDelete gets the WHERE text, or null when there is no filter set, in which case no
      // parameters are bound. The result is the number of rows deleted.
      String query = aSchemaToUse.MakeSQLDelete ( (aFilterSet != null ? aFilterSet.AsWhereClauseString() : null) );
      sLogger.debug("DeleteRecords:"+query);

      String timwhat = "DeleteRecords:executeUpdate";
      if (sLogger.isDebugEnabled())
        begin = Timings(timwhat, begin);

      ps = aConnection.prepareStatement(query);
      ResolveWhereClause (ps,  new DB_TTableSchema[]{aSchemaToUse}, aFilterSet, 0/*already set*/);
      retVal = ps.executeUpdate();

      sLogger.debug(" records deleted:"+String.valueOf(retVal));

      if (sLogger.isDebugEnabled())
        Timings(timwhat, begin);
    }
    catch (Exception e)
    {
      ps = null;

      throw e;
    }
    finally
    {
      if (ps != null)
        ps.close();
    }

    return retVal;
  }

  /**
   * Updates the records matching the filter, using a pooled connection
   */
  public int UpdateRecords (DB_TTableSchema aSchemaToUse, DB_TFilterSet aFilterSet, Hashtable aColumnsAndValues) throws Exception
  {
    SanityCheck ("UpdateRecords:");
    int retVal = 0;
    Connection c = null;

    try
    {
      c = BorrowConnection();
      if (c != null)
        retVal = UpdateRecords (c, aSchemaToUse, aFilterSet, aColumnsAndValues);
      else
      {
        throw new Exception ("No connection could be made. Check logfile.");
      }
    }
    catch (DB_EDuplKeyException de)
    {
      // A duplicate key leaves the connection usable, so it is returned to the pool rather than
      // given up.
      sLogger.error ("", de);
      throw de;
    }
    catch (SQLException e)
    {
      sLogger.error ("", e);
      GiveUpConnection (c);
      c = null;
      throw e;
    }
    catch (Throwable t)
    {
      sLogger.error ("", t);
      GiveUpConnection (c);
      c = null;
      throw new Exception ("Check log file.");
    }
    finally
    {
      ReturnConnection(c);
    }

    return retVal;
  }


  /**
   * Updates the records matching the filter
   */
  public int UpdateRecords (Connection aConnection, DB_TTableSchema aSchemaToUse, DB_TFilterSet aFilterSet, Hashtable aColumnsAndValues) throws Exception
  {
    // fixed order colnames, values
    String colnames[] = new String[aColumnsAndValues.size()];
    // Names and values are copied under the table's lock into two arrays in the same order, which
    // both the SQL and ResolveColumns follow.
    Object vals[] = new Object[colnames.length];

    synchronized (aColumnsAndValues)
    {
      aColumnsAndValues.keySet().toArray(colnames);
      for (int i = 0; i < colnames.length; i++)
        vals[i] = aColumnsAndValues.get(colnames[i]);
    }

    //base update on criteria
    String filterPart = null;
    if (aFilterSet != null)
      filterPart = aFilterSet.AsWhereClauseString();
    String query = aSchemaToUse.MakeSQLUpdate(colnames, filterPart);
    int retVal = 0;
    PreparedStatement ps = null;

    try
    {
      DB_TTableSchema[] schemas = new DB_TTableSchema[1];
      schemas[0] = aSchemaToUse;
      ps = aConnection.prepareStatement(query);

      //first columns
      ResolveColumns (ps, aSchemaToUse, colnames, vals, 0/*already set*/);
      //then filter
      ResolveWhereClause(ps, schemas, aFilterSet, colnames.length);

      // SET values fill positions 1 to n and filter values follow from n + 1, so both must be
      // bound before executing.
      retVal = ps.executeUpdate();
    }
    catch (SQLException e)
    {
      int errorCode = e.getErrorCode();
      if (errorCode == 2601) //SQL Server: Cannot insert duplicate key
        throw new DB_EDuplKeyException(e.getMessage());
      ps = null;

      throw e;
    }
    catch (Exception e)
    {
      ps = null;

      throw e;
    }
    finally
    {
      if (ps != null)
        ps.close();
    }

    return retVal;
  }

  public void DropTables(String[] aTableNames) throws Exception
  {
    if (aTableNames == null)
      return;
    Connection c = null;

    Statement stmt = null;
    String dropTable;
    try
    {
      c = BorrowConnection();
      if (c != null)
      {
        stmt = c.createStatement();
        // Tables are dropped in order and the loop stops at the first failure; tables dropped
        // before it stay dropped. Other failures return the connection in finally.
        for (int i=0; i<aTableNames.length; i++)
        {
          dropTable = "DROP TABLE "+aTableNames[i];
          sLogger.info(dropTable);
          stmt.executeUpdate(dropTable);
          sLogger.info(dropTable+" done.");
        }
      }
      else
      {
        String resBundle = "No connection could be made. Check logfile.";
        throw new Exception (resBundle);
      }
    }
    catch (SQLException e)
    {
      sLogger.error ("", e);
      GiveUpConnection (c);
      stmt = null;
      c = null;
      throw e;
    }
    catch (Throwable t)
    {
      sLogger.error ("", t);
      String resBundle = "Check log file.";
      throw new Exception (resBundle);
    }
    finally
    {
      if (stmt != null)
        stmt.close();
      ReturnConnection(c);
    }
  }

  public void DropTable(String aTableName) throws Exception
  {
    String tmp[] = new String[1];
    tmp[0] = aTableName;
    DropTables(tmp);
  }

  // ========================== private - personal helpers ==========================


  /**
   * Removes the query and its session link
   */
  private DB_TQuery UnLinkProxy(Integer aQueryID)
  {
    // Removes the id entry and, if present, the session link, so ConnectionDropped cannot find a
    // closed query.
    DB_TQuery retVal = (DB_TQuery) iQueries.remove(aQueryID);

    if (retVal != null)
    {
      if (retVal.iSID != null)
        iQueries.remove(retVal.iSID);
    }

    return retVal;
  }

  /**
   * Launch helper
   */
  private synchronized Integer GetNewQueryNbr()
  {
    // Synchronized so that concurrent queries get distinct ids.
    iQueryNbr++;
    return new Integer(iQueryNbr);
  }

  /**
   * Diagnostic
   */
  private static void DumpMetaData(ResultSet aRSet)
  {
    try
    {
      // Debug-only dump to standard output; errors are logged and ignored.
      ResultSetMetaData rsmd = aRSet.getMetaData();
      int numberOfColumns = rsmd.getColumnCount();
      for (int i = 1; i <= numberOfColumns; i++)
      {
        String columnName = rsmd.getColumnName(i);
        int jdbcType = rsmd.getColumnType(i);
        String dbmsType = rsmd.getColumnTypeName(i);
        System.out.println ("Column "+i+" "+columnName+" JDBC type:"+jdbcType+" DBMS type:"+dbmsType);
      }
    }
    catch (Throwable t)
    {
      sLogger.error ("", t);
    }

  }

  /**
   * Diagnostic & launch
   */
  protected static void DumpResultSetType(ResultSet aRSet)
  {
    try
    {
      String typ = RSType2Str(aRSet.getType(), aRSet.getConcurrency());
      sLogger.debug("ResultSet type:"+typ);
    }
    catch (Throwable t)
    {
      sLogger.error ("", t);
    }
  }

  /**
   * Launch helper
   */
  private Hashtable GetDBMSPropsForTableSchema()
  {
    // Built once from the DBMS info and then cached. Keys are renamed for DB_TTableSchema, for
    // example IdentityWord becomes identity_word; values are copied as found, and only settings
    // that are present are added.
    if (iDBMSPropsForTableSchema == null)
    {
      iDBMSPropsForTableSchema = new Hashtable(5);

      //datatypes
      iDBMSPropsForTableSchema.put ("datatypes", GetDBMSDataTypes());

      //unicode prefix for datatypes
      iDBMSPropsForTableSchema.put ("uniprefix", GetDBMSUnicodePrefixForDataTypes());

      //create table take particularities of dbms into account
      Object spec = GetDBMSInfo(sUseCreateParamsKey);
      if (spec != null)
        iDBMSPropsForTableSchema.put ("createparams", spec); //String

      //identity word
      spec = GetDBMSInfo(sIdentityDDLWordKey);
      if (spec != null)
        iDBMSPropsForTableSchema.put ("identity_word", spec); //String

      //lock hints
      spec = GetDBMSInfo(sLockHintsKey);
      if (spec != null)
        iDBMSPropsForTableSchema.put ("LockHints", spec);     // String

      //unique index
      spec = GetDBMSInfo(sUniqueIndexDDLWordKey);
      if (spec != null)
        iDBMSPropsForTableSchema.put ("uniqueindex_word", spec); //String

      //idx columns descending
      spec = GetDBMSInfo ("index.col.desc");
      if (spec != null)
        iDBMSPropsForTableSchema.put ("index.col.desc", spec); //String

      //true: catalog "first", false: owner "first"
      spec = GetDBMSInfo ("table.index");
      if (spec != null)
        iDBMSPropsForTableSchema.put ("table.index", spec); //Boolean

      //drop index postfix
      spec = GetDBMSInfo ("drop.index.postfix");
      if (spec != null)
        iDBMSPropsForTableSchema.put ("drop.index.postfix", spec); //String

      //create table
      spec = GetDBMSInfo ("create.table");
      if (spec != null)
        iDBMSPropsForTableSchema.put ("create.table", spec); //String

      // IdentitySupport has to be a Vector whose first element is the create text and whose second
      // is the drop text.
      spec = GetDBMSInfo(sIdentitySupportKey);
      if (spec != null)
      {
        Vector vt = (Vector)spec;
        iDBMSPropsForTableSchema.put ("identity_crea", vt.elementAt(0));
        iDBMSPropsForTableSchema.put ("identity_drop", vt.elementAt(1));
      }

      spec = GetDBMSInfo("ColOpALTER");
      if (spec != null)
        iDBMSPropsForTableSchema.put ("ColOpALTER", spec);
    }

    return iDBMSPropsForTableSchema;
  }

  /**
   * Launch helper
   */
  public DB_TDataType GetDBMSDataType(int aJDBCType)
  {
    // Computes the type table on first use, borrowing a connection. Keys are java.sql.Types codes
    // as Integer; a type the DBMS did not report gives null.
    if (iDBMSTypes == null)
      CalcDBMSTypes (null);

    return (DB_TDataType)iDBMSTypes.get(new Integer(aJDBCType));
  }


  /**
   * Launch helper
   */
  protected Hashtable GetDBMSDataTypes()
  {
    if (iDBMSTypes == null)
      CalcDBMSTypes (null);

    return iDBMSTypes;
  }


  /**
   * Launch helper
   */
  private void CalcDBMSTypes(Connection aConnection)
  {
    Connection c = aConnection;
    DatabaseMetaData dbmsmd;
    Hashtable extra = new Hashtable(5);

    //check for known CLOB-style exceptions (dbms-jdbc-combination marked)
    String exception = (String) GetDBMSInfo(sCLOBKey);

    // No CLOB setting means the standard Clob path, with iCLOB true. A setting turns it off and,
    // unless it is STANDARD, also names a DBMS type to treat as Types.CLOB. A BLOB setting is
    // always mapped to Types.BLOB.
    if (exception != null)
    {
      iCLOB = false;
      if (!exception.equals("STANDARD"))
        extra.put (exception, new Integer(Types.CLOB));
    }
    else
      iCLOB = true;

    exception = (String) GetDBMSInfo(sBLOBKey);

    if (exception != null)
    {
      iBLOB = false;
      extra.put (exception, new Integer(Types.BLOB));
    }
    else
      iBLOB = true;

    try
    {
      // A connection is borrowed only when none was passed, and only a borrowed one is returned or
      // given up here.
      if (c == null)
        c = BorrowConnection();
      dbmsmd = c.getMetaData();

      String lc = (String) GetDBMSInfo(sUseLocalDataTypesKey);
      // Local codes are on unless the setting is exactly 0.
      boolean useLocalCodes = (lc == null ? true : !lc.equals("0"));
      iDBMSTypes = DB_TDataType.GetDataTypes(dbmsmd, extra, useLocalCodes);

      if (aConnection == null)
        ReturnConnection(c);
    }
    catch (Exception e)
    {
      if (sLogger != null)
        sLogger.error ("", e);
      if (aConnection == null)
        GiveUpConnection(c);
    }
    finally
    {
      if (iDBMSTypes == null)
        iDBMSTypes = new Hashtable(1); //avoid useless reiterate..
    }

    //overrule the local code of a jdbc type
    try
    {
      // Each child is named by a java.sql.Types code written as decimal text and holds the
      // replacement local code as text; types the DBMS did not report are skipped. A non-numeric
      // entry ends this block at the catch, skipping the entries after it.
      BG_TTree spec = GetDBMSInfoSubTree(sLocalDataTypesKey);
      if (spec != null)
      {
        int jdbc;
        String strval;
        String[] jdbcAsStr = spec.GetChildrenList();

        for (int i = 0; i < jdbcAsStr.length; i++)
        {
          jdbc = Integer.parseInt(jdbcAsStr[i]);
          strval = (String)spec.GetDataOfChild(jdbcAsStr[i], 47);
          DB_TDataType test = (DB_TDataType)iDBMSTypes.get(new Integer(jdbc));
          if (test != null)
          {
            test.overruleLocalCode (Integer.parseInt(strval));
            System.out.println("overruled localcode for datatype:"+test.getSQLType());
          }
        }
      }
    }
    catch (Throwable t)
    {
      sLogger.error ("", t);
    }

    //overrule the local type of a jdbc type
    try
    {
      // Same naming as above, but the child's value is a type name passed to overruleLocalType.
      BG_TTree spec = GetDBMSInfoSubTree(sOverRuleDataTypesKey);
      if (spec != null)
      {
        int jdbc1;
        String jdbc2;
        String[] jdbcAsStr = spec.GetChildrenList();

        for (int i = 0; i < jdbcAsStr.length; i++)
        {
          jdbc1 = Integer.parseInt(jdbcAsStr[i]);
          DB_TDataType unreplaced = (DB_TDataType)iDBMSTypes.get(new Integer(jdbc1));
          if (unreplaced != null)
          {
            jdbc2 = (String)spec.GetDataOfChild(jdbcAsStr[i], 47);
            unreplaced.overruleLocalType (jdbc2);
          }
        }
      }
    }
    catch (Throwable t)
    {
      sLogger.error ("", t);
    }


    if (sLogger.isDebugEnabled())
    {
      Enumeration e;
      try
      {
        e = iDBMSTypes.elements();
        while (e.hasMoreElements())
          sLogger.debug("DBMS type:"+e.nextElement().toString());
      }
      catch (Exception ex)
      {
        if (sLogger != null)
          sLogger.error ("", ex);
      }
    }
  }

  /**
   * Launch helper
   */
  private String GetDBMSUnicodePrefixForDataTypes()
  {
    // The empty string when not configured, so callers can always prepend it.
    String pref = (String) GetDBMSInfo(sUnicodePrefixKey);
    return (pref != null ? pref : "");
  }


  public void RunStatement (String aStatement) throws Exception
  {
    Connection c = null;

    try
    {
      c = BorrowConnection();
      // Any exception, including the one from a null connection, gives up the connection and is
      // rethrown; the statement is closed only on success.
      Statement stmt = c.createStatement();
      stmt.execute (aStatement);
      stmt.close();
    }
    catch (Exception e)
    {
      GiveUpConnection (c);
      c = null;
      throw e;
    }
    finally
    {
      ReturnConnection(c);
    }
  }

  public int RunUpdStatement (String aStatement) throws Exception
  {
    int retVal = -1;
    Connection c = null;

    try
    {
      c = BorrowConnection();
      Statement stmt = c.createStatement();
      // Returns the update count from executeUpdate; errors are handled as in RunStatement.
      retVal = stmt.executeUpdate (aStatement);
      stmt.close();
    }
    catch (Exception e)
    {
      GiveUpConnection (c);
      c = null;
      throw e;
    }
    finally
    {
      ReturnConnection(c);
    }

    return retVal;
  }


  private ClassLoader GetClassLoaderOfDriver()
  {
    ClassLoader retVal = null;

    try
    {
      // The wrapper registered by LoadJDBCDriver is unwrapped, so the loader of the real driver
      // class is returned; any failure gives null.
      Driver d = DriverManager.getDriver(iDBUrl);
      if (d != null)
      {
        if (d instanceof DB_TDynJDBCDriver)
          d = ((DB_TDynJDBCDriver)d).getDriver();

        retVal = d.getClass().getClassLoader();
      }
    }
    catch (Throwable t)
    {
      sLogger.error ("", t);
    }

    return retVal;
  }

  public boolean IsPureCLOB()
  {
    return iCLOB;
  }

  /**
   * Creates an empty CLOB through the configured driver class and factory method
   */
  public Clob MakeEmptyCLOB() throws Exception
  {
    Clob retVal = null;

    // Reflectively calls the static no-argument method named by CLOB_meth1 on the class named by
    // CLOB_class. The class is loaded through the driver's class loader so that driver-only
    // classes resolve; missing settings or methods throw.
    String sClobClass = (String) GetDBMSInfo(sCLOBClassKey);
    String sMethodName1 = (String)GetDBMSInfo(sCLOBMeth1Key);

    Class cl;
    ClassLoader loader = GetClassLoaderOfDriver();
    if (loader == null)
      cl = Class.forName (sClobClass);
    else
      cl = Class.forName (sClobClass, true, loader);

    Method m = cl.getMethod (sMethodName1, new Class[0]);
    retVal = (Clob)m.invoke(null, new Object[0]);

    return retVal;
  }

  /**
   * Writes the text into the CLOB selected by the statement, through the configured driver class and writer method
   */
  public void FillCLOB(Connection aConnection, String aSelectStatement/*FOR UPDATE OF <clob-column>*/, String aClob) throws Exception
  {
    long begin = 0L;
    ResultSet rs = null;
    Statement stmt = null;

    try
    {
      // CLOB_meth2 names an instance method without arguments that returns a Writer for the CLOB.
      String sClobClass = (String) GetDBMSInfo(sCLOBClassKey);
      String sMethodName2 = (String)GetDBMSInfo(sCLOBMeth2Key);

      Class cl;
      ClassLoader loader = GetClassLoaderOfDriver();
      if (loader == null)
        cl = Class.forName (sClobClass);
      else
        cl = Class.forName (sClobClass, true, loader);

      Method m2 = cl.getMethod (sMethodName2);
      Object curr;

      if (sLogger.isDebugEnabled())
        begin = Timings("FillCLOB:executeQuery", 0L);

      //write the CLOB with autocommit off
      boolean autocommit = aConnection.getAutoCommit();
      // If autocommit was on, the change is committed and autocommit restored afterwards; if it
      // was off, committing is left to the caller.
      if (autocommit)
        aConnection.setAutoCommit(false);

      // The select has to return the CLOB in its first column. Only the first row is written, and
      // a CLOB of any other class is only logged.
      stmt = aConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
      rs = stmt.executeQuery(aSelectStatement);
      if (rs.next())
      {
        curr = rs.getClob(1);
        if (cl.isInstance(curr))
        {
          Writer wrClob = (Writer)m2.invoke(curr);
          wrClob.write(aClob);
          wrClob.flush();
          wrClob.close();
        }
        else
          sLogger.info("FillCLOB:"+curr.getClass().getName()+"<>"+cl.getName());
      }
      rs.close();

      //restore autocommit
      if (autocommit)
      {
        aConnection.commit();
        aConnection.setAutoCommit(autocommit);
      }

      if (sLogger.isDebugEnabled())
        Timings("FillCLOB:executeQuery", begin);
    }
    catch (SQLException se)
    {
      sLogger.error ("", se);
      stmt = null;
      throw se;
    }
    catch (Throwable t)
    {
      sLogger.error ("", t);
      stmt = null;
      throw new Exception ("Check log file.");
    }
    finally
    {
      if (stmt != null)
        stmt.close();
    }
  }

  public String ReadCLOB(ResultSet aRS, int aColNrToRead) throws Exception
  {
    String retVal = null;

    Reader stream = null;
    // iCLOB false means a configured CLOB type, which is read directly as a character stream;
    // otherwise the text is read through the Clob object. The text is trimmed, and SQL NULL gives
    // null.
    if (!iCLOB)
      stream = aRS.getCharacterStream(aColNrToRead);
    else
    {
      Clob clob = aRS.getClob(aColNrToRead);
      if (clob != null)
        stream = clob.getCharacterStream();
    }

    if (stream != null)
      retVal = ReadStringFromReader(stream, true/*trim*/);

    return retVal;
  }

  public byte[] ReadBLOB(ResultSet aRS, int aColNrToRead) throws Exception
  {
    byte[] retVal = null;

    Blob blob = aRS.getBlob(aColNrToRead);
    // Blob positions start at 1, and the length is cast to int, so the whole value is read into
    // one array.
    if (blob != null)
      retVal = blob.getBytes(1l, (int)blob.length());

    return retVal;
  }

  protected final static String Truncate (String aText, int aMaxLen)
  {
    String retVal = aText;

    // Null stays null, and text shorter than aMaxLen comes back unchanged. Longer text is cut to
    // aMaxLen characters: abcdef with 4 gives abcd.
    if (aText == null)
      return retVal;
    if (aText.length() < aMaxLen)
      return retVal;

    retVal = aText.substring (0, aMaxLen);
    return retVal;
  }

  private static String ReadStringFromReader(Reader aRdr, boolean aTrim) throws Exception
  {
    String retVal = null;

    int read;
    // Reads in chunks of 1024 chars, with the buffer sized from the first read. A first read of
    // 300 chars gives capacity 301, and a full first read gives 2049. An empty reader gives null.
    char[] trance = new char[1024];
    StringBuffer sb = null;

    do
    {
      read = aRdr.read(trance, 0, trance.length);
      if (read < 0)
        break;

      if (sb == null)
      {
        int nFirstSize;
        if (read < trance.length)
          nFirstSize = read + 1;
        else
          nFirstSize = 2 * trance.length + 1;
        sb = new StringBuffer(nFirstSize);
      }
      sb.append(trance, 0, read);
    }
    while (true);

    if (sb != null)
    {
      retVal = sb.toString();
      if (aTrim)
        retVal = retVal.trim();
    }

    return retVal;
  }

  /**
   * For Derby (Apache DB project):
   * Perform an online backup of the database while it is in use;
   * the database is frozen during the copy.
   * @return  Operation result - FALSE if the dbms is not Derby.
   */
  public Boolean BackupDB(File aTarget, Observer aObs)
  {
    Boolean retVal = Boolean.FALSE;
    // Only for iDBMS Derby. The database directory is iDBHost, which is copied while the database
    // is frozen.
    if (!"Derby".equals(iDBMS)) //other dbms has a different backup mechanism
      return retVal;

    Statement stmt = null;
    Connection c = null;
    try
    {
      sLogger.info("Backing up Database into "+aTarget);
      c = BorrowConnection();
      if (c != null)
      {
        stmt = c.createStatement();
        // Unfreezing sits in finally, so the database is thawed even if copying throws. Per-file
        // copy problems go only to the observer, and the backup still reports TRUE.
        stmt.executeUpdate("CALL SYSCS_UTIL.SYSCS_FREEZE_DATABASE()");
        try
        {
          CopyFolder (new File(iDBHost), aTarget, true, aObs);
        }
        finally
        {
          stmt.executeUpdate("CALL SYSCS_UTIL.SYSCS_UNFREEZE_DATABASE()");
        }
        retVal = Boolean.TRUE;
      }
    }
    catch (Throwable t)
    {
      sLogger.error ("Problem in BackupDB", t);
      // Failures are passed to the observer as the throwable itself.
      if (aObs != null)
        aObs.update(null, t);
      GiveUpConnection(c);
      c = null;
    }
    finally
    {
      if (stmt != null)
      {
        try
        {
          stmt.close();
        }
        catch (Throwable ignore)
        {
        }
      }
      ReturnConnection(c);
      sLogger.info("Backing up Database "+iDBName+" done ");
    }

    return retVal;
  }

// ===================================== builtin classes ===========================

  private class TNotifier implements Runnable
  {
    private String iName;
    private Thread iThread = null;
    private SimpleQueue iEventQueue;

    TNotifier (String aName)
    {
      super();
      iName = aName;
      iEventQueue = new SimpleQueue(10, 5);
    }

    void Start()
    {
      // The queue is activated before the thread starts, so the IsActive check in run passes. A
      // second Start creates no second thread while the first is running.
      iEventQueue.StartWorking();
      if (iThread == null)
      {
        iThread = new Thread(this, iName);
        iThread.setDaemon(true);
        iThread.start();
      }
    }

    void Stop()
    {
      // Stopping the queue ends run, either at the IsActive check or through
      // SimpleQueueNotActiveException from GetHeadEntry.
      iEventQueue.StopWorking();
    }

    void Submit(DB_TEvent aEvent)
    {
      iEventQueue.AddQueueEntry(new SimpleQueueEntry(aEvent));
    }

    public void run()
    {
      DB_TEvent event;
      while (iEventQueue.IsActive())
      {
        try
        {
          // Events are delivered on this thread in queue order; a failing watcher is logged and
          // the loop goes on with the next event.
          event = (DB_TEvent)(iEventQueue.GetHeadEntry()).GetTaskDescription();
          DoNotifyDBWatchers (event);
        }
        catch (SimpleQueueNotActiveException qne)
        {
          break;
        }
        catch (Throwable t)
        {
          sLogger.error ("", t);
        }

      }

      iThread = null;
    }

  } //class TNotifier


  /**
   * JDBC type (DECIMAL) for which Short values are bound as BigDecimal
   */
  private static final int JDBC_DERBY_SHORT  = Types.DECIMAL;

  /**
   * An open client query that owns a borrowed connection, its statement and its result set until
   * Close returns the connection.
   */
  public class DB_TQuery
  {
    private Integer iID;
    private String iSID; //not guaranteed defined

    String iQuery;
    private Connection iCon;
    private PreparedStatement iStm;
    private ResultSet iRS;
    private long iCreationTime;
    private int iRowCount;

    DB_TQuery(Connection aCon, PreparedStatement aStm, ResultSet aRS, int aRowCount, String aQuery)
    {
      super();
      // Ids come from the enclosing DB_TDB's counter, so they are unique per database object.
      iID = GetNewQueryNbr();
      iCon = aCon;
      iStm = aStm;
      iRS = aRS;
      iRowCount = aRowCount;
      iCreationTime = System.currentTimeMillis();
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer(80);
      sb.append(iID).append(":").append(iSID).append(":").append(new Date(iCreationTime));
      if (iStm != null)
        sb.append(":").append(iStm.toString());

      return sb.toString();
    }

    public ResultSet GetResultSet()
    {
      return iRS;
    }

    public int GetRowCount()
    {
      return iRowCount;
    }

    public Integer GetID()
    {
      return iID;
    }

    public long GetCreationTime()
    {
      return iCreationTime;
    }

    public ResultSet Refresh() throws SQLException
    {
      try
      {
        if (iRS != null)
          iRS.close();
      }
      catch (Throwable t)
      {
      }
      // Runs the same statement again and recomputes the row count as QueryStart does: 1 for
      // forward-only, else the last row number, and 0 when empty.
      iRS = iStm.executeQuery();
      iRowCount = 1;
      if (iRS.getType() != ResultSet.TYPE_FORWARD_ONLY)
      {
        if (iRS.last())
          iRowCount = iRS.getRow();
        else
          iRowCount = 0;
      }

      return iRS;
    }

    public void Close() throws SQLException
    {
      try
      {
        // The connection is returned in finally even if closing throws.
        iRS.close();
        iRS = null;
        iStm.close();
        iStm = null;
      }
      catch (SQLException se)
      {
        throw se;
      }
      finally
      {
        ReturnConnection(iCon);
      }
    }
  }

// ===================================== global utils ==============================

  static private File TableName2XmlFile(String aTableName)
  {
    File retVal = null;

    // Resolved once: the db.xml property names the directory, otherwise bg.client.root or the
    // computed root plus dat/db is used. Only an existing directory is cached; otherwise null is
    // returned and resolution runs again on the next call.
    if (sXMLSources == null)
    {
      File generated;
      String prp = System.getProperty("db.xml");
      if (prp == null)
      {
        prp = System.getProperty("bg.client.root");
        if (prp == null)
          prp = BG_TUtils.CalcRoot(null);
        generated = new File(prp + File.separator + "dat" + File.separator + "db");
      }
      else
        generated = new File(prp);

      if (generated.isDirectory())
        sXMLSources = generated;
      else
      {
        if (sLogger != null)
          sLogger.warn ("TableName2XmlFile:root directory undefined:"+prp);
      }
    }

    if (sXMLSources != null)
    {
      retVal = new File (sXMLSources, aTableName+".xml");
    }

    return retVal;
  }

  private static String RSType2Str(int aType, int aConcurrency)
  {
    String retVal;

    String sType = "unknown";
    // Formats TYPE/CONCURRENCY, for example SCROLL_INSENSITIVE/READ_ONLY, for log messages.
    if (aType == ResultSet.TYPE_FORWARD_ONLY)
      sType = "FORWARD_ONLY";
    else if (aType == ResultSet.TYPE_SCROLL_SENSITIVE)
      sType = "SCROLL_SENSITIVE";
    else if (aType == ResultSet.TYPE_SCROLL_INSENSITIVE)
      sType = "SCROLL_INSENSITIVE";

    if (aConcurrency == ResultSet.CONCUR_READ_ONLY)
      retVal = sType+"/READ_ONLY";
    else if (aConcurrency == ResultSet.CONCUR_UPDATABLE)
      retVal = sType+"/UPDATABLE";
    else
      retVal = sType+"unknown";

    return retVal;
  }


  /**
   * Prints a String array
   */
  private static void PrStr(String[] aStrArr)
  {
    if (aStrArr != null)
    {
      for (int i = 0; i < aStrArr.length; i++)
        sLogger.info(aStrArr[i]);
    }
  }

  /**
   * Makes a date string
   */
  protected static String DateStr()
  {
    // Local time as 14 digits in the pattern yyyyMMddHHmmss; used to name new host folders.
    SimpleDateFormat tF1 = new SimpleDateFormat("yyyyMMddHHmmss");
    java.util.Date dt = new java.util.Date();
    return tF1.format(dt);
  }

  /**
   * Human readable, non-indented form of an object
   */
  public static String ObjAsHRString(CharArrayWriter aWriter, BG_THumanReadableOutputStream aWriteAgent, Object aObj) throws Exception
  {
    String retVal = null;

    // A caller's writer and agent can be reused across calls. Indentation is switched off even on
    // a supplied agent, and the writer is reset and written under the agent's lock, so callers
    // sharing them do not mix output.
    CharArrayWriter writer = aWriter;
    BG_THumanReadableOutputStream writeAgent = aWriteAgent;
    if (writer == null)
       writer = new CharArrayWriter(8192);
    if (writeAgent == null)
       writeAgent = new BG_THumanReadableOutputStream(new PrintWriter(writer));
    writeAgent.SetIndentEnabled(false);

    synchronized (writeAgent)
    {
      writer.reset();
      writeAgent.WriteObject(aObj);
      retVal = writer.toString();
    }

    return retVal;
  }

  private static int CopyFolder(File aSrcFolder, File aTrgFolder, boolean aOvrWrt, Observer aObs)
  {
    int nbrFilesCopied = 0;
    // A source that is unreadable or not a directory lists as null and copies nothing.
    File[] content = aSrcFolder.listFiles();
    if (content == null)
      return nbrFilesCopied;
    for (int i = 0; i < content.length; i++)
    {
      File trg = new File(aTrgFolder, content[i].getName());
      if (content[i].isDirectory())
      {
        // Subfolders are created and then copied recursively. A folder or file problem is reported
        // to the observer with the target's parent path and skipped. Only files are counted in the
        // result.
        BG_TUtils.CreateDirectoryEx(trg, content[i]);
        if ((!trg.exists()) || (!trg.isDirectory()))
        {
          String dir = null;
          try
          {
            dir = trg.getParentFile().getCanonicalPath();
          }
          catch (Throwable ignore)
          {
          }
          String err = "Problem creating folder "+trg.getName()+" in "+dir;
          if (aObs != null)
            aObs.update(null, err);
        } //Could not create folder in target folder
        else
          nbrFilesCopied += CopyFolder (content[i], trg, aOvrWrt, aObs); // Copy the content of subfolder..
      } //call iterative
      else
      {
        // CopyFile receives the inverse of the overwrite flag and returns null on success,
        // otherwise an error text.
        String err = BG_TUtils.CopyFile(content[i], trg, !aOvrWrt);
        if (err != null)
        {
          String dir = null;
          try
          {
            dir = trg.getParentFile().getCanonicalPath();
          }
          catch (Throwable ignore)
          {
          }
          err = "Problem copying file "+trg.getName()+" towards "+dir+"("+err+")";
          if (aObs != null)
            aObs.update(null, err);
        } //Could not copy file to target folder
        else
          nbrFilesCopied++;
      }  //just copy the content
    }

    return nbrFilesCopied;
  }


} //class DB_TDB
