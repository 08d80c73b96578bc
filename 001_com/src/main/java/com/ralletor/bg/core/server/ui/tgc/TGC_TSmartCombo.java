package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A text bound to a String option, typed in (it may hold template names, "[name]", whose values
 * the tool tip shows) or picked from the choices of a data provider. Each edit sets the option.
 * The choices are asked for at the first update() (getChoices(true)) and again at updateChoices()
 * (getChoices(false)); getCombo().update() shows the option again.
 */
public class TGC_TSmartCombo extends JPanel {
  private TGF_IOptions iOptions;
  private String iKey;
  private TAbstractDataProvider iProvider;
  private T_TName iTemplate;
  private TCombo iCombo = new TCombo();
  private JTextField iField;
  private TGC_TPublisher iPublisher;
  private boolean iUpdating;
  private boolean iLoaded;

  /**
   * The choices the combo offers.
   */
  public abstract static class TAbstractDataProvider {
    /**
     * aInit is true for the first call.
     */
    public abstract Vector<?> getChoices(boolean aInit);
  }

  /**
   * The combo of the widget.
   */
  public class TCombo extends JComboBox<Object> {
    TCombo() {
      setEditable(true);
    }

    /**
     * Shows the option.
     */
    public void update() {
      Object value = iOptions.getOption(iKey);
      iUpdating = true;
      try {
        iField.setText(value == null ? "" : value.toString());
      } finally {
        iUpdating = false;
      }
    }
  }

  public TGC_TSmartCombo(TGF_IOptions aOptions, String aKey, TAbstractDataProvider aProvider, T_TName aTemplate) {
    super(new BorderLayout());
    setOpaque(false);
    iOptions = aOptions;
    iKey = aKey;
    iProvider = aProvider;
    iTemplate = aTemplate;
    iField = (JTextField) iCombo.getEditor().getEditorComponent();
    iPublisher = new TGC_TPublisher(aOptions, aKey, iField);
    iField.getDocument().addDocumentListener(new TGC_TEditListener(this::Edited));
    add(iCombo, BorderLayout.CENTER);
  }

  private void Edited() {
    String text = iField.getText();
    iField.setToolTipText(iTemplate != null && text.indexOf('[') >= 0 ? iTemplate.Resolve(text) : null);
    if (!iUpdating) {
      iOptions.setOption(iKey, text);
    }
  }

  private void SetChoices(boolean aInit) {
    DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>(new Vector<Object>(iProvider.getChoices(aInit)));
    model.setSelectedItem(null);
    iUpdating = true;
    try {
      iCombo.setModel(model);
    } finally {
      iUpdating = false;
    }
  }

  public void setColumns(int aColumns) {
    iField.setColumns(aColumns);
  }

  /**
   * Asks for the choices the first time, and shows the option.
   */
  public void update() {
    if (!iLoaded) {
      SetChoices(true);
      iLoaded = true;
    }
    iCombo.update();
  }

  /**
   * Asks the data provider for the choices again.
   */
  public void updateChoices() {
    SetChoices(false);
  }

  public TCombo getCombo() {
    return iCombo;
  }
}
