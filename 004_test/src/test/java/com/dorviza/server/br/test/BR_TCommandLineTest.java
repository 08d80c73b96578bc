/*
 * Runs the backup tool's command line through BR_TTestData.RunTest, which returns the tool's
 * output, against a data tree made by BR_TTestData. One test backs up with SMTP settings pointing
 * at GreenMail and checks retention, zip contents, the mail and the log read back. One makes a
 * restore point holding a local Derby database and runs the preflights on it. One dumps the config
 * tree as text, edits it and loads it back.
 */
package com.dorviza.server.br.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.dorviza.server.br.BR_TBackupLog;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/**
 * The command line br.test.Test, as a user runs it with the AE stopped: backup with its mail
 * and clean-up, its log read back, restore point with a Derby database and the
 * preflights on it, dump and load of the config tree.
 */
class BR_TCommandLineTest
{
    @Test
    void backupMailsItsReportCleansOldBackupsAndReadsBack() throws Exception
    {
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try
        {
            BR_TTestData data = new BR_TTestData();
            // The SMTP settings are written into the config tree and saved before the run, so the
            // tool reads them.
            data.Set("Resources/Notification/SMTP/Host", "localhost");
            data.Set("Resources/Notification/SMTP/Port", new BG_TUInt16(smtp.getSmtp().getPort()));
            data.Set("Resources/Notification/SMTP/SystemAddress", "admin@site.example");
            data.SaveTree();
            File base = new File(data.iRoot, "backups");
            // Three old backup folders are named for the first three days of 2000.
            for (int i = 1; i <= 3; i++)
                new File(base, "Backup__2000-01-0" + i + "-0200").mkdirs();

            // The -D option comes first, ahead of the command arguments, and asks the tool to keep
            // the last 2 backups.
            String out = data.RunTest("-Dbr.retainlast=2", "-cmd", "backup", "-folder", base.toString());

            // two backups are kept, the new one and the newest old one
            assertEquals(2, base.list((d, n) -> n.startsWith("Backup__")).length);
            assertTrue(new File(base, "Backup__2000-01-03-0200").exists());
            // Every old folder starts Backup__2000, so the one starting Backup__2 without that
            // prefix is the new backup.
            File bu = new File(base, base.list((d, n) -> n.startsWith("Backup__2") && !n.startsWith("Backup__2000"))[0]);
            try (ZipFile zip = new ZipFile(new File(bu, "DFSZIP_DATA.zip")))
            {
                assertNotNull(zip.getEntry("CFS/Config.db"));
                assertNotNull(zip.getEntry("Jobs/job1/info.txt"));
                // tmp/scratch.txt is expected to be left out of the data zip.
                assertNull(zip.getEntry("tmp/scratch.txt"));
            }
            try (ZipFile zip = new ZipFile(new File(bu, "CUSTOMZIP_custom.zip")))
            {
                assertNotNull(zip.getEntry("dat/custom.txt"));
            }
            assertTrue(out.contains("Zipped DATAROOT"));
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            String mail = GreenMailUtil.getWholeMessage(smtp.getReceivedMessages()[0]);
            // The report goes out as a mail attachment named Backup-Report.log.
            assertTrue(mail.contains("Subject: AE Backup: "));
            assertTrue(mail.contains("Backup-Report.log"));

            // the backup's log, read back
            BR_TBackupLog log = new BR_TBackupLog();
            log.setFile(bu);
            // setFile takes the backup folder, and getFolder gives its path back.
            assertEquals(bu.toString(), log.getFolder());
            assertTrue(data.RunTest("-cmd", "readlog", "-folder", bu.toString()).contains("Zipped BG_DATA_CUSTOM"));
        }
        finally
        {
            smtp.stop();
        }
    }

    @Test
    void restorePointDumpsTheDerbyDatabaseAndPreflightsFindIt() throws Exception
    {
        BR_TTestData data = new BR_TTestData();
        data.AddDerby("HotFolders", new File(data.iRoot, "db"), "hfdb");
        File base = new File(data.iRoot, "backups");

        // No backups folder is made beforehand, and after the run it must hold exactly one
        // FullBackup__ folder.
        String out = data.RunTest("-cmd", "restorepoint", "-folder", base.toString());

        File rp = BR_TTestData.Only(base, "FullBackup__");
        assertTrue(new File(rp, "Databases/HotFolders/hfdb/service.properties").exists());
        assertTrue(new File(rp, "DGCZIP_dgc.zip").exists());
        assertTrue(new File(rp, "CMSZIP_cms-w.zip").exists());
        // The output lists hfdb under the succeeded databases as local Derby.
        assertTrue(out.contains("Databases succeeded:\n   hfdb (local Derby)"));

        // the preflights of the restore point's databases and resources
        out = data.RunTest("-cmd", "preflightdb", "-folder", rp.toString());
        assertTrue(out.contains(new File(rp, "Databases/HotFolders").toString()));
        out = data.RunTest("-cmd", "preflightresources", "-folder", rp.toString());
        assertTrue(out.contains(new File(rp, "FontsZIP_fonts.zip").toString()));
    }

    @Test
    void configTreeIsDumpedAndLoaded() throws Exception
    {
        BR_TTestData data = new BR_TTestData();
        File dump = new File(data.iRoot, "dump");
        // dumpcfs writes Config.db.hr, a text form of the tree that holds "before" in the
        // Resources/Site/Name node.
        data.RunTest("-cmd", "dumpcfs", "-folder", dump.toString());
        File hr = new File(dump, "Config.db.hr");
        String text = new String(Files.readAllBytes(hr.toPath()), "UTF-8");
        assertTrue(text.contains("\"before\""));
        BR_TTestData.Write(hr, text.replace("\"before\"", "\"edited\""));

        // loadcfs writes the edited text back into CFS/Config.db, where the node now reads
        // "edited".
        data.RunTest("-cmd", "loadcfs", "-folder", dump.toString());
        assertEquals("edited", BR_TTestData.ReadTree(new File(data.iDataRoot, "CFS/Config.db")).GetDataOfChild("Resources/Site/Name", '/'));
    }
}
