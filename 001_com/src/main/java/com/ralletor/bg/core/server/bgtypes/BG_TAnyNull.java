package com.ralletor.bg.core.server.bgtypes;

/**
 * The null marker of the BG streams. There is one instance; reading the marker gives it back,
 * so it can be compared by identity.
 */
public final class BG_TAnyNull
	{
	public static final BG_TAnyNull sInstance=new BG_TAnyNull();
	private BG_TAnyNull()
		{
		}
	public String toString()
		{
		return "BG_TAnyNull";
		}
	}
