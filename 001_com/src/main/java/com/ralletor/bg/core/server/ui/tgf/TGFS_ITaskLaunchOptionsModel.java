package com.ralletor.bg.core.server.ui.tgf;

/**
 * The launch options (destination, grouping, ...) that the task-launch window keeps apart from the
 * task's own options; handed to TGF_TDefaultOptionsModel.TicketsToLaunch.
 */
public interface TGFS_ITaskLaunchOptionsModel {
}
