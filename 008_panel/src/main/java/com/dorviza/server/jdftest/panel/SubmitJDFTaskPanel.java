/*
 * Edits a JMF controller URL and two checkboxes, MIME and fat, all stored in a private
 * hashtable-backed model that fires a property change on each write. The panel listens to its own
 * model, so the fat box is enabled only while MIME is selected. The URL field's template is built
 * once, on the first update, from the config server and the current job's parameters. Launch
 * forwards only to the two checkboxes, not to the URL field.
 */
package com.dorviza.server.jdftest.panel;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.BoxLayout;

public class SubmitJDFTaskPanel extends TGF_TAbstractOptionsPanel implements PropertyChangeListener {

  private static class Model extends TGF_TAbstractOptionsModel {
    @Override
    public void update() {
    }

    /**
     * A null value removes the key instead of storing it; the previous value is returned and also
     * sent as the old value, so first setting MIME to true fires MIME from null to true.
     */
    @Override
    public Object setOption(String key, Object value) {
      Hashtable table = getOptions();
      Object retValue = null;
      if (value == null) {
        retValue = table.remove(key);
      } else {
        retValue = table.put(key, value);
      }
      firePropertyChange(key, retValue, value);
      return retValue;
    }

    @Override
    public Object getOption(String key) {
      return getOptions().get(key);
    }
  }

  private TGC_TTemplateText iJMFURL;
  private TGC_TCheckBox iMIME;
  private TGC_TCheckBox iFat;
  private boolean iInitialized = false;

  public SubmitJDFTaskPanel() {
    super(new Model());
    getModel().setAllowPublicParameters(true);
    // Registered before the widgets are built, so option writes made through this model reach
    // propertyChange.
    getModel().addPropertyChangeListener(this);
    iJMFURL = new TGC_TTemplateText(getModel(), "JMFURL", 40);
    iMIME = new TGC_TCheckBox(getModel(), "Submit MIME (JMF+JDF)", "MIME");
    iFat = new TGC_TCheckBox(getModel(), "Include auxiliary files (PDF,...) in MIME package", "fat");
    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    TGC_TParameterGroup group = new TGC_TParameterGroup(true);
    add(new TGC_TParameterContainer(group, iJMFURL, "JMF Controller:", true));
    add(new TGC_TParameterContainer(group, iMIME, null, false));
    add(new TGC_TParameterContainer(group, iFat, null, false));
  }

  /**
   * Fills the name from the global and then the user TemplateNames entries of the lower-cased
   * server tree, then from the current job's parameters; any failure is printed and the partly
   * filled name is still returned.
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
    // The template is loaded only once per panel, because building it needs the proxies and a job
    // id; later updates just refresh the fields.
    if (!iInitialized) {
      iJMFURL.setTemplate(getTemplate());
      iInitialized = true;
    }
    iJMFURL.update();
    iMIME.update();
    iFat.update();
    // Runs after the checkbox updates so the fat box's enabled state matches the MIME value just
    // loaded.
    checkOptions();
  }

  @Override
  public void launch() {
    iMIME.launch();
    iFat.launch();
  }

  private void checkOptions() {
    iFat.setEnabled(iMIME.isSelected());
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    if ("MIME".equals(event.getPropertyName())) {
      checkOptions();
    }
  }
}
