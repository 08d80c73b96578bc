package com.ralletor.bg.core.server.ui.tgc.format;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;

/**
 * Shows a value as the text a text field holds for it; no value as an empty text.
 */
public class TGC_TTextFieldFormatter implements BG_IFormatter {
  public TGC_TTextFieldFormatter() {
  }

  public String getString(Object aValue) {
    return (aValue == null) ? "" : aValue.toString();
  }
}
