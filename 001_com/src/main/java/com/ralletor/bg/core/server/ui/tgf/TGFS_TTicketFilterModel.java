package com.ralletor.bg.core.server.ui.tgf;

/**
 * Which tickets the pilot offers, one filter shared by its views: those whose name matches
 * iName and that are locked by a user matching iLockedBy, as the ticket server's TicketsAt takes
 * them ("*" matches any name, and any ticket, locked or not). By default it lets all through.
 */
public class TGFS_TTicketFilterModel {
  private static TGFS_TTicketFilterModel sInstance;

  String iName = "*";
  String iLockedBy = "*";

  private TGFS_TTicketFilterModel() {
  }

  public static synchronized TGFS_TTicketFilterModel GetInstance() {
    if (sInstance == null) {
      sInstance = new TGFS_TTicketFilterModel();
    }
    return sInstance;
  }
}
