package com.ralletor.bg.core.server.ui.general;

import java.text.Format;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.InternationalFormatter;

/**
 * A text field of a value in a format. Each valid edit becomes the field's value at once; an
 * invalid text goes back to the last value when the field loses the focus.
 */
public class BG_TFormattedTextField extends JFormattedTextField
	{
	public BG_TFormattedTextField(int aColumns,Format aFormat)
		{
		InternationalFormatter formatter=new InternationalFormatter(aFormat);
		formatter.setCommitsOnValidEdit(true);
		setFormatterFactory(new DefaultFormatterFactory(formatter));
		setColumns(aColumns);
		}
	}
