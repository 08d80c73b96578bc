package com.ralletor.bg.core.server.ui.tgc.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

/**
 * Shows a part of a panel only while the option aKey has the value aValue; see
 * TGC_TParameterManager.
 */
public class TGC_TParameterRevealer {
  private TGF_IOptions iOptions;
  private String iKey;
  private Object iValue;

  public TGC_TParameterRevealer(TGF_IOptions aOptions, String aKey, Object aValue) {
    iOptions = aOptions;
    iKey = aKey;
    iValue = aValue;
  }

  public boolean isRevealed() {
    return iValue.equals(iOptions.getOption(iKey));
  }
}
