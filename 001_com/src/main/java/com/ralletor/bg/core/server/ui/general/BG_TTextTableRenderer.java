package com.ralletor.bg.core.server.ui.general;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders a table cell as the text its formatter gives for the cell's value.
 */
public class BG_TTextTableRenderer extends DefaultTableCellRenderer
	{
	private BG_IFormatter iFormatter;
	public BG_TTextTableRenderer(BG_IFormatter aFormatter)
		{
		iFormatter=aFormatter;
		}
	protected void setValue(Object aValue)
		{
		setText(iFormatter.getString(aValue));
		}
	}
