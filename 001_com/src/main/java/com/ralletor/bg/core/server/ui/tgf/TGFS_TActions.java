package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_TProxy;

import java.util.Vector;

/**
 * A task the user may launch: a task installed on the host (/Tasks/Instances of the config
 * tree), whether it is shown to users ("Visible"), and the names of its tickets at the ticket
 * server that the shared ticket filter (TGFS_TTicketFilterModel) lets through.
 */
public class TGFS_TActions {
  private static final String sTasks = "/Tasks/Instances";

  String iTask;
  boolean iVisible;
  Vector<String> iTickets;

  private TGFS_TActions(String aTask, boolean aVisible, Vector<String> aTickets) {
    iTask = aTask;
    iVisible = aVisible;
    iTickets = aTickets;
  }

  /**
   * Adds to aActions a TGFS_TActions for each task of the host of the client (Finder).
   */
  public static void FillWithAllActions(Vector aActions) throws Exception {
    BG_TTree tasks = (BG_TTree) Finder.getConfigServer().Get(sTasks);
    TGFS_TTicketFilterModel filter = TGFS_TTicketFilterModel.GetInstance();
    AT_TProxy proxy = new AT_TProxy(Finder.getHost(), true);
    try {
      for (String task : tasks.GetChildrenList()) {
        Vector<String> tickets = new Vector<String>();
        try {
          for (Object name : proxy.TicketsAt(task, filter.iName, filter.iLockedBy)) {
            tickets.add((String) name);
          }
        } catch (BG_EException e) {
          // the ticket server holds no ticket of the task
          if (!"AT_EIllegalPath".equals(e.GetSubClassName())) {
            throw e;
          }
        }
        aActions.add(new TGFS_TActions(task, !Boolean.FALSE.equals(tasks.GetDataOfChild(task + "/Visible", '/')), tickets));
      }
    } finally {
      proxy.CancelConnection();
    }
  }
}
