/*
 * Tests the shuttle server's config plug-in. Each test starts the services with ST_TStandIns on a
 * fresh temp folder, builds the plug-in's panel, fills it through its widgets and then checks what
 * Consolidate or the Start and Stop buttons left in the config tree and in BGMD. The first test
 * also starts and stops the server from the panel, the second takes away the BGMD entry the save
 * needs, and the third gives a spool folder that does not exist.
 */
package com.dorviza.server.shuttle.cfsedt;

import static com.dorviza.stubs.ST_TPanelTestKit.Find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TConfigEditor;
import com.dorviza.stubs.ST_TStandIns;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The shuttle plug-in. The host ST_TConfigEditor refuses it (no licence flshuttlesrv here);
 * behind that check the test makes the plug-in itself and drives it against the stand-ins.
 */
class CFS_TShuttleTest
{
    @BeforeAll
    static void Texts()
    {
        // the texts of the program's tree, as the config editor is started with them
        System.setProperty("bg.client.root", "../001_com");
        // Loc reads the root property from the properties handed to it, so the property must be
        // set before this call.
        Loc.SetContextProperties(System.getProperties());
    }

    @Test
    void shuttleServerIsSetUpStartedAndStopped() throws Exception
    {
        // A fresh temp folder per test, so config values and registrations written by one test are
        // not seen by the next.
        File root = Files.createTempDirectory("shuttle").toFile();
        File spool = new File(root, "spool");
        // One queue folder holding two job files; the status text checked after Start counts
        // exactly these: 1 queues, 2 jobs.
        new File(spool, "queue1").mkdirs();
        new File(spool, "queue1/job1.pdf").createNewFile();
        new File(spool, "queue1/job2.pdf").createNewFile();
        ST_TStandIns.Start(root);
        CFS_TProxy cfs = new CFS_TProxy("localhost");
        // BGMD's entry of the server, as the installer registers it
        cfs.BranchAt("Servers").BranchAt("Servers/BGMD").BranchAt("Servers/BGMD/Servers").BranchAt("Servers/BGMD/Servers/ShuttleServer");
        // Feeds "y" on standard input as the answer to a yes/no question asked on the console when
        // there is no display.
        System.setIn(new ByteArrayInputStream("y\n".getBytes()));

        Exception refused = assertThrows(Exception.class, () -> new ST_TConfigEditor(CFS_TShuttle.class.getName()));
        assertTrue(refused.getMessage().contains("flshuttlesrv"));

        // Built directly, so the panel is driven without the editor's licence check.
        CFS_TShuttle shuttle = new CFS_TShuttle();
        JPanel panel = shuttle.GetConfigPanel();
        shuttle.RecallConfigPanel(panel);
        BG_TNumericTextField port = Find(panel, BG_TNumericTextField.class, null);
        // The test sets no port in the config tree beforehand, so 5182 is what the recalled panel
        // shows when none is stored.
        assertEquals("5182", port.getText());
        port.setText("5190");
        Find(Find(panel, BG_TBG_TURL.class, null), JTextField.class, null).setText(spool.getPath());
        Find(panel, AbstractButton.class, "Server always running").doClick();
        // Null means the panel's values were accepted and written; the three reads below check how
        // each was stored: the port as a BG_TUInt16, the folder as a BG_TURL, the flag under
        // BGMD's server entry.
        assertNull(shuttle.Consolidate());
        assertEquals(new BG_TUInt16(5190), cfs.Get("Resources/Shuttle/Server/Port"));
        assertEquals(BG_TURL.LocalToBG_TURL(spool.getPath()), cfs.Get("Resources/Shuttle/Server/SpoolFolder"));
        assertEquals(Boolean.TRUE, cfs.Get("Servers/BGMD/Servers/ShuttleServer/AlwaysRunning"));

        BGM_TProxy bgmd = new BGM_TProxy("localhost");
        AbstractButton start = Find(panel, AbstractButton.class, "Start");
        AbstractButton stop = Find(panel, AbstractButton.class, "Stop");
        start.doClick();
        // In BGMD's Locate, instance 0 matches any registered instance and mode 2 sets no wait, so
        // the server must already be registered when the click returns; the answer is its port,
        // 5190.
        assertEquals(5190, bgmd.Locate("ShuttleServer", 0, 2).intValue());
        assertTrue(Find(panel, JTextPane.class, null).getText().startsWith("Server running and publishing: 1 queues, 2 jobs"));
        // While the server runs, Start and the port field are disabled.
        assertFalse(start.isEnabled());
        assertFalse(port.isEnabled());

        stop.doClick();
        assertFalse(bgmd.IsRunning("ShuttleServer"));
        assertEquals("Server not running", Find(panel, JTextPane.class, null).getText());
        assertTrue(start.isEnabled());
        shuttle.BGFree();
    }

    @Test
    void startWithSettingsThatCanNotBeSavedStartsNothing() throws Exception
    {
        File root = Files.createTempDirectory("shuttle").toFile();
        ST_TStandIns.Start(root);
        // the server's BGMD entry, which the save writes to, is not there
        new CFS_TProxy("localhost").BranchAt("Servers").BranchAt("Servers/BGMD").BranchAt("Servers/BGMD/Servers")
            .BranchAt("Servers/BGMD/Servers/ShuttleServer").Delete("Servers/BGMD/Servers/ShuttleServer");
        CFS_TShuttle shuttle = new CFS_TShuttle();
        JPanel panel = shuttle.GetConfigPanel();
        shuttle.RecallConfigPanel(panel);
        Find(panel, BG_TNumericTextField.class, null).setText("5191");
        Find(Find(panel, BG_TBG_TURL.class, null), JTextField.class, null).setText(root.getPath());
        System.setIn(new ByteArrayInputStream("y\n".getBytes()));
        Find(panel, AbstractButton.class, "Start").doClick();
        assertFalse(new BGM_TProxy("localhost").IsRunning("ShuttleServer"));
        shuttle.BGFree();
    }

    @Test
    void anUploadFolderThatIsNoFolderIsNotSaved() throws Exception
    {
        File root = Files.createTempDirectory("shuttle").toFile();
        ST_TStandIns.Start(root);
        CFS_TShuttle shuttle = new CFS_TShuttle();
        JPanel panel = shuttle.GetConfigPanel();
        shuttle.RecallConfigPanel(panel);
        // A path that does not exist under the fresh root, so the folder check in Consolidate
        // fails.
        Find(Find(panel, BG_TBG_TURL.class, null), JTextField.class, null).setText(new File(root, "missing").getPath());
        Exception e = assertThrows(RuntimeException.class, () -> shuttle.Consolidate());
        assertEquals("Invalid upload folder", e.getMessage());
        // The failed Consolidate must not have written the folder: the key stays unset and reading
        // it throws.
        assertThrows(CFS_TProxy.CFS_EValueNotSet.class, () -> new CFS_TProxy("localhost").Get("Resources/Shuttle/Server/SpoolFolder"));
        shuttle.BGFree();
    }
}
