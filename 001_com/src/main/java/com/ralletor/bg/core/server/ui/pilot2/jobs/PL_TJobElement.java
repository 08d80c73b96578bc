package com.ralletor.bg.core.server.ui.pilot2.jobs;

import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;

/**
 * A job as the pilot lists it.
 */
public class PL_TJobElement {
  private J_TJobWrapper iWrapper;

  public PL_TJobElement(J_TJobWrapper aWrapper) {
    iWrapper = aWrapper;
  }

  /**
   * The job as the job server describes it.
   */
  public J_TJobWrapper GetWrapper() {
    return iWrapper;
  }
}
