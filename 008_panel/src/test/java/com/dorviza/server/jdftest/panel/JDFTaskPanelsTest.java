/*
 * Opens JDF task panels through ST_TPanelTestKit.OpenTask with starting parameters, changes their
 * widgets the way a user would, and checks the Hashtable that Launch returns. Start makes Swing
 * headless, names the server tree and starts ST_TStandIns on a temporary root before any panel is
 * opened. The SubmitJMF test also writes template names into the config tree and makes a job, so
 * the panel's URL field can resolve the names in its tooltip. Widget finds a panel's widget by its
 * field name.
 */
package com.dorviza.server.jdftest.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.OpenTask;
import static com.dorviza.stubs.ST_TPanelTestKit.Widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The JDF task panels, hosted as ST_TTaskLaunch hosts them, hand back what their widgets edit. */
class JDFTaskPanelsTest
{
    private static File sRoot;

    @BeforeAll
    static void Start() throws Exception
    {
        // Set before ST_TStandIns.Start and before any panel is built.
        System.setProperty("java.awt.headless", "true");
        System.setProperty("cfs.servertreename", "Tree");
        // Stays for the whole class; the SubmitJMF test makes its job folder in it.
        sRoot = Files.createTempDirectory("jdfpanels").toFile();
        ST_TStandIns.Start(sRoot);
    }

    /**
     * Builds a raw Hashtable from key, value pairs. It is compared with equals, so it must hold
     * exactly the keys the panel returns; an odd count throws.
     */
    private static Hashtable Params(Object... aKeyValues)
    {
        Hashtable h = new Hashtable();
        for (int i = 0; i < aKeyValues.length; i += 2)
            h.put(aKeyValues[i], aKeyValues[i + 1]);
        return h;
    }

    @Test
    void checkJDF() throws Exception
    {
        // OpenTask takes the task name, the panel class, a job ID (null for none), and then the
        // parameters as pairs.
        ST_TTaskLaunch host = OpenTask("CheckJDF", CheckJDFTaskPanel.class, null, "SchemaValidation", Boolean.TRUE);
        TGC_TCheckBox schema = Widget(host.GetPanel(), "iSchemaValidation");
        assertTrue(schema.isSelected());
        schema.doClick();
        Hashtable back = host.Launch().Parameters();
        assertEquals(Boolean.FALSE, back.get("SchemaValidation"));
        // IgnorePrivateExtensions was not passed in, yet it comes back as false.
        assertEquals(Boolean.FALSE, back.get("IgnorePrivateExtensions"));
    }

    @Test
    void submitJDFUnlocksFatWithMIME() throws Exception
    {
        ST_TTaskLaunch host = OpenTask("SubmitJDF", SubmitJDFTaskPanel.class, null, "JMFURL", "http://a/jmf", "MIME", Boolean.FALSE, "fat", Boolean.FALSE);
        TGC_TCheckBox mime = Widget(host.GetPanel(), "iMIME");
        TGC_TCheckBox fat = Widget(host.GetPanel(), "iFat");
        TGC_TTemplateText url = Widget(host.GetPanel(), "iJMFURL");
        assertEquals("http://a/jmf", url.getText());
        // The fat box stays disabled while MIME is off and is enabled once MIME is clicked on.
        assertFalse(fat.isEnabled());
        mime.doClick();
        assertTrue(fat.isEnabled());
        fat.doClick();
        url.setText("http://b/jmf");
        Hashtable back = host.Launch().Parameters();
        // Equality also proves that no keys beyond these three come back.
        assertEquals(Params("JMFURL", "http://b/jmf", "MIME", Boolean.TRUE, "fat", Boolean.TRUE), back);
    }

    @Test
    void submitJMFShowsTemplateNamesOfConfigAndJob() throws Exception
    {
        // template names of the server tree: the user set overrides the global one
        CFS_TProxy cfs = new CFS_TProxy("localhost");
        cfs.BranchAt("/Resources").BranchAt("/Resources/TemplateNames").BranchAt("/Resources/TemplateNames/tree")
            .SetAt("/Resources/TemplateNames/tree/global", "Global").SetAt("/Resources/TemplateNames/tree/user", "User")
            .BranchAt("/Resources/Global").BranchAt("/Resources/Global/Host").SetAt("/Resources/Global/Host/Value", "global-host")
            .BranchAt("/Resources/Global/Port").SetAt("/Resources/Global/Port/Value", "8080")
            .BranchAt("/Resources/User").BranchAt("/Resources/User/Host").SetAt("/Resources/User/Host/Value", "user-host");
        File jobFolder = new File(sRoot, "Job A");
        jobFolder.mkdirs();
        // The job is given the name "Job A", and its ID is passed to OpenTask so that [JobName]
        // can resolve.
        String jid = new J_TProxy("localhost").ResurrectJob(BG_TURL.LocalToBG_TURL(jobFolder.getPath()), "Job A").getJID();

        ST_TTaskLaunch host = OpenTask("SubmitJMF", SubmitJMFTaskPanel.class, jid, "JMFURL", "");
        TGC_TTemplateText url = Widget(host.GetPanel(), "iJMFURL");
        url.setText("http://[Host]:[Port]/[JobName]");
        assertEquals("http://user-host:8080/Job A", url.getToolTipText());
        // Only the tooltip is expanded; the parameter keeps the template text.
        assertEquals("http://[Host]:[Port]/[JobName]", host.Launch().Parameters().get("JMFURL"));
    }

    @Test
    void xslt() throws Exception
    {
        ST_TTaskLaunch host = OpenTask("XSLT", XSLTTaskPanel.class, null, "XSL", "/a.xsl");
        TGC_TSmartDestinationSelector xsl = Widget(host.GetPanel(), "iXSLT");
        // The selector's first component is its text field, which the test edits directly.
        JTextField field = (JTextField) xsl.getComponent(0);
        assertEquals("/a.xsl", field.getText());
        field.setText("/b.xsl");
        assertEquals("/b.xsl", host.Launch().Parameters().get("XSL"));
    }
}
