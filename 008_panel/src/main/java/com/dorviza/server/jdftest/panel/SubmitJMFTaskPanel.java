/*
 * Edits a single JMF controller URL field keyed JMFURL, placed at the top of a BorderLayout. Its
 * template is built once, on the first update, from the global and user TemplateNames entries of
 * the config server and the current job's parameters.
 */
package com.dorviza.server.jdftest.panel;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

public class SubmitJMFTaskPanel extends TGF_TAbstractOptionsPanel {
  private TGC_TTemplateText iJMFURL;
  private boolean iInitialized = false;

  public SubmitJMFTaskPanel() {
    super();
    getModel().setAllowPublicParameters(true);
    iJMFURL = new TGC_TTemplateText(getModel(), "JMFURL", 40);
    setLayout(new BorderLayout(2, 2));
    TGC_TParameterGroup group = new TGC_TParameterGroup(true);
    add(new TGC_TParameterContainer(group, iJMFURL, "JMF Controller:", true), BorderLayout.NORTH);
  }

  /**
   * Any failure while reading the config server or the job is printed and the name filled so far
   * is returned, so getTemplate itself does not throw.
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
    // iInitialized limits the template lookup to the first update; later calls only refresh the
    // field.
    if (!iInitialized) {
      iJMFURL.setTemplate(getTemplate());
      iInitialized = true;
    }
    iJMFURL.update();
  }
}
