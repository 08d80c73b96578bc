/*
 * Creates server scripts of three types and one script for the assistant Mac1, records Mac1 in the
 * config server and resurrects a job named Poster. It then opens the run-script panel for that
 * job. The test checks which types and files are offered on the server and on Mac1. It also checks
 * that a typed file name resolves the job's parameters in its tooltip, and that the ticket returns
 * the chosen assistant, type, application, file and parameters. Switching back to the server must
 * hide the application row and show only the server's files of the chosen type.
 */
package com.dorviza.server.runscript.panel;

import static com.dorviza.stubs.ST_TPanelTestKit.Find;
import static com.dorviza.stubs.ST_TPanelTestKit.OpenTask;
import static com.dorviza.stubs.ST_TPanelTestKit.Widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TStandIns;
import com.dorviza.stubs.ST_TTaskLaunch;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateList;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The run-script panel, hosted as ST_TTaskLaunch hosts it, offers what RUNSCRIPT tells and hands back what is chosen. */
class RunScriptOptionsPanelTest
{
    /**
     * Copies the combo's items in display order, so lists can be compared with assertEquals.
     */
    private static List<Object> Choices(JComboBox<?> aCombo)
    {
        List<Object> l = new ArrayList<Object>();
        for (int i = 0; i < aCombo.getItemCount(); i++)
            l.add(aCombo.getItemAt(i));
        return l;
    }

    @Test
    void scriptsOfTheServerOrAnAssistantAreChosenAndHandedBack() throws Exception
    {
        // The canonical form of the temporary folder is used both as the data root and for the job
        // folder below.
        File root = Files.createTempDirectory("runscriptpanel").toFile().getCanonicalFile();
        // The server has scripts of three types under Scripts, while Mac1 has only one
        // ADOBE_EXTENDSCRIPT script, found under mac1_1983.
        for (String f : new String[] { "Scripts/JAVASCRIPT/a.js", "Scripts/SHELL/b.sh", "Scripts/ADOBE_EXTENDSCRIPT/central.jsx", "Assistants/mac1_1983/ADOBE_EXTENDSCRIPT/place.jsx" })
        {
            new File(root, "RUNSCRIPT/" + f).getParentFile().mkdirs();
            new File(root, "RUNSCRIPT/" + f).createNewFile();
        }
        ST_TStandIns.Start(root);
        CFS_TProxy cfs = new CFS_TProxy("localhost");
        BG_TTree mac1 = new BG_TTree();
        mac1.Add("Address", new BG_TTree("aescript://mac1:1983"));
        cfs.BranchAt("/Resources").BranchAt("/Resources/ScriptAssistants").SetAt("/Resources/ScriptAssistants/Mac1", mac1);
        File folder = new File(root, "Jobs/Poster");
        folder.mkdirs();
        // The job is created from the Poster folder so that its JID can be passed to OpenTask, and
        // [JobName] later resolves to Poster.
        String jid = new J_TProxy("localhost").ResurrectJob(BG_TURL.LocalToBG_TURL(folder.getPath()), "Poster").getJID();

        ST_TTaskLaunch host = OpenTask("RunScript", RunScriptOptionsPanel.class, jid, "SCRIPT_ASSISTANT", "NONE");
        RunScriptOptionsPanel panel = (RunScriptOptionsPanel) host.GetPanel();
        TGC_TComboBox assistant = Widget(panel, "mScriptAssistant");
        TGC_TComboBox type = Widget(panel, "mScriptType");
        TGC_TComboBox application = Widget(panel, "mScriptApplication");
        TGC_TSmartCombo file = Widget(panel, "mScriptFile");
        // The assistant choices are NONE followed by Mac1, the only assistant recorded in the
        // config server.
        assertEquals(Arrays.asList("NONE", "Mac1"), Choices(assistant));
        // on the server: its own types
        assertEquals(Arrays.asList("ADOBE_EXTENDSCRIPT", "JAVASCRIPT", "SHELL"), Choices(type));

        assistant.setSelectedItem("Mac1");
        // With Mac1 chosen, the types shrink to the one type folder Mac1 has.
        assertEquals(Arrays.asList("ADOBE_EXTENDSCRIPT"), Choices(type));
        type.setSelectedItem("ADOBE_EXTENDSCRIPT");
        // For Mac1 and ADOBE_EXTENDSCRIPT, the assistant's place.jsx is listed first, followed by
        // central.jsx from the server's folder of the same type.
        assertEquals(Arrays.asList("place.jsx", "central.jsx"), Choices(file.getCombo()));
        // The application row, two levels up from the combo, is shown for this assistant and type.
        assertTrue(application.getParent().getParent().isVisible());
        application.setSelectedItem("InDesignServer");
        // a typed name may use the job's parameters
        JTextField fileName = (JTextField) file.getCombo().getEditor().getEditorComponent();
        fileName.setText("[JobName].jsx");
        // The tooltip shows the name with [JobName] resolved from the Poster job: Poster.jsx.
        assertEquals("Poster.jsx", fileName.getToolTipText());
        // Choosing place.jsx replaces the typed name, so the ticket gets place.jsx.
        file.getCombo().setSelectedItem("place.jsx");
        TGC_TTemplateList params = Widget(panel, "mScriptParameters");
        Find(params, JTextField.class).setText("[JobName]");
        // postActionEvent adds the typed parameter to the list; it is kept as [JobName],
        // unresolved, in the ticket.
        Find(params, JTextField.class).postActionEvent();

        Hashtable back = host.Launch().Parameters();
        assertEquals("Mac1", back.get("SCRIPT_ASSISTANT"));
        assertEquals("ADOBE_EXTENDSCRIPT", back.get("SCRIPT_TYPE"));
        assertEquals("InDesignServer", back.get("SCRIPT_APPLICATION"));
        assertEquals("place.jsx", back.get("SCRIPT_FILE"));
        assertEquals(Arrays.asList("[JobName]"), back.get("SCRIPT_PARAMETERS"));
        // back on the server, the application is not asked for
        assistant.setSelectedItem("NONE");
        // On the server with JAVASCRIPT, the application row is hidden again and only a.js is
        // offered.
        type.setSelectedItem("JAVASCRIPT");
        assertFalse(application.getParent().getParent().isVisible());
        assertEquals(Arrays.asList("a.js"), Choices(file.getCombo()));
    }
}
