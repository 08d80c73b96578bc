package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;

import java.util.Hashtable;

/**
 * The options of a task that are published: the user who launches the task sets them (under
 * their display name) instead of the ticket. Kept by option key.
 */
public class TGFS_TPublicParametersModel {
  private Hashtable<String, AT_TPublicParameter> iParameters = new Hashtable<String, AT_TPublicParameter>();

  /**
   * The public parameter of the option aKey, or null when the option is not published.
   */
  public AT_TPublicParameter getPublicParameter(String aKey) {
    return iParameters.get(aKey);
  }

  /**
   * Takes back every public parameter.
   */
  public void clearPublicParameters() {
    iParameters.clear();
  }

  /**
   * Publishes the option aKey as aParameter; null takes it back.
   */
  public void setPublicParameter(String aKey, AT_TPublicParameter aParameter) {
    if (aParameter == null) {
      iParameters.remove(aKey);
    } else {
      iParameters.put(aKey, aParameter);
    }
  }
}
