package com.dorviza.server.br;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.Observer;

/**
 * Copy helpers on java.nio paths, joined with those of BR_TUtl.
 */
abstract class BR_TUtl2
{
	private BR_TUtl2()
	{
	}

	/**
	 * Copies the folder pSrc with all it holds into the folder pTgt, as pTgt/{name of pSrc}; see
	 * BR_TUtl#CopyFolder for pOverwrite, the observer and the result (the number of files copied).
	 */
	static int CopyFolder(Path pSrc, Path pTgt, boolean pOverwrite, Observer pMsgObserver)
	{
		File lTgt = new File(pTgt.toFile(), pSrc.getFileName().toString());
		BG_TUtils.CreateDirectoryEx(lTgt, pSrc.toFile());
		return BR_TUtl.CopyFolder(pSrc.toFile(), lTgt, pOverwrite, pMsgObserver);
	}
}
