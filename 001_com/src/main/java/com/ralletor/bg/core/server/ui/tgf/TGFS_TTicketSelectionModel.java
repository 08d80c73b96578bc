package com.ralletor.bg.core.server.ui.tgf;

import java.util.Comparator;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

/**
 * The tickets a user may choose to launch, from the task actions available (see TGFS_TActions):
 * each as "task/name". With aWithNone an empty first entry chooses none; with aVisibleOnly only
 * the tickets of the tasks shown to users are offered; with aWithDefaults also the tasks'
 * "Default" tickets; with aSorted they are in the order of their names, else in that of the
 * actions.
 */
public class TGFS_TTicketSelectionModel {
  private static final String sDefault = "Default";

  private boolean iWithNone;
  private boolean iVisibleOnly;
  private boolean iWithDefaults;
  private boolean iSorted;
  private Vector<Object> iTickets = new Vector<Object>();

  public TGFS_TTicketSelectionModel(boolean aWithNone, boolean aVisibleOnly, boolean aWithDefaults, boolean aSorted) {
    iWithNone = aWithNone;
    iVisibleOnly = aVisibleOnly;
    iWithDefaults = aWithDefaults;
    iSorted = aSorted;
  }

  /**
   * The tickets offered are now those of the actions aActions (TGFS_TActions).
   */
  public void AvailableActionsChanged(Vector aActions) {
    iTickets.clear();
    for (Object o : aActions) {
      TGFS_TActions action = (TGFS_TActions) o;
      if (iVisibleOnly && !action.iVisible) {
        continue;
      }
      for (String name : action.iTickets) {
        if (iWithDefaults || !sDefault.equals(name)) {
          iTickets.add(action.iTask + "/" + name);
        }
      }
    }
    if (iSorted) {
      iTickets.sort(Comparator.comparing(TCBModel::getTicketName, String.CASE_INSENSITIVE_ORDER));
    }
  }

  /**
   * A model of the tickets offered, for a combo box, the first entry chosen.
   */
  public ComboBoxModel GenerateComboBoxModel() {
    Vector<Object> items = new Vector<Object>(iTickets);
    if (iWithNone) {
      items.add(0, "");
    }
    return new TCBModel(items);
  }

  /**
   * The tickets of a combo box, each "task/name" ("" for none).
   */
  public static class TCBModel extends DefaultComboBoxModel<Object> {
    TCBModel(Vector<Object> aItems) {
      super(aItems);
    }

    /**
     * The ticket chosen, "task/name"; "" or null when none is.
     */
    public String getSelectedTicket() {
      return (String) getSelectedItem();
    }

    /**
     * How the entry aValue is shown: "name (task)".
     */
    public static String getTicketName(Object aValue) {
      String path = (aValue == null) ? "" : aValue.toString();
      int i = path.indexOf('/');
      return (i < 0) ? path : path.substring(i + 1) + " (" + path.substring(0, i) + ")";
    }
  }
}
