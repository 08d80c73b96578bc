/*
 * Opens the Normalize task with a rendering intent and a preferred book, changes the intent on the
 * colours tab and adds one ink on the separations tab. It then checks that the ticket returns the
 * new intent and the ink under SCREENING, with the name and type typed into the table and no
 * ruling.
 */
package com.dorviza.server.prepress.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.Find;
import static com.dorviza.stubs.ST_TPanelTestKit.OpenTask;
import static com.dorviza.stubs.ST_TPanelTestKit.Widget;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;

import java.awt.Container;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** The Normalize panel, hosted as ST_TTaskLaunch hosts it, hands back its colour settings and the inks of its separations tab. */
class Normalize_PanelTest
{
    /** The first aClass in aRoot; a button only with the text aText. */
    @Test
    void inksAndColorsComeBack() throws Exception
    {
        ST_TStandIns.Start(Files.createTempDirectory("normalize").toFile());
        // PrefBook is the value that the separations tab shows in its text field, checked just
        // below.
        ST_TTaskLaunch host = OpenTask("Normalize", Normalize_Panel.class, null, "RENDERING_INTENT", "Perceptual", "PrefBook", "pms1000c");
        Object colors = Widget(host.GetPanel(), "mColorsTabPanel");
        ((TGC_TComboBox) Widget(colors, "mRenderingIntent")).setSelectedItem("Saturation");
        Object separations = Widget(host.GetPanel(), "mSeparationsTabPanel");
        // Find with a null text picks the first TGC_TTextField on the separations tab.
        assertEquals("pms1000c", Find((Container) separations, TGC_TTextField.class, null).getText());
        // The button is matched by its caption key, and the click adds the ink row at index 0.
        Find((Container) separations, JButton.class, "applications.caption.ADD").doClick();
        JTable inks = Find((Container) separations, JTable.class, null);
        // Column 0 holds the ink name, while the INK_TYPE column is found through the column model
        // by its identifier rather than by a fixed index.
        inks.setValueAt("PANTONE 185 C", 0, 0);
        inks.setValueAt("VARNISH", 0, inks.getColumnModel().getColumnIndex("tgc.inkpanel.INK_TYPE"));

        Hashtable p = host.Launch().Parameters();
        assertEquals("Saturation", p.get("RENDERING_INTENT"));
        // The separations come back under SCREENING as a Vector of ink hashtables, and the new ink
        // is the first entry.
        Hashtable ink = (Hashtable) ((Vector) p.get("SCREENING")).get(0);
        assertEquals("PANTONE 185 C", ink.get("INK_NAME"));
        assertEquals("VARNISH", ink.get("INK_TYPE"));
        // new inks start empty: the file's own settings
        assertEquals(null, ink.get("RULING"));
    }
}
