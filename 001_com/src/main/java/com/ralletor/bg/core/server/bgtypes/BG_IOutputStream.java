package com.ralletor.bg.core.server.bgtypes;

import java.io.IOException;

/**
 * The writing side that a BG_IPackable packs itself to.
 */
public interface BG_IOutputStream
	{
	public void WriteObject(Object aObject) throws IOException;
	/** Starts a value whose type the reader learns from the stream: WriteObject follows, then WriteBG_TAnyPostfix. */
	public void WriteBG_TAnyPrefix(Object aObject) throws IOException;
	public void WriteBG_TAnyPostfix() throws IOException;
	/** Brackets the data of the named super class of a packable. */
	public void InsertClassHeader(String aClassName) throws IOException;
	public void InsertClassTrailer(String aClassName) throws IOException;
	}
