/*
 * Opens the QA task with compare mode 10 and checks that the combo refuses its separator entry. It
 * also checks that choosing mode 2 reveals the XML excludes. Then it adds one excluded node and
 * checks the launched ticket for the mode, the node list and the text "Mismatch" in its
 * human-readable form.
 */
package com.dorviza.server.qatask.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.OpenTask;
import static com.dorviza.stubs.ST_TPanelTestKit.Widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TList;

import java.awt.Container;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The QA task panel, hosted as ST_TTaskLaunch hosts it, hands back what its widgets edit. */
class QA_TTaskPanelTest
{
    @Test
    void xmlCompareRevealsItsExcludes() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        ST_TStandIns.Start(Files.createTempDirectory("qatask").toFile());
        // COMPAREMODE holds a Short, so every value set or compared below is a Short.
        ST_TTaskLaunch host = OpenTask("QATASK", QA_TTaskPanel.class, null, "COMPAREMODE", Short.valueOf((short) 10));
        TGC_TComboBox mode = Widget(host.GetPanel(), "mCompareMode");
        JComponent xmlExcludes = Widget(host.GetPanel(), "mCompXMLExcludes");
        // The XML excludes are hidden while the mode is 10.
        assertFalse(xmlExcludes.isVisible());
        // the separator between compares and other operations can't be chosen
        mode.setSelectedIndex(7);
        // After index 7 is picked, the selection stays at 10.
        assertEquals(Short.valueOf((short) 10), mode.getSelectedItem());
        // The item must be a Short: Short.equals returns false for an Integer 2, so an Integer
        // would not match the combo's entry.
        mode.setSelectedItem(Short.valueOf((short) 2));
        assertTrue(xmlExcludes.isVisible());
        TGC_TList nodes = Widget(host.GetPanel(), "mXMLExcludes");
        // Component 1 of the list is its edit row: field 0 takes the text and component 2 is the
        // button that adds it.
        Container edit = (Container) nodes.getComponent(1);
        ((JTextField) edit.getComponent(0)).setText("Metadata");
        ((JButton) edit.getComponent(2)).doClick();

        AT_TTicket back = host.Launch();
        assertEquals(Short.valueOf((short) 2), back.Parameters().get("COMPAREMODE"));
        // The excluded node comes back under XMLNODES as a Vector holding the one typed name.
        assertEquals(new Vector<String>(Arrays.asList("Metadata")), back.Parameters().get("XMLNODES"));
        // The ticket is turned into text by BG_THumanReadableOutputStream, and that text has to
        // contain "Mismatch".
        assertTrue(BG_THumanReadableOutputStream.AsString(back).contains("Mismatch"));
    }
}
