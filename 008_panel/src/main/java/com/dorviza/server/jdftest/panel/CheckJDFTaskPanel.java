/*
 * Shows two checkboxes bound to the panel model under the keys SchemaValidation and
 * IgnorePrivateExtensions, both placed in one parameter group; update and launch pass straight
 * through to both boxes in the same order.
 */
package com.dorviza.server.jdftest.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import javax.swing.BoxLayout;

public class CheckJDFTaskPanel extends TGF_TAbstractOptionsPanel {
  private TGC_TCheckBox iSchemaValidation;
  private TGC_TCheckBox iIgnorePrivateExtensions;

  public CheckJDFTaskPanel() {
    super();
    getModel().setAllowPublicParameters(true);
    iSchemaValidation = new TGC_TCheckBox(getModel(), "Use XML Schema for validation", "SchemaValidation");
    iIgnorePrivateExtensions = new TGC_TCheckBox(getModel(), "Ignore private extensions", "IgnorePrivateExtensions");

    // PAGE_AXIS stacks the containers top to bottom in the order they are added, so the schema
    // option sits above the extensions option.
    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    TGC_TParameterGroup group = new TGC_TParameterGroup(true);
    add(new TGC_TParameterContainer(group, iSchemaValidation, null, false));
    add(new TGC_TParameterContainer(group, iIgnorePrivateExtensions, null, false));
  }

  @Override
  public void update() {
    iSchemaValidation.update();
    iIgnorePrivateExtensions.update();
  }

  @Override
  public void launch() {
    iSchemaValidation.launch();
    iIgnorePrivateExtensions.launch();
  }
}
