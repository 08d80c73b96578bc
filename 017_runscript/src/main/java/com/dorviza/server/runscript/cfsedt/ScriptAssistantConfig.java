/*
 * Shows script-assistant host settings stored on the configuration server as nodes in a config
 * editor tree, with one root node and one child per stored instance. The root loads every instance
 * under BASE_KEY when it is built, and each child keeps its BG_TTree in mData. All nodes share one
 * card panel owned by the root. Selecting a child fills the NodePanel from the server copy
 * (model2Gui), edits mark the node dirty, and Consolidate or Rename copy the fields back
 * (gui2Model) before writing. The Test Connection button asks a RunScriptTaskProxy for the scripts
 * on the entered host and caches them on the node, with that host recorded as verified.
 */
package com.dorviza.server.runscript.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TDecimalRangeFormat;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TMatcher;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextComparator;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.dorviza.server.runscript.task.RunScriptTaskProxy;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.RoundingMode;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node is either the single root (mRoot true, built by the public constructor) or an instance
 * child whose user object is the instance name, which is also the server key suffix. Children
 * never get their own panel; they reach the shared one through their parent.
 */
public class ScriptAssistantConfig extends DefaultMutableTreeNode implements CFS_IPlugIn, BG_IFreeable
{
    /**
     * Each instance lives at this prefix plus its node name, e.g. name Hostname_1 gives
     * /Resources/ScriptAssistants/Hostname_1. The bare prefix is read to list all instances.
     */
    private static final String BASE_KEY = "/Resources/ScriptAssistants/";
    /**
     * Name of the child tree that holds the instance address as a URI string.
     */
    private static final String ADDRESS = "Address";

    static
    {
        // Registers the runscript localization database when the class loads, so the runscript.*
        // keys translated below resolve.
        Loc.addDatabase("runscript");
    }

    /**
     * True only for the node made by the public constructor. Most plug-in operations return early
     * or delegate for it.
     */
    private boolean mRoot;
    /**
     * Set by edits in the host or port field and by CreateChild. Cleared after the panel is shown
     * and after Consolidate.
     */
    private boolean mDirty;
    /**
     * Only the root fills this, lazily in GetConfigPanel. BGFree drops it, so the next call builds
     * a new panel.
     */
    private JPanel mPanel;
    /**
     * Working copy of the instance tree. model2Gui replaces it with the server copy when one
     * exists, and gui2Model writes the field values into it.
     */
    private BG_TTree mData;
    /**
     * Script lists from the last successful connection test, kept as private copies. They are
     * shown only while mVerifiedHost matches the host field.
     */
    private Collection<ScriptWrapper> mScripts;
    private Collection<ScriptWrapper> mCentralScripts;
    /**
     * Host the cached lists were fetched from. The panel shows the cached lists only when the host
     * field text equals it.
     */
    private String mVerifiedHost;

    public ScriptAssistantConfig()
    {
        this("Scripts", true);
        // The delegated constructor clears mRoot, so the flag is set afterwards. Child nodes are
        // then read from the server once, at construction.
        mRoot = true;
        createScriptAssistantNodes();
    }

    private ScriptAssistantConfig(Object userObject, boolean allowsChildren)
    {
        super(userObject, allowsChildren);
        mRoot = false;
        mDirty = false;
        mPanel = null;
        mData = null;
        mScripts = null;
        mCentralScripts = null;
        mVerifiedHost = null;
    }

    public void BGFree()
    {
        // Only the panel reference is dropped; data, dirty state and cached script lists remain.
        mPanel = null;
    }

    @Override
    public String Consolidate() throws Exception
    {
        // The root holds no data of its own, so there is nothing to consolidate.
        if (mRoot)
        {
            return null;
        }

        if (isDirty())
        {
            // Copies the current field values into mData before comparing, so typed edits that
            // were not yet stored take part in the comparison.
            gui2Model();
            String name = (String) getUserObject();
            // fetchInstance yields null when nothing is stored under the name or the read fails,
            // e.g. for a node made by CreateChild and never written.
            BG_TTree oldData = fetchInstance(Finder.getConfigServer(), name);
            boolean dataChanged = CFS_TUtl.IsSimpleSame(mData, oldData) == false;
            if (dataChanged)
            {
                // The dialog result is compared with 1. When it equals 1 and nothing was stored
                // under this name, the node is removed from the tree and nothing is written. Any
                // other result writes mData to the server under the node name.
                int YES = 1;
                int choice = Msg.yesno(GetConfigPanel(), Loc.translate("cfsedt.msg.Confirm_save"));
                if (choice == YES)
                {
                    if (oldData == null)
                    {
                        CFS_TUtl.RemoveNodeAndSignal(this);
                    }
                }
                else
                {
                    saveInstance(Finder.getConfigServer(), name, mData);
                }
            }
        }
        // Reached on every non-root path, also when nothing changed, so the same edits are not
        // checked again.
        setDirty(false);
        return null;
    }

