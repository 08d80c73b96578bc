/*
 * Combines several predicates under one operator and serializes them, storing the operator by its
 * enum name and the predicates as one array.
 */
package com.dorviza.core.predicate;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;

import java.io.IOException;
import java.util.Arrays;

/**
 * Joins predicates with an operator.
 */
public class BG_TCompoundPredicate implements BG_IPredicate {
  public enum Operator {
    AND
  }

  private Operator iOperator;
  private BG_IPredicate[] iPredicates;

  public BG_TCompoundPredicate() {
  }

  public BG_TCompoundPredicate(Operator aOperator, BG_IPredicate[] aPredicates) {
    iOperator = aOperator;
    iPredicates = aPredicates;
  }

  public Operator getOperator() {
    return iOperator;
  }

  public BG_IPredicate[] getPredicates() {
    return iPredicates;
  }

  /**
   * Both the operator and the array must be set before packing, since name() is called on
   * iOperator.
   */
  public void BG_Pack(BG_IOutputStream aStream) throws IOException {
    aStream.WriteObject(iOperator.name());
    aStream.WriteObject(iPredicates);
  }

  /**
   * An unknown operator name makes valueOf throw, and the array read back is taken as Object[], so
   * each element is cast to BG_IPredicate one by one.
   */
  public void BG_UnPack(BG_IInputStream aStream) throws IOException {
    iOperator = Operator.valueOf((String) aStream.ReadObject());
    Object[] predicates = (Object[]) aStream.ReadObject();
    iPredicates = new BG_IPredicate[predicates.length];
    for (int i = 0; i < predicates.length; i++) {
      iPredicates[i] = (BG_IPredicate) predicates[i];
    }
  }

  /**
   * With AND and two predicates this gives "AND[p1, p2]".
   */
  public String toString() {
    return iOperator + Arrays.toString(iPredicates);
  }
}
