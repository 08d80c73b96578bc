package com.dorviza.stubs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Example host of the config editor's plug-ins, in place of the product's config editor, which is
 * not in the tree. It does the editor's part and no more: it creates the plug-in by its class
 * name and refuses it when it names a licence that is not granted; it shows the plug-in's tree of
 * nodes, opening on its first, and the panel of the node selected (GetConfigPanel, then
 * RecallConfigPanel), after Consolidate of the node left; it offers the node actions New
 * (CreateChild), Rename and Remove (RemoveFromParent); Save calls Consolidate of the node shown
 * and shows the error it gives; closing consolidates the node shown and frees the nodes
 * (BGFree). The plug-ins find their servers on the host of -host (default localhost). Run it
 * beside the stand-ins (ST_TStandIns):
 * java -cp ... com.dorviza.stubs.ST_TConfigEditor -plugin CLASS [-host HOST]
 */
public class ST_TConfigEditor
{
    private final DefaultTreeModel iModel;
    private final JPanel iPanelHolder = new JPanel(new BorderLayout());
    private CFS_IPlugIn iShown;

    public ST_TConfigEditor(String aPlugInClass) throws Exception
    {
        CFS_IPlugIn plugIn = (CFS_IPlugIn) Class.forName(aPlugInClass).getDeclaredConstructor().newInstance();
        String licence = plugIn.GetLicense();
        if (licence != null && !BG_TUtils.FlexInfo(licence))
            throw new Exception(aPlugInClass + " needs the licence " + licence + ", which is not granted here");
        iModel = new DefaultTreeModel((TreeNode) plugIn);
    }

    public DefaultTreeModel GetModel()
    {
        return iModel;
    }

    /** Where the panel of the node shown is. */
    public JPanel GetPanelHolder()
    {
        return iPanelHolder;
    }

    /** Shows the panel of aNode, after Consolidate of the node shown; the error of that, else null. */
    public String Select(CFS_IPlugIn aNode) throws Exception
    {
        if (iShown != null && iShown != aNode)
        {
            String error = iShown.Consolidate();
            if (error != null)
                return error;
        }
        iShown = aNode;
        JPanel panel = aNode.GetConfigPanel();
        if (panel != null)
            aNode.RecallConfigPanel(panel);
        iPanelHolder.removeAll();
        if (panel != null)
            iPanelHolder.add(panel, BorderLayout.CENTER);
        iPanelHolder.revalidate();
        iPanelHolder.repaint();
        return null;
    }

    /** The new child of aNode, shown in the tree; null when the node makes none. */
    public CFS_IPlugIn New(CFS_IPlugIn aNode) throws Exception
    {
        CFS_IPlugIn child = aNode.CreateChild();
        if (child != null)
            iModel.nodesWereInserted((TreeNode) aNode, new int[] { ((TreeNode) aNode).getIndex((TreeNode) child) });
        return child;
    }

    public boolean Rename(CFS_IPlugIn aNode, String aName) throws Exception
    {
        boolean done = aNode.Rename(aName);
        iModel.nodeChanged((TreeNode) aNode);
        return done;
    }

    public boolean Remove(CFS_IPlugIn aNode) throws Exception
    {
        TreeNode parent = ((TreeNode) aNode).getParent();
        boolean done = aNode.RemoveFromParent();
        if (parent != null)
            iModel.nodeStructureChanged(parent);
        if (iShown == aNode && ((TreeNode) aNode).getParent() == null)
        {
            iShown = null;
            iPanelHolder.removeAll();
            iPanelHolder.repaint();
        }
        return done;
    }

    /** Consolidate of the node shown: null when saved, else the error. */
    public String Save() throws Exception
    {
        return (iShown == null) ? null : iShown.Consolidate();
    }

    /** Consolidates the node shown, then frees every node; the error of Consolidate, else null. */
    public String Close() throws Exception
    {
        String error = Save();
        for (Enumeration e = ((DefaultMutableTreeNode) iModel.getRoot()).depthFirstEnumeration(); e.hasMoreElements();)
        {
            Object node = e.nextElement();
            if (node instanceof BG_IFreeable)
                ((BG_IFreeable) node).BGFree();
        }
        return error;
    }

