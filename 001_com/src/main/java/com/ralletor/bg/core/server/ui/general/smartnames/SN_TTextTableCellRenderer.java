package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IImager;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a table cell as the text of its formatter; a text with template names has their values
 * as its tool tip.
 */
public class SN_TTextTableCellRenderer extends DefaultTableCellRenderer
	{
	private SN_TModel iModel;
	private BG_IFormatter iFormatter;
	private BG_IImager iImager;
	public SN_TTextTableCellRenderer(SN_TModel aModel,BG_IFormatter aFormatter)
		{
		iModel=aModel;
		iFormatter=aFormatter;
		}
	/** The text comes with the image aImager gives for the cell's value. */
	public SN_TTextTableCellRenderer(SN_TModel aModel,BG_IFormatter aFormatter,BG_IImager aImager)
		{
		this(aModel,aFormatter);
		iImager=aImager;
		}
	protected void setValue(Object aValue)
		{
		String text=iFormatter.getString(aValue);
		setText(text);
		if(iImager!=null)
			setIcon(iImager.getImage(aValue));
		setToolTipText(text.indexOf('[')>=0 ? iModel.GetTName().Resolve(text) : null);
		}
	}
