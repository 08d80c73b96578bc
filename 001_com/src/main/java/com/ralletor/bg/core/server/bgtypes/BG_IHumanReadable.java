package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;

/**
 * An object with its own text form inside the human-readable BG stream.
 */
public interface BG_IHumanReadable
	{
	public void BG_WriteTo(PrintWriter aWriter) throws IOException;
	public void BG_ReadFrom(StreamTokenizer aTokenizer) throws IOException,BG_EHRSyntaxError;
	}
