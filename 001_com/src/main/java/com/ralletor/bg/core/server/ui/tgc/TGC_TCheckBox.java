package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import javax.swing.JCheckBox;

/**
 * A check box bound to a Boolean option; a missing option shows unchecked. A click sets the
 * option.
 */
public class TGC_TCheckBox extends JCheckBox {
  private TGF_IOptions iOptions;
  private String iKey;

  public TGC_TCheckBox(TGF_IOptions aOptions, String aLabel, String aKey) {
    super(aLabel);
    iOptions = aOptions;
    iKey = aKey;
    new TGC_TPublisher(aOptions, aKey, this).iDisplayName = aLabel;
    addActionListener(e -> launch());
  }

  public void update() {
    setSelected(Boolean.TRUE.equals(iOptions.getOption(iKey)));
  }

  /**
   * Sets the option to the state shown, also when the user did not click.
   */
  public void launch() {
    iOptions.setOption(iKey, Boolean.valueOf(isSelected()));
  }
}
