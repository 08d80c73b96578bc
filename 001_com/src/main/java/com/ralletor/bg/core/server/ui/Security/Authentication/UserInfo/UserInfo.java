package com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo;

import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

/**
 * The user this client works for.
 */
public class UserInfo {
  private static BG_TUserInfo sWho;

  /**
   * The account the client runs under, on this host.
   */
  public static synchronized BG_TUserInfo Who() {
    if (sWho == null) {
      sWho = new BG_TUserInfo(System.getProperty("user.name"), BG_TUtils.HostName(), null, null);
    }
    return sWho;
  }
}
