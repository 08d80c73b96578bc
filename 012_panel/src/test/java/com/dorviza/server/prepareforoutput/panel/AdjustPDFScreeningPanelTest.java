/*
 * Two tests host the Adjust PDF screening panel with a SCREENING vector of ink hashtables and edit
 * it through the JTable found inside the panel. The first test checks which columns are shown. It
 * also checks that cell edits stay out of the model's SCREENING option until Launch and then
 * appear in the returned ticket. The second test removes the last ink while one of its cells has
 * an open editor, and checks that only the other ink comes back.
 */
package com.dorviza.server.prepareforoutput.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.Find;
import static com.dorviza.stubs.ST_TPanelTestKit.OpenTask;
import static com.dorviza.stubs.ST_TPanelTestKit.Widget;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** The Adjust PDF screening panel, hosted as ST_TTaskLaunch hosts it, keeps ink edits in its ink panel until launch. */
class AdjustPDFScreeningPanelTest
{
    @Test
    void screeningIsSavedOnLaunch() throws Exception
    {
        ST_TStandIns.Start(Files.createTempDirectory("screening").toFile());
        // Each ink is a Hashtable keyed by column names; RULING is stored as a Double, so
        // comparisons below use Double values.
        Hashtable<String, Object> cyan = new Hashtable<String, Object>();
        cyan.put("INK_NAME", "Cyan");
        cyan.put("INK_BOOK", "");
        cyan.put("RULING", Double.valueOf(150));
        Vector<Hashtable<String, Object>> inks = new Vector<Hashtable<String, Object>>();
        inks.add(cyan);
        ST_TTaskLaunch host = OpenTask("AdjustPDFScreening", AdjustPDFScreeningPanel.class, null, "SCREENING", inks);
        // Find returns the first JTable inside the panel, which is the ink table.
        JTable table = Find(host.GetPanel(), JTable.class);
        List<String> columns = new Vector<String>();
        // By the expected list, view column 2 is RULING and column 4 is DOT_SHAPE, the two cells
        // edited next.
        for (int i = 0; i < table.getColumnCount(); i++)
            columns.add(table.getModel().getColumnName(i));
        // the printing method is hidden, the screening shown
        assertEquals(Arrays.asList("tgc.inkpanel.INK_NAME", "tgc.inkpanel.INK_BOOK", "tgc.inkpanel.RULING", "tgc.inkpanel.ANGLE", "tgc.inkpanel.DOT_SHAPE"), columns);
        // Row 0 is Cyan, the only ink, so the ruling changes from 150 to 175.
        table.setValueAt(Double.valueOf(175), 0, 2);
        table.setValueAt("Euclidean", 0, 4);
        // kept by the ink panel until launch
        assertEquals(Double.valueOf(150), ((Hashtable) ((Vector) host.GetPanel().getModel().getOption("SCREENING")).get(0)).get("RULING"));

        // Launch carries the edits into the ticket, so RULING reads 175 and DOT_SHAPE reads
        // Euclidean, while INK_NAME keeps the original Cyan.
        Hashtable row = (Hashtable) ((Vector) host.Launch().Parameters().get("SCREENING")).get(0);
        assertEquals(Double.valueOf(175), row.get("RULING"));
        assertEquals("Euclidean", row.get("DOT_SHAPE"));
        assertEquals("Cyan", row.get("INK_NAME"));
    }

    @Test
    void removeWhileEditing() throws Exception
    {
        ST_TStandIns.Start(Files.createTempDirectory("screening").toFile());
        // Two inks, Cyan at row 0 and Magenta at row 1, so the row removed below is the last one.
        Vector<Hashtable<String, Object>> inks = new Vector<Hashtable<String, Object>>();
        for (String name : new String[] { "Cyan", "Magenta" })
        {
            Hashtable<String, Object> ink = new Hashtable<String, Object>();
            ink.put("INK_NAME", name);
            ink.put("INK_BOOK", "");
            ink.put("RULING", Double.valueOf(150));
            inks.add(ink);
        }
        ST_TTaskLaunch host = OpenTask("AdjustPDFScreening", AdjustPDFScreeningPanel.class, null, "SCREENING", inks);
        JTable table = Find(host.GetPanel(), JTable.class);
        // the last ink is removed while one of its cells is being edited
        table.editCellAt(1, 2);
        // The selection decides which row the remove button deletes, here Magenta at row 1.
        table.setRowSelectionInterval(1, 1);
        ((JButton) Widget(Find(host.GetPanel(), TGC_InkPanel.class), "iRemove")).doClick();

        Vector rows = (Vector) host.Launch().Parameters().get("SCREENING");
        // Exactly one row is left, and it is Cyan, which shows the open editor on the removed row
        // did not bring it back or overwrite the remaining ink.
        assertEquals(1, rows.size());
        assertEquals("Cyan", ((Hashtable) rows.get(0)).get("INK_NAME"));
    }
}
