/*
 * A plain JLabel used as a caption; both constructors pass their arguments straight to JLabel.
 */
package com.ralletor.bg.core.server.ui.tgc;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A caption in an options panel.
 */
public class TGC_TLabel extends JLabel {
  public TGC_TLabel(String aText) {
    super(aText);
  }

  public TGC_TLabel(String aText, Icon aIcon, int aHorizontalAlignment) {
    super(aText, aIcon, aHorizontalAlignment);
  }
}
