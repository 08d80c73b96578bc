package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The options model backed by the task's ticket: update() loads the ticket, whose parameters are
 * then the options themselves, so what the widgets set goes straight into the ticket. Until then
 * there are no options (getOptions() is null). Each option set is told to the option change
 * listeners.
 */
public class TGF_TDefaultOptionsModel extends TGF_TAbstractOptionsModel {
  private static final Logger sLogger = Logger.getLogger(TGF_TDefaultOptionsModel.class);

  private Hashtable iParameters;
  private Vector<TGF_IOptionChangeListener> iOptionChangeListeners = new Vector<TGF_IOptionChangeListener>();

  public TGF_TDefaultOptionsModel() {
  }

  @Override
  public Hashtable getOptions() {
    return iParameters;
  }

  /**
   * Loads the ticket of the job context.
   */
  @Override
  public void update() {
    iParameters = ((AT_TTicket) M1()).Parameters();
  }

  @Override
  public Object setOption(String aKey, Object aValue) {
    Object old = super.setOption(aKey, aValue);
    TGF_TOptionChangeEvent event = new TGF_TOptionChangeEvent(this);
    for (TGF_IOptionChangeListener l : new Vector<TGF_IOptionChangeListener>(iOptionChangeListeners)) {
      l.optionChange(event);
    }
    return old;
  }

  public void addOptionChangeListener(TGF_IOptionChangeListener aListener) {
    iOptionChangeListeners.add(aListener);
  }

  /**
   * The tickets to launch the task with on the files aFiles: by default one launch a file, each
   * with its own copy of aTicket. A task that takes all its files in one launch answers
   * GroupedLaunching.
   */
  public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] aFiles, AT_TTicket aTicket, TGFS_ITaskLaunchOptionsModel aLaunchOptions) {
    AT_TTicket[] tickets = new AT_TTicket[aFiles.length];
    for (int i = 0; i < aFiles.length; i++) {
      tickets[i] = Copy(aTicket);
    }
    return tickets;
  }

  /**
   * All the files in one launch, with aTicket itself.
   */
  public AT_TTicket[] GroupedLaunching(BG_TFileInfo[] aFiles, AT_TTicket aTicket, TGFS_ITaskLaunchOptionsModel aLaunchOptions) {
    return new AT_TTicket[] { aTicket };
  }

  /**
   * A copy made through the BG stream, the form the ticket travels in.
   */
  private static AT_TTicket Copy(AT_TTicket aTicket) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      new BG_TOutputStream(bytes).WriteObject(aTicket);
      return (AT_TTicket) new BG_TInputStream(new ByteArrayInputStream(bytes.toByteArray())).ReadObject();
    } catch (Exception e) {
      sLogger.error("cannot copy the ticket " + aTicket.Name(), e);
      throw new IllegalStateException(e);
    }
  }

  /**
   * Whether the task writes only to a folder: the host then offers no output file name.
   */
  public boolean IsOutputDirOnly() {
    return false;
  }

  /**
   * Whether the host hides its output section, the panel choosing the destinations itself.
   */
  public boolean IsOutputSectionDisabled() {
    return false;
  }
}
