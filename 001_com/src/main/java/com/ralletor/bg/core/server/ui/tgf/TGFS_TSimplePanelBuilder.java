package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TList;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * Builds the panel of a set of public parameters (such as the parameters of the actions of an
 * action list): a part a group, a row a parameter, whose widget follows its first type: a check
 * box for a Boolean, a choice for a popup, a list of texts for a list, a text (which may hold
 * template names) for anything else. The widgets edit a flat table of values by parameter id;
 * each of them can publish its parameter through the public parameters model. A list of rows
 * (records) is shown but not edited.
 */
public class TGFS_TSimplePanelBuilder {
  private static final Logger sLogger = Logger.getLogger(TGFS_TSimplePanelBuilder.class);

  private TGFS_ISimpleUIServiceProvider iServiceProvider;
  private String iTitle;
  private List<AT_TPublicParameterGroup> iParameters = new Vector<AT_TPublicParameterGroup>();
  private Map<String, Object> iValues;
  private JPanel iPanel;
  private Vector<JComponent> iWidgets = new Vector<JComponent>();

  private TGFS_TSimplePanelBuilder() {
  }

  /**
   * A builder of the widgets above, for a panel of the servers of aProxyProvider; these widgets
   * ask no server themselves.
   */
  public static TGFS_TSimplePanelBuilder createDefaultBuilder(PL_TProxyProvider aProxyProvider) {
    return new TGFS_TSimplePanelBuilder();
  }

  public void setSimpleUIServiceProvider(TGFS_ISimpleUIServiceProvider aProvider) {
    iServiceProvider = aProvider;
  }

  public TGFS_ISimpleUIServiceProvider getSimpleUIServiceProvider() {
    return iServiceProvider;
  }

  /**
   * The files the task gets from the chain. A BG_TFileInfo of this tree carries nothing a
   * widget offers, so the widgets do not use them.
   */
  public void setInputs(BG_TFileInfo[] aInputs) {
  }

  public void setTitle(String aTitle) {
    iTitle = aTitle;
  }

  public void setPublicParameters(List<AT_TPublicParameterGroup> aParameters) {
    iParameters = aParameters;
  }

  /**
   * The panel of the parameters, whose widgets edit aValues (the table itself) and publish
   * through aPublicParameters (null: they can't).
   */
  @SuppressWarnings("unchecked")
  public JPanel createPanel(Map<String, Object> aValues, TGFS_TPublicParametersModel aPublicParameters) {
    iValues = aValues;
    iWidgets.clear();
    TGF_IOptions options = new TGF_IOptions() {
      public Object getOption(String aKey) {
        return iValues.get(aKey);
      }

      public Object setOption(String aKey, Object aValue) {
        return (aValue == null) ? iValues.remove(aKey) : iValues.put(aKey, aValue);
      }

      public TGFS_TPublicParametersModel getPublicParametersModel() {
        return aPublicParameters;
      }
    };
    T_TName template = null;
    try {
      template = (iServiceProvider == null) ? null : iServiceProvider.getTemplateNames();
    } catch (Exception e) {
      sLogger.error("no template names", e);
    }
    iPanel = new JPanel();
    iPanel.setOpaque(false);
    iPanel.setLayout(new BoxLayout(iPanel, BoxLayout.PAGE_AXIS));
    if (iTitle != null) {
      iPanel.setBorder(BG_TBorderFactory.createTitledBorder(iTitle));
    }
    TGC_TParameterGroup group = new TGC_TParameterGroup(true);
    for (AT_TPublicParameterGroup g : iParameters) {
      JPanel part = new JPanel();
      part.setOpaque(false);
      part.setLayout(new BoxLayout(part, BoxLayout.PAGE_AXIS));
      part.setBorder(BG_TBorderFactory.createTitledBorder(g.getName()));
      for (AT_TPublicParameter p : g.getChildren()) {
        String id = p.getOptionNames().get(0);
        String name = (p.getUserDisplayName() != null && p.getUserDisplayName().length() > 0) ? p.getUserDisplayName() : p.getDisplayName();
        Object type = (p.getTypeInfos() == null || p.getTypeInfos().isEmpty()) ? null : p.getTypeInfos().get(0);
        JComponent widget;
        if (type instanceof AT_TSimpleType && ((AT_TSimpleType) type).getType() == AT_TSimpleType.Type.Boolean) {
          widget = new TGC_TCheckBox(options, name, id);
          part.add(new TGC_TParameterContainer(group, widget));
        } else {
          if (type instanceof AT_TPopupType) {
            AT_TPopupType popup = (AT_TPopupType) type;
            widget = new TGC_TComboBox(options, id, popup.getValues(), popup.getCaptions().toArray(new String[0]));
            ((TGC_TComboBox) widget).setDisplayName(name);
          } else if (type instanceof AT_TListType) {
            widget = new TGC_TList(options, id);
            Object value = iValues.get(id);
            widget.setEnabled(!(value instanceof Vector && !((Vector) value).isEmpty() && ((Vector) value).get(0) instanceof Hashtable));
          } else {
            widget = new TGC_TTemplateText(options, id, 20);
            ((TGC_TTemplateText) widget).setTemplate(template);
            ((TGC_TTemplateText) widget).setDisplayName(name);
          }
          part.add(new TGC_TParameterContainer(group, widget, name, !(widget instanceof TGC_TComboBox)));
        }
        iWidgets.add(widget);
      }
      iPanel.add(part);
    }
    return iPanel;
  }

  /**
   * Forgets the panel aPanel and its widgets.
   */
  public void destroyPanel(JPanel aPanel) {
    if (aPanel == iPanel) {
      iPanel = null;
      iValues = null;
      iWidgets.clear();
    }
  }

  /**
   * Shows the values in the widgets.
   */
  public void update() {
    for (JComponent w : iWidgets) {
      if (w instanceof TGC_TCheckBox) {
        ((TGC_TCheckBox) w).update();
      } else if (w instanceof TGC_TComboBox) {
        ((TGC_TComboBox) w).update();
      } else if (w instanceof TGC_TList) {
        ((TGC_TList) w).update();
      } else {
        ((TGC_TTemplateText) w).update();
      }
    }
  }

  /**
   * Sets the values to what the check boxes and texts show.
   */
  public void launch() {
    for (JComponent w : iWidgets) {
      if (w instanceof TGC_TCheckBox) {
        ((TGC_TCheckBox) w).launch();
      } else if (w instanceof TGC_TTemplateText) {
        ((TGC_TTemplateText) w).launch();
      }
    }
  }

  /**
   * The values the widgets edit, by parameter id; empty before a panel was made.
   */
  public Map<String, Object> getValues() {
    return (iValues == null) ? new Hashtable<String, Object>() : iValues;
  }
}
