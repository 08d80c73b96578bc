package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;

/**
 * Hands a launch the files it runs on.
 */
public interface TGFS_IDataInputProvider {
  BG_TFileInfo[] getData();
}