    @Override
    public Object CopyTo() throws Exception
    {
        return null;
    }

    @Override
    public CFS_IPlugIn CreateChild() throws Exception
    {
        if (mRoot == false)
        {
            return null;
        }

        // The name is derived from the child count only, e.g. 2 existing children give Hostname_3.
        int nodes = getChildCount();
        String name = "Hostname_" + (1 + nodes);
        ScriptAssistantConfig newChild = new ScriptAssistantConfig(name, false);
        BG_TTree tt = new BG_TTree();
        // The child starts with an empty tree and marked dirty, so nothing reaches the server
        // until Consolidate writes it.
        newChild.setData(tt);
        newChild.setDirty(true);
        insert(newChild, nodes);
        return newChild;
    }

    @Override
    public JPanel GetConfigPanel()
    {
        JPanel jPanel = null;
        // The root builds one CardLayout panel with a logo card and an instance card.
        // RecallConfigPanel switches between them by the names given here.
        if (mRoot)
        {
            if (mPanel == null)
            {
                JPanel logoPanel = CFS_TUtl.CreatePanelWithCenteredImage("backstage");
                NodePanel nodePanel = new NodePanel();
                mPanel = new JPanel(new CardLayout());
                mPanel.setOpaque(false);
                mPanel.add("rootPanel", logoPanel);
                mPanel.add("instPanel", nodePanel);
            }
            jPanel = mPanel;
        }
        else
        {
            // Children reuse the root's panel, so every instance is edited through the same
            // NodePanel, which setNode points at the current node.
            ScriptAssistantConfig configRoot = (ScriptAssistantConfig) getParent();
            jPanel = configRoot.GetConfigPanel();
        }
        return jPanel;
    }

    @Override
    public String GetLicense()
    {
        return null;
    }

    @Override
    public boolean PasteFrom(Object clip) throws Exception
    {
        return false;
    }

    @Override
    public void RecallConfigPanel(JPanel configPanel)
    {
        // Expects the panel from GetConfigPanel, whose layout is the CardLayout built there.
        CardLayout cl = (CardLayout) configPanel.getLayout();
        if (mRoot)
        {
            cl.show(configPanel, "rootPanel");
        }
        else
        {
            // Loads the server copy into the shared panel before its card is shown.
            model2Gui();
            cl.show(configPanel, "instPanel");
        }
        // Filling the fields in model2Gui fires document events that set the dirty flag. Clearing
        // it here keeps merely showing a node from counting as an edit.
        setDirty(false);
    }

    @Override
    public boolean RemoveFromParent() throws Exception
    {
        if (mRoot)
        {
            return false;
        }

        // The node leaves the tree before the server delete, so it is gone from the tree even when
        // removeInstance reports failure.
        removeFromParent();
        String name = (String) getUserObject();
        return removeInstance(Finder.getConfigServer(), name);
    }

    @Override
    public boolean Rename(String newName) throws Exception
    {
        if (mRoot)
        {
            return false;
        }
        // Empty names are refused because the name becomes part of the server key.
        if (newName.length() <= 0)
        {
            return false;
        }

        String oldName = (String) getUserObject();
        if (oldName.equals(newName))
        {
            return true;
        }

        // If the host field is empty it takes the proposed name, and gui2Model then stores that
        // host into mData before the rename.
        notifyNewNameProposed(newName);
        gui2Model();
        // renameInstance throws when the new name is already taken, and that exception reaches the
        // caller. A false result counts as failure only if the old key still exists; if it is
        // already gone, the rename is treated as done.
        if (renameInstance(Finder.getConfigServer(), oldName, newName, mData) == false
            && fetchInstance(Finder.getConfigServer(), oldName) != null)
        {
            return false;
        }
        setUserObject(newName);
        return true;
    }

