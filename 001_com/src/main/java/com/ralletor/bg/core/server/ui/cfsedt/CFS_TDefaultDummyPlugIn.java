package com.ralletor.bg.core.server.ui.cfsedt;

import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A plug-in of one node, named by its caption, with no children, no panel and no actions;
 * subclasses give it the panel and what they need more.
 */
public class CFS_TDefaultDummyPlugIn extends DefaultMutableTreeNode implements CFS_IPlugIn, BG_IFreeable
	{
	public CFS_TDefaultDummyPlugIn(String aCaption)
		{
		super(aCaption,false);
		}
	public void BGFree()
		{
		}
	public String Consolidate() throws Exception
		{
		return null;
		}
	public Object CopyTo() throws Exception
		{
		return null;
		}
	public CFS_IPlugIn CreateChild() throws Exception
		{
		return null;
		}
	public JPanel GetConfigPanel()
		{
		return null;
		}
	public String GetLicense()
		{
		return null;
		}
	public boolean PasteFrom(Object aClip) throws Exception
		{
		return false;
		}
	public void RecallConfigPanel(JPanel aConfigPanel)
		{
		}
	public boolean RemoveFromParent() throws Exception
		{
		return false;
		}
	public boolean Rename(String aNewName) throws Exception
		{
		return false;
		}
	}
