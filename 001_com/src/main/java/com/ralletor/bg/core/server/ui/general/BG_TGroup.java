package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;

import javax.swing.JPanel;

/**
 * A group of controls in a panel, framed and titled with the text of a key.
 */
public class BG_TGroup extends JPanel
	{
	public BG_TGroup(String aKey)
		{
		setOpaque(false);
		setBorder(BG_TBorderFactory.createTitledBorder(Loc.translate(aKey)));
		}
	}
