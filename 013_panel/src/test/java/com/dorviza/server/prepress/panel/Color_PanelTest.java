package com.dorviza.server.prepress.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.OpenTask;
import static com.dorviza.stubs.ST_TPanelTestKit.Widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** The Color panel, hosted as ST_TTaskLaunch hosts it, offers the ink books and spot colour methods of the CMS and hands back what its widgets edit. */
class Color_PanelTest
{
    @Test
    void inkBooksComeFromTheCMSAndOptionsComeBack() throws Exception
    {
        File data = Files.createTempDirectory("color").toFile();
        new File(data, "CMS/Books").mkdirs();
        new File(data, "CMS/Tables").mkdirs();
        // The book file's base name, pms1000c, is the value later selected in the book combo.
        Files.writeString(new File(data, "CMS/Books/pms1000c.book").toPath(), "Name=PANTONE solid coated\n");
        // The table's Book and Process lines name the book pms1000c and the method ISO Coated v2,
        // which are the two values selected below.
        Files.writeString(new File(data, "CMS/Tables/PANTONE to ISO Coated.table").toPath(), "Type=4\nBook=pms1000c\nProcess=ISO Coated v2\n");
        ST_TStandIns.Start(data);
        ST_TTaskLaunch host = OpenTask("Color", Color_Panel.class, null, "SPOT_COLOR_LOOKUP_MODE", "SPOTS_IN_JOB", "NORMALIZATION_MODE", "NORMALIZE");
        Object inks = Widget(host.GetPanel(), "mInksTabPanel");
        TGC_TComboBox book = Widget(inks, "mPreferredInkBook");
        TGC_TComboBox method = Widget(inks, "mPantoneSpotColorMethod");
        assertEquals(2, book.getItemCount());
        assertEquals(2, method.getItemCount());
        // The book combo is disabled while the lookup mode is SPOTS_IN_JOB and becomes enabled
        // once SPOTS_IN_INK_BOOK is chosen.
        assertFalse(book.isEnabled());
        ((TGC_TComboBox) Widget(inks, "mSpotColorLookupMode")).setSelectedItem("SPOTS_IN_INK_BOOK");
        assertTrue(book.isEnabled());
        book.setSelectedItem("pms1000c");
        method.setSelectedItem("ISO Coated v2");

        Hashtable p = host.Launch().Parameters();
        assertEquals("pms1000c", p.get("PREFERRED_INK_BOOK"));
        assertEquals("ISO Coated v2", p.get("PANTONE_SPOT_COLOR_METHOD"));
        assertEquals("SPOTS_IN_INK_BOOK", p.get("SPOT_COLOR_LOOKUP_MODE"));
        // NORMALIZATION_MODE was set when the task was opened, yet the launched ticket has no
        // value for it.
        assertNull(p.get("NORMALIZATION_MODE"));
    }
}
