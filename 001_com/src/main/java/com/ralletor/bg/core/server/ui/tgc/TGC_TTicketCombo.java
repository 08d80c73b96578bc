package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import org.apache.log4j.Logger;

/**
 * A choice among the tickets of a task (setTaskName), by name, from the ticket server of the
 * config editor's host, bound to the option that holds the ticket's name: update() shows the
 * option, launch() sets it to the ticket chosen (null when none). A name that is no ticket of the
 * task chooses none.
 */
public class TGC_TTicketCombo extends JComboBox<Object> implements BG_IFreeable {
  private static final Logger sLogger = Logger.getLogger(TGC_TTicketCombo.class);

  private TGF_TSimpleOptionsModel iOptions;
  private String iKey;
  private AT_TProxy iTickets;

  public TGC_TTicketCombo(TGF_TSimpleOptionsModel aOptions, String aKey) {
    iOptions = aOptions;
    iKey = aKey;
  }

  /**
   * Lists the tickets of the task aTask; the ticket chosen stays chosen while the task has it.
   */
  public void setTaskName(String aTask) {
    Object chosen = getSelectedItem();
    DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
    try {
      if (iTickets == null) {
        iTickets = new AT_TProxy(Finder.getHost(), true);
      }
      for (Object name : iTickets.TicketsAt(aTask, "*", "*")) {
        model.addElement(name);
      }
    } catch (Exception e) {
      sLogger.error("No tickets of the task " + aTask, e);
    }
    model.setSelectedItem(model.getIndexOf(chosen) >= 0 ? chosen : null);
    setModel(model);
  }

  public void update() {
    Object value = iOptions.getOption(iKey);
    setSelectedIndex(((DefaultComboBoxModel<Object>) getModel()).getIndexOf(value));
  }

  public void launch() {
    iOptions.setOption(iKey, getSelectedItem());
  }

  /**
   * Lets go of the connection to the ticket server.
   */
  public void BGFree() {
    if (iTickets != null) {
      iTickets.CancelConnection();
      iTickets = null;
    }
  }
}
