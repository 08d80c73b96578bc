/*
 * Opens the PrePress task with image downsampling off and a bitmap resolution of 1200. The test
 * checks that the resolution field is locked until downsampling is ticked, then types a new
 * resolution. It also adds a layer name on the layers tab and checks that all three values come
 * back in the ticket.
 */
package com.dorviza.server.prepress.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.Find;
import static com.dorviza.stubs.ST_TPanelTestKit.OpenTask;
import static com.dorviza.stubs.ST_TPanelTestKit.Widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateList;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The PrePress panel, hosted as ST_TTaskLaunch hosts it, locks its downsampling rows and hands back what its widgets edit. */
class PrePress_PanelTest
{
    @Test
    void downsamplingAndLayersComeBack() throws Exception
    {
        ST_TStandIns.Start(Files.createTempDirectory("prepress").toFile());
        ST_TTaskLaunch host = OpenTask("PrePress", PrePress_Panel.class, null, "DOWNSAMPLE_IMAGES", Boolean.FALSE, "BITMAP_DOWNSAMPLE_RESOLUTION", Double.valueOf(1200));
        Object images = Widget(host.GetPanel(), "mImagesTabPanel");
        TGC_TFormattedTemplateTextField bitmap = Widget(images, "mBitmapDownSampleResolution");
        // The stored 1200 is shown with its unit, "1200 ppi", and the field stays disabled while
        // DOWNSAMPLE_IMAGES is FALSE.
        assertEquals("1200 ppi", bitmap.getText());
        assertFalse(bitmap.isEnabled());
        ((TGC_TCheckBox) Widget(images, "mDownSampleImages")).doClick();
        assertTrue(bitmap.isEnabled());
        // Typing 600 without the unit comes back as the Double 600.0.
        bitmap.setText("600");
        TGC_TTemplateList remove = Widget(Widget(host.GetPanel(), "mLayersTabPanel"), "mRemoveLayers");
        // The first text field of the template list takes the layer name to remove.
        Find(remove, JTextField.class).setText("Dieline?");
        // postActionEvent fires the field's action listeners, as pressing Enter would, so the
        // typed name is added to the list.
        Find(remove, JTextField.class).postActionEvent();

        Hashtable p = host.Launch().Parameters();
        assertEquals(Boolean.TRUE, p.get("DOWNSAMPLE_IMAGES"));
        assertEquals(600.0, (Double) p.get("BITMAP_DOWNSAMPLE_RESOLUTION"), 1e-9);
        // '?' is not allowed in layer names
        assertEquals(Arrays.asList("Dieline"), p.get("REMOVE_LAYERS"));
    }
}
