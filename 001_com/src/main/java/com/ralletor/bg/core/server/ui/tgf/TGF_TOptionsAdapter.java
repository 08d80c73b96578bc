package com.ralletor.bg.core.server.ui.tgf;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The options of a Hashtable, such as one row of a list option, for the widgets of a row
 * dialog: they read and set the table itself. Setting an option to null removes it. Each option
 * set is told to the option change listeners. There are no public parameters.
 */
public class TGF_TOptionsAdapter implements TGF_IOptions {
  private Hashtable<String, Object> iOptions;
  private Vector<TGF_IOptionChangeListener> iListeners = new Vector<TGF_IOptionChangeListener>();

  public TGF_TOptionsAdapter(Hashtable<String, Object> aOptions) {
    iOptions = aOptions;
  }

  public Object getOption(String aKey) {
    return iOptions.get(aKey);
  }

  public Object setOption(String aKey, Object aValue) {
    Object old = (aValue == null) ? iOptions.remove(aKey) : iOptions.put(aKey, aValue);
    TGF_TOptionChangeEvent event = new TGF_TOptionChangeEvent(this);
    for (TGF_IOptionChangeListener l : new Vector<TGF_IOptionChangeListener>(iListeners)) {
      l.optionChange(event);
    }
    return old;
  }

  public TGFS_TPublicParametersModel getPublicParametersModel() {
    return null;
  }

  public void addOptionChangeListener(TGF_IOptionChangeListener aListener) {
    iListeners.add(aListener);
  }
}
