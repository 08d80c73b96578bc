package com.ralletor.bg.core.server.ui.cfsedt;

import javax.swing.JPanel;

/**
 * A plug-in of the config editor: a node of the editor's tree (the plug-in is a tree node, its
 * children are nodes too) that edits a part of the config tree in its panel. The editor shows
 * the panel of the selected node (GetConfigPanel, then RecallConfigPanel to fill it), calls
 * Consolidate when the node is left or saved, and offers the node's actions. A plug-in that
 * names a licence (GetLicense) is opened only where that licence is granted.
 */
public interface CFS_IPlugIn
	{
	/** Saves the node's edits; null when all is well, else the text of the error. */
	String Consolidate() throws Exception;
	/** What the node puts on the clipboard; null when it can't be copied. */
	Object CopyTo() throws Exception;
	/** A new child node, added to this node; null when the node has no children to add. */
	CFS_IPlugIn CreateChild() throws Exception;
	JPanel GetConfigPanel();
	/** The licence the plug-in needs; null when it needs none. */
	String GetLicense();
	/** Takes what CopyTo of another node gave; false when it can't. */
	boolean PasteFrom(Object aClip) throws Exception;
	/** Fills the panel of GetConfigPanel with the node's values. */
	void RecallConfigPanel(JPanel aConfigPanel);
	/** Removes the node from its parent (and its values from the config tree); false when it can't. */
	boolean RemoveFromParent() throws Exception;
	/** Renames the node; false when it can't. */
	boolean Rename(String aNewName) throws Exception;
	}
