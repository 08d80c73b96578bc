/*
 * Starts the services of ST_TStandIns in a temporary folder and sets the current user's resolution
 * unit to ppcm in the CFS. It then opens the Compare PDF panel through OpenTask with starting
 * parameters, edits its widgets and reads back the parameters that Launch hands over. Widgets are
 * reached by field name with Widget. The resolution field converts both ways: the stored 6 is
 * shown as "60 ppcm", and "120" typed in comes back as 12.0. Both directions therefore use a
 * factor of ten.
 */
package com.dorviza.server.comparepdf.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.OpenTask;
import static com.dorviza.stubs.ST_TPanelTestKit.Widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;

import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** The Compare PDF panel, hosted as ST_TTaskLaunch hosts it, hands back what its widgets edit. */
class ComparePDFPanelTest
{
    @Test
    void compareOptionsComeBack() throws Exception
    {
        // Headless mode lets the Swing widgets be built without a display.
        System.setProperty("java.awt.headless", "true");
        ST_TStandIns.Start(Files.createTempDirectory("comparepdf").toFile());
        CFS_TProxy cfs = new CFS_TProxy("localhost");
        // the user shows resolutions in pixels a centimetre
        String user = "Preferences/" + UserInfo.Who().GetUserId();
        // The preference sits under the user's own branch, named after the id of UserInfo.Who(),
        // and the branches are made before the value is set.
        cfs.BranchAt("Preferences").BranchAt(user).SetAt(user + "/RESOLUTION_UNIT", "ppcm");
        // The arguments after the panel class and null are key-value pairs of the task's starting
        // parameters.
        ST_TTaskLaunch host = OpenTask("ComparePDF", ComparePDFPanel.class, null, "COMPARE_MODE", "EXTERNAL_LOCATION", "BOUNDING_BOX", "TRIM_BOX", "COMPARE_RESOLUTION", Double.valueOf(6), "DIFF_LAYER", Boolean.FALSE);
        ComparePDFPanel panel = (ComparePDFPanel) host.GetPanel();
        TGC_TFormattedTemplateTextField resolution = Widget(panel, "mCompareResolution");
        TGC_TSmartDestinationSelector layerFile = Widget(panel, "mLayerFile");
        assertEquals("60 ppcm", resolution.getText());
        // DIFF_LAYER starts as false, so the layer file selector starts disabled. Clicking the
        // checkbox enables it.
        assertFalse(layerFile.isEnabled());
        ((TGC_TCheckBox) Widget(panel, "mDifferenceLayer")).doClick();
        assertTrue(layerFile.isEnabled());
        ((TGC_TComboBox) Widget(panel, "mBoundingBox")).setSelectedItem("ART_BOX");
        resolution.setText("120");

        // Launch collects the edited values into the parameter table that the assertions read.
        Hashtable p = host.Launch().Parameters();
        assertEquals(Boolean.TRUE, p.get("DIFF_LAYER"));
        assertEquals("ART_BOX", p.get("BOUNDING_BOX"));
        assertEquals(12.0, (Double) p.get("COMPARE_RESOLUTION"), 1e-9);
    }
}
