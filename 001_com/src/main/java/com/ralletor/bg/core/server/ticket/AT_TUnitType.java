package com.ralletor.bg.core.server.ticket;

/**
 * A number in a unit. A smart value is kept as the text the user gives, which may hold template
 * names ("[name]").
 */
public class AT_TUnitType implements AT_ITypeInfo
	{
	/** The units, each with the short name a value is written with ("12.5 mm"). */
	public enum Unit
		{
		MM("mm"), INCH("in"), PPI("ppi"), RAD("rad"), Fraction("%");
		private final String iShortName;
		Unit(String aShortName)
			{
			iShortName=aShortName;
			}
		public String getShortName()
			{
			return iShortName;
			}
		/** The unit of the short name aName (in any case), null when there is none. */
		public static Unit findByShortName(String aName)
			{
			for(Unit u : values())
				if(u.iShortName.equalsIgnoreCase(aName.trim()))
					return u;
			return null;
			}
		}
	private Unit iUnit;
	private boolean iSmart;
	/** aUnit null: the unit comes with the value. */
	public AT_TUnitType(Unit aUnit)
		{
		iUnit=aUnit;
		}
	public AT_TUnitType(Unit aUnit,boolean aSmart)
		{
		iUnit=aUnit;
		iSmart=aSmart;
		}
	public Unit getUnit()
		{
		return iUnit;
		}
	public void setUnit(Unit aUnit)
		{
		iUnit=aUnit;
		}
	public boolean isSmart()
		{
		return iSmart;
		}
	public void setSmart(boolean aSmart)
		{
		iSmart=aSmart;
		}
	public String toString()
		{
		return "Unit("+(iUnit==null ? "" : iUnit.getShortName())+")"+(iSmart ? "(smart)" : "");
		}
	}
