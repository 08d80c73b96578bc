package com.ralletor.bg.core.server.ticket;

/**
 * A value of one simple type.
 */
public class AT_TSimpleType implements AT_ITypeInfo
	{
	/** The simple types; SmartText is a text that may hold template names ("[name]"). */
	public enum Type
		{
		Boolean, Double, Float, Int32, String, SeparationName, LayerName, SmartText
		}
	private Type iType;
	private boolean iSmart;
	public AT_TSimpleType(Type aType)
		{
		iType=aType;
		}
	/** With aSmart the value is kept as the text the user gives, which may hold template names. */
	public AT_TSimpleType(Type aType,boolean aSmart)
		{
		iType=aType;
		iSmart=aSmart;
		}
	public Type getType()
		{
		return iType;
		}
	public boolean isSmart()
		{
		return iSmart;
		}
	/**
	 * The value of the text aText for this type: a Boolean ("true" in any case), a Double, a
	 * Float, an Integer, or the text itself. A text that is no number of the type gives null.
	 */
	public Object convert(String aText)
		{
		try
			{
			switch(iType)
				{
				case Boolean:
					return java.lang.Boolean.valueOf(aText.trim());
				case Double:
					return java.lang.Double.valueOf(aText.trim());
				case Float:
					return java.lang.Float.valueOf(aText.trim());
				case Int32:
					return Integer.valueOf(aText.trim());
				default:
					return aText;
				}
			}
		catch(NumberFormatException e)
			{
			return null;
			}
		}
	public String toString()
		{
		return iType.name();
		}
	}
