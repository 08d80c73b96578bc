/*
 * Locks a part while an option equals a given value, compared by equals on each isLocked call.
 */
package com.ralletor.bg.core.server.ui.tgc.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

/**
 * Locks while the option aKey has the value aValue.
 */
public class TGC_TParameterLocker implements TGC_ILocker {
  private TGF_IOptions iOptions;
  private String iKey;
  private Object iValue;

  public TGC_TParameterLocker(TGF_IOptions aOptions, String aKey, Object aValue) {
    iOptions = aOptions;
    iKey = aKey;
    iValue = aValue;
  }

  public boolean isLocked() {
    // aValue must not be null; an absent option (null) never locks.
    return iValue.equals(iOptions.getOption(iKey));
  }
}
