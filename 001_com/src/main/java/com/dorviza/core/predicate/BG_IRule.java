package com.dorviza.core.predicate;

import com.ralletor.bg.core.server.bgtypes.BG_IPackable;

/**
 * How a BG_TComparisonPredicate compares the value of its attribute.
 */
public interface BG_IRule extends BG_IPackable {
  /**
   * A new rule of the class aRuleClass, as it starts out.
   */
  static BG_IRule createDefaultRule(Class<? extends BG_IRule> aRuleClass) {
    try {
      return aRuleClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("no rule class: " + aRuleClass, e);
    }
  }
}
