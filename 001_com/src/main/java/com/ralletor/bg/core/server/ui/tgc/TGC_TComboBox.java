package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Component;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSeparator;

/**
 * A choice among values, shown by their labels (value and label by index), bound to the
 * option that holds the value. The first value is chosen until the option is shown; an option
 * that is not among the values leaves the choice as it is. A value whose label is null is a
 * separator between groups of values and can't be chosen.
 */
public class TGC_TComboBox extends JComboBox<Object> {
  private TGF_IOptions iOptions;
  private String iKey;
  private Vector iValues;
  private String[] iLabels;
  private TGC_TPublisher iPublisher;
  private boolean iUpdating;

  @SuppressWarnings("unchecked")
  public TGC_TComboBox(TGF_IOptions aOptions, String aKey, Vector aValues, String[] aLabels) {
    super(new DefaultComboBoxModel<Object>(aValues));
    iOptions = aOptions;
    iKey = aKey;
    iValues = aValues;
    iLabels = aLabels;
    iPublisher = new TGC_TPublisher(aOptions, aKey, this);
    setRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> aList, Object aValue, int aIndex, boolean aSelected, boolean aFocus) {
        int i = iValues.indexOf(aValue);
        if (i >= 0 && iLabels[i] == null) {
          return new JSeparator();
        }
        return super.getListCellRendererComponent(aList, i < 0 ? aValue : iLabels[i], aIndex, aSelected, aFocus);
      }
    });
    addActionListener(e -> {
      if (!iUpdating) {
        iOptions.setOption(iKey, getSelectedItem());
      }
    });
  }

  @Override
  public void setSelectedItem(Object aValue) {
    int i = iValues.indexOf(aValue);
    if (i >= 0 && iLabels[i] == null) {
      return;
    }
    super.setSelectedItem(aValue);
  }

  /**
   * Offers the values aValues, shown by their labels, in place of those before; none is chosen
   * until update() shows the option, which is left as it is.
   */
  public void SetChoices(Vector aValues, String[] aLabels) {
    iUpdating = true;
    try {
      iValues = aValues;
      iLabels = aLabels;
      DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>(aValues);
      model.setSelectedItem(null);
      setModel(model);
    } finally {
      iUpdating = false;
    }
  }

  public void update() {
    Object value = iOptions.getOption(iKey);
    if (value == null) {
      return;
    }
    iUpdating = true;
    try {
      setSelectedItem(value);
    } finally {
      iUpdating = false;
    }
  }

  public void setDisplayName(String aName) {
    iPublisher.iDisplayName = aName;
  }

  public void setAllowPublicParameterSupport(boolean aAllow) {
    iPublisher.iAllowed = aAllow;
  }
}
