package com.ralletor.bg.core.server.ticket;

/**
 * The type of the value of a public parameter, which the launching user is asked for.
 */
public interface AT_ITypeInfo
	{
	}
