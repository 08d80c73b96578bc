package com.ralletor.bg.core.server.ui.tgc.panel;

/**
 * A rule that locks (disables) a part of a panel; see TGC_TParameterManager.
 */
public interface TGC_ILocker {
  boolean isLocked();
}
