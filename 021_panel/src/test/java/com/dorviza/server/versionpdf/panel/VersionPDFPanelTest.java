/*
 * Hosts the Version PDF panel through OpenTask with extract-from-file versioning in SEPARATION
 * mode. It checks that only the row of the current extract mode is visible, switches the mode to
 * LAYER with the combo box, enters one base layer, and reads the launch parameters back.
 */
package com.dorviza.server.versionpdf.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.Find;
import static com.dorviza.stubs.ST_TPanelTestKit.OpenTask;
import static com.dorviza.stubs.ST_TPanelTestKit.Widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TInkList;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateList;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The Version PDF panel, hosted as ST_TTaskLaunch hosts it, shows the rows of its extract mode and hands back what its widgets edit. */
class VersionPDFPanelTest
{
    @Test
    void extractModeRulesAndOptionsComeBack() throws Exception
    {
        ST_TStandIns.Start(Files.createTempDirectory("versionpdf").toFile());
        ST_TTaskLaunch host = OpenTask("VersionPDF", VersionPDFPanel.class, null, "VERSIONING_MODE", "EXTRACT_FROM_FILE", "EXTRACT_MODE", "SEPARATION");
        TGC_TInkList separations = Widget(host.GetPanel(), "mBaseSeparations");
        TGC_TTemplateList layers = Widget(host.GetPanel(), "mBaseLayers");
        // A widget's parent is its row: SEPARATION shows the separations row and hides the layers
        // row.
        assertTrue(separations.getParent().isVisible());
        assertFalse(layers.getParent().isVisible());
        ((TGC_TComboBox) Widget(host.GetPanel(), "mExtractMode")).setSelectedItem("LAYER");
        assertFalse(separations.getParent().isVisible());
        assertTrue(layers.getParent().isVisible());
        Find(layers, JTextField.class).setText("Text [Language]");
        // The action event adds the typed text to the list; without it EXTRACT_BASE_LAYER would
        // not hold the entry.
        Find(layers, JTextField.class).postActionEvent();

        Hashtable p = host.Launch().Parameters();
        assertEquals("LAYER", p.get("EXTRACT_MODE"));
        // The layer list comes back as a list with the one entry typed.
        assertEquals(Arrays.asList("Text [Language]"), p.get("EXTRACT_BASE_LAYER"));
    }
}
