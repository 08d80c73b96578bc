/*
 * Puts one text field in a TGC_TParameterContainer row and registers two lock rules and two reveal
 * rules on a TGC_TParameterManager. All four rules read options from an anonymous options model.
 * Each update() applies the rules to the current option values, and the asserts follow the enabled
 * and visible states as options change.
 */
package com.ralletor.bg.core.server.ui.tgc.panel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The lock and reveal rules: a part locked by its own rule stays locked in a row that unlocks. */
class TGC_TParameterManagerTest
{
    @Test
    void lockersOfNestedPartsAndRevealers()
    {
        // Headless mode lets Swing components be built without a display.
        System.setProperty("java.awt.headless", "true");
        TGF_TAbstractOptionsModel options = new TGF_TAbstractOptionsModel()
        {
            public void update()
            {
            }
        };
        JTextField field = new JTextField();
        TGC_TParameterContainer row = new TGC_TParameterContainer(null, field, "Field");
        TGC_TParameterManager manager = new TGC_TParameterManager();
        // The field's locker matches FIELD_MODE = FIXED, and the row's unlocker matches USE_ROW =
        // TRUE.
        manager.addLocker(field, new TGC_TParameterLocker(options, "FIELD_MODE", "FIXED"));
        manager.addLocker(row, new TGC_TParameterUnlocker(options, "USE_ROW", Boolean.TRUE));
        // The revealer shows the row when MODE is ROW, and the concealer hides it when HIDE is
        // TRUE.
        manager.addRevealer(row, new TGC_TParameterRevealer(options, "MODE", "ROW"));
        manager.addRevealer(row, new TGC_TParameterConcealer(options, "HIDE", Boolean.TRUE));
        options.setOption("USE_ROW", Boolean.TRUE);
        options.setOption("FIELD_MODE", "FIXED");
        options.setOption("MODE", "ROW");

        manager.update();
        assertTrue(row.getLabel().isEnabled());
        assertFalse(field.isEnabled());
        assertTrue(row.isVisible());
        options.setOption("FIELD_MODE", null);
        manager.update();
        assertTrue(field.isEnabled());
        options.setOption("USE_ROW", Boolean.FALSE);
        manager.update();
        // With USE_ROW false, the row and its field are disabled even though FIELD_MODE no longer
        // locks the field.
        assertFalse(row.getLabel().isEnabled());
        assertFalse(field.isEnabled());
        options.setOption("HIDE", Boolean.TRUE);
        manager.update();
        assertFalse(row.isVisible());
    }
}
