package com.dorviza.core.predicate;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * Compares a text with one or more texts; the rule holds when it holds for any of them. It
 * starts as "equals" with no text.
 */
public class BG_TStringRule implements BG_IRule {
  public enum Operator {
    EQUALS, NOT_EQUALS, CONTAINS, STARTS_WITH, ENDS_WITH
  }

  private Operator iOperator = Operator.EQUALS;
  private Vector<String> iValues = new Vector<String>();

  public BG_TStringRule() {
  }

  public Operator getOperator() {
    return iOperator;
  }

  public void setOperator(Operator aOperator) {
    iOperator = aOperator;
  }

  public Vector<String> getValues() {
    return iValues;
  }

  public void setValues(Vector<String> aValues) {
    iValues = aValues;
  }

  public void BG_Pack(BG_IOutputStream aStream) throws IOException {
    aStream.WriteObject(iOperator.name());
    aStream.WriteObject(iValues);
  }

  @SuppressWarnings("unchecked")
  public void BG_UnPack(BG_IInputStream aStream) throws IOException {
    iOperator = Operator.valueOf((String) aStream.ReadObject());
    iValues = (Vector<String>) aStream.ReadObject();
  }

  public String toString() {
    return iOperator + " " + iValues;
  }
}
