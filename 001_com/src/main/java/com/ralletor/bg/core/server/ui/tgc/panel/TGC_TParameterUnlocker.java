package com.ralletor.bg.core.server.ui.tgc.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

/**
 * Locks unless the option aKey has the value aValue.
 */
public class TGC_TParameterUnlocker extends TGC_TParameterLocker {
  public TGC_TParameterUnlocker(TGF_IOptions aOptions, String aKey, Object aValue) {
    super(aOptions, aKey, aValue);
  }

  @Override
  public boolean isLocked() {
    return !super.isLocked();
  }
}
