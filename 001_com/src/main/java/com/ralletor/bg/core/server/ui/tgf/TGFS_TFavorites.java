package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;

import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

/**
 * The user's favourite launches in the pilot. A favourite names what it launches: "ticket:task/name"
 * the ticket of a task. The action of a favourite (CreateNewTaskAction) launches it on the files
 * of the data input provider: for each file a task with the ticket goes to the task manager of the
 * host, in the queue of the task (/Tasks/Instances/task/Queue), for the user set and, with a job
 * context, in that job. Launching in a job needs the job licence (SetJobEnabled); without it the
 * launch is refused. With aFiltered only a ticket that the ticket filter offers is launched.
 */
public class TGFS_TFavorites {
  /**
   * What the action of a favourite does: Submit launches it at once.
   */
  public enum Operation {
    Submit
  }

  private static final String sTasks = "/Tasks/Instances/";

  private TGFS_TTicketFilterModel iFilter;
  private boolean iFiltered;
  private PL_TProxyProvider iProxyProvider;
  private TGFS_IDataInputProvider iDataInputProvider;
  private JComponent iParent;
  private String iUser;
  private boolean iJobEnabled;
  private BG_TJFRef iJobContext;

  public TGFS_TFavorites(TGFS_TTicketFilterModel aFilter, boolean aFiltered, PL_TProxyProvider aProxyProvider) {
    iFilter = aFilter;
    iFiltered = aFiltered;
    iProxyProvider = aProxyProvider;
  }

  public void setDataInputProvider(TGFS_IDataInputProvider aProvider) {
    iDataInputProvider = aProvider;
  }

  /**
   * The component over which messages are shown.
   */
  public void SetParentJComponent(JComponent aParent) {
    iParent = aParent;
  }

  /**
   * The user the tasks are launched for.
   */
  public void SetUser(String aUser) {
    iUser = aUser;
  }

  /**
   * Whether the licence lets the user launch in a job.
   */
  public void SetJobEnabled(boolean aEnabled) {
    iJobEnabled = aEnabled;
  }

  /**
   * The job (or none) the user works in; the tasks are launched in it.
   */
  public void SetJobContext(BG_TJFRef aContext) {
    iJobContext = aContext;
  }

  /**
   * The action that launches the favourite aFavorite as aOperation says.
   */
  public Action CreateNewTaskAction(Operation aOperation, String aFavorite) {
    final String ticket = aFavorite.substring(aFavorite.indexOf(':') + 1);
    return new AbstractAction(TGFS_TTicketSelectionModel.TCBModel.getTicketName(ticket)) {
      public void actionPerformed(ActionEvent aEvent) {
        Submit(ticket);
      }
    };
  }

  private void Submit(String aTicket) {
    String jid = (iJobContext == null) ? null : iJobContext.GetJID();
    if (jid != null && !iJobEnabled) {
      Msg.warning(iParent, "tgfs.warn.jobnotenabled", null);
      return;
    }
    try {
      String task = aTicket.substring(0, aTicket.indexOf('/'));
      AT_TTicket ticket;
      AT_TProxy tickets = new AT_TProxy(iProxyProvider.GetHost(), true);
      try {
        if (iFiltered && !tickets.TicketsAt(task, iFilter.iName, iFilter.iLockedBy).contains(aTicket.substring(task.length() + 1))) {
          Msg.warning(iParent, "tgfs.warn.noticket", aTicket);
          return;
        }
        ticket = tickets.Load(aTicket);
      } finally {
        tickets.CancelConnection();
      }
      String queue = (String) iProxyProvider.GetConfigServerProxy().Get(sTasks + task + "/Queue");
      TM_TProxy tm = new TM_TProxy(iProxyProvider.GetHost(), 1, BGM_TClient.OnlyUpAndRunning);
      try {
        for (BG_TFileInfo info : iDataInputProvider.getData()) {
          BG_TURL url = info.GetURL();
          Hashtable<String, Object> submit = new Hashtable<String, Object>();
          submit.put("Name", url.FilePart().substring(url.FilePart().lastIndexOf('/') + 1));
          submit.put("TaskName", task);
          submit.put("UserName", iUser);
          submit.put("Ticket", ticket);
          submit.put("Input", url);
          if (jid != null) {
            submit.put("JID", jid);
          }
          tm.SubmitTask(queue, submit);
        }
      } finally {
        tm.CancelConnection();
      }
    } catch (Exception e) {
      Msg.error(iParent, Loc.translate("tgfs.error.submit"), e);
    }
  }
}
