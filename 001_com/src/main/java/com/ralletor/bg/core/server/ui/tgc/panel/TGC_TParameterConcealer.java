package com.ralletor.bg.core.server.ui.tgc.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

/**
 * Hides a part of a panel while the option aKey has the value aValue.
 */
public class TGC_TParameterConcealer extends TGC_TParameterRevealer {
  public TGC_TParameterConcealer(TGF_IOptions aOptions, String aKey, Object aValue) {
    super(aOptions, aKey, aValue);
  }

  @Override
  public boolean isRevealed() {
    return !super.isRevealed();
  }
}
