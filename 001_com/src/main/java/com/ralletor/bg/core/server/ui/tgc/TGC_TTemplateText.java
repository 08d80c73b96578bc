package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field bound to a String option; the text may hold template names ("[name]"), whose
 * values (from setTemplate) the tool tip shows. Each edit sets the option.
 */
public class TGC_TTemplateText extends JTextField {
  private TGF_IOptions iOptions;
  private String iKey;
  private T_TName iTemplate;
  private String iIllegal = "";
  private TGC_TPublisher iPublisher;
  private boolean iUpdating;

  public TGC_TTemplateText(TGF_IOptions aOptions, String aKey) {
    this(aOptions, aKey, 0);
  }

  /**
   * The template names are those of aModel.
   */
  public TGC_TTemplateText(TGF_IOptions aOptions, String aKey, SN_TModel aModel) {
    this(aOptions, aKey, 0);
    iTemplate = aModel.GetTName();
  }

  public TGC_TTemplateText(TGF_IOptions aOptions, String aKey, int aColumns) {
    super(aColumns);
    iOptions = aOptions;
    iKey = aKey;
    iPublisher = new TGC_TPublisher(aOptions, aKey, this);
    ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
      @Override
      public void insertString(FilterBypass aBypass, int aOffset, String aText, AttributeSet aAttributes) throws BadLocationException {
        super.insertString(aBypass, aOffset, Legal(aText), aAttributes);
      }

      @Override
      public void replace(FilterBypass aBypass, int aOffset, int aLength, String aText, AttributeSet aAttributes) throws BadLocationException {
        super.replace(aBypass, aOffset, aLength, aText == null ? null : Legal(aText), aAttributes);
      }
    });
    getDocument().addDocumentListener(new TGC_TEditListener(this::Edited));
  }

  private String Legal(String aText) {
    StringBuilder sb = new StringBuilder(aText.length());
    for (char c : aText.toCharArray()) {
      if (iIllegal.indexOf(c) < 0) {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  private void Edited() {
    setToolTipText(iTemplate != null && getText().indexOf('[') >= 0 ? iTemplate.Resolve(getText()) : null);
    if (!iUpdating) {
      launch();
    }
  }

  public void setTemplate(T_TName aTemplate) {
    iTemplate = aTemplate;
  }

  /**
   * Characters that can't be typed or pasted into the field.
   */
  public void setIllegalCharacterSet(char[] aCharacters) {
    iIllegal = new String(aCharacters);
  }

  public void update() {
    Object value = iOptions.getOption(iKey);
    iUpdating = true;
    try {
      setText(value == null ? "" : value.toString());
    } finally {
      iUpdating = false;
    }
  }

  /**
   * Sets the option to the text shown.
   */
  public void launch() {
    iOptions.setOption(iKey, getText());
  }

  /**
   * The text field of the widget, the widget itself.
   */
  public JTextField getSNField() {
    return this;
  }

  public void setDisplayName(String aName) {
    iPublisher.iDisplayName = aName;
  }

  public void setAllowPublicParameterSupport(boolean aAllow) {
    iPublisher.iAllowed = aAllow;
  }
}