    void setData(BG_TTree data)
    {
        mData = data;
    }

    void setDirty(boolean dirty)
    {
        mDirty = dirty;
    }

    boolean isDirty()
    {
        return mDirty;
    }

    /**
     * Stores a copy, so later changes to the caller's collection leave the node unchanged. Null
     * clears the cache.
     */
    void setScripts(Collection<ScriptWrapper> scripts)
    {
        if (scripts != null)
        {
            mScripts = new ArrayList<ScriptWrapper>(scripts);
        }
        else
        {
            mScripts = null;
        }
    }

    /**
     * Callers get a read-only view. Null means no test result is cached.
     */
    Collection<ScriptWrapper> getScripts()
    {
        if (mScripts != null)
        {
            return Collections.unmodifiableCollection(mScripts);
        }
        else
        {
            return null;
        }
    }

    /**
     * Same copying rule as setScripts, applied to the central script list.
     */
    void setCentralScripts(Collection<ScriptWrapper> scripts)
    {
        if (scripts != null)
        {
            mCentralScripts = new ArrayList<ScriptWrapper>(scripts);
        }
        else
        {
            mCentralScripts = null;
        }
    }

    Collection<ScriptWrapper> getCentralScripts()
    {
        if (mCentralScripts != null)
        {
            return Collections.unmodifiableCollection(mCentralScripts);
        }
        else
        {
            return null;
        }
    }

    void setVerifiedHost(String host)
    {
        mVerifiedHost = host;
    }

    String getVerifiedHost()
    {
        return mVerifiedHost;
    }

