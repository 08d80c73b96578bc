package com.ralletor.bg.core.server.ui.general;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field of a number in a range. A text that is a number of the range (all of it) becomes
 * the value, and the change listeners hear of it; values set by the program are not told. When
 * the field loses the focus it shows its value again, so a text that is no such number is undone.
 */
public class BG_TNumericTextField extends JTextField
	{
	private DecimalFormat iFormat=new DecimalFormat();
	private boolean iIntegerOnly;
	private boolean iAllowEmpty=true;
	private Double iMin;
	private Double iMax;
	private Number iValue;
	private boolean iSetting;
	private Vector<ChangeListener> iListeners=new Vector<ChangeListener>();
	public BG_TNumericTextField(int aColumns)
		{
		super(aColumns);
		getDocument().addDocumentListener(new DocumentListener()
			{
			public void insertUpdate(DocumentEvent aEvent)
				{
				Edited();
				}
			public void removeUpdate(DocumentEvent aEvent)
				{
				Edited();
				}
			public void changedUpdate(DocumentEvent aEvent)
				{
				}
			});
		addFocusListener(new FocusAdapter()
			{
			public void focusLost(FocusEvent aEvent)
				{
				Show();
				}
			});
		}
	private Number Parse(String aText)
		{
		ParsePosition pos=new ParsePosition(0);
		Number n=iFormat.parse(aText,pos);
		if(n==null || pos.getIndex()!=aText.length())
			return null;
		if((iMin!=null && n.doubleValue()<iMin.doubleValue()) || (iMax!=null && n.doubleValue()>iMax.doubleValue()))
			return null;
		return n;
		}
	private void Edited()
		{
		String text=getText().trim();
		Number n=Parse(text);
		if(n==null && !(iAllowEmpty && text.length()==0))
			return;
		iValue=n;
		if(iSetting)
			return;
		ChangeEvent event=new ChangeEvent(this);
		for(ChangeListener l:new Vector<ChangeListener>(iListeners))
			l.stateChanged(event);
		}
	private void Show()
		{
		iSetting=true;
		try
			{
			setText(iValue==null ? "" : iFormat.format(iValue));
			}
		finally
			{
			iSetting=false;
			}
		}
	public void SetParseIntegerOnly(boolean aIntegerOnly)
		{
		iIntegerOnly=aIntegerOnly;
		iFormat.setParseIntegerOnly(aIntegerOnly);
		}
	public void setAllowEmpty(boolean aAllowEmpty)
		{
		iAllowEmpty=aAllowEmpty;
		}
	public void setMin(int aMin)
		{
		iMin=Double.valueOf(aMin);
		}
	public void setMax(int aMax)
		{
		iMax=Double.valueOf(aMax);
		}
	public void setFormat(DecimalFormat aFormat)
		{
		iFormat=aFormat;
		iFormat.setParseIntegerOnly(iIntegerOnly);
		Show();
		}
	public void setValue(Number aValue)
		{
		iValue=aValue;
		Show();
		}
	/** The last number of the range the field held; null while empty. */
	public Number getValue()
		{
		return iValue;
		}
	public void addChangeListener(ChangeListener aListener)
		{
		iListeners.addElement(aListener);
		}
	}
