package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * The scroll pane of the client's tables and lists: the view's background fills the pane.
 */
public class BG_TScrollPane extends JScrollPane
	{
	public BG_TScrollPane(Component aView)
		{
		super(aView);
		getViewport().setBackground(aView.getBackground());
		}
	}
