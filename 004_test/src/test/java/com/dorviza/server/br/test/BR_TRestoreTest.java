/*
 * Tests restores done by br.test.Test. The first test makes a restore point, changes tickets, a
 * smart name, the site name, files and the Derby database, and then restores in two passes. The
 * first pass, with only TICKETS and SMARTNAMES, brings back just those two and leaves the other
 * changes. The second pass restores the rest, and the restored config tree is then read through a
 * freshly started ST_TCFS. The second test checks that an exclusion written after another trigger
 * keeps its files. The third checks that a NEWAEHW restore puts back the remote marks root of the
 * restore point.
 */
package com.dorviza.server.br.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TInfo;
import com.dorviza.stubs.ST_TBGMD;
import com.dorviza.stubs.ST_TCFS;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import org.junit.jupiter.api.Test;

/**
 * br.test.Test restores a restore point as the triggers say, with the AE stopped; the config
 * tree it restores is what the CFS serves when the AE is started again.
 */
class BR_TRestoreTest
{
    @Test
    void restoreBringsBackWhatTheTriggersName() throws Exception
    {
        BR_TTestData data = new BR_TTestData();
        data.AddTickets();
        File db = new File(data.iRoot, "db");
        data.AddDerby("HotFolders", db, "hfdb");
        File base = new File(data.iRoot, "backups");
        // A restore point goes into a folder whose name begins with FullBackup__, and Only
        // requires exactly one of them.
        data.RunTest("-cmd", "restorepoint", "-folder", base.toString());
        File rp = BR_TTestData.Only(base, "FullBackup__");

        // what changed since
        File idx = new File(data.iDataRoot, "TICKETS/tickets.idx");
        BG_TTree tickets = BR_TTestData.ReadTree(idx);
        // Ticket1 is dropped from the index and its file T1 is deleted, so a restore of TICKETS
        // has to bring back both.
        tickets.GetChild("Task1").Remove("Ticket1");
        BR_TTestData.WriteTree(idx, tickets);
        new File(data.iDataRoot, "TICKETS/T1").delete();
        // The smart name is removed and Site/Name changes to "after". The first restore must then
        // bring back the smart name but leave the site name alone.
        data.iTree.GetChild("Resources/tname_user_v010", '/').Remove("Customer");
        data.Set("Resources/Site/Name", "after");
        data.SaveTree();
        new File(data.iDataRoot, "Jobs/job1/info.txt").delete();
        new File(data.iRoot, "dgc/file.txt").delete();
        // Deletes the database folder with its contents. Reverse order visits children before
        // their parent, so each folder is empty by the time it is deleted.
        Files.walk(new File(db, "hfdb").toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());

        data.RunTest("-cmd", "restore", "-triggers", "TICKETS,SMARTNAMES", "-folder", rp.toString());
        assertEquals("T1", ((AT_TInfo) BR_TTestData.ReadTree(idx).GetDataOfChild("Task1/Ticket1", '/')).ID());
        assertTrue(new File(data.iDataRoot, "TICKETS/T1").exists());
        BG_TTree tree = BR_TTestData.ReadTree(new File(data.iDataRoot, "CFS/Config.db"));
        assertNotNull(tree.GetChild("Resources/tname_user_v010/Customer", '/'));
        // SMARTNAMES put back only the smart-name branch of the tree, so the later site name
        // stays.
        assertEquals("after", tree.GetDataOfChild("Resources/Site/Name", '/'));
        // The job file is still gone, because no trigger of this pass covers it.
        assertFalse(new File(data.iDataRoot, "Jobs/job1/info.txt").exists());

        data.RunTest("-cmd", "restore", "-triggers", "DFS,RESOURCES,DB(HotFolders)", "-folder", rp.toString());
        assertTrue(new File(data.iDataRoot, "Jobs/job1/info.txt").exists());
        assertTrue(new File(data.iRoot, "dgc/file.txt").exists());
        // The Derby folder is back with the service.properties that Derby keeps in every database
        // folder.
        assertTrue(new File(db, "hfdb/service.properties").exists());

        // the AE starts again: BGMD and the CFS, which loads the config tree from DATAROOT
        new ST_TBGMD();
        new ST_TCFS(data.iDataRoot);
        // The second pass restored Site/Name to "before", and the CFS started on DATAROOT serves
        // that value.
        assertEquals("before", new CFS_TProxy("localhost").Get("Resources/Site/Name"));
    }

    @Test
    void restoreKeepsWhatAnExclusionAfterAnotherTriggerNames() throws Exception
    {
        BR_TTestData data = new BR_TTestData();
        File hf = new File(data.iDataRoot, "HotFolders/hf1/setup.txt");
        BR_TTestData.Write(hf, "before");
        File base = new File(data.iRoot, "backups");
        // A plain backup writes a folder prefixed Backup__, not FullBackup__.
        data.RunTest("-cmd", "backup", "-folder", base.toString());
        BR_TTestData.Write(hf, "after");
        new File(data.iDataRoot, "Jobs/job1/info.txt").delete();

        // CUSTOM brings back the deleted job file. DFS_EXC(HF) comes after it and keeps the
        // hot-folder setup as it is now. -forced is passed to the command on this run as well.
        data.RunTest("-forced", "-cmd", "restore", "-triggers", "CUSTOM,DFS_EXC(HF)", "-folder", BR_TTestData.Only(base, "Backup__").toString());
        assertTrue(new File(data.iDataRoot, "Jobs/job1/info.txt").exists());
        assertEquals("after", new String(Files.readAllBytes(hf.toPath()), "UTF-8"));
    }

    @Test
    void newHardwareImportsTheSetupOfARemoteResource() throws Exception
    {
        BR_TTestData data = new BR_TTestData();
        data.AddDerby("HotFolders", new File(data.iRoot, "db"), "hfdb");
        // The restore point records a marks root on the host markssrv.
        data.Set("Resources/bg_data_marks_v010/RootDirectory", new BG_TURL("file://markssrv/marks"));
        data.SaveTree();
        File base = new File(data.iRoot, "backups");
        data.RunTest("-cmd", "restorepoint", "-folder", base.toString());
        // the new hardware has its marks on itself
        data.Set("Resources/bg_data_marks_v010/RootDirectory", BG_TURL.LocalToBG_TURL(new File(data.iRoot, "marks").getPath()));
        data.SaveTree();

        // NEWAEHW must replace the local marks root with the recorded remote one, as the host
        // check below shows.
        data.RunTest("-forced", "-cmd", "restore", "-triggers", "NEWAEHW", "-folder", BR_TTestData.Only(base, "FullBackup__").toString());
        BG_TTree tree = BR_TTestData.ReadTree(new File(data.iDataRoot, "CFS/Config.db"));
        assertEquals("markssrv", ((BG_TURL) tree.GetDataOfChild("Resources/bg_data_marks_v010/RootDirectory", '/')).GetHost());
    }
}
