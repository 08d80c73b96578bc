/*
 * Builds the backup window on BR_TTestData and clicks "Backup NOW". It polls up to 300 times at
 * 100 ms until "Open Backup Folder" enables, which marks the end of the backup. It then checks the
 * zip files in the single new Backup__ folder and waits for the report list to show a zipped line.
 */
package com.dorviza.server.br.ae10;

import static com.dorviza.stubs.ST_TPanelTestKit.Find;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.server.br.test.BR_TTestData;

import java.io.File;
import java.io.PipedOutputStream;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.jupiter.api.Test;

/** Headless: "Backup NOW" of the backup window makes a backup with resources and shows its report. */
class BR_TMainPanelTest
{
    @Test
    void backupNowMakesABackupWithResources() throws Exception
    {
        BR_TTestData data = new BR_TTestData();
        File base = new File(data.iRoot, "backups");
        base.mkdirs();
        BR_TMainPanel panel = new BR_TMainPanel(data.iDataRoot, "localhost", base.toString(), new PipedOutputStream());
        JButton now = (JButton) Find(panel, JButton.class, "Backup NOW");
        JButton open = (JButton) Find(panel, JButton.class, "Open Backup Folder");
        assertFalse(open.isEnabled());

        now.doClick();
        // The backup does not finish within doClick, hence the polling instead of checking right
        // away.
        for (int i = 0; i < 300 && !open.isEnabled(); i++)
            Thread.sleep(100);

        assertTrue(open.isEnabled());
        // "Backup NOW" stays disabled after the run.
        assertFalse(now.isEnabled());
        File bu = BR_TTestData.Only(base, "Backup__");
        // Each name is one expected zip, and it is passed as the message so a failure names the
        // missing one.
        for (String zip : new String[] { "DFSZIP_DATA", "CUSTOMZIP_custom", "DGCZIP_dgc", "MarksZIP_marks", "FontsZIP_fonts", "IPLZIP_ipldata", "CMSZIP_cms-w" })
            assertTrue(new File(bu, zip + ".zip").exists(), zip);
        ListModel lines = ((JList) Find(panel, JList.class, null)).getModel();
        boolean shown = false;
        // The report list may fill after the buttons change, so it is rescanned up to 50 times,
        // sleeping 100 ms in the loop's update step.
        for (int i = 0; i < 50 && !shown; i++, Thread.sleep(100))
            for (int l = 0; l < lines.getSize(); l++)
                shown |= String.valueOf(lines.getElementAt(l)).startsWith("Zipped BG_DATA_DGC");
        assertTrue(shown);
    }
}
