package com.ralletor.bg.core.server.ui.pilot2;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * A tool of the pilot. The pilot creates it by its class name, hands it the frame context in
 * init(), shows its panel (in the pilot's window or in a PL_TToolDialog of its own) with its menus
 * and toolbar items, tells it when it is shown and hidden, keeps its user preferences between
 * sessions, and calls destroy() when it is closed.
 */
public abstract class PL_IPlugin {
  public abstract void init(PL_IFrameContext aFrameContext);

  public abstract void show();

  public abstract void hide();

  public abstract void destroy();

  /**
   * What the tool wants kept for the user until the next session; handed back to
   * SetUserPreferences then.
   */
  public abstract Object GetUserPreferences();

  public abstract void SetUserPreferences(Object aPreferences);

  public abstract JPanel getPanel();

  /**
   * Whether the pilot draws a border around the panel.
   */
  public abstract boolean usePanelBorder();

  /**
   * Whether the pilot shows the toolbar items in its own (native) toolbar.
   */
  public abstract boolean useNativeToolbar();

  public abstract JMenu[] getToolMenus();

  public abstract Object[] getToolbarItems();

  /**
   * The action behind the menu item of the pilot identified by aIdentifier, null when the tool has
   * none for it.
   */
  public abstract Action GetActionForMenuItem(String aIdentifier);
}
