package com.ralletor.bg.core.server.ui.tgc.panel;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Parts of one row side by side, as one part of a TGC_TParameterContainer.
 */
public class TGC_TParameterBox extends JPanel {
  public TGC_TParameterBox() {
    setOpaque(false);
    setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
  }
}
