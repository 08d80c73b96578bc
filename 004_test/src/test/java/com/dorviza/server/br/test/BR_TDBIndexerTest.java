/*
 * Checks that BR_TDBIndexer.reindex("all") gives table JOBS of a Derby database new storage while
 * keeping its rows. Storage turns the table into a string of its conglomerate numbers followed by
 * its row count. The test takes that string before and after the reindex. A changed string that
 * still ends in "rows 2" shows that the table and its indexes were rebuilt and that both rows are
 * still there.
 */
package com.dorviza.server.br.test;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.server.br.BR_TDBIndexer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** The installer's Reindex rebuilds the indexes of the hot-folder database (Derby), keeping its rows. */
class BR_TDBIndexerTest
{
    /** Where table JOBS and its indexes are stored, and its number of rows. */
    private static String Storage(String aUrl) throws Exception
    {
        // Holds the conglomerate numbers in ascending order, each followed by a space, so equal
        // storage always gives an equal string.
        StringBuilder s = new StringBuilder();
        try (Connection c = DriverManager.getConnection(aUrl);
             PreparedStatement ps = c.prepareStatement("SELECT c.CONGLOMERATENUMBER FROM SYS.SYSCONGLOMERATES c, SYS.SYSTABLES t"
                 + " WHERE c.TABLEID = t.TABLEID AND t.TABLENAME = ? ORDER BY c.CONGLOMERATENUMBER"))
        {
            // Derby keeps unquoted identifiers in upper case, so the catalog lists the table
            // created as JOBS under exactly that name.
            ps.setString(1, "JOBS");
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                s.append(rs.getLong(1)).append(' ');
            // The count is read on the same connection, so one call gives storage and row count
            // together.
            rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM JOBS");
            rs.next();
            return s.append("rows ").append(rs.getInt(1)).toString();
        }
    }

    @Test
    void reindexRebuildsTheIndexesOfTheHotFolderDatabase() throws Exception
    {
        BR_TTestData data = new BR_TTestData();
        File host = new File(data.iRoot, "db");
        data.AddDerby("HotFolders", host, "hfdb");
        String url = "jdbc:derby:" + new File(host, "hfdb");
        String before = Storage(url);

        new BR_TDBIndexer(data.iDataRoot).reindex("all");

        String after = Storage(url);
        // The numbers must differ, because rebuilt indexes get new conglomerates.
        assertNotEquals(before, after);
        // The two rows from AddDerby must survive the rebuild.
        assertTrue(after.endsWith("rows 2"));
    }
}
