package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * A whole or decimal number (the class of the option's value, Integer or Double) between a
 * minimum and a maximum. Each edit that reads as such a number sets the option; any other text
 * leaves it and marks the field. setValue shows a number until the option is shown.
 */
public class TGC_TNumericField extends JTextField {
  private TGF_IOptions iOptions;
  private String iKey;
  private Class<? extends Number> iClass;
  private double iMin = -Double.MAX_VALUE;
  private double iMax = Double.MAX_VALUE;
  private TGC_TPublisher iPublisher;
  private boolean iUpdating;

  public TGC_TNumericField(TGF_IOptions aOptions, String aKey, int aColumns, Class<? extends Number> aClass) {
    super(aColumns);
    iOptions = aOptions;
    iKey = aKey;
    iClass = aClass;
    iPublisher = new TGC_TPublisher(aOptions, aKey, this);
    getDocument().addDocumentListener(new TGC_TEditListener(this::Edited));
  }

  private void Edited() {
    Number value = null;
    try {
      value = (iClass == Integer.class) ? (Number) Integer.valueOf(getText().trim()) : (Number) Double.valueOf(getText().trim());
      if (value.doubleValue() < iMin || value.doubleValue() > iMax) {
        value = null;
      }
    } catch (NumberFormatException e) {
    }
    setBorder(value != null ? UIManager.getBorder("TextField.border") : BorderFactory.createLineBorder(Color.RED));
    if (value != null && !iUpdating) {
      iOptions.setOption(iKey, value);
    }
  }

  public void setMin(int aMin) {
    iMin = aMin;
  }

  public void setMax(int aMax) {
    iMax = aMax;
  }

  public void setValue(int aValue) {
    iUpdating = true;
    try {
      setText(String.valueOf(aValue));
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
      setText(value.toString());
    } finally {
      iUpdating = false;
    }
  }

  public void setDisplayName(String aName) {
    iPublisher.iDisplayName = aName;
  }
}
