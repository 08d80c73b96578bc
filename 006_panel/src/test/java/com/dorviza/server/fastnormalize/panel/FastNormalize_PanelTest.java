/*
 * Starts the services of ST_TStandIns on a temporary folder whose CMS/Tables holds three process
 * tables. It then opens the Fast normalize panel through OpenTask, changes three widgets and
 * checks the parameters that Launch hands back. The RGB combo box lists the two tables with Type=2
 * and leaves out the one with Type=3. It starts on the RGB_PROFILE passed in.
 */
package com.dorviza.server.fastnormalize.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.OpenTask;
import static com.dorviza.stubs.ST_TPanelTestKit.Widget;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** The Fast normalize panel, hosted as ST_TTaskLaunch hosts it, offers the RGB processes of the CMS and hands back what its widgets edit. */
class FastNormalize_PanelTest
{
    @Test
    void profilesComeFromTheCMSAndOptionsComeBack() throws Exception
    {
        File data = Files.createTempDirectory("fastnormalize").toFile();
        File tables = new File(data, "CMS/Tables");
        tables.mkdirs();
        // Each table names its process on the Process line, and that name is what the combo box
        // shows and returns.
        Files.writeString(new File(tables, "sRGB.table").toPath(), "Type=2\nProcess=sRGB IEC61966-2.1\n");
        Files.writeString(new File(tables, "Adobe RGB.table").toPath(), "Type=2\nProcess=Adobe RGB (1998)\n");
        Files.writeString(new File(tables, "ISO Coated.table").toPath(), "Type=3\nProcess=ISO Coated v2\n");
        ST_TStandIns.Start(data);
        // SPLIT_PAGES starts false, so the one click below turns it true.
        ST_TTaskLaunch host = OpenTask("FastNormalize", FastNormalize_Panel.class, null, "SPLIT_PAGES", Boolean.FALSE, "RGB_PROFILE", "sRGB IEC61966-2.1");
        TGC_TProcessComboBox rgb = Widget(host.GetPanel(), "mDefaultRGBColorProfile");
        assertEquals(2, rgb.getItemCount());
        assertEquals("sRGB IEC61966-2.1", rgb.getSelectedItem());
        rgb.setSelectedItem("Adobe RGB (1998)");
        ((TGC_TCheckBox) Widget(host.GetPanel(), "mSplitPages")).doClick();
        ((TGC_TTextField) Widget(host.GetPanel(), "mPreferredInkBook")).setText("pms1000c");

        // Each widget maps to a parameter key: mDefaultRGBColorProfile to RGB_PROFILE, mSplitPages
        // to SPLIT_PAGES and mPreferredInkBook to PREFERRED_INK_BOOK.
        Hashtable p = host.Launch().Parameters();
        assertEquals("Adobe RGB (1998)", p.get("RGB_PROFILE"));
        assertEquals(Boolean.TRUE, p.get("SPLIT_PAGES"));
        assertEquals("pms1000c", p.get("PREFERRED_INK_BOOK"));
    }
}
