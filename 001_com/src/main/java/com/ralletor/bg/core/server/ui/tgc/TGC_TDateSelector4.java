package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;
import java.text.ParseException;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * A date and time bound to a Date option, or no date (the check box off, the option removed).
 * Each change sets the option; a date still being typed is taken by launch().
 */
public class TGC_TDateSelector4 extends JPanel {
  private TGF_IOptions iOptions;
  private String iKey;
  private JCheckBox iSet = new JCheckBox();
  private JSpinner iDate = new JSpinner(new SpinnerDateModel());
  private boolean iUpdating;

  public TGC_TDateSelector4(TGF_IOptions aOptions, String aKey) {
    super(new BorderLayout(2, 0));
    iOptions = aOptions;
    iKey = aKey;
    setOpaque(false);
    iDate.setEditor(new JSpinner.DateEditor(iDate, "yyyy-MM-dd HH:mm"));
    iDate.setEnabled(false);
    new TGC_TPublisher(aOptions, aKey, iSet);
    add(iSet, BorderLayout.WEST);
    add(iDate, BorderLayout.CENTER);
    iSet.addActionListener(e -> Changed());
    iDate.addChangeListener(e -> Changed());
  }

  private void Changed() {
    iDate.setEnabled(iSet.isSelected());
    if (!iUpdating) {
      iOptions.setOption(iKey, iSet.isSelected() ? iDate.getValue() : null);
    }
  }

  public void update() {
    Object value = iOptions.getOption(iKey);
    iUpdating = true;
    try {
      iSet.setSelected(value instanceof Date);
      if (value instanceof Date) {
        iDate.setValue(value);
      }
      iDate.setEnabled(iSet.isSelected());
    } finally {
      iUpdating = false;
    }
  }

  /**
   * Takes the date being typed; a text that is no date throws.
   */
  public void launch() throws ParseException {
    iDate.commitEdit();
    Changed();
  }
}
