package com.ralletor.bg.core.server.ui.general.borders;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * The borders of the client's panels.
 */
public class BG_TBorderFactory
	{
	/** An etched frame with the title, and some room inside. */
	public static Border createTitledBorder(String aTitle)
		{
		return BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),aTitle),
			BorderFactory.createEmptyBorder(2,4,4,4));
		}
	}
