package com.ralletor.bg.core.server.ui.general.predicate;

import javax.swing.Icon;

/**
 * The texts a user may pick for a rule's value: the icon of the button that opens the choice,
 * the message above the texts, the name of the attribute and the texts.
 */
public interface BG_IStringProvider
	{
	Icon getIcon();
	String getMessage();
	String getAttributeName();
	String[] getStrings();
	}
