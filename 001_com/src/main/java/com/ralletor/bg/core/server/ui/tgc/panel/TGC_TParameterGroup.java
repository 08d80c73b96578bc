package com.ralletor.bg.core.server.ui.tgc.panel;

import java.util.Vector;

/**
 * Containers of one group line up: their captions take the width of the widest caption of the
 * group. With aIndent, a container without caption is indented by that width too, so that its
 * part lines up with the parts of the others.
 */
public class TGC_TParameterGroup {
  private boolean iIndent;
  private Vector<TGC_TParameterContainer> iContainers = new Vector<TGC_TParameterContainer>();

  public TGC_TParameterGroup() {
    this(false);
  }

  public TGC_TParameterGroup(boolean aIndent) {
    iIndent = aIndent;
  }

  boolean Indents() {
    return iIndent;
  }

  void Add(TGC_TParameterContainer aContainer) {
    iContainers.add(aContainer);
  }

  /**
   * The width of the widest caption of the group.
   */
  int LabelWidth() {
    int width = 0;
    for (TGC_TParameterContainer c : iContainers) {
      width = Math.max(width, c.NaturalLabelWidth());
    }
    return width;
  }
}
