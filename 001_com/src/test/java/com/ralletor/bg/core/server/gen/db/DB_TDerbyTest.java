/*
 * Runs the database layer end to end against an embedded Derby database kept in a JUnit temporary
 * folder. DB_TConfigurator is given a name table and a parsed configuration element, and its
 * Link2DB yields the DB_TDB that every later step uses. The test records a conversion, verifies
 * two tables from XML schemas, and imports rows through DB_TXMLImporter on a borrowed connection.
 * It then counts, updates, deletes and pages through records with DB_TFilterSet filters. It ends
 * by reading NULL large objects, backing the database up and closing it down while one connection
 * is still out.
 */
package com.ralletor.bg.core.server.gen.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralletor.bg.core.server.templatenames.T_TName;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

/** The database layer on embedded Derby, configured as a program does, with the shipped dat/ settings. */
class DB_TDerbyTest
{
    @TempDir
    Path iDir;

    /**
     * Parses an XML string with the JDK's default DOM parser. The configurator and the importer
     * take W3C DOM elements, while VerifyTable is given a JDOM document built separately by
     * SAXBuilder.
     */
    private static org.w3c.dom.Document Dom(String aXml) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(aXml)));
    }

    @Test
    void DatabaseJobs() throws Exception
    {
        // dat/cfs (dbms_Derby.cfs, jdbc_derby.cfs) and dat/db (dbcnv.xml) of this module
        System.setProperty("bg.client.root", new File("").getAbsolutePath());
        // Derby's system home is set to the temporary folder, so the files Derby writes there,
        // such as derby.log, stay out of the working directory.
        System.setProperty("derby.system.home", iDir.toString());
        String dbDir = iDir.resolve("jobsdb").toString();
        // The jar path comes from the code source of the loaded EmbeddedDriver class, so jdbc-jars
        // names the jar that is actually on the test classpath.
        String driverJar = new File(Class.forName("org.apache.derby.jdbc.EmbeddedDriver").getProtectionDomain().getCodeSource().getLocation().toURI()).toString();

        // The "dbdir" entry is what the [dbdir] markers in jdbc-url and Host refer to. With
        // create=true, Derby creates the database on first connect.
        T_TName names = new T_TName();
        names.Add("dbdir", dbDir);
        DB_TConfigurator conf = new DB_TConfigurator(names);
        conf.ExtractElementInfo(Dom("<Database><DB>"
            + "<jdbc-driver>org.apache.derby.jdbc.EmbeddedDriver</jdbc-driver><jdbc-jars>" + driverJar + "</jdbc-jars>"
            + "<jdbc-url>jdbc:derby:[dbdir];create=true</jdbc-url>"
            + "<Dbms>Derby</Dbms><Host>[dbdir]</Host><Name>jobsdb</Name></DB></Database>").getDocumentElement());
        DB_TDB db = conf.Link2DB();
        assertNotNull(db);

        // setup verified dbcnv from dat/db/dbcnv.xml
        assertFalse(db.IsConversionRan("cnv1"));
        db.AddConversionRan("cnv1");
        assertTrue(db.IsConversionRan("cnv1"));

        // The jobs schema has Id as an int primary key, Title as a varchar of 40, Pages as an int,
        // and an index on Title.
        DB_TTableSchema sch = db.VerifyTable("jobs", new SAXBuilder().build(new StringReader(
            "<TABLE name='jobs'><COLUMN name='Id' dbtyp='int' primary_key='1'/>"
            + "<COLUMN name='Title' dbtyp='varchar' length='40'/><COLUMN name='Pages' dbtyp='int'/>"
            + "<INDEX name='_title'><COLUMN name='Title'/></INDEX></TABLE>")));
        assertNotNull(sch);

        Connection c = db.BorrowConnection();
        // The importer works on the connection borrowed just above. The lambda passed as the third
        // argument does nothing with what it receives.
        DB_TXMLImporter imp = new DB_TXMLImporter(db, c, (o, m) -> {});
        // Column names in c elements are upper case, and the third row marks PAGES as NULL through
        // isNull instead of giving a value.
        imp.setDoc(Dom("<rows select='select * from jobs'>"
            + "<row><c n='ID'>1</c><c n='TITLE'>Cover</c><c n='PAGES'>2</c></row>"
            + "<row><c n='ID'>2</c><c n='TITLE'>Book</c><c n='PAGES'>200</c></row>"
            + "<row><c n='ID'>3</c><c n='TITLE'>Flyer</c><c n='PAGES' isNull='1'/></row></rows>"));
        // LoopDoc returns 0 when all three rows go in and 1 when one row fails, so its result
        // counts failed rows.
        assertEquals(0, imp.LoopDoc());
        assertEquals(3, db.CountRecords(sch, null));
        // a row whose key exists already is updated instead
        imp.setDoc(Dom("<rows select='select * from jobs'><row><c n='ID'>1</c><c n='TITLE'>Cover2</c><c n='PAGES'>3</c></row></rows>"));
        assertEquals(0, imp.LoopDoc());
        DB_TFilterSet cover2 = new DB_TFilterSet();
        cover2.Add(new DB_TFilter("Title", DB_TFilter.sEquals, "Cover2"));
        assertEquals(1, db.CountRecords(sch, cover2));
        // in a table whose one column is its key, a row that the INSERT refuses is a failed row
        DB_TTableSchema tags = db.VerifyTable("tags", new SAXBuilder().build(new StringReader(
            "<TABLE name='tags'><COLUMN name='Tag' dbtyp='varchar' length='5' primary_key='1'/></TABLE>")));
        imp.setDoc(Dom("<rows select='select * from tags'><row><c n='TAG'>red</c></row><row><c n='TAG'>too long</c></row></rows>"));
        // "too long" has 8 characters against a length of 5, so its INSERT fails and only "red" is
        // stored.
        assertEquals(1, imp.LoopDoc());
        assertEquals(1, db.CountRecords(tags, null));
        // The connection goes back before the DB_TDB methods that open their own run.
        db.ReturnConnection(c);

        DB_TFilterSet id2 = new DB_TFilterSet();
        id2.Add(new DB_TFilter("Id", DB_TFilter.sEquals, Integer.valueOf(2)));
        Hashtable values = new Hashtable();
        values.put("Title", "Book 2");
        // UpdateRecords returns 1, the number of rows matching Id = 2.
        assertEquals(1, db.UpdateRecords(sch, id2, values));

        DB_TFilterSet small = new DB_TFilterSet();
        small.Add(new DB_TFilter("Pages", DB_TFilter.sSmaller, Integer.valueOf(10)));
        // Only Cover2, with 3 pages, is below 10. Flyer's NULL Pages fails the comparison in SQL,
        // so ids 2 and 3 remain.
        assertEquals(1, db.DeleteRecords(sch, small));

        // exists over a nested set whose is-null and like filters take no placeholders
        DB_TFilterSet inner = new DB_TFilterSet();
        // AddAnd follows the two filters. The count of 1 shows both must hold, which only Flyer
        // does, with NULL pages and a title starting with F.
        inner.Add(new DB_TFilter("j2.Pages", DB_TFilter.sIsNull, (Object) null));
        inner.Add(new DB_TFilter("j2.Title", DB_TFilter.sLike, "F%"));
        inner.AddAnd();
        DB_TFilterSet exists = new DB_TFilterSet();
        // The exists filter's column text is the subquery itself, correlated on jobs.Id.
        exists.Add(new DB_TFilter("select 1 from jobs j2 where j2.Id = jobs.Id", DB_TFilter.sExists, inner));
        assertEquals(1, db.CountRecords(sch, exists));
        // literal values are written into the text, each of them
        DB_TFilter in23 = new DB_TFilter("Id", DB_TFilter.sIn, new Object[] { 2, 3 });
        DB_TFilter from2to3 = new DB_TFilter("Id", DB_TFilter.sBetweenIncl, new Object[] { 2, 3 });
        // Both filters match ids 2 and 3, the two rows left after the delete.
        in23.SetLiteral(true);
        from2to3.SetLiteral(true);
        assertEquals(2, db.CountRecords(sch, new DB_TFilterSet(new DB_TFilter[] { in23 })));
        assertEquals(2, db.CountRecords(sch, new DB_TFilterSet(new DB_TFilter[] { from2to3 })));

        DB_TFilterSet rest = new DB_TFilterSet();
        rest.Add(new DB_TFilter("Id", DB_TFilter.sGreater, Integer.valueOf(1)));
        // The select is Id and Title, filtered on Id > 1 and ordered by Id with direction code 0,
        // under session "session1". The returned Vector holds the query id at index 0 and the row
        // count at index 1.
        Vector started = db.QueryStart(sch.MakeSQLSelect(new String[] { "Id", "Title" }, null, null), rest, sch,
            DB_TDB.MakeOrderByClause(new String[] { "Id" }, new short[] { 0 }), "session1");
        assertEquals(2, started.elementAt(1));
        // first() is valid in JDBC only on a scrollable result set. Rows come in Id order, Book 2
        // then Flyer.
        ResultSet rs = db.QueryForID((Integer)started.elementAt(0)).GetResultSet();
        assertTrue(rs.first());
        assertEquals("Book 2", rs.getString(2));
        assertTrue(rs.next());
        assertEquals("Flyer", rs.getString(2));
        assertTrue(db.QueryClose((Integer)started.elementAt(0)));
        // a filtered query without a schema binds its values untyped
        Vector noSchema = db.QueryStart(sch.MakeSQLSelect(new String[] { "Title" }, null, null), rest, (DB_TTableSchema)null, null, "session2");
        assertEquals(2, noSchema.elementAt(1));
        assertTrue(db.QueryClose((Integer)noSchema.elementAt(0)));

        // NULL large objects are read as null
        c = db.BorrowConnection();
        // Only Id is inserted, so Txt and Bin stay NULL.
        c.createStatement().executeUpdate("create table lobs (Id int, Txt clob, Bin blob)");
        PreparedStatement ins = c.prepareStatement("insert into lobs (Id) values (?)");
        ins.setInt(1, 1);
        ins.executeUpdate();
        rs = c.createStatement().executeQuery("select Txt, Bin from lobs");
        assertTrue(rs.next());
        assertNull(db.ReadCLOB(rs, 1));
        assertNull(db.ReadBLOB(rs, 2));
        db.ReturnConnection(c);

        File backup = iDir.resolve("backup").toFile();
        backup.mkdirs();
        // The backup folder must exist before BackupDB. The check looks for service.properties
        // directly inside it.
        assertTrue(db.BackupDB(backup, null));
        assertTrue(new File(backup, "service.properties").isFile());
        // a connection given up while the close-down waits for it lets the close-down end
        Connection held = db.BorrowConnection();
        // After 500 ms, the thread gives up the connection that is still out. CloseDown(true) must
        // wait for it, and assertTimeoutPreemptively fails the test if that takes over 20 seconds.
        new Thread(() -> { try { Thread.sleep(500); } catch (InterruptedException e) { } db.GiveUpConnection(held); }).start();
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> db.CloseDown(true));
    }
}
