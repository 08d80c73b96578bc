/*
 * Builds a database object whose DBMS and JDBC settings come from trees passed in or from .cfs
 * files in a configuration directory. The constructor loads DBMS info keyed by the DBMS type and
 * then lets JDBC info, keyed by the URL's sub-protocol, overrule it. It also takes an optional
 * shutdown URL from that JDBC info. File reading caches the directory after its first successful
 * lookup and turns any read failure into an empty tree.
 */
package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.File;
import java.io.FileInputStream;

public class DB_TSADB extends DB_TDB {
    private static File sDBMSSources = null ;

    /**
     * Passes null for both info trees, so both are loaded from files.
     */
    public DB_TSADB(String aURL, String aDBMSType, long aExpirationTime, int aMaxSize, String aDBHost, String aDBName) {
        this(aURL, aDBMSType, aExpirationTime, aMaxSize, aDBHost, aDBName, null, null) ;
    }

    public DB_TSADB(String aURL, String aDBMSType, long aExpirationTime, int aMaxSize, String aDBHost, String aDBName, BG_TTree aDBMSInfo, BG_TTree aJDBCInfo) {
        super( aExpirationTime, aMaxSize) ;
        iDBName = aDBName ;
        if( aDBMSInfo == null){
            aDBMSInfo = CalcDBMSInfo( aDBMSType) ;
        }
        // Without an explicit host, the database name is used as the host.
        SetDBHost( aDBHost != null ? aDBHost : iDBName) ;
        SetDBMSInfo( aDBMSType, aDBMSInfo) ;
        SetDBUrl( aURL) ;
        if( aJDBCInfo == null){
            aJDBCInfo = CalcJDBCInfo( aURL) ;
        }
        OverruleDBMSInfo( aJDBCInfo) ;
        // A null result leaves the shutdown URL unset.
        String lShutDownURL = (String)aJDBCInfo.GetDataOfChild( "shutdownurl", 47) ;
        if( lShutDownURL != null){
            SetDBShutDownUrl( lShutDownURL) ;
        }
        SetState( (byte)2);
    }
    public com.ralletor.bg.core.server.gen.db.DB_IAlerter GetAlerter() {
        return null;
    }

    private static BG_TTree CalcDBMSInfo( String aType) {
        // MSSQLServer in any letter case is mapped to the sqlserver key, so the file read is
        // dbms_sqlserver.cfs; other types are used as given.
        if( "MSSQLServer".equalsIgnoreCase( aType)) aType = "sqlserver" ;
        return CalcFromFile( "dbms_", aType) ;
    }

    // Uses the sub-protocol of the JDBC url (text between the first two colons) as key
    private static BG_TTree CalcJDBCInfo( String aURL) {
        BG_TTree lRetVal = null ;
        try {
            int lIdx = aURL.indexOf( ':') ;
            String lS = aURL.substring( lIdx + 1, aURL.indexOf( ':', lIdx + 1)) ;
            lRetVal = CalcFromFile( "jdbc_", lS) ;
        }catch( Throwable aThr){
            aThr.printStackTrace() ;
        }

        return( lRetVal != null ? lRetVal : new BG_TTree()) ;
    }

    /**
     * Never returns null: a missing directory, a missing file, a read error or non-tree content
     * all give an empty BG_TTree. One leading non-tree object is skipped, and only the first two
     * objects are examined.
     */
    private static BG_TTree CalcFromFile( String aName, String aKey) {
        BG_TTree lRetVal = null ;
        File lTF ;
        Object lO ;
        FileInputStream lFIS = null ;
        lTF = null ;
        try {
            lTF = C2File( aName, aKey);
            if( lTF != null) {
                lFIS = new FileInputStream( lTF);
                BG_THumanReadableInputStream lHRIS = new BG_THumanReadableInputStream( lFIS);
                lO = lHRIS.ReadObject();
                if( lO != null) {
                    if( !( lO instanceof BG_TTree)) {
                        lO = lHRIS.ReadObject() ;
                    }
                    if( lO != null && lO instanceof BG_TTree) {
                        lRetVal = (BG_TTree)lO ;
                        sLogger.info( "Read " + aName + " info from " + lTF) ;
                    }
                }
            }
        }catch( Throwable aThr) {
            if( lTF != null) {
                sLogger.info( "Failed reading " + lTF.toString());
            }
            sLogger.debug( "", aThr ) ;
        }
        finally {
            try {
                if( lFIS != null) {
                    lFIS.close();
                }
            }catch( Throwable aThr) {
            }
        }
        return( lRetVal != null ? lRetVal : new BG_TTree()) ;
    }

    /**
     * The directory comes from the dbms.cfs property; failing that, from bg.client.root or
     * BG_TUtils.CalcRoot(null) followed by dat/cfs. It is cached in the static field only if it is
     * an existing directory, so a failed lookup returns null and is retried on the next call. The
     * file's existence is not checked here.
     */
    private static File C2File( String aName, String aKey) {
        File lRetVal = null ;
        String lS ;
        File lDir ;
        if( sDBMSSources == null) {
            lDir = null ;
            File lTmpFile ;
            lS = System.getProperty( "dbms.cfs" ) ;
            if( lS == null) {
                lS = System.getProperty( "bg.client.root" ) ;
                if( lS == null) {
                    lS = BG_TUtils.CalcRoot( null);
                }
                lTmpFile = new File( lS + File.separator + "dat" + File.separator + "cfs");
            }
            else {
                lTmpFile = new File( lS) ;
            }
            if( lTmpFile.isDirectory()) {
                sDBMSSources = lTmpFile ;
            }
            else {
                if( sLogger != null) {
                    sLogger.info( "C2File:root directory undefined:" + lS);
                }
            }
        }
        if( sDBMSSources != null) {
            lRetVal = new File( sDBMSSources, aName + aKey + ".cfs") ;
        }

        return( lRetVal) ;
    }


 }
