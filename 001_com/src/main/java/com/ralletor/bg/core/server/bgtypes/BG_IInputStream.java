package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;

/**
 * The reading side that a BG_IPackable unpacks itself from.
 */
public interface BG_IInputStream
	{
	public Object ReadObject() throws IOException;
	public void ExtractClassHeader(String aClassName) throws IOException;
	public void ExtractClassTrailer(String aClassName) throws IOException;
	}
