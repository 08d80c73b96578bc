package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * The popup menu of an option widget by which the user publishes its option (see
 * TGFS_TPublicParametersModel): offered when the options have public parameters and the widget
 * allows it. The public parameter has the widget's display name, the option key when it has none.
 */
class TGC_TPublisher extends MouseAdapter {
  private TGF_IOptions iOptions;
  private String iKey;
  String iDisplayName;
  boolean iAllowed = true;
  AT_ITypeInfo iTypeInfo;

  TGC_TPublisher(TGF_IOptions aOptions, String aKey, JComponent... aComponents) {
    iOptions = aOptions;
    iKey = aKey;
    for (JComponent c : aComponents) {
      c.addMouseListener(this);
    }
  }

  @Override
  public void mousePressed(MouseEvent aEvent) {
    Popup(aEvent);
  }

  @Override
  public void mouseReleased(MouseEvent aEvent) {
    Popup(aEvent);
  }

  private void Popup(MouseEvent aEvent) {
    TGFS_TPublicParametersModel model = iOptions.getPublicParametersModel();
    if (!aEvent.isPopupTrigger() || !iAllowed || model == null) {
      return;
    }
    JCheckBoxMenuItem item = new JCheckBoxMenuItem(Loc.translate("tgc.caption.PUBLIC_PARAMETER"), model.getPublicParameter(iKey) != null);
    item.addActionListener(e -> {
      AT_TPublicParameter parameter = null;
      if (item.isSelected()) {
        parameter = new AT_TPublicParameter(iKey, iDisplayName == null ? iKey : iDisplayName);
        if (iTypeInfo != null) {
          Vector<AT_ITypeInfo> types = new Vector<AT_ITypeInfo>();
          types.add(iTypeInfo);
          parameter.setTypeInfos(types);
        }
      }
      model.setPublicParameter(iKey, parameter);
    });
    JPopupMenu menu = new JPopupMenu();
    menu.add(item);
    menu.show(aEvent.getComponent(), aEvent.getX(), aEvent.getY());
  }
}
