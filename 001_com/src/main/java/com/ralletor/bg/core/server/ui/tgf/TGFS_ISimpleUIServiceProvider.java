package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.templatenames.T_TName;

/**
 * What the host of a TGFS_TSimplePanelBuilder hands its widgets: the template names their texts
 * may use.
 */
public interface TGFS_ISimpleUIServiceProvider {
  T_TName getTemplateNames() throws Exception;
}
