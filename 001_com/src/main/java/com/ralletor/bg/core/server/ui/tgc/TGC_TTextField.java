/*
 * Binds the field to one option: user edits reach the option through the edit listener, and
 * update() shows the option's value, with null shown as empty text.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import javax.swing.JTextField;

/**
 * A plain text field bound to a String option; each edit sets the option.
 */
public class TGC_TTextField extends JTextField {
  private TGF_IOptions iOptions;
  private String iKey;
  private boolean iUpdating;

  public TGC_TTextField(TGF_IOptions aOptions, String aKey) {
    iOptions = aOptions;
    iKey = aKey;
    new TGC_TPublisher(aOptions, aKey, this);
    getDocument().addDocumentListener(new TGC_TEditListener(this::Edited));
  }

  private void Edited() {
    if (!iUpdating) {
      iOptions.setOption(iKey, getText());
    }
  }

  public void update() {
    Object value = iOptions.getOption(iKey);
    // Raised during setText so Edited doesn't write the loaded value back; cleared in finally.
    iUpdating = true;
    try {
      setText(value == null ? "" : value.toString());
    } finally {
      iUpdating = false;
    }
  }
}
