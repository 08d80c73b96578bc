package com.ralletor.bg.core.server.ui.tgf;

import java.beans.PropertyChangeListener;

/**
 * A set of options by key, as the option widgets (ui.tgc) edit them: the options model of a task
 * panel, or an adapter over one row of a list option.
 */
public interface TGF_IOptions {
  Object getOption(String aKey);

  /**
   * Sets the option aKey to aValue and hands back the value it had before.
   */
  Object setOption(String aKey, Object aValue);

  /**
   * The public parameters of these options, or null when they may have none.
   */
  TGFS_TPublicParametersModel getPublicParametersModel();

  /**
   * Options that tell of no changes (a plain row adapter) keep this default, which registers
   * nothing.
   */
  default void addPropertyChangeListener(String aProperty, PropertyChangeListener aListener) {
  }
}
