package com.ralletor.bg.core.server.ui.tgc.panel;

/**
 * Hides a part while the two revealers, joined by the operator, reveal; shows it otherwise.
 */
public class TGC_TCompoundConcealer extends TGC_TCompoundRevealer {
  public TGC_TCompoundConcealer(TGC_TParameterRevealer aFirst, TGC_TParameterRevealer aSecond, TGC_TCompoundRevealer.Operator aOperator) {
    super(aFirst, aSecond, aOperator);
  }

  @Override
  public boolean isRevealed() {
    return !super.isRevealed();
  }
}
