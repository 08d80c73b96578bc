package com.ralletor.bg.core.server.ui.tgf;

import java.util.EventObject;

/**
 * An option of the model (the source) was set.
 */
public class TGF_TOptionChangeEvent extends EventObject {
  public TGF_TOptionChangeEvent(Object aSource) {
    super(aSource);
  }
}
