/*
 * Opens the Process PDF spreads task in split reader spread mode with mixed spreads off and a
 * numbered reference page. The test checks that ticking mixed spreads unlocks the page number
 * field, and that switching to printer spreads hides the first-spread row. The ticket must return
 * all three changes.
 */
package com.dorviza.server.processpdfspreads.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.OpenTask;
import static com.dorviza.stubs.ST_TPanelTestKit.Widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;

import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** The Process PDF spreads panel, hosted as ST_TTaskLaunch hosts it, hands back what its widgets edit. */
class ProcessPDFSpreadsPanelTest
{
    @Test
    void referencePageIsUnlockedByMixedSpreads() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        ST_TStandIns.Start(Files.createTempDirectory("spreads").toFile());
        ST_TTaskLaunch host = OpenTask("ProcessPDFSpreads", ProcessPDFSpreadsPanel.class, null, "PROCESS_MODE", "SPLIT_READER_SPREAD", "MIXED_SPREADS", Boolean.FALSE, "REFERENCE_PAGE", "NUMBER", "REFERENCE_PAGE_NR", Integer.valueOf(1));
        TGC_TNumericField pageNr = Widget(host.GetPanel(), "mReferencePageNumber");
        TGC_TComboBox firstSpread = Widget(host.GetPanel(), "mFirstSpreadContains");
        // The reference page number field is disabled while MIXED_SPREADS is FALSE.
        assertFalse(pageNr.isEnabled());
        ((TGC_TCheckBox) Widget(host.GetPanel(), "mMixedSpreads")).doClick();
        assertTrue(pageNr.isEnabled());
        // The typed "3" comes back as the Integer 3.
        pageNr.setText("3");
        // The first-spread row is visible in SPLIT_READER_SPREAD mode and is hidden once
        // MAKE_PRINTER_SPREAD is chosen.
        assertTrue(firstSpread.getParent().isVisible());
        ((TGC_TComboBox) Widget(host.GetPanel(), "mProcessingMode")).setSelectedItem("MAKE_PRINTER_SPREAD");
        assertFalse(firstSpread.getParent().isVisible());

        Hashtable p = host.Launch().Parameters();
        assertEquals(Boolean.TRUE, p.get("MIXED_SPREADS"));
        assertEquals(Integer.valueOf(3), p.get("REFERENCE_PAGE_NR"));
        assertEquals("MAKE_PRINTER_SPREAD", p.get("PROCESS_MODE"));
    }
}
