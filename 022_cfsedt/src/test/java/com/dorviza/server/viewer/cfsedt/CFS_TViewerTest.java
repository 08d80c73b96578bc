/*
 * Tests the viewer's page in the config editor. A one-time setup stores tickets for several tasks,
 * the pyramid rule's Enabled flag and the viewer's TicketVFG and MergeSeps. The first test selects
 * the page, changes the VFG ticket and the merge-separations box, saves, and checks the config
 * tree and the job server's VFG settings. The second opens and closes the editor without selecting
 * the page.
 */
package com.dorviza.server.viewer.cfsedt;

import static com.dorviza.stubs.ST_TPanelTestKit.FindAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorviza.stubs.ST_TConfigEditor;
import com.dorviza.stubs.ST_TStandIns;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTicketCombo;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The viewer's settings in the config editor (host ST_TConfigEditor): edited, saved into the config tree, read by the job server. */
class CFS_TViewerTest
{
    /**
     * The config path of the pyramid handler's creation rule; its Enabled flag later shows up in
     * the job server's VFG settings.
     */
    private static final String sRule = "Servers/ElemServer/PlugIns/com.dorviza.server.viewer.elm.V_TPyrHandler/PyrCreationRule";
    private static ST_TStandIns sStandIns;
    private static CFS_TProxy sCFS;

    @BeforeAll
    static void Start() throws Exception
    {
        sStandIns = ST_TStandIns.Start(Files.createTempDirectory("viewer").toFile());
        AT_TProxy tickets = new AT_TProxy("localhost", true);
        // Only scopeviewer has two tickets, Default and HighRes; the test uses that count to pick
        // the VFG combo box.
        for (String t : new String[] { "scopeviewer/Default", "scopeviewer/HighRes", "batchbrix.psin/Default", "ARTPROTOPDFTASK/Default" })
            tickets.Save(t, new AT_TTicket());
        sCFS = new CFS_TProxy("localhost");
        String path = "";
        for (String k : sRule.split("/"))
            sCFS.BranchAt(path += (path.isEmpty() ? "" : "/") + k);
        sCFS.SetAt(sRule + "/Enabled", "1").BranchAt("Resources").BranchAt("Resources/Viewer")
            .SetAt("Resources/Viewer/TicketVFG", "/Default").SetAt("Resources/Viewer/MergeSeps", "0");
    }

    @Test
    void settingsAreSavedAndReachTheJobServer() throws Exception
    {
        // the answer to the question (save?) of the headless Msg
        System.setIn(new ByteArrayInputStream("y\n".getBytes()));
        ST_TConfigEditor editor = new ST_TConfigEditor(CFS_TViewer.class.getName());
        CFS_IPlugIn viewer = (CFS_IPlugIn) editor.GetModel().getRoot();
        // Null means the plug-in's page was opened.
        assertNull(editor.Select(viewer));
        // a limit not yet set gets its default where it is read
        assertEquals(new BG_TUInt8(4), sCFS.Get("Resources/Viewer/SessionLimit"));

        TGC_TTicketCombo vfg = null;
        for (TGC_TTicketCombo c : FindAll(editor.GetPanelHolder(), TGC_TTicketCombo.class, new ArrayList<TGC_TTicketCombo>()))
            if (c.getItemCount() == 2)
                vfg = c;
        assertEquals("Default", vfg.getSelectedItem());
        vfg.setSelectedItem("HighRes");
        for (JCheckBox b : FindAll(editor.GetPanelHolder(), JCheckBox.class, new ArrayList<JCheckBox>()))
            if (b.getText().equals("cfsviewer.cap.mergesep"))
                b.doClick();
        assertNull(editor.Save());

        // After the save, the ticket is stored as "HighRes", with no leading slash.
        assertEquals("HighRes", sCFS.Get("Resources/Viewer/TicketVFG"));
        assertEquals("1", sCFS.Get("Resources/Viewer/MergeSeps"));
        assertEquals(new BG_TUInt8(4), sCFS.Get("Resources/Viewer/SessionLimit"));
        // The job server's copy of the settings must match the saved values and also carry the
        // rule's Enabled flag from the setup.
        BG_TTree vfgSettings = sStandIns.iJobServer.GetVFG();
        assertEquals("HighRes", vfgSettings.GetDataOfChild("TicketVFG"));
        assertEquals("1", vfgSettings.GetDataOfChild("MergeSeps"));
        assertEquals("1", vfgSettings.GetDataOfChild("Enabled"));
        editor.Close();
    }

    @Test
    void closingWithoutOpeningThePageFreesThePlugIn() throws Exception
    {
        // Close returns null even when the viewer's page was never selected.
        assertNull(new ST_TConfigEditor(CFS_TViewer.class.getName()).Close());
    }
}
