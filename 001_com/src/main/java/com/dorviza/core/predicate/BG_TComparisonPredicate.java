/*
 * A serializable condition that pairs an attribute name with the rule its value is tested against;
 * both travel together through BG_Pack and BG_UnPack.
 */
package com.dorviza.core.predicate;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;

import java.io.IOException;

/**
 * Holds when the value of the attribute meets the rule.
 */
public class BG_TComparisonPredicate implements BG_IPredicate {
  private String iAttribute;
  private BG_IRule iRule;

  /**
   * Leaves the attribute and rule null until BG_UnPack reads them from a stream.
   */
  public BG_TComparisonPredicate() {
  }

  public BG_TComparisonPredicate(String aAttribute, BG_IRule aRule) {
    iAttribute = aAttribute;
    iRule = aRule;
  }

  public String getAttribute() {
    return iAttribute;
  }

  public BG_IRule getRule() {
    return iRule;
  }

  /**
   * Writes the attribute first and then the rule; BG_UnPack reads them back in this same order.
   */
  public void BG_Pack(BG_IOutputStream aStream) throws IOException {
    aStream.WriteObject(iAttribute);
    aStream.WriteObject(iRule);
  }

  public void BG_UnPack(BG_IInputStream aStream) throws IOException {
    iAttribute = (String) aStream.ReadObject();
    iRule = (BG_IRule) aStream.ReadObject();
  }

  public String toString() {
    return iAttribute + " " + iRule;
  }
}
