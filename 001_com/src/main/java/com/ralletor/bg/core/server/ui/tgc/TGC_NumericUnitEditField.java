package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.ParseException;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * A number with a unit chosen from a set of units; the option is a Double in the first unit of
 * the set, the minimum and maximum too. Each edit that reads as a number in range sets the
 * option; any other text leaves it and marks the field. setValue shows a number until the option
 * is shown.
 */
public class TGC_NumericUnitEditField extends JPanel {
  public static final String[] UNITSET_RESOLUTION = { "ppi", "ppcm", "ppmm" };
  public static final String[] UNITSET_RELATIVE = { "percent_one", "percent" };

  private TGF_IOptions iOptions;
  private String iKey;
  private String[] iUnits;
  private double iMin = -Double.MAX_VALUE;
  private double iMax = Double.MAX_VALUE;
  private double iValue;
  private JTextField iField = new JTextField(8);
  private JComboBox<String> iUnit;
  private boolean iUpdating;
  private TGC_TPublisher iPublisher;

  /**
   * aUnit is the unit shown first, null for the first of aUnits.
   */
  public TGC_NumericUnitEditField(TGF_IOptions aOptions, String aKey, String aUnit, String[] aUnits) {
    super(new BorderLayout(2, 0));
    iOptions = aOptions;
    iKey = aKey;
    iUnits = aUnits;
    setOpaque(false);
    String[] labels = new String[aUnits.length];
    for (int i = 0; i < aUnits.length; i++) {
      labels[i] = Loc.translate("tgc.units." + aUnits[i]);
    }
    iUnit = new JComboBox<String>(labels);
    if (aUnit != null) {
      iUnit.setSelectedIndex(Arrays.asList(aUnits).indexOf(aUnit));
    }
    iPublisher = new TGC_TPublisher(aOptions, aKey, iField);
    add(iField, BorderLayout.CENTER);
    add(iUnit, BorderLayout.EAST);
    iUnit.addActionListener(e -> Show());
    iField.getDocument().addDocumentListener(new TGC_TEditListener(this::Edited));
  }

  private SN_TUnitFormat Format() {
    SN_TUnitFormat format = new SN_TUnitFormat(iUnits[0], iUnits[iUnit.getSelectedIndex()], null);
    format.setMinimumValue(iMin);
    format.setMaximumValue(iMax);
    return format;
  }

  private void Show() {
    iUpdating = true;
    try {
      iField.setText(Format().format(iValue));
    } finally {
      iUpdating = false;
    }
  }

  private void Edited() {
    boolean valid = true;
    try {
      double value = Format().parse(iField.getText());
      if (!iUpdating) {
        iValue = value;
        iOptions.setOption(iKey, Double.valueOf(value));
      }
    } catch (ParseException e) {
      valid = false;
    }
    iField.setBorder(valid ? UIManager.getBorder("TextField.border") : BorderFactory.createLineBorder(Color.RED));
  }

  public void setDisplayName(String aName) {
    iPublisher.iDisplayName = aName;
  }

  public void setMin(double aMin) {
    iMin = aMin;
  }

  public void setMax(double aMax) {
    iMax = aMax;
  }

  public void setValue(double aValue) {
    iValue = aValue;
    Show();
  }

  public void update() {
    Object value = iOptions.getOption(iKey);
    if (value instanceof Number) {
      setValue(((Number) value).doubleValue());
    }
  }
}
