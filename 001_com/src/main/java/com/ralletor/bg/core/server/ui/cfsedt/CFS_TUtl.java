package com.ralletor.bg.core.server.ui.cfsedt;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Helpers of the config editor's plug-ins.
 */
public class CFS_TUtl
	{
	/** Whether the two trees hold the same values under the same names; null is the same only as null. */
	public static boolean IsSimpleSame(BG_TTree aTree1,BG_TTree aTree2)
		{
		return (aTree1==null) ? aTree2==null : aTree1.equals(aTree2);
		}
	/**
	 * Removes the node from its parent and tells the editor's tree that shows it, so that the tree
	 * no longer shows it.
	 */
	public static void RemoveNodeAndSignal(DefaultMutableTreeNode aNode)
		{
		for(Window w:Window.getWindows())
			{
			JTree tree=TreeOf(w,aNode.getRoot());
			if(tree!=null)
				{
				((DefaultTreeModel)tree.getModel()).removeNodeFromParent(aNode);
				return;
				}
			}
		aNode.removeFromParent();
		}
	private static JTree TreeOf(Component aComponent,Object aRoot)
		{
		if(aComponent instanceof JTree && ((JTree)aComponent).getModel() instanceof DefaultTreeModel && ((JTree)aComponent).getModel().getRoot()==aRoot)
			return (JTree)aComponent;
		if(aComponent instanceof Container)
			for(Component c:((Container)aComponent).getComponents())
				{
				JTree tree=TreeOf(c,aRoot);
				if(tree!=null)
					return tree;
				}
		return null;
		}
	/** A panel that shows the client's image of that name in its middle. */
	public static JPanel CreatePanelWithCenteredImage(String aImage)
		{
		JPanel panel=new JPanel(new BorderLayout());
		panel.setOpaque(false);
		panel.add(new JLabel(new BG_TImageIcon(aImage),SwingConstants.CENTER),BorderLayout.CENTER);
		return panel;
		}
	}
