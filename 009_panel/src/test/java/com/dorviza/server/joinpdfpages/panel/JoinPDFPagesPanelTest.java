/*
 * Opens the Join PDF pages panel with ONE_UP_LOCATION set to ABSOLUTE. The test checks that the
 * external folder selector is hidden until EXTERNAL_FOLDER is chosen in the combo box. It then
 * fills the folder and the wildcard pattern and checks the three parameters Launch returns.
 */
package com.dorviza.server.joinpdfpages.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.OpenTask;
import static com.dorviza.stubs.ST_TPanelTestKit.Widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;

import java.nio.file.Files;
import java.util.Hashtable;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The Join PDF pages panel, hosted as ST_TTaskLaunch hosts it, hands back what its widgets edit. */
class JoinPDFPagesPanelTest
{
    @Test
    void externalFolderIsRevealedAndComesBack() throws Exception
    {
        // Set before ST_TStandIns.Start and before the panel is built.
        System.setProperty("java.awt.headless", "true");
        ST_TStandIns.Start(Files.createTempDirectory("joinpdf").toFile());
        ST_TTaskLaunch host = OpenTask("JoinPDFPages", JoinPDFPagesPanel.class, null, "ONE_UP_LOCATION", "ABSOLUTE", "WILDCARD_REPLACEMENT_PATTERN", "*_[0-9]");
        TGC_TSmartDestinationSelector folder = Widget(host.GetPanel(), "mExternalFolderLocation");
        // The selector's parent is hidden while the location is ABSOLUTE.
        assertFalse(folder.getParent().isVisible());
        ((TGC_TComboBox) Widget(host.GetPanel(), "mOneUpLocation")).setSelectedItem("EXTERNAL_FOLDER");
        assertTrue(folder.getParent().isVisible());
        ((JTextField) folder.getComponent(0)).setText("/oneups");
        ((TGC_TTemplateText) Widget(host.GetPanel(), "mWildcardReplacementPattern")).setText("*_page");

        // EXTERNAL_FOLDER_LOCATION was not passed in; it is filled from the folder field.
        Hashtable p = host.Launch().Parameters();
        assertEquals("EXTERNAL_FOLDER", p.get("ONE_UP_LOCATION"));
        assertEquals("/oneups", p.get("EXTERNAL_FOLDER_LOCATION"));
        assertEquals("*_page", p.get("WILDCARD_REPLACEMENT_PATTERN"));
    }
}
