package com.ralletor.bg.core.server.ui.tgc.panel;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JSeparator;

/**
 * A line across an options panel between groups of rows.
 */
public class TGC_TParameterSeparator extends JSeparator {
  public TGC_TParameterSeparator() {
    setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 0));
  }

  @Override
  public Dimension getMaximumSize() {
    return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
  }
}
