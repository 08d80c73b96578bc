package com.ralletor.bg.core.server.ui.tgc.format;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;

import java.util.Hashtable;

/**
 * Shows the value of one key of a row (a Hashtable) with the formatter of that value.
 */
public class TGC_THashtableFormatterAdapter implements BG_IFormatter {
  private String iKey;
  private BG_IFormatter iFormatter;

  public TGC_THashtableFormatterAdapter(String aKey, BG_IFormatter aFormatter) {
    iKey = aKey;
    iFormatter = aFormatter;
  }

  public String getString(Object aRow) {
    return iFormatter.getString(((Hashtable) aRow).get(iKey));
  }
}
