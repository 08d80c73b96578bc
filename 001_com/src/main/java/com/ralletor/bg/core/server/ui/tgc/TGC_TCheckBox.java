package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import javax.swing.JCheckBox;

/**
 * A check box bound to a Boolean option (or one of two texts); a missing option shows unchecked.
 * A click sets the option.
 */
public class TGC_TCheckBox extends JCheckBox {
  private TGF_IOptions iOptions;
  private String iKey;
  private String[] iStringValues;

  public TGC_TCheckBox(TGF_IOptions aOptions, String aLabel, String aKey) {
    super(aLabel);
    iOptions = aOptions;
    iKey = aKey;
    new TGC_TPublisher(aOptions, aKey, this).iDisplayName = aLabel;
    addActionListener(e -> launch());
  }

  public void update() {
    setSelected(iStringValues != null ? iStringValues[1].equals(iOptions.getOption(iKey)) : Boolean.TRUE.equals(iOptions.getOption(iKey)));
  }

  /**
   * The option holds aValues[1] for checked and aValues[0] for unchecked, instead of a Boolean.
   */
  public void setUseStringValues(String[] aValues) {
    iStringValues = aValues;
  }

  /**
   * Sets the option to the state shown, also when the user did not click.
   */
  public void launch() {
    iOptions.setOption(iKey, iStringValues != null ? iStringValues[isSelected() ? 1 : 0] : Boolean.valueOf(isSelected()));
  }
}
