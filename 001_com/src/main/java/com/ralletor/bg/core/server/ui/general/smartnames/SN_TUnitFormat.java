package com.ralletor.bg.core.server.ui.general.smartnames;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Hashtable;

/**
 * Shows a number kept in a base unit (mm, ppmm, percent_one, ...) in the unit the user
 * prefers, and reads it back. The minimum and maximum are in the base unit. Units of one kind:
 * mm, cm, inch, pt; ppmm, ppcm, ppi; percent_one (1 is all), percent.
 */
public class SN_TUnitFormat implements Cloneable
	{
	/** The size of each unit in the first unit of its kind. */
	private static final Hashtable<String,Double> sSizes=new Hashtable<String,Double>();
	static
		{
		sSizes.put("mm",1.0);
		sSizes.put("cm",10.0);
		sSizes.put("inch",25.4);
		sSizes.put("pt",25.4/72);
		sSizes.put("ppmm",1.0);
		sSizes.put("ppcm",0.1);
		sSizes.put("ppi",1/25.4);
		sSizes.put("percent_one",1.0);
		sSizes.put("percent",0.01);
		}
	private String iBase;
	private String iDisplay;
	private String iLabel;
	private double iMinimum=Double.NEGATIVE_INFINITY;
	private double iMaximum=Double.POSITIVE_INFINITY;
	/**
	 * Values kept in aBase are shown in aDisplay, whose long name is aLabel.
	 */
	public SN_TUnitFormat(String aBase,String aDisplay,String aLabel)
		{
		iBase=aBase;
		iDisplay=aDisplay;
		iLabel=aLabel;
		}
	public void setMinimumValue(double aMinimum)
		{
		iMinimum=aMinimum;
		}
	public void setMaximumValue(double aMaximum)
		{
		iMaximum=aMaximum;
		}
	public String getLabel()
		{
		return iLabel;
		}
	/** The value aValue (in the base unit) as a text in the display unit, with its short name. */
	public String format(double aValue)
		{
		NumberFormat nf=NumberFormat.getInstance();
		nf.setMaximumFractionDigits(3);
		nf.setGroupingUsed(false);
		return nf.format(aValue*sSizes.get(iBase)/sSizes.get(iDisplay))+" "+Short(iDisplay);
		}
	/**
	 * The text (a number in the display unit, the unit's short name may follow) as a value in
	 * the base unit; not a number, or out of the range, throws.
	 */
	public double parse(String aText) throws ParseException
		{
		String text=aText.trim();
		if(text.endsWith(Short(iDisplay)))
			text=text.substring(0,text.length()-Short(iDisplay).length()).trim();
		ParsePosition pos=new ParsePosition(0);
		Number n=NumberFormat.getInstance().parse(text,pos);
		if(n==null || pos.getIndex()!=text.length())
			throw new ParseException("not a number: "+aText,pos.getIndex());
		double v=n.doubleValue()*sSizes.get(iDisplay)/sSizes.get(iBase);
		if(v<iMinimum || v>iMaximum)
			throw new ParseException("out of range: "+aText,0);
		return v;
		}
	private static String Short(String aUnit)
		{
		return aUnit.startsWith("percent") ? "%" : aUnit;
		}
	public Object clone()
		{
		try
			{
			return super.clone();
			}
		catch(CloneNotSupportedException e)
			{
			throw new InternalError(e);
			}
		}
	}
