package com.ralletor.bg.core.server.ui.tgf;

/**
 * An options model of its own table, with no ticket behind it: for widgets outside a task panel
 * (a plug-in of the config editor, say) that keep their values in options.
 */
public class TGF_TSimpleOptionsModel extends TGF_TAbstractOptionsModel {
  public TGF_TSimpleOptionsModel() {
  }

  /**
   * The options are the model's own; there is nothing to bring up to date.
   */
  @Override
  public void update() {
  }
}
