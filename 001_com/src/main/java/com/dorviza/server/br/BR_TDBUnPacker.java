/*
 * Restores database dumps from a backup's "Databases" folder into the databases described in the
 * configuration tree (the CFS tree). Restore locates the dump folder, reads an optional DB(...)
 * name filter from the fired trigger and passes both to DoRestore. DoRestore matches each dump by
 * name to a resource database description and resolves host, database name and dbms from the tree.
 * It then either copies a Derby folder or restores over JDBC through MSSQLTasks, trying up to
 * three connections. Per-dump outcomes are collected in nested Hashtables under keys such as
 * "Error", "Restored", "File", "Exception" and "database", and the PREFLIGHT-DB trigger turns the
 * run into a check that writes nothing.
 */
package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.server.serveradmin.server.MSSQLTasks;
import com.dorviza.server.serveradmin.server.SQLConnectionManager;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

 class BR_TDBUnPacker extends  BR_IRestorePlugin
{
    private static	Logger			sLogger = Logger.getLogger (BR_TDBUnPacker.class);
    /**
     * Chooses the Derby copy routine: true uses BR_TUtl2 with NIO paths, false uses BR_TUtl with
     * File objects. It is set once by the static block below.
     */
    private static	boolean			sJava7Copying = true;
    
    static {
        // Integer.getInteger returns the default 1 when the system property br.copy.j7 is absent
        // or not an integer, so the BR_TUtl2 routine is the default; only 0 or a negative value
        // selects BR_TUtl.
        Integer	j7Jobs = Integer.getInteger( "br.copy.j7" , 1 );
        sJava7Copying = (j7Jobs > 0);
    }

    public BR_TDBUnPacker() {
    }

    @Override
    public  boolean		compliesWithTrigger( String trgt )
    {
        // Accepts the trigger if the base class does, or if it holds a DB(...) entry as its first
        // item or after a comma.
        boolean	rc = super.compliesWithTrigger( trgt );
        
        if( ! rc ) { 
            // Wrapping the trigger in commas lets one search cover a DB( at position 0 as well.
            // Example: "all,DB(x)" becomes ",all,DB(x)," and matches, while "XDB(a)" becomes
            // ",XDB(a)," and does not.
            String	ckTrg = "," + trgt + "," ; 
            int	ix = ckTrg.indexOf( ",DB(" );
            rc = (ix >= 0);
        }
        return rc ;
    }
    
    
    private ArrayList<String>	
    ParseFiredTrigger(String fired_trigger)
    {
        // Stays null when the trigger has no usable DB(...) entry, and DoRestore reads null as
        // "restore every dump".
        ArrayList<String>	whitelist = null;
        
        // look for DB(...), e.g. DB(mts_SUPPORT-mts_CONFIG); multiple databases are separated by '-'
        String	pattern = null;
        String	toks = null;
        
        pattern = "DB(";
        // Only the first occurrence of "DB(" is examined, and it must start the trigger or follow
        // a comma. Example: "all_localhost,DB(mts_SUPPORT-mts_CONFIG)" gives ix0 = 14, the char at
        // 13 is ',', and toks becomes "mts_SUPPORT-mts_CONFIG".
        int	ix0 = fired_trigger.indexOf( pattern );
        if ((ix0 == 0) || ((ix0 > 0) && (fired_trigger.charAt(ix0-1) == ','))) {
            int	ix1 = fired_trigger.indexOf( ")" , (ix0 + pattern.length()));
            toks = fired_trigger.substring((ix0 + pattern.length()), ix1);
        }
        
        if (toks != null) {
        whitelist = new ArrayList<String>(10);
        StringTokenizer	stk = new StringTokenizer( toks, "-" ); 

        while (stk.hasMoreTokens()) {
            // Names are upper-cased because DoRestore compares them against upper-cased dump file
            // names, so matching ignores case. The example above yields MTS_SUPPORT and
            // MTS_CONFIG.
            whitelist.add(stk.nextToken().toUpperCase());
            }
        }
        return whitelist;
    }
    
