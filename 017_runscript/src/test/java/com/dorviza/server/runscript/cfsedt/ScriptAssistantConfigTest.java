/*
 * Creates a RUNSCRIPT folder with two scripts for one assistant and one central script, and
 * records the assistant Mac1 with its address in the config server. It then opens
 * ScriptAssistantConfig in ST_TConfigEditor. The test steps through selecting the node, testing
 * the connection, adding a node, saving, renaming and removing. After each step it checks both the
 * editor's tree and the keys under /Resources/ScriptAssistants. An answer is queued on standard
 * input first, so the one save question asked during the run is answered yes.
 */
package com.dorviza.server.runscript.cfsedt;

import static com.dorviza.stubs.ST_TPanelTestKit.FindAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.stubs.ST_TConfigEditor;
import com.dorviza.stubs.ST_TStandIns;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;

import java.awt.Container;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.Test;

/** The script assistants in the config editor (host ST_TConfigEditor): browse, test the connection, add, save, rename, delete. */
class ScriptAssistantConfigTest
{
    /**
     * Reads a cell through its renderer, so the text is the one shown on screen, not the model
     * value.
     */
    private static String Cell(BG_TListTable aTable, int aRow, int aColumn)
    {
        return ((JLabel) aTable.prepareRenderer(aTable.getCellRenderer(aRow, aColumn), aRow, aColumn)).getText();
    }

    @Test
    void assistantsAreBrowsedTestedAddedRenamedAndDeleted() throws Exception
    {
        File root = Files.createTempDirectory("scriptassistants").toFile();
        // b.js is created before a.js, yet row 0 of the assistant table shows a.js.
        for (String f : new String[] { "Assistants/mac1_1983/JAVASCRIPT/b.js", "Assistants/mac1_1983/JAVASCRIPT/a.js", "Scripts/JAVASCRIPT/central.js" })
        {
            // The folder name mac1_1983 matches the host and port in the Mac1 address, and the
            // scripts in it appear in the assistant's table after the connection test.
            new File(root, "RUNSCRIPT/" + f).getParentFile().mkdirs();
            new File(root, "RUNSCRIPT/" + f).createNewFile();
        }
        ST_TStandIns.Start(root);
        CFS_TProxy cfs = new CFS_TProxy("localhost");
        BG_TTree mac1 = new BG_TTree();
        mac1.Add("Address", new BG_TTree("aescript://mac1:1983"));
        // The assistant is one branch under /Resources/ScriptAssistants, holding a single Address
        // entry.
        cfs.BranchAt("/Resources").BranchAt("/Resources/ScriptAssistants").SetAt("/Resources/ScriptAssistants/Mac1", mac1);
        // the answer to the one question (save?) of the headless Msg
        System.setIn(new ByteArrayInputStream("y\n".getBytes()));

        ST_TConfigEditor editor = new ST_TConfigEditor(ScriptAssistantConfig.class.getName());
        CFS_IPlugIn top = (CFS_IPlugIn) editor.GetModel().getRoot();
        assertEquals(1, ((TreeNode) top).getChildCount());
        CFS_IPlugIn node = (CFS_IPlugIn) ((TreeNode) top).getChildAt(0);
        assertEquals("Mac1", node.toString());
        // Select, Save and New's follow-up Select return null when they succeed; Rename and Remove
        // return true.
        assertNull(editor.Select(node));
        Container panel = editor.GetPanelHolder();
        // The first text field is the host name, filled with mac1 from the Address entry.
        JTextField host = FindAll(panel, JTextField.class, new ArrayList<JTextField>()).get(0);
        assertEquals("mac1", host.getText());

        // Buttons are matched by their caption key, since their labels are not translated here.
        for (AbstractButton b : FindAll(panel, AbstractButton.class, new ArrayList<AbstractButton>()))
            if (b.getText().equals("runscript.button.TEST_CONNECTION"))
                b.doClick();
        List<BG_TListTable> tables = FindAll(panel, BG_TListTable.class, new ArrayList<BG_TListTable>());
        // The first table lists the assistant's two scripts and the second lists the central
        // Scripts folder.
        assertEquals(2, tables.get(0).getRowCount());
        assertEquals("a.js", Cell(tables.get(0), 0, 1));
        // Column 0 shows the script type as the key runscript.JAVASCRIPT, and column 1 shows the
        // file name.
        assertEquals("runscript.JAVASCRIPT", Cell(tables.get(0), 0, 0));
        assertEquals("central.js", Cell(tables.get(1), 0, 1));

        CFS_IPlugIn added = editor.New(top);
        // A new node is named Hostname_2.
        assertEquals("Hostname_2", added.toString());
        assertNull(editor.Select(added));
        host.setText("pc2");
        // Saving writes an Address built from the typed host pc2 under the node's key, and the
        // port stays 1983.
        assertNull(editor.Save());
        assertEquals("aescript://pc2:1983", cfs.Get("/Resources/ScriptAssistants/Hostname_2/Address"));

        // Rename moves the branch: the address is readable under PC2, and Hostname_2 is no longer
        // a key.
        assertTrue(editor.Rename(added, "PC2"));
        assertEquals("aescript://pc2:1983", cfs.Get("/Resources/ScriptAssistants/PC2/Address"));
        assertFalse(cfs.KeysAt("/Resources/ScriptAssistants").contains("Hostname_2"));

        // After the removal only Mac1 remains, both as a tree child and as a config key.
        assertTrue(editor.Remove(added));
        assertEquals(1, ((TreeNode) top).getChildCount());
        assertEquals(1, cfs.KeysAt("/Resources/ScriptAssistants").size());
        editor.Close();
    }
}
