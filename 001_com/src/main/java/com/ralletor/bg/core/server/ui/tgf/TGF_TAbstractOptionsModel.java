package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;

import javax.swing.JComponent;

/**
 * The options of a task panel: a table of options by key, and the job context that the
 * task-launch window hands the model before the panel is shown (the proxies of the servers, the
 * job, the host, the files the task gets from the chain before it, and the task's ticket).
 * A Hashtable can hold no null value, so setting an option to null removes it.
 */
public abstract class TGF_TAbstractOptionsModel implements TGF_IOptions {
  private Hashtable iOptions = new Hashtable();
  private PropertyChangeSupport iChangeSupport = new PropertyChangeSupport(this);
  private TGFS_TPublicParametersModel iPublicParameters;
  private PL_TProxyProvider iProxyProvider;
  private String iHost;
  private String iJID;
  private BG_TFileInfo[] iChainInputs;
  private AT_TTicket iTicket;

  public TGF_TAbstractOptionsModel() {
  }

  /**
   * Hands the model the context of the job the task is launched on; aJID is null outside a job,
   * aChainInputs null when no task comes before this one.
   */
  public void SetJobContext(PL_TProxyProvider aProxyProvider, String aHost, String aJID, BG_TFileInfo[] aChainInputs, AT_TTicket aTicket) {
    iProxyProvider = aProxyProvider;
    iHost = aHost;
    iJID = aJID;
    iChainInputs = aChainInputs;
    iTicket = aTicket;
  }

  public PL_TProxyProvider GetProxyProvider() {
    return iProxyProvider;
  }

  public String GetHost() {
    return iHost;
  }

  public String GetJID() {
    return iJID;
  }

  public BG_TFileInfo[] getChainInputs() {
    return iChainInputs;
  }

  /**
   * The graphics plug-in of the client (a panel that shows the inks of the file open in its
   * viewer), which an ink panel may show beside its inks; null where the client has none, as the
   * task-launch window of this tree.
   */
  public JComponent GetGrxPlugIn() {
    return null;
  }

  /**
   * The task's ticket.
   */
  public Object M1() {
    return iTicket;
  }

  public Hashtable getOptions() {
    return iOptions;
  }

  public Object getOption(String aKey) {
    return getOptions().get(aKey);
  }

  public Object setOption(String aKey, Object aValue) {
    if (aValue == null) {
      return getOptions().remove(aKey);
    }
    return getOptions().put(aKey, aValue);
  }

  /**
   * Brings the options up to date with the job context; called by the host before the panel's
   * update().
   */
  public abstract void update();

  /**
   * Called by the host after the panel's launch(), before it takes the options.
   */
  public void launch() {
  }

  /**
   * Whether options of this task may be published (see TGFS_TPublicParametersModel).
   */
  public void setAllowPublicParameters(boolean aAllow) {
    if (!aAllow) {
      iPublicParameters = null;
    } else if (iPublicParameters == null) {
      iPublicParameters = new TGFS_TPublicParametersModel();
    }
  }

  public TGFS_TPublicParametersModel getPublicParametersModel() {
    return iPublicParameters;
  }

  public void addPropertyChangeListener(PropertyChangeListener aListener) {
    iChangeSupport.addPropertyChangeListener(aListener);
  }

  public void addPropertyChangeListener(String aProperty, PropertyChangeListener aListener) {
    iChangeSupport.addPropertyChangeListener(aProperty, aListener);
  }

  public void firePropertyChange(String aProperty, Object aOldValue, Object aNewValue) {
    iChangeSupport.firePropertyChange(aProperty, aOldValue, aNewValue);
  }
}
