package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Rebuilds the indexes of the AE databases, such as the one of the hot folders (the installer's
 * scripts call it after an update). The databases are those of the backup/restore configuration
 * (Resources/Databases), with their setup in DATAROOT/CFS/Config.db. A Derby database is
 * compressed table by table, which rebuilds the indexes of each table; it must not be in use.
 * Databases of other DBMSs are only reported, their server keeps its own indexes.
 */
public class BR_TDBIndexer extends BR_IBRPlugin
{
    private static Logger sLogger = Logger.getLogger(BR_TDBIndexer.class);

    public BR_TDBIndexer(File aDataRoot)
    {
        setDATAROOT(aDataRoot);
    }

    /**
     * @param aWhat "all", or the description (desc) of one database.
     */
    public void reindex(String aWhat) throws Exception
    {
        BR_TConfigParser parser = new BR_TConfigParser();
        parser.setObserver(new TCfgObserver());
        // Of the configuration only the Resources are used here.
        parser.ParseForElement("Restore");
        BG_TTree cfsTree = ReadCFSTree();

        for (TDBDesc db : getResourceDatabases())
        {
            if (!db.iEnabled || !("all".equals(aWhat) || db.iDesc.equals(aWhat)))
                continue;
            String path = (String) cfsTree.GetDataOfChild(db.iKey, 47);
            BG_TTree cfg = (path != null) ? cfsTree.GetChild(path, 47) : null;
            if (cfg == null)
            {
                sLogger.warn("Skipping " + db.iDesc + " : no database configured");
                continue;
            }
            String dbms = (String) cfg.GetDataOfChild("dbms", 47);
            if ("Derby".equalsIgnoreCase(dbms))
            {
                // For Derby the host is the folder that holds the database folder.
                ReindexDerby(db.iDesc, new File((String) cfg.GetDataOfChild("host", 47), (String) cfg.GetDataOfChild("database", 47)));
            }
            else
            {
                sLogger.info("Not reindexed " + db.iDesc + " : DBMS <" + dbms + "> keeps its indexes");
            }
        }
    }

    private void ReindexDerby(String aDesc, File aDb) throws Exception
    {
        String url = "jdbc:derby:" + aDb.getPath();
        sLogger.info("Reindexing " + aDesc + " (" + aDb + ")");
        Connection conn = DriverManager.getConnection(url);
        try
        {
            ArrayList<String[]> tables = new ArrayList<String[]>(20);
            ResultSet rs = conn.getMetaData().getTables(null, null, "%", new String[] { "TABLE" });
            while (rs.next())
                tables.add(new String[] { rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME") });
            rs.close();
            CallableStatement cs = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, 1)");
            for (String[] table : tables)
            {
                cs.setString(1, table[0]);
                cs.setString(2, table[1]);
                cs.execute();
            }
            cs.close();
            sLogger.info("Reindexed " + tables.size() + " tables of " + aDesc);
        }
        finally
        {
            conn.close();
            try
            {
                // Closes the database, so that its server can open it again.
                DriverManager.getConnection(url + ";shutdown=true");
            }
            catch (SQLException closed)
            {
            }
        }
    }

    private class TCfgObserver implements Observer
    {
        public void update(Observable aObs, Object aArg)
        {
            Object[] event = (Object[]) aArg;
            if ("Resources".equals(event[0]))
                setConfigResources((Hashtable) event[1]);
        }
    }
}
