package com.ralletor.bg.core.server.ui.general;

import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A text of information in a panel: read only, wrapped at words, in the panel's colours and
 * label font.
 */
public class BG_TInfoTextArea extends JTextArea
	{
	public BG_TInfoTextArea(String aText)
		{
		super(aText);
		setEditable(false);
		setFocusable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setOpaque(false);
		setFont(UIManager.getFont("Label.font"));
		}
	}
