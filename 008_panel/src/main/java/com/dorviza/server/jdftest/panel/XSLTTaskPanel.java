/*
 * Picks an XSL stylesheet through a smart destination selector keyed XSL, limited to browsing
 * files and placed at the top of a BorderLayout. On the first update the selector receives a
 * template built from the global and user TemplateNames entries of the lower-cased server tree and
 * from the current job's parameters; later updates only refresh it.
 */
package com.dorviza.server.jdftest.panel;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

public class XSLTTaskPanel extends TGF_TAbstractOptionsPanel {
  private TGC_TSmartDestinationSelector iXSLT;
  private boolean iInitialized = false;

  public XSLTTaskPanel() {
    super();
    getModel().setAllowPublicParameters(true);
    iXSLT = new TGC_TSmartDestinationSelector(getModel(), "XSL");
    // FILES_ONLY restricts the browser to files, so folders cannot be picked.
    iXSLT.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
    setLayout(new BorderLayout(2, 2));
    TGC_TParameterGroup group = new TGC_TParameterGroup(true);
    add(new TGC_TParameterContainer(group, iXSLT, "XSLT:", true), BorderLayout.NORTH);
  }

  /**
   * Errors are printed and swallowed, so a partly filled or empty name can still reach
   * setTemplate.
   */
  private T_TName getTemplate() {
    T_TName name = new T_TName();
    try {
      CFS_TProxy proxy = getModel().GetProxyProvider().GetConfigServerProxy();
      String treeName = proxy.GetServerTreeName().toLowerCase();
      T_TCFS.FillTempl(name, proxy, treeName, "TemplateNames", "global", null);
      T_TCFS.FillTempl(name, proxy, treeName, "TemplateNames", "user", null);
      J_TProxy.JP2TName(getModel().GetProxyProvider().GetJobProxy().GetJobParameters(getModel().GetJID()), name);
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return name;
  }

  @Override
  public void update() {
    if (!iInitialized) {
      iXSLT.setTemplate(getTemplate());
      iInitialized = true;
    }
    iXSLT.update();
  }
}
