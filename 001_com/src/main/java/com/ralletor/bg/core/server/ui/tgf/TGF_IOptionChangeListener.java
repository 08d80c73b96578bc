package com.ralletor.bg.core.server.ui.tgf;

/**
 * Told by a TGF_TDefaultOptionsModel of each option that is set.
 */
public interface TGF_IOptionChangeListener {
  void optionChange(TGF_TOptionChangeEvent aEvent);
}