    private void createScriptAssistantNodes()
    {
        // A failed read is printed and yields null, which leaves the root without children.
        BG_TTree scriptAssistantsTree = fetchInstances(Finder.getConfigServer());
        if (scriptAssistantsTree != null)
        {
            String[] children = scriptAssistantsTree.GetChildrenList();
            for (int i = 0; i < children.length; i++)
            {
                // Each child is added in its own try, so one unreadable entry does not stop the
                // rest. Inserting at the current count keeps the order of the server's child list.
                try
                {
                    BG_TTree tt = scriptAssistantsTree.GetChild(children[i]);
                    ScriptAssistantConfig newChild = new ScriptAssistantConfig(children[i], false);
                    newChild.setData(tt);
                    insert(newChild, getChildCount());
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }
    }

    private void model2Gui()
    {
        String name = (String) getUserObject();
        // When the server has no copy, e.g. for a new unsaved child, the in-memory mData is kept.
        BG_TTree tt = fetchInstance(Finder.getConfigServer(), name);
        if (tt != null)
        {
            mData = tt;
        }

        JPanel nodePanelContainer = GetConfigPanel();
        NodePanel nodePanel = getNodePanel(nodePanelContainer);
        if (nodePanel != null)
        {
            // setNode must come before tree2Gui, because the field updates there fire the document
            // handler, which marks mNode dirty and refreshes the tables from mNode's cache.
            nodePanel.setNode(this);
            nodePanel.tree2Gui(mData);
            // Runs after the fields hold this node's host, so the cached lists appear only if they
            // were fetched for that host.
            nodePanel.updateScripts();
            nodePanel.updateCentralScripts();
        }
    }

    private void gui2Model()
    {
        // A node may have no data yet; a fresh tree gives the field values somewhere to go.
        if (mData == null)
        {
            mData = new BG_TTree();
        }
        NodePanel nodePanel = getNodePanel(GetConfigPanel());
        nodePanel.gui2Tree(mData);
    }

    private void notifyNewNameProposed(String name)
    {
        NodePanel nodePanel = getNodePanel(GetConfigPanel());
        nodePanel.notifyNewNameProposed(name);
    }

    private static BG_TTree fetchInstances(CFS_TProxy proxy)
    {
        BG_TTree instancesTree = null;
        try
        {
            // Reading the bare prefix returns the tree whose children are the stored instances.
            instancesTree = (BG_TTree) proxy.Get(BASE_KEY);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return instancesTree;
    }

    private static BG_TTree fetchInstance(CFS_TProxy proxy, String name)
    {
        BG_TTree instance = null;
        try
        {
            instance = (BG_TTree) proxy.Get(BASE_KEY + name);
        }
        catch (Throwable t)
        {
        }
        return instance;
    }

    private static boolean saveInstance(CFS_TProxy proxy, String name, BG_TTree data)
    {
        boolean success = false;
        try
        {
            // Returns true only if SetAt returned without throwing.
            proxy.SetAt(BASE_KEY + name, data);
            success = true;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return success;
    }

    private static boolean renameInstance(CFS_TProxy proxy, String oldName, String newName, BG_TTree data)
        throws Exception
    {
        // Checking the target first means an instance already stored under the new name is not
        // overwritten. The exception carries a translated message that names it.
        if (fetchInstance(proxy, newName) != null)
        {
            throw new Exception(Loc.translate("cfsedt.message.NAMEINUSE", newName));
        }

        boolean loaded = true;
        try
        {
            // The old key is deleted before the new one is written. If the delete fails, nothing
            // is written and false is returned.
            proxy.Delete(BASE_KEY + oldName);
        }
        catch (Throwable t)
        {
            loaded = false;
            t.printStackTrace();
        }

        if (loaded)
        {
            // The key is built from newName. BranchAt runs before SetAt writes the data there, and
            // failures of either call are thrown to the caller.
            String oldKeyName = BASE_KEY + newName;
            proxy.BranchAt(oldKeyName);
            proxy.SetAt(oldKeyName, data);
        }
        return loaded;
    }

    private static boolean removeInstance(CFS_TProxy proxy, String name)
    {
        // Starts as true, so a delete that throws CFS_EValueNotSet (nothing was stored) still
        // counts as removed. Any other failure gives false.
        boolean removed = true;
        try
        {
            proxy.Delete(BASE_KEY + name);
        }
        catch (BG_EException e)
        {
            // The value was not set. Thus, it was removed already.
            if ("CFS_EValueNotSet".equals(e.GetSubClassName()) == false)
            {
                removed = false;
                e.printStackTrace();
            }
        }
        catch (Throwable ex)
        {
            removed = false;
            ex.printStackTrace();
        }
        return removed;
    }

    private static NodePanel getNodePanel(JPanel nodePanelContainer)
    {
        // Returns the first NodePanel among the container's direct children, or null if there is
        // none. On the root panel that is the instance card.
        Component[] components = nodePanelContainer.getComponents();
        for (Component component : components)
        {
            if (component instanceof NodePanel)
            {
                return (NodePanel) component;
            }
        }
        return null;
    }

    /**
     * Form shared by all instance nodes: host and port fields, a Test Connection button and two
     * read-only tables, one for scripts on the entered host and one for the central list. mNode
     * decides which node receives edits and cached results.
     */
    private static class NodePanel extends JPanel
    {
        private ScriptAssistantConfig mNode;
        private JTextField mHostField;
        private BG_TFormattedTextField mPortField;
        private BG_TListTable mScriptTable;
        private BG_TListTable mCentralScriptTable;
        private JLabel mScriptTableCaption;
        private JLabel mScriptTableInfo;
        private JLabel mCentralScriptTableInfo;
        private ScriptTableModel mScriptTableModel;
        private ScriptTableModel mCentralScriptTableModel;

        public NodePanel()
        {
            super(new GridBagLayout());
            setOpaque(false);
            mNode = null;
            build();

            // Listeners are attached after build so the fields exist. Every text change in either
            // field then reaches DocumentHandler.
            DocumentHandler df = new DocumentHandler();
            mHostField.getDocument().addDocumentListener(df);
            mPortField.getDocument().addDocumentListener(df);
        }

        void tree2Gui(BG_TTree tree)
        {
            String host = "";
            // Shown when the tree has no address entry or it cannot be read. A stored URI without
            // a port makes getPort return -1.
            int port = 1983;
            URI address = null;
            try
            {
                BG_TTree addrTree = tree.GetChild(ADDRESS, 47);
                if (addrTree != null)
                {
                    address = new URI((String) addrTree.GetData());
                    host = address.getHost();
                    port = address.getPort();
                }
            }
            catch (Throwable t)
            {
                // Any parse failure is printed and the defaults are shown instead.
                t.printStackTrace();
            }

            mHostField.setText(host);
            mPortField.setValue(port);
        }

        void gui2Tree(BG_TTree tree)
        {
            String host = mHostField.getText();
            // The port field's formatter accepts only integers of at least 1.
            int port = ((Number) mPortField.getValue()).intValue();
            String address = null;
            try
            {
                address = new URI("aescript", null, host, port, null, null, null).toString();
                BG_TTree addrTree = tree.GetChild(ADDRESS, 47);
                if (addrTree == null)
                {
                    tree.Add(ADDRESS, new BG_TTree(address));
                }
                else
                {
                    addrTree.SetData(address);
                }
            }
            catch (Throwable t)
            {
                // A host that cannot form a valid URI is printed, and the tree keeps its previous
                // address.
                t.printStackTrace();
            }
        }

        void setNode(ScriptAssistantConfig node)
        {
            mNode = node;
        }

        /**
         * Shows the node's cached scripts only when a test has run and its host equals the current
         * host field text. Otherwise the table is emptied and the user is asked to test the
         * connection, so editing the host hides results fetched for another host.
         */
        void updateScripts()
        {
            Collection<ScriptWrapper> scripts = mNode.getScripts();
            if ((scripts != null) && (mNode.getVerifiedHost() != null)
                && (mNode.getVerifiedHost().equals(mHostField.getText())))
            {
                mScriptTableModel.setScripts(scripts);
                mScriptTableCaption.setText(Loc.translate("runscript.label.AVAILABLE_SCRIPTS_ON",
                                                          mNode.getVerifiedHost()));
                if (scripts.isEmpty())
                {
                    mScriptTableInfo.setText(Loc.translate("runscript.info.NO_SCRIPTS_AVAILABLE"));
                }
                else
                {
                    mScriptTableInfo.setText("");
                }
            }
            else
            {
                mScriptTableModel.clear();
                mScriptTableCaption.setText(Loc.translate("runscript.label.AVAILABLE_SCRIPTS"));
                mScriptTableInfo.setText(Loc.translate("runscript.info.CLICK_TEST_CONNECTION"));
            }
        }

        /**
         * Same rule as updateScripts, applied to the central list, whose caption is fixed.
         */
        void updateCentralScripts()
        {
            Collection<ScriptWrapper> scripts = mNode.getCentralScripts();
            if ((scripts != null) && (mNode.getVerifiedHost() != null)
                && (mNode.getVerifiedHost().equals(mHostField.getText())))
            {
                mCentralScriptTableModel.setScripts(scripts);
                if (scripts.isEmpty())
                {
                    mCentralScriptTableInfo.setText(Loc.translate("runscript.info.NO_SCRIPTS_AVAILABLE"));
                }
                else
                {
                    mCentralScriptTableInfo.setText("");
                }
            }
            else
            {
                mCentralScriptTableModel.clear();
                mCentralScriptTableInfo.setText(Loc.translate("runscript.info.CLICK_TEST_CONNECTION"));
            }
        }

        private void build()
        {
            mHostField = new JTextField(30);
            BG_TDecimalRangeFormat portFormat = new BG_TDecimalRangeFormat();
            // Rounding down, integer-only parsing and a minimum of 1 keep the port a positive
            // whole number.
            portFormat.setRoundingMode(RoundingMode.DOWN);
            portFormat.setMinimumValue(1);
            portFormat.setParseIntegerOnly(true);
            mPortField = new BG_TFormattedTextField(5, portFormat);
            mHostField.setMinimumSize(mHostField.getPreferredSize());
            mPortField.setMinimumSize(mPortField.getPreferredSize());

            mScriptTableModel = new ScriptTableModel();
            mScriptTable = new BG_TListTable(mScriptTableModel);
            // Each row holds a whole ScriptWrapper. The formatters below pick the type or the name
            // out of it for rendering, sorting and matching.
            mScriptTable.setColumnCount(2);
            mScriptTable.selectColumnHeader(0);
            mScriptTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            mScriptTable.setColumnName(0, Loc.translate("runscript.column.TYPE"));
            mScriptTable.setColumnName(1, Loc.translate("runscript.column.NAME"));

            BG_IFormatter typeFormatter = new BG_IFormatter()
            {
                @Override
                public String getString(Object value)
                {
                    if (value instanceof ScriptWrapper)
                    {
                        // Type names are translated as runscript.<type>, so each script type needs
                        // a localization key under that prefix.
                        return Loc.translate("runscript." + ((ScriptWrapper) value).getType());
                    }
                    else
                    {
                        return "";
                    }
                }
            };
            BG_IFormatter nameFormatter = new BG_IFormatter()
            {
                @Override
                public String getString(Object value)
                {
                    if (value instanceof ScriptWrapper)
                    {
                        return ((ScriptWrapper) value).getName();
                    }
                    else
                    {
                        return "";
                    }
                }
            };

            mScriptTable.getColumnModel()
                        .getColumn(0)
                        .setCellRenderer(new BG_TTextTableRenderer(typeFormatter));
            mScriptTable.getColumnModel()
                        .getColumn(1)
                        .setCellRenderer(new BG_TTextTableRenderer(nameFormatter));
            mScriptTable.setComparator(0, new BG_TTextComparator(typeFormatter));
            mScriptTable.setComparator(1, new BG_TTextComparator(nameFormatter));
            mScriptTable.setMatcher(0, new BG_TMatcher(typeFormatter));
            mScriptTable.setMatcher(1, new BG_TMatcher(nameFormatter));

            mCentralScriptTableModel = new ScriptTableModel();
            mCentralScriptTable = new BG_TListTable(mCentralScriptTableModel);
            mCentralScriptTable.setColumnCount(2);
            mCentralScriptTable.selectColumnHeader(0);
            mCentralScriptTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            mCentralScriptTable.setColumnName(0, Loc.translate("runscript.column.TYPE"));
            mCentralScriptTable.setColumnName(1, Loc.translate("runscript.column.NAME"));
            mCentralScriptTable.getColumnModel()
                               .getColumn(0)
                               .setCellRenderer(new BG_TTextTableRenderer(typeFormatter));
            mCentralScriptTable.getColumnModel()
                               .getColumn(1)
                               .setCellRenderer(new BG_TTextTableRenderer(nameFormatter));
            mCentralScriptTable.setComparator(0, new BG_TTextComparator(typeFormatter));
            mCentralScriptTable.setComparator(1, new BG_TTextComparator(nameFormatter));
            mCentralScriptTable.setMatcher(0, new BG_TMatcher(typeFormatter));
            mCentralScriptTable.setMatcher(1, new BG_TMatcher(nameFormatter));

            BG_TScrollPane scriptTableScrollPane = new BG_TScrollPane(mScriptTable);
            BG_TScrollPane centralScriptTableScrollPane = new BG_TScrollPane(mCentralScriptTable);
            mScriptTableCaption = new JLabel(Loc.translate("runscript.label.AVAILABLE_SCRIPTS"));
            mScriptTableInfo = new JLabel(Loc.translate("runscript.info.CLICK_TEST_CONNECTION"));
            // LabelBorder paints the info label over the table, so messages appear inside the
            // table area. The table's own border is kept as the inner part of the compound border.
            mScriptTable.setBorder(new CompoundBorder(new LabelBorder(mScriptTable, mScriptTableInfo),
                                                      mScriptTable.getBorder()));
            mCentralScriptTableInfo = new JLabel(Loc.translate("runscript.info.CLICK_TEST_CONNECTION"));
            mCentralScriptTable.setBorder(new CompoundBorder(new LabelBorder(mCentralScriptTable,
                                                                             mCentralScriptTableInfo),
                                                             mCentralScriptTable.getBorder()));

            // labelConstraints place captions right-aligned before their field.
            // endOfLineConstraints end a grid row, so host, port and button each get their own
            // row.
            GridBagConstraints labelConstraints = new GridBagConstraints();
            labelConstraints.anchor = GridBagConstraints.LINE_END;
            labelConstraints.insets.bottom = 5;
            labelConstraints.insets.right = 3;

            GridBagConstraints endOfLineConstraints = new GridBagConstraints();
            endOfLineConstraints.anchor = GridBagConstraints.LINE_START;
            endOfLineConstraints.gridwidth = GridBagConstraints.REMAINDER;
            endOfLineConstraints.insets.bottom = labelConstraints.insets.bottom;

            GridBagConstraints singleRowConstraints = new GridBagConstraints();
            singleRowConstraints.gridwidth = GridBagConstraints.REMAINDER;

            GridBagConstraints stretchingConstraints = new GridBagConstraints();
            stretchingConstraints.gridwidth = GridBagConstraints.REMAINDER;
            stretchingConstraints.weightx = 1.0;
            stretchingConstraints.weighty = 1.0;
            stretchingConstraints.fill = GridBagConstraints.BOTH;

            JPanel hostPortPanel = new JPanel();
            hostPortPanel.setLayout(new GridBagLayout());
            hostPortPanel.setOpaque(false);
            hostPortPanel.add(new JLabel(Loc.translate("runscript.label.HOST")), labelConstraints);
            hostPortPanel.add(mHostField, endOfLineConstraints);
            hostPortPanel.add(new JLabel(Loc.translate("runscript.label.PORT")), labelConstraints);
            hostPortPanel.add(mPortField, endOfLineConstraints);
            // Cloned so the button shares the row-ending rule but aligns to the trailing edge.
            GridBagConstraints buttonConstraints = (GridBagConstraints) endOfLineConstraints.clone();
            buttonConstraints.anchor = GridBagConstraints.LINE_END;
            hostPortPanel.add(new JButton(new TestConnectionAction()), buttonConstraints);

            add(hostPortPanel, singleRowConstraints);
            add(Box.createRigidArea(new Dimension(10, 10)), endOfLineConstraints);
            GridBagConstraints scriptTableCaptionConstraints = new GridBagConstraints();
            scriptTableCaptionConstraints.anchor = GridBagConstraints.LAST_LINE_START;
            scriptTableCaptionConstraints.insets.bottom = 3;
            scriptTableCaptionConstraints.gridwidth = GridBagConstraints.REMAINDER;
            add(mScriptTableCaption, scriptTableCaptionConstraints);
            // Both tables stretch with equal weight and share any extra space.
            add(scriptTableScrollPane, stretchingConstraints);
            add(Box.createRigidArea(new Dimension(10, 10)), endOfLineConstraints);
            add(new JLabel(Loc.translate("runscript.label.AVAILABLE_SCRIPTS_ON_AE")),
                scriptTableCaptionConstraints);
            add(centralScriptTableScrollPane, stretchingConstraints);
        }

        private void notifyNewNameProposed(String proposedName)
        {
            // Only an empty host is filled, so a host the user typed is kept across renames.
            if (mHostField.getText().length() <= 0)
            {
                mHostField.setText(proposedName);
            }
        }

        private class DocumentHandler implements DocumentListener
        {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
                update();
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
                update();
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
                update();
            }

            /**
             * Any edit marks the node dirty and checks the host against the verified one again,
             * hiding stale script lists as soon as the host changes. It relies on setNode having
             * been called.
             */
            private void update()
            {
                mNode.setDirty(true);
                updateScripts();
                updateCentralScripts();
            }
        }

        /**
         * Runs the query inside actionPerformed with the global busy indicator on. The finally
         * block cancels the proxy connection, if one was created, and turns the indicator off.
         */
        private class TestConnectionAction extends AbstractAction
        {
            public TestConnectionAction()
            {
                putValue(NAME, Loc.translate("runscript.button.TEST_CONNECTION"));
            }

            @Override
            public void actionPerformed(ActionEvent e)
            {
                String host = mHostField.getText();
                int port = ((Number) mPortField.getValue()).intValue();
                RunScriptTaskProxy proxy = null;
                try
                {
                    BGUtilities.setGlobalBusyOn(NodePanel.this);
                    // The proxy is created for Finder.getHost(), while the host and port typed in
                    // the form are passed to getInfo.
                    proxy = new RunScriptTaskProxy(Finder.getHost());

                    try
                    {
                        Hashtable info = proxy.getInfo(host, port);
                        // The reply maps ScriptTypes to a vector of type names, and each file
                        // entry to a map from type to file names. Both tables are filled type by
                        // type from these.
                        Vector supportedScripts = (Vector) info.get("ScriptTypes");
                        Hashtable remoteFiles = (Hashtable) info.get("RemoteScriptFiles");
                        mScriptTableModel.update(supportedScripts, remoteFiles);
                        Hashtable centralFiles = (Hashtable) info.get("CentralScriptFiles");
                        mCentralScriptTableModel.update(supportedScripts, centralFiles);
                        // The node keeps copies of both lists and the tested host, so later
                        // updateScripts calls can show them again while the host field is
                        // unchanged.
                        mNode.setScripts(mScriptTableModel.mScripts);
                        mNode.setCentralScripts(mCentralScriptTableModel.mScripts);
                        mNode.setVerifiedHost(host);
                        mScriptTableCaption.setText(Loc.translate("runscript.label.AVAILABLE_SCRIPTS_ON",
                                                                  host));
                        if (mScriptTableModel.mScripts.isEmpty())
                        {
                            mScriptTableInfo.setText(Loc.translate("runscript.info.NO_SCRIPTS_AVAILABLE"));
                        }
                        else
                        {
                            mScriptTableInfo.setText("");
                        }
                        if (mCentralScriptTableModel.mScripts.isEmpty())
                        {
                            mCentralScriptTableInfo.setText(Loc.translate("runscript.info.NO_SCRIPTS_AVAILABLE"));
                        }
                        else
                        {
                            mCentralScriptTableInfo.setText("");
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        // A failed query shows an error naming host and port. The node cache and
                        // verified host are set only after both tables were filled.
                        Msg.error(NodePanel.this,
                                  Loc.translate("runscript.error.CONNECTION_FAILED", host, String.valueOf(port)),
                                  ex);
                    }
                }
                catch (Exception ex)
                {
                    // Errors outside the query, such as creating the proxy, are only printed.
                    ex.printStackTrace();
                }
                finally
                {
                    if (proxy != null)
                    {
                        proxy.cancelConnection();
                    }
                    BGUtilities.setGlobalBusyOff(NodePanel.this);
                }
            }
        }

        /**
         * Border with zero insets that paints a label over the top half of the component, e.g. a
         * table 200 pixels high gets the label centered in its upper 100 pixels. A text listener
         * repaints the component, so a new message shows at once.
         */
        private static class LabelBorder implements Border
        {
            private Component mComponent;
            private JLabel mLabel;

            public LabelBorder(Component component, JLabel label)
            {
                mComponent = component;
                mLabel = label;
                mLabel.setHorizontalAlignment(SwingConstants.CENTER);
                mLabel.setVerticalAlignment(SwingConstants.CENTER);
                mLabel.addPropertyChangeListener("text", new PropertyChangeListener()
                {
                    @Override
                    public void propertyChange(PropertyChangeEvent evt)
                    {
                        mComponent.repaint();
                    }
                });
            }

            @Override
            public Insets getBorderInsets(Component c)
            {
                return new Insets(0, 0, 0, 0);
            }

            @Override
            public boolean isBorderOpaque()
            {
                return false;
            }

            @Override
            public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height)
            {
                // The label is positioned and painted directly here without being added to a
                // container.
                mLabel.setBounds(x, y, width, height / 2);
                mLabel.paint(graphics);
            }
        }
    }

    private static class ScriptTableModel extends AbstractTableModel
    {
        /**
         * Rows are ScriptWrapper entries. update and clear empty this list in place, while
         * setScripts swaps in a new copy.
         */
        private ArrayList<ScriptWrapper> mScripts = new ArrayList<ScriptWrapper>();

        public int getRowCount()
        {
            return mScripts.size();
        }

        public int getColumnCount()
        {
            return 1;
        }

        /**
         * Returns the whole wrapper for any column; the table's renderers pick the field each
         * column shows.
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            return mScripts.get(rowIndex);
        }

        /**
         * Rebuilds the rows from a list of types and a map from type to file names, e.g. types [A,
         * B] with A→[x, y] and B→[z] give rows (x, A), (y, A), (z, B). Each listed type must have
         * a vector in the map.
         */
        void update(Vector<?> scriptTypes, Hashtable<?, ?> remoteFiles)
        {
            mScripts.clear();
            for (String scriptType : (Vector<String>) scriptTypes)
            {
                Iterator i = ((Vector) remoteFiles.get(scriptType)).iterator();
                while (i.hasNext())
                {
                    mScripts.add(new ScriptWrapper((String) i.next(), scriptType));
                }
            }
            // The table redraws its rows only after this notification.
            fireTableDataChanged();
        }

        void clear()
        {
            mScripts.clear();
            fireTableDataChanged();
        }

        void setScripts(Collection<ScriptWrapper> scripts)
        {
            mScripts = new ArrayList<ScriptWrapper>(scripts);
            fireTableDataChanged();
        }
    }

    /**
     * Immutable pair of a script file name and its type, used as the row value in both tables.
     */
    private static final class ScriptWrapper
    {
        private final String mName;
        private final String mType;

        public ScriptWrapper(String name, String type)
        {
            mName = name;
            mType = type;
        }

        public String getName()
        {
            return mName;
        }

        public String getType()
        {
            return mType;
        }
    }
}
