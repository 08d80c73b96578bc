package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a table cell as the text of its formatter; a text with template names has their values
 * as its tool tip.
 */
public class SN_TTextTableCellRenderer extends DefaultTableCellRenderer
	{
	private SN_TModel iModel;
	private BG_IFormatter iFormatter;
	public SN_TTextTableCellRenderer(SN_TModel aModel,BG_IFormatter aFormatter)
		{
		iModel=aModel;
		iFormatter=aFormatter;
		}
	protected void setValue(Object aValue)
		{
		String text=iFormatter.getString(aValue);
		setText(text);
		setToolTipText(text.indexOf('[')>=0 ? iModel.GetTName().Resolve(text) : null);
		}
	}
