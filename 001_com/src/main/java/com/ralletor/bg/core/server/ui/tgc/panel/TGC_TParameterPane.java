package com.ralletor.bg.core.server.ui.tgc.panel;

import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Holds one part of a row at its own size, at the left, however wide the row is.
 */
public class TGC_TParameterPane extends JPanel {
  public TGC_TParameterPane(JComponent aPart) {
    super(new FlowLayout(FlowLayout.LEFT, 0, 0));
    setOpaque(false);
    add(aPart);
  }
}