    @Override
    public Hashtable
    Restore (File backupPath) throws Exception
    {
        // Returned to the caller as the report. It gets "Error" on failure and, through DoRestore,
        // a "Databases" table with one entry per considered dump.
        Hashtable	rc_htbl = new Hashtable(5);
        
        // In preflight mode dumps are only located and validated. Each one that would be restored
        // is reported under "File", and no copy or SQL restore runs.
        boolean	check_only = isTriggeredVia( "PREFLIGHT-DB" );		// check only, do not really restore

        File	db_dmp_path = null;
        // A null backupPath leaves db_dmp_path null, which skips the folder check and later makes
        // DoRestore work from the configured databases.
        if (backupPath != null) {
            db_dmp_path = new File(backupPath, "Databases");
        }
        if ((db_dmp_path != null) && !db_dmp_path.exists())
        {
            String man_sz = ( "Problem restoring databases: no folder Databases found (full backup?) in " + backupPath);
            sLogger.warn (man_sz);
            // A missing Databases folder is returned as an error table in preflight mode, but as
            // null in a real restore.
            if (check_only) {
                rc_htbl.put( "Error" , man_sz );
                return rc_htbl;
            }
            else {
                return null;
            }
        }
        
        String	fired_trigger = getFiredTrigger();
        sLogger.info (this.getName() + " started on " + backupPath + "  (Trg=" + fired_trigger + ")");
        
        File[] databases= ((db_dmp_path != null) ? (db_dmp_path.listFiles()) : null);
        // Proceeds when there is no backup path (databases is then null) or when the folder lists
        // at least one entry. listFiles also returns null if the folder cannot be read, and that
        // case lands in the error branch.
        if ((backupPath == null) || (databases != null && databases.length > 0))
        {
            ArrayList<String> onlys = ParseFiredTrigger(fired_trigger);	// could be only databases for e.g. all_localhost-mts_SETTINGS
            DoRestore(databases, onlys, check_only, rc_htbl);
        }
        else {
            
            String man_sz = ("Problem restoring databases: no database dumps found in " + db_dmp_path);
            sLogger.error(man_sz);
            rc_htbl.put("Error", man_sz);
        }
        sLogger.info(getName() + " done.");

        return rc_htbl;
    }

    
    private void
    DoRestore( 
        File[] databases, 
        ArrayList<String> only_dbs, 
        boolean  check_only ,
        Hashtable desc_htbl
    ) throws Exception
    {
        // Maps each dump file name to its own per-dump report table. It is attached to the
        // caller's table before the loop, so partial results are visible even if a later step
        // throws.
        Hashtable		databases_htbl = new Hashtable(5);
        
        desc_htbl.put( "Databases" , databases_htbl);

        // Maps "dbms-host-database" to the first dump file assigned to that target. A second dump
        // that resolves to the same target is rejected instead of overwriting the first.
        Hashtable		restored_dbs_hist_htbl = new Hashtable(10);

        final 	ArrayList<BR_IBRPlugin.TDBDesc>
                    ae_dbs = getResourceDatabases();
        
        BG_TTree	cfs_tree = FetchCFSTree();
        BG_TTree	dbs_tree = cfs_tree.GetChild( "Resources/DBMS" , 47 );
        BG_TTree	jdbcs_tree = cfs_tree.GetChild( "Resources/Java/JDBCS" , 47 );

        MSSQLTasks		tasks = null;
        SQLConnectionManager
                    jdbc_connections_mngr = null;

        boolean		databases_4_upload = false;

        // With no dump listing, one File per resource description is built from its iDesc, so
        // findByDesc can match it by name. databases_4_upload then skips the restore block, and
        // the entries only report their configuration.
        if (databases == null) {
            databases_4_upload = true;
            // simulate files following for each db desc
            databases = new File[ae_dbs.size() ];
            Iterator        it = ae_dbs.iterator();
            int	ix = 0;
            while (it.hasNext()) {
                BR_IBRPlugin.TDBDesc	dbdesc = (BR_IBRPlugin.TDBDesc) it.next();
                databases[ ix++ ] = new File (dbdesc.iDesc );
            }
        }

        // Shared by all attempts and dumps. Each attempt's finally closes it and sets it to null,
        // so the outer finally closes only a connection left open by attempt 3 or by an exception.
        Connection 			connection = null;
        
        for (int i = 0; i < databases.length; i++)
        {
            File dump_file = databases[i];
            // A dump is skipped only when a filter exists and its upper-cased file name is not in
            // it; with a null filter every dump is considered.
            if( (only_dbs != null) && !only_dbs.contains(dump_file.getName().toUpperCase()))
            {
                sLogger.info( "Skipping(not required) database dump " + dump_file );
                continue;
            }
            sLogger.info( "Considering database dump " + dump_file );
            String db_dmp_name = dump_file.getName ();
            Hashtable 	database_htbl = new Hashtable(5);
            // The per-dump table is registered before any check, so every considered dump appears
            // in the report, even one that is skipped with an error.
            databases_htbl.put( db_dmp_name , database_htbl );
            BR_IBRPlugin.TDBDesc ae_db_desc = findByDesc (ae_dbs, db_dmp_name);
            
            if (ae_db_desc == null)
            {
                // no database info present for that dump: skip it, but report it
                String man_sz = "No AE information found for database " + db_dmp_name ;
                sLogger.error( "Skipped " + dump_file + " : " + man_sz );
                database_htbl.put( "Error" , man_sz);
                continue;
            }
            
            // Two-step lookup: the description's iKey names a node whose data is the path of the
            // full database node fetched next. An empty or missing value means the resource has no
            // database configured.
            String	fulldb_path = (String) cfs_tree.GetDataOfChild (ae_db_desc.iKey, 47);
            if( (fulldb_path == null) || (fulldb_path.length() < 1) )
            {
                String man_sz = "no database configured for " + ae_db_desc.iKey ;
                sLogger.error( "Skipped " + dump_file + " : " + man_sz );
                database_htbl.put( "Error" , man_sz );
                continue;
            }
            
            BG_TTree	fulldb_tree = cfs_tree.GetChild (fulldb_path, 47);
            if( fulldb_tree == null )
            {
                String man_sz = "AE database info not found for " + fulldb_path ;
                sLogger.error( "Skipped " + dump_file + " : " + man_sz );
                database_htbl.put( "Error" , man_sz );
                continue;
            }
            
            String	ae_db_host = (String) fulldb_tree.GetDataOfChild ("host", 47);
            String	ae_db_name = (String) fulldb_tree.GetDataOfChild ("database", 47);
            String	ae_db_dbms = (String) fulldb_tree.GetDataOfChild ("dbms", 47);
                        
            // For a local database the literal "localhost" is replaced by the real host name. The
            // history key and the Derby target folder therefore use the same host name whichever
            // form the configuration uses.
            if( !isRemoteHost( ae_db_host ) ) {
                ae_db_host = ae_db_host.replace( "localhost" , getLocalHostName() );
            }

            // transfer db descriptions of AE db into our return var
            BG_TTree	fulldb_4_output = new BG_TTree();
                        BG_TTree.ImposeStructure( fulldb_tree , fulldb_4_output );
            fulldb_4_output.Remove ("password");	// the password is not reported
            
            database_htbl.put( "database", fulldb_4_output );
            
            // only dumps taken from the backup folder are restored; check whether we already restored into this database
            if ( !databases_4_upload ) {
                // Example: dbms "MSSQL", host "srv1", database "mts_CONFIG" give the key
                // "MSSQL-srv1-mts_CONFIG". The dump is recorded before the restore is tried, so
                // even a failed attempt blocks later dumps aimed at the same target.
                String	host_db_key = ae_db_host + "-" + ae_db_name;
                String	dbms_host_db_key = ae_db_dbms + "-" + host_db_key;
                File	already_restored_dump = (File) restored_dbs_hist_htbl.get( dbms_host_db_key );
                if( already_restored_dump != null ) {
                    String man_sz = ( "Skipped Database file " + dump_file + " : would overwrite previous restored database ("
                    + host_db_key + " <- " + already_restored_dump +  ")."
                    );
                    sLogger.error( man_sz );
                    database_htbl.put( "Error"  , man_sz );
                    continue;
                }
                restored_dbs_hist_htbl.put( dbms_host_db_key, dump_file );

                try
                {
                    if( "Derby".equalsIgnoreCase(ae_db_dbms) )
                    {
                        // A Derby dump is a folder that must contain a subfolder named after the
                        // database; that subfolder is what gets copied.
                        File	db_dump_dir = new File( dump_file , ae_db_name );
                        
                        if (!db_dump_dir.exists() || !db_dump_dir.isDirectory())
                        {
                            String	man_sz = "Folder with database dump(Derby) not found:" + db_dump_dir;
                            sLogger.error( "Skipped " + dump_file + " : " + man_sz );
                            database_htbl.put( "Error" , man_sz );
                            continue;
                        }
                        
                        // Preflight for Derby happens only after the dump folder is confirmed to
                        // exist, so "File" means a usable dump was found.
                        if (check_only) {
                            database_htbl.put( "File" , dump_file.toString() );
                            continue;
                        }
                        
                        // determine where to restore to ; if the host folder cannot be created, a folder below bg_data_custom_v010 is used
                        File	dir2restore2 = new File( ae_db_host );
                        
                        if( !dir2restore2.exists () ) {
                            dir2restore2.mkdirs ();
                        }
                        
                        // The fallback is used only when the host folder still does not exist
                        // after the mkdirs attempt.
                        boolean	use_fallback_folder = !dir2restore2.exists();
                        
                        if( use_fallback_folder )
                        {
                            // Resolution order: the bg_data_custom_v010 environment variable, then
                            // a bg_data_custom_v010 folder next to DATAROOT. If neither can be
                            // created, this dump is skipped.
                            File	data_custom_home = null;		// we try first setting $bg_data_custom_v010, fallback to <parent of DATAROOT>/bg_data_custom_v010
                            String data_custom_home_sz = System.getenv( "bg_data_custom_v010" );
                            if( data_custom_home_sz != null )
                            {
                                data_custom_home = new File( data_custom_home_sz );
                                if( !data_custom_home.exists() ) {
                                    data_custom_home.mkdirs ();
                                }
                            }
                            
                            if( (data_custom_home == null) || !data_custom_home.exists() )
                            {
                                data_custom_home = new File( getDATAROOT().getParentFile() , "bg_data_custom_v010");
                                if( !data_custom_home.exists() ) {
                                    data_custom_home.mkdirs();
                                }
                            }
                            if( (data_custom_home == null) || !data_custom_home.exists() )
                            {
                                String man_sz = "Could not determine a folder where to restore(Derby) to:" + ae_db_host;
                                sLogger.error( "Skipped restoring " + dump_file + " : " + man_sz );
                                database_htbl.put( "Error" , man_sz );
                                continue;
                            }
                            
                            File	data = new File(data_custom_home, "dat");
                            File	ae_data = new File(data , "ae");
                            // The fallback target is <custom home>/dat/ae/<iDesc>, one folder per
                            // resource description.
                            dir2restore2 = new File(ae_data , ae_db_desc.iDesc);
                            if( !dir2restore2.exists() )
                                dir2restore2.mkdirs();
                        }
                        
                        if( sJava7Copying ) {
                            // This routine is given dir2restore2 itself as the target. The other
                            // branch first creates a subfolder named after the database and copies
                            // into that.
                            BR_TUtl2.CopyFolder(
                                db_dump_dir.toPath(), dir2restore2.toPath(),
                                true,
                                new TCopyObserver()
                            );
                        }
                        else {
                            File dir2restore2folded = new File( dir2restore2, ae_db_name );
                            if (!dir2restore2folded.exists()) {
                                dir2restore2folded.mkdirs();
                            }

                            BR_TUtl.CopyFolder(
                                    db_dump_dir, dir2restore2folded,
                                    true,
                                    new TCopyObserver()
                                );
                        }
                        
                        if( use_fallback_folder ) {
                            // The host node now points at the fallback folder, and the whole CFS
                            // tree is written back so the configuration refers to the restored
                            // location.
                            fulldb_tree.GetChild( "host" , 47).SetData( dir2restore2.toString() );
                            // note! the AE db host data is updated, so we write ourselves CFS tree
                            WriteCFSTree( cfs_tree );
                        }

                    }
                    else// not derby, jdbc style URL 
                    {

                        // Preflight for JDBC databases reports the dump without building a URL or
                        // opening a connection.
                        if( check_only )
                        {
                            database_htbl.put( "File", dump_file.toString() );
                            continue;
                        }

                        // The URL is built from the database node together with the DBMS and JDBC
                        // driver sections of the tree. A null result skips this dump.
                        String	jdbcurl = BR_TUtl.CalcJDBCUrl( fulldb_tree, dbs_tree, jdbcs_tree);

                        if( jdbcurl == null ) {
                            String man_sz = "Problem constructing jdbc url.";
                            sLogger.error("Skipped " + dump_file + " : " + man_sz);
                            database_htbl.put( "Error" , man_sz );
                            continue;
                        }
                        
                        // Created on first use and shared by all later dumps; it is disposed once
                        // after the loop.
                        if( jdbc_connections_mngr == null ) {
                            jdbc_connections_mngr = new SQLConnectionManager ();
                        }
                        
                        File	file_4_sql_server = dump_file;
                        
                        // if target db is on a remote host, transform bg-turl into the locally (remote) path, else sql server cannot access the backups
                        if( isRemoteHost( ae_db_host ) )
                        {
                            String  substitute = BG_TURL.LocalToBG_TURL( dump_file.toString() ).LocalName( true );
                            file_4_sql_server = new File( substitute );
                        }
                        
                        // Created once and reused. Its observer forwards task progress to this
                        // class's logger.
                        if( tasks == null )
                        {
                            tasks = new MSSQLTasks ();
                            tasks.addObserver( new BR_TUtl.TMSSQLTasksObserver( sLogger ) );
                        }
                        
                        // Attempts run in a fixed order: configured user, then sa with the default
                        // password, then a connection from the injected helper. Each later attempt
                        // runs only if all earlier ones failed.
                        boolean db_restored = false;
                        
                        // try the CFS user first, then the default sa user, then ask the operator
                        
                        try
                        {
                            sLogger.info ("...restoring (attempt 1 (CFS user)) towards " + host_db_key + " using database dump " + file_4_sql_server);
                            connection = jdbc_connections_mngr.getConnection( jdbcurl );
                            // A null connection is not an exception, so db_restored stays false
                            // and the next attempt runs.
                            if (connection != null)
                            {
                                tasks.restoreOrCreateDatabase (connection, ae_db_name, file_4_sql_server);
                                db_restored = true;
                            }
                        }
                        catch( Throwable t )
                        {
                            sLogger.warn ("Problem(1) restoring into " + host_db_key + " : " + t.getMessage() );
                        }
                        finally {
                            if( connection != null ) {
                                try { connection.close(); } catch( Throwable tt ) { ; }
                                connection = null;
                            }
                        }
                        
                        // first attempt did not work, try sa, then
                        // as third option, rely on human interaction
                        if( !db_restored ) {
                            try
                            {
                                // go again with username sa
                                sLogger.info ("...restoring (attempt 2 (default sa)) towards " + host_db_key + " using database dump " + file_4_sql_server);
                                // The sa attempt works on a separate tree with user and password
                                // replaced. fulldb_tree keeps its configured credentials, and it
                                // may still be written back in the Derby branch.
                                BG_TTree	sa_mutated_fulldb_tree = new BG_TTree();
                                BG_TTree.ImposeStructure( fulldb_tree , sa_mutated_fulldb_tree );
                                ReplaceVal (sa_mutated_fulldb_tree, "user", "sa");
                                ReplaceVal (sa_mutated_fulldb_tree, "password", MSSQLTasks.getDefaultSAPassword());
                                String	sa_jdbcurl = BR_TUtl.CalcJDBCUrl( sa_mutated_fulldb_tree, dbs_tree, jdbcs_tree);
                                connection = jdbc_connections_mngr.getConnection( sa_jdbcurl );
                                if (connection != null) {
                                    tasks.restoreOrCreateDatabase (connection, ae_db_name, file_4_sql_server);
                                    db_restored = true;
                                }

                            }
                            catch( Throwable t ) {
                                sLogger.warn ("Problem(2) restoring into " + host_db_key + " : " + t.getMessage() );
                            }
                            finally {
                                if( connection != null ) {
                                    try { connection.close(); } catch( Throwable tt ) { ; }
                                    connection = null;
                                }
                            }
                        }

                        // ask the operator for a connection in case the above attempts fail
                        if( !db_restored ) {
                            sLogger.info ("...restoring (attempt 3 (operator given user)) towards " + host_db_key + " using database dump " + file_4_sql_server);
                            BR_IRestoreHelper	helper = getRestoreHelper();
                            // A missing helper throws. The catch below records it as this dump's
                            // exception, and the loop continues with the next dump.
                            if( helper == null ) {
                                throw new Exception( "No connection-helper injected." );
                            }

                            connection = helper.getConnection( ae_db_host , ae_db_dbms );
                            // A refused operator connection is an error for this dump only; the
                            // finally still runs before continue.
                            if (connection == null) {
                                String	man_sz = ("no connection established to " + ae_db_host + " - " + ae_db_dbms);
                                sLogger.error( "Skipped restoring " + dump_file + " into " + ae_db_dbms + " - " + host_db_key + " : " + man_sz );
                                database_htbl.put( "Error" , man_sz );
                                continue;
                            }

                            tasks.restoreOrCreateDatabase (connection, ae_db_name, file_4_sql_server);
                            db_restored = true;
                        }
                    }

                    // success!
                    database_htbl.put( "Restored" , dump_file.toString() );
                    sLogger.info ("Restored " + dump_file + " into " + ae_db_dbms + " - " + host_db_key);
                }
                catch (Throwable t)
                {
                    // Both the wrapped exception and its message are stored. "" + makes a null
                    // message become the text "null".
                    database_htbl.put( "Exception" , BG_EException.ThrowExc( t ) );
                    database_htbl.put( "Error" , "" + t.getMessage() );
                    sLogger.error ("Problem restoring " + dump_file, t);
                }
                finally {
                    if( connection != null ) {
                        try { connection.close(); } catch( Throwable tt ) { ; }
                        connection = null;
                    }
                }
            }
        }
        
        // Disposed only when at least one JDBC restore created the manager.
        if( jdbc_connections_mngr != null ){
            jdbc_connections_mngr.dispose();
        }
    }
    
    /**
     * Observes folder copies and logs every notification it receives at error level.
     */
    private static class TCopyObserver implements Observer {
        TCopyObserver() {}
        
        public void	update(Observable o, Object arg) {
            sLogger.error (arg);
        }
    }        
    
    /**
     * Sets the data of child k when it exists, and adds a new child holding val otherwise, so the
     * result has k = val either way.
     */
    private static void
    ReplaceVal (BG_TTree t, String k, Object val)
    {
        BG_TTree	cld = t.GetChild (k);
        if( cld == null ) {
            t.Add( k , new BG_TTree( val ) );
        }
        else {
            cld.SetData( val );
        }
    }


}