    private static void Report(JFrame aFrame, Exception aExc)
    {
        aExc.printStackTrace();
        JOptionPane.showMessageDialog(aFrame, String.valueOf(aExc.getMessage()), "Error", JOptionPane.ERROR_MESSAGE);
    }

    private void Show(String aTitle)
    {
        JFrame frame = new JFrame(aTitle);
        JTree tree = new JTree(iModel);
        boolean[] reverting = new boolean[1];
        tree.addTreeSelectionListener(ev -> {
            if (reverting[0] || ev.getNewLeadSelectionPath() == null)
                return;
            try
            {
                String error = Select((CFS_IPlugIn) ev.getNewLeadSelectionPath().getLastPathComponent());
                if (error != null)
                {
                    JOptionPane.showMessageDialog(frame, error, "Error", JOptionPane.ERROR_MESSAGE);
                    reverting[0] = true;
                    tree.setSelectionPath(ev.getOldLeadSelectionPath());
                    reverting[0] = false;
                }
            }
            catch (Exception e)
            {
                Report(frame, e);
            }
        });
        JButton add = new JButton("New");
        JButton rename = new JButton("Rename");
        JButton remove = new JButton("Remove");
        JButton save = new JButton("Save");
        add.addActionListener(ev -> {
            TreePath path = tree.getSelectionPath();
            try
            {
                CFS_IPlugIn child = (path == null) ? null : New((CFS_IPlugIn) path.getLastPathComponent());
                if (child != null)
                    tree.setSelectionPath(path.pathByAddingChild(child));
            }
            catch (Exception e)
            {
                Report(frame, e);
            }
        });
        rename.addActionListener(ev -> {
            TreePath path = tree.getSelectionPath();
            String name = (path == null) ? null : JOptionPane.showInputDialog(frame, "New name", path.getLastPathComponent().toString());
            try
            {
                if (name != null && !Rename((CFS_IPlugIn) path.getLastPathComponent(), name))
                    JOptionPane.showMessageDialog(frame, "Not renamed");
            }
            catch (Exception e)
            {
                Report(frame, e);
            }
        });
        remove.addActionListener(ev -> {
            TreePath path = tree.getSelectionPath();
            try
            {
                if (path != null && !Remove((CFS_IPlugIn) path.getLastPathComponent()))
                    JOptionPane.showMessageDialog(frame, "Not removed");
            }
            catch (Exception e)
            {
                Report(frame, e);
            }
        });
        save.addActionListener(ev -> {
            try
            {
                String error = Save();
                if (error != null)
                    JOptionPane.showMessageDialog(frame, error, "Error", JOptionPane.ERROR_MESSAGE);
            }
            catch (Exception e)
            {
                Report(frame, e);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(add);
        buttons.add(rename);
        buttons.add(remove);
        buttons.add(save);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JScrollPane(iPanelHolder));
        split.setDividerLocation(200);
        frame.getContentPane().add(split, BorderLayout.CENTER);
        frame.getContentPane().add(buttons, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent aEvent)
            {
                try
                {
                    String error = Close();
                    if (error != null)
                        System.err.println(error);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                System.exit(0);
            }
        });
        frame.setSize(900, 600);
        frame.setVisible(true);
        // the editor opens on the plug-in's own node
        tree.setSelectionRow(0);
    }

    public static void main(String[] aArgs) throws Exception
    {
        String host = "localhost", plugIn = null;
        for (int i = 0; i + 1 < aArgs.length; i += 2)
            if ("-plugin".equals(aArgs[i]))
                plugIn = aArgs[i + 1];
            else if ("-host".equals(aArgs[i]))
                host = aArgs[i + 1];
        if (plugIn == null)
        {
            System.err.println("usage: ST_TConfigEditor -plugin CLASS [-host HOST]");
            System.exit(2);
        }
        System.setProperty("bg.bgmd", host);
        Loc.SetContextProperties(System.getProperties());
        ST_TConfigEditor editor;
        try
        {
            editor = new ST_TConfigEditor(plugIn);
        }
        catch (Exception e)
        {
            System.err.println("The plug-in does not open: " + e.getMessage());
            System.exit(1);
            return;
        }
        String title = plugIn;
        SwingUtilities.invokeLater(() -> editor.Show(title));
    }
}
