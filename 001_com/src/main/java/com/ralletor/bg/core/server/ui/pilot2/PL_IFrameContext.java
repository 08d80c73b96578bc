package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

/**
 * What the pilot hands its tools: the proxies of the servers of its host and the job the user
 * has selected.
 */
public interface PL_IFrameContext {
  /**
   * The job selected in the pilot (a PL_TJobElement), null when none is.
   */
  Object GetJob();

  PL_TProxyProvider GetProxyProvider();
}
