package com.ralletor.bg.core.server.ui.tgf;

import javax.swing.JPanel;

/**
 * The options panel of a task, shown by the task-launch window. The window creates it by the
 * class name of the task's "OptionPanel" entry, hands getModel() the job context and the ticket,
 * calls update() before it shows the panel and launch() when the user launches the task; then it
 * takes the options from the model.
 */
public abstract class TGF_TAbstractOptionsPanel extends JPanel {
  private TGF_TAbstractOptionsModel iModel;

  /**
   * A panel of the options of the task's ticket (TGF_TDefaultOptionsModel).
   */
  public TGF_TAbstractOptionsPanel() {
    this(new TGF_TDefaultOptionsModel());
  }

  public TGF_TAbstractOptionsPanel(TGF_TAbstractOptionsModel aModel) {
    iModel = aModel;
  }

  public TGF_TAbstractOptionsModel getModel() {
    return iModel;
  }

  /**
   * Shows the options of the model in the widgets.
   */
  public abstract void update();

  /**
   * The widgets set their options as they are edited; a panel whose widgets keep an edit until
   * launch overrides this to hand it to the model.
   */
  public void launch() {
  }

  /**
   * Whether the host may size its window to the panel's preferred size (pack()).
   */
  public boolean isPackable() {
    return false;
  }
}
