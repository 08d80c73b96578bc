/*
 * Opens the Resize PDF for output task in SCALE mode with CENTER positioning and a scale of 1. It
 * then toggles the resize mode, picks a fitting position mode and checks how the rows show, hide
 * and lock in response. The launched ticket must carry the new mode, the new position mode and the
 * typed scale.
 */
package com.dorviza.server.prepareforoutput.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.OpenTask;
import static com.dorviza.stubs.ST_TPanelTestKit.Widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;

import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/** The Resize PDF for output panel, hosted as ST_TTaskLaunch hosts it, follows its resize and fitting rules and hands back what its widgets edit. */
class ResizePDFForOutputPanelTest
{
    @Test
    void resizeRulesAndOptionsComeBack() throws Exception
    {
        ST_TStandIns.Start(Files.createTempDirectory("resize").toFile());
        ST_TTaskLaunch host = OpenTask("ResizePDF", ResizePDFForOutputPanel.class, null, "RESIZE_MODE", "SCALE", "POS_MODE", "CENTER", "SCALE", Double.valueOf(1));
        TGC_TFormattedTemplateTextField scale = Widget(host.GetPanel(), "mScale");
        TGC_TComboBox posMode = Widget(host.GetPanel(), "mPositioningMode");
        // The stored scale 1 is shown as "100 %", so the field displays a fraction as a
        // percentage.
        assertEquals("100 %", scale.getText());
        // The positioning row is hidden while RESIZE_MODE is SCALE.
        assertFalse(posMode.getParent().isVisible());
        // Typing 50 gives 0.5 in the ticket: 50 % becomes the fraction 0.5.
        scale.setText("50");
        ((TGC_TCheckBox) Widget(host.GetPanel(), "mResizeMode")).doClick();
        // Clicking the checkbox switches to RESIZE mode, as the ticket later shows, and that
        // reveals the positioning row.
        assertTrue(posMode.getParent().isVisible());
        assertTrue(scale.getParent().isVisible());
        posMode.setSelectedItem("SCALE_FIT");
        // a fitting mode hides the scale and locks crop to fit
        assertFalse(scale.getParent().isVisible());
        assertFalse(((TGC_TCheckBox) Widget(host.GetPanel(), "mCropToFit")).isEnabled());

        Hashtable p = host.Launch().Parameters();
        assertEquals("RESIZE", p.get("RESIZE_MODE"));
        assertEquals("SCALE_FIT", p.get("POS_MODE"));
        // The typed 50 % comes back as the fraction 0.5, compared with a small tolerance because
        // it is a double.
        assertEquals(0.5, (Double) p.get("SCALE"), 1e-9);
    }
}
