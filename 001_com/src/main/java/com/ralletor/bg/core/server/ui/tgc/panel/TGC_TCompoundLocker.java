package com.ralletor.bg.core.server.ui.tgc.panel;

/**
 * Joins two lockers: with OR it locks while either locks.
 */
public class TGC_TCompoundLocker implements TGC_ILocker {
  public enum Operator {
    OR
  }

  private TGC_ILocker iFirst;
  private TGC_ILocker iSecond;

  public TGC_TCompoundLocker(TGC_ILocker aFirst, TGC_ILocker aSecond, Operator aOperator) {
    iFirst = aFirst;
    iSecond = aSecond;
  }

  public boolean isLocked() {
    return iFirst.isLocked() || iSecond.isLocked();
  }
}
