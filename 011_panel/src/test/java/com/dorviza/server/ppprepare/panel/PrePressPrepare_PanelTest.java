/*
 * Opens the PrePress prepare task with PRESERVE set to TRUE and checks three things: the panel
 * holds exactly one tabbed pane, calling update() adds no component, and the launched ticket
 * returns PRESERVE unchanged.
 */
package com.dorviza.server.ppprepare.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.OpenTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;

import java.nio.file.Files;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

/** The PrePress prepare panel has no widgets; hosted as ST_TTaskLaunch hosts it, it hands back the ticket's options. */
class PrePressPrepare_PanelTest
{
    @Test
    void ticketOptionsComeBack() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        ST_TStandIns.Start(Files.createTempDirectory("ppprepare").toFile());
        // OpenTask takes the task name, the panel class and a job id, which is null here; the
        // trailing arguments pair ticket keys with their values.
        ST_TTaskLaunch host = OpenTask("PrePressPrepare", PrePressPrepare_Panel.class, null, "PRESERVE", Boolean.TRUE);
        assertTrue(host.GetPanel().getComponent(0) instanceof JTabbedPane);
        // The panel is refreshed once before the count is checked, so the assertion shows that
        // update() still leaves a single component.
        host.GetPanel().update();
        assertEquals(1, host.GetPanel().getComponentCount());
        assertEquals(Boolean.TRUE, host.Launch().Parameters().get("PRESERVE"));
    }
}
