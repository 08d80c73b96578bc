package com.ralletor.bg.core.server.ui.tgc;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The option widgets' listener on their text: it runs their edit handler after each insert and
 * each removal; attribute changes are not edits.
 */
class TGC_TEditListener implements DocumentListener {
  private final Runnable iEdited;

  TGC_TEditListener(Runnable aEdited) {
    iEdited = aEdited;
  }

  public void insertUpdate(DocumentEvent aEvent) {
    iEdited.run();
  }

  public void removeUpdate(DocumentEvent aEvent) {
    iEdited.run();
  }

  public void changedUpdate(DocumentEvent aEvent) {
  }
}
