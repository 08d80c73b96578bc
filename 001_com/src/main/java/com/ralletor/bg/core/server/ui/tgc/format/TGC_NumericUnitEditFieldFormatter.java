package com.ralletor.bg.core.server.ui.tgc.format;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;

/**
 * Shows a number as a TGC_NumericUnitEditField of the same units keeps it: in the first unit of
 * the set, with the unit's short name. Any other value is shown as its text; no value as an
 * empty text.
 */
public class TGC_NumericUnitEditFieldFormatter implements BG_IFormatter {
  private SN_TUnitFormat iFormat;

  public TGC_NumericUnitEditFieldFormatter(String[] aUnits) {
    iFormat = new SN_TUnitFormat(aUnits[0], aUnits[0], null);
  }

  public String getString(Object aValue) {
    if (aValue instanceof Number) {
      return iFormat.format(((Number) aValue).doubleValue());
    }
    return (aValue == null) ? "" : aValue.toString();
  }
}
