package com.ralletor.bg.core.server.ui.tgc.panel;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One row of an options panel: a caption, then the part that edits the option. With aFill the
 * part takes the width of the row, else its own width. The caption's width is that of the group
 * (see TGC_TParameterGroup); a row without caption has none, unless its group indents.
 */
public class TGC_TParameterContainer extends JPanel {
  private TGC_TParameterGroup iGroup;
  private boolean iCaption;
  private JLabel iLabel;

  public TGC_TParameterContainer(TGC_TParameterGroup aGroup, JComponent aPart) {
    this(aGroup, aPart, null, false);
  }

  public TGC_TParameterContainer(TGC_TParameterGroup aGroup, JComponent aPart, String aLabel) {
    this(aGroup, aPart, aLabel, false);
  }

  public TGC_TParameterContainer(TGC_TParameterGroup aGroup, JComponent aPart, String aLabel, boolean aFill) {
    iGroup = aGroup;
    iCaption = (aLabel != null);
    setOpaque(false);
    setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
    setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    iLabel = new JLabel(aLabel == null ? "" : aLabel) {
      @Override
      public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        d.width = Width();
        return d;
      }

      @Override
      public Dimension getMinimumSize() {
        return getPreferredSize();
      }

      @Override
      public Dimension getMaximumSize() {
        return getPreferredSize();
      }
    };
    iLabel.setAlignmentY(CENTER_ALIGNMENT);
    aPart.setAlignmentY(CENTER_ALIGNMENT);
    if (iGroup != null) {
      iGroup.Add(this);
    }
    add(iLabel);
    add(Box.createHorizontalStrut(iCaption ? 5 : 0));
    if (!aFill) {
      aPart.setMaximumSize(aPart.getPreferredSize());
    }
    add(aPart);
    if (!aFill) {
      add(Box.createHorizontalGlue());
    }
  }

  /**
   * The width the caption needs for its own text; none for a row without caption.
   */
  int NaturalLabelWidth() {
    return iCaption ? iLabel.getUI().getPreferredSize(iLabel).width : 0;
  }

  private int Width() {
    if (iGroup == null) {
      return NaturalLabelWidth();
    }
    return (iCaption || iGroup.Indents()) ? iGroup.LabelWidth() : 0;
  }

  public JLabel getLabel() {
    return iLabel;
  }

  @Override
  public Dimension getMaximumSize() {
    return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
  }
}
