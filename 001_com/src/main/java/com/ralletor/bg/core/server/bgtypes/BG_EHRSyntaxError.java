package com.ralletor.bg.core.server.bgtypes;

/**
 * A syntax error in the human-readable BG stream.
 */
public class BG_EHRSyntaxError extends Exception
	{
	public BG_EHRSyntaxError(String aMsg)
		{
		super(aMsg);
		}
	}
