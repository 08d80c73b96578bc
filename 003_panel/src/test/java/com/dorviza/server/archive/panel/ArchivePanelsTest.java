/*
 * Starts ST_TStandIns once for the class in a temporary folder. The archive and restore option
 * panels then open in ST_TTaskLaunch hosts with given starting parameters. Each test edits widgets
 * found by field name, launches, and checks the parameters of the returned AT_TTicket.
 */
package com.dorviza.server.archive.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.OpenTask;
import static com.dorviza.stubs.ST_TPanelTestKit.Widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;

import java.nio.file.Files;
import java.util.Hashtable;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The archive and restore panels, hosted as ST_TTaskLaunch hosts them, hand back what their widgets edit. */
class ArchivePanelsTest
{
    @BeforeAll
    static void Start() throws Exception
    {
        // Headless is set before any panel builds Swing components, as no display is used.
        System.setProperty("java.awt.headless", "true");
        ST_TStandIns.Start(Files.createTempDirectory("archivepanels").toFile());
    }

    @Test
    void archiveWithXML() throws Exception
    {
        // The name and value pairs after null are the starting ticket parameters. GenerateXML =
        // false leaves the XML selector disabled until the check box is clicked.
        ST_TTaskLaunch host = OpenTask("Archive", AR_TArchiveOptionsPanel.class, null,
            "KeepJob", Boolean.FALSE, "ZipFiles", Boolean.TRUE, "GenerateXML", Boolean.FALSE, "XML", "");
        TGC_TCheckBox generateXML = Widget(host.GetPanel(), "iGenerateXML");
        TGC_TSmartDestinationSelector xml = Widget(host.GetPanel(), "iXMLSelector");
        assertFalse(xml.isEnabled());
        generateXML.doClick();
        assertTrue(xml.isEnabled());
        ((JTextField) xml.getComponent(0)).setText("/out/[JobName].xml");
        AT_TTicket back = host.Launch();
        Hashtable p = back.Parameters();
        assertEquals(Boolean.TRUE, p.get("GenerateXML"));
        assertEquals("/out/[JobName].xml", p.get("XML"));
        // the older ticket is upgraded, and with XML the ticket gets the XML output context
        assertEquals(Boolean.FALSE, p.get("ApplyXSL"));
        assertEquals("", p.get("XSL"));
        // AsString renders the whole ticket as text, which is searched for the XML output context
        // name.
        assertTrue(BG_THumanReadableOutputStream.AsString(back).contains("archiver.outputcontext.xml"));
    }

    @Test
    void restore() throws Exception
    {
        ST_TTaskLaunch host = OpenTask("Restore2", AR_TRestoreOptionsPanel.class, null, "JobName", "Job1", "DeleteNearline", Boolean.FALSE);
        TGC_TTemplateText jobName = Widget(host.GetPanel(), "iJobName");
        // The starting JobName fills the template text field.
        assertEquals("Job1", jobName.getText());
        jobName.setText("Job2");
        ((TGC_TCheckBox) Widget(host.GetPanel(), "iDeleteNearLine")).doClick();
        Hashtable p = host.Launch().Parameters();
        assertEquals("Job2", p.get("JobName"));
        assertEquals(Boolean.TRUE, p.get("DeleteNearline"));
        // DeleteNearline flips from its starting false to true, and OrderID, never given, comes
        // back empty.
        assertEquals("", p.get("OrderID"));
    }
}
