package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * An ink (separation) name, bound to a String option: typed in, which may hold template names
 * ("[name]", whose values the tool tip shows), or picked from the process inks. Each edit sets
 * the option. The colour management server the panel hands it (which may be null) knows the ink
 * books but tells no ink names, and a BG_TFileInfo of this tree carries none, so those are all
 * the inks offered.
 */
public class TGC_TSmartInkCombo extends JComboBox<String> {
  private static final String[] sProcessInks = { "Cyan", "Magenta", "Yellow", "Black" };

  private TGF_IOptions iOptions;
  private String iKey;
  private T_TName iTemplate;
  private JTextField iField;
  private TGC_TPublisher iPublisher;
  private boolean iUpdating;

  public TGC_TSmartInkCombo(TGF_IOptions aOptions, String aKey, T_TName aTemplate, CMS_TProxy aCMS) {
    super(sProcessInks);
    iOptions = aOptions;
    iKey = aKey;
    iTemplate = aTemplate;
    setEditable(true);
    iField = (JTextField) getEditor().getEditorComponent();
    iPublisher = new TGC_TPublisher(aOptions, aKey, iField);
    iField.getDocument().addDocumentListener(new TGC_TEditListener(this::Edited));
  }

  private void Edited() {
    String text = iField.getText();
    iField.setToolTipText(iTemplate != null && text.indexOf('[') >= 0 ? iTemplate.Resolve(text) : null);
    if (!iUpdating) {
      iOptions.setOption(iKey, text);
    }
  }

  public void setColumns(int aColumns) {
    iField.setColumns(aColumns);
  }

  public void update() {
    Object value = iOptions.getOption(iKey);
    iUpdating = true;
    try {
      iField.setText(value == null ? "" : value.toString());
    } finally {
      iUpdating = false;
    }
  }

  /**
   * The files the task gets from the chain, which carry no ink names here (see above).
   */
  public void update(BG_TFileInfo[] aInputs) {
    update();
  }

  public void setDisplayName(String aName) {
    iPublisher.iDisplayName = aName;
  }
}
