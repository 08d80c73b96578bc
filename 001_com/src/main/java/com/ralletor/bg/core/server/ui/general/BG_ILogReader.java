package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;

/**
 * Reads a log (a text kept by a server or in a file) in blocks of bytes.
 */
public interface BG_ILogReader
	{
	/** The size of the log in bytes. */
	int GetSize() throws Exception;
	/** The bytes from aStart up to, not including, aEnd. */
	BG_TDataBlock GetBlock(int aStart, int aEnd) throws Exception;
	}
