/*
 * Writes one action list file into a temporary data folder, starts ST_TStandIns on it, and opens
 * the processor options panel in an ST_TTaskLaunch host. The test picks the list in the selector
 * and edits two of the parameter widgets built from it. It toggles the naming radio buttons to
 * check the lock, then launches and reads the ticket's parameters. The returned Values table is
 * keyed first by activity UniqueID, then by preference Key.
 */
package com.dorviza.server.approcessor.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.Find;
import static com.dorviza.stubs.ST_TPanelTestKit.OpenTask;
import static com.dorviza.stubs.ST_TPanelTestKit.Widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCustomSettingFileSelector;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

/**
 * The ArtPro processor panel, hosted as ST_TTaskLaunch hosts it, reads the chosen action list
 * (in several blocks) through the log server and hands back its parameters.
 */
class ArtProProcessor_TOptionsPanelTest
{
    @Test
    void actionListParametersComeBack() throws Exception
    {
        File data = Files.createTempDirectory("artpro").toFile();
        // Action lists are looked up under custom/dat in the data root given to Start, which is
        // where the selector finds Proof.aal.
        File lists = new File(data, "custom/dat/ArtPro Action Lists");
        lists.mkdirs();
        // About 8100 filler characters plus the prolog place the activity's start just before byte
        // 8192, so the element crosses into the second block.
        Files.writeString(new File(lists, "Proof.aal").toPath(), "<?xml version=\"1.0\"?>\n<aws.activities Version=\"1.0\">\n"
            // the activity spans the end of the first block of 8192 bytes
            + "<!-- " + "x".repeat(8100) + " -->\n"
            + " <aws.activity UniqueID=\"A1\" Name=\"Trim\" Label=\"1\">\n"
            + "  <Preference Key=\"Bleed\" Name=\"Bleed\" Type=\"Boolean\" Public=\"True\"><Value>False</Value></Preference>\n"
            + "  <Preference Key=\"Mode\" Name=\"Mode\" Type=\"Enumeration\" Public=\"True\">"
            + "<ValueDescription Key=\"FAST\">Fast</ValueDescription><ValueDescription Key=\"BEST\">Best</ValueDescription><Value>FAST</Value></Preference>\n"
            + "  <Preference Key=\"Note\" Name=\"Note\" Type=\"String\"><Value>hidden</Value></Preference>\n"
            // a whole number with its unit, and a list whose item is given by a Value element
            + "  <Preference Key=\"Offset\" Name=\"Offset\" Type=\"Unit\" Public=\"True\"><Value>12 mm</Value></Preference>\n"
            + "  <Preference Key=\"Inks\" Name=\"Inks\" Type=\"List\" Public=\"True\"><Preference Key=\"Ink\" Name=\"Ink\" Type=\"String\"><Value>Cyan</Value></Preference></Preference>\n"
            + " </aws.activity>\n</aws.activities>\n");
        ST_TStandIns.Start(data);
        ST_TTaskLaunch host = OpenTask("ArtProProcessor", ArtProProcessor_TOptionsPanel.class, null);
        // the refresh button has no text: its image gives it its size
        assertTrue(((JButton) Widget(host.GetPanel(), "iRefreshButton")).getIcon().getIconWidth() > 0);
        TGC_TCustomSettingFileSelector selector = Widget(host.GetPanel(), "iActionListSelector");
        // Choosing the list in the selector's combo box fills iParameterContainer with one widget
        // per public preference.
        Find(selector, JComboBox.class).setSelectedItem("Proof.aal");
        JPanel parameters = Widget(host.GetPanel(), "iParameterContainer");
        // The first check box is Bleed, the only Boolean preference, and the click turns its False
        // into True.
        TGC_TCheckBox bleed = Find(parameters, TGC_TCheckBox.class);
        bleed.doClick();
        // The combo box items are the ValueDescription keys, so "BEST" is chosen by key rather
        // than by the shown text.
        Find(parameters, TGC_TComboBox.class).setSelectedItem("BEST");
        // the smart name locks the action list and its parameters
        ((JRadioButton) Widget(host.GetPanel(), "iRadioSmartName")).doClick();
        assertFalse(bleed.isEnabled());
        ((JRadioButton) Widget(host.GetPanel(), "iRadioActionList")).doClick();
        assertTrue(bleed.isEnabled());

        Hashtable p = host.Launch().Parameters();
        assertEquals("Proof.aal", p.get("ActionList"));
        // FixedSelection is true after switching back to the action list radio button.
        assertEquals(Boolean.TRUE, p.get("FixedSelection"));
        Hashtable values = (Hashtable) ((Hashtable) p.get("Values")).get("A1");
        assertEquals(Boolean.TRUE, values.get("Bleed"));
        assertEquals("BEST", values.get("Mode"));
        // Note carries no Public attribute, so it is left out of the values.
        assertFalse(values.containsKey("Note"));
        // "12 mm" comes back as the number alone, without its unit.
        assertEquals("12", values.get("Offset"));
        // The List preference comes back as a Vector of the Value texts of its nested preferences.
        assertEquals(new Vector<Object>(Arrays.asList("Cyan")), values.get("Inks"));
    }
}
