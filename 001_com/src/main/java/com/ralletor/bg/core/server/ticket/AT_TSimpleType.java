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
	public AT_TSimpleType(Type aType)
		{
		iType=aType;
		}
	public String toString()
		{
		return iType.name();
		}
	}
