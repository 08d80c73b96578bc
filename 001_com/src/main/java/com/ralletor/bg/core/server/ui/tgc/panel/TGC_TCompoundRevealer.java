package com.ralletor.bg.core.server.ui.tgc.panel;

/**
 * Joins two revealers: with AND it reveals while both reveal, with OR while either does.
 */
public class TGC_TCompoundRevealer extends TGC_TParameterRevealer {
  public enum Operator {
    AND, OR
  }

  private TGC_TParameterRevealer iFirst;
  private TGC_TParameterRevealer iSecond;
  private Operator iOperator;

  /**
   * Reveals while both reveal.
   */
  public TGC_TCompoundRevealer(TGC_TParameterRevealer aFirst, TGC_TParameterRevealer aSecond) {
    this(aFirst, aSecond, Operator.AND);
  }

  public TGC_TCompoundRevealer(TGC_TParameterRevealer aFirst, TGC_TParameterRevealer aSecond, Operator aOperator) {
    super(null, null, null);
    iFirst = aFirst;
    iSecond = aSecond;
    iOperator = aOperator;
  }

  @Override
  public boolean isRevealed() {
    if (iOperator == Operator.AND) {
      return iFirst.isRevealed() && iSecond.isRevealed();
    }
    return iFirst.isRevealed() || iSecond.isRevealed();
  }
}
