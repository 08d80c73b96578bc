/*
 * Opens the Resolve OPI task with one external folder row and UPDATE_LINKS_ONLY off. It checks
 * that the table renders the folder text as given, then toggles the checkbox. The launched ticket
 * must carry the new flag and an equal folder vector.
 */
package com.dorviza.server.resolveopi.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.Find;
import static com.dorviza.stubs.ST_TPanelTestKit.OpenTask;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;

import java.awt.Component;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** The Resolve OPI panel, hosted as ST_TTaskLaunch hosts it, shows the folder rows and hands back what its widgets edit. */
class ResolveOPIPanelTest
{
    @Test
    void foldersShowAndOptionsComeBack() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        ST_TStandIns.Start(Files.createTempDirectory("resolveopi").toFile());
        Hashtable<String, Object> row = new Hashtable<String, Object>();
        // The bracketed part of the path is shown exactly as typed, as the renderer check below
        // confirms.
        row.put("EXTERNAL_FOLDER", "/images/[Customer]");
        Vector<Hashtable<String, Object>> folders = new Vector<Hashtable<String, Object>>();
        folders.add(row);
        ST_TTaskLaunch host = OpenTask("ResolveOPI", ResolveOPIPanel.class, null, "EXTERNAL_FOLDERS", folders, "UPDATE_LINKS_ONLY", Boolean.FALSE);
        JTable table = Find(host.GetPanel(), JTable.class);
        assertEquals(1, table.getRowCount());
        // prepareRenderer returns the component that would paint cell (0, 0), so its label text is
        // exactly what the user sees.
        Component cell = table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0);
        assertEquals("/images/[Customer]", ((JLabel) cell).getText());
        // The first TGC_TCheckBox in the panel is toggled, which turns UPDATE_LINKS_ONLY from
        // FALSE to TRUE.
        Find(host.GetPanel(), TGC_TCheckBox.class).doClick();

        Hashtable p = host.Launch().Parameters();
        assertEquals(Boolean.TRUE, p.get("UPDATE_LINKS_ONLY"));
        // Vector equality compares contents, so this passes when an equal vector comes back,
        // whether or not it is the same object.
        assertEquals(folders, p.get("EXTERNAL_FOLDERS"));
    }
}
