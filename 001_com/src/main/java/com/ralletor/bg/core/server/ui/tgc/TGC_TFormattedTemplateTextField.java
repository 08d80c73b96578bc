package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Color;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * A number in the unit of its format, bound to a Double option in the format's base unit; a text
 * with template names ("[name]") is kept as it is, a String option. Each edit that reads as a
 * number in range (or, when allowed, an empty field, which removes the option) sets the option;
 * any other text leaves it and marks the field.
 */
public class TGC_TFormattedTemplateTextField extends JTextField {
  private TGF_IOptions iOptions;
  private String iKey;
  private SN_TModel iTemplateModel;
  private SN_TUnitFormat iFormat;
  private boolean iAllowEmpty = true;
  private TGC_TPublisher iPublisher;
  private boolean iUpdating;

  public TGC_TFormattedTemplateTextField(TGF_IOptions aOptions, String aKey, SN_TModel aTemplateModel) {
    iOptions = aOptions;
    iKey = aKey;
    iTemplateModel = aTemplateModel;
    iPublisher = new TGC_TPublisher(aOptions, aKey, this);
    getDocument().addDocumentListener(new TGC_TEditListener(this::Edited));
  }

  private void Edited() {
    String text = getText().trim();
    setToolTipText(text.indexOf('[') >= 0 ? iTemplateModel.GetTName().Resolve(text) : iFormat.getLabel());
    boolean valid = true;
    Object value = null;
    if (text.indexOf('[') >= 0) {
      value = text;
    } else if (text.length() == 0) {
      valid = iAllowEmpty;
    } else {
      try {
        value = Double.valueOf(iFormat.parse(text));
      } catch (ParseException e) {
        valid = false;
      }
    }
    setBorder(valid ? UIManager.getBorder("TextField.border") : BorderFactory.createLineBorder(Color.RED));
    if (valid && !iUpdating) {
      iOptions.setOption(iKey, value);
    }
  }

  public void setFormat(SN_TUnitFormat aFormat) {
    iFormat = aFormat;
  }

  public void setAllowEmpty(boolean aAllowEmpty) {
    iAllowEmpty = aAllowEmpty;
  }

  public void update() {
    Object value = iOptions.getOption(iKey);
    iUpdating = true;
    try {
      String text = (value == null) ? "" : value.toString();
      try {
        // a number, or the text of a plain number (as row defaults are kept), is in the base unit
        text = iFormat.format(Double.parseDouble(text.trim()));
      } catch (NumberFormatException e) {
      }
      setText(text);
      Edited();
    } finally {
      iUpdating = false;
    }
  }

  /**
   * The type of the value, which a public parameter of this option gets.
   */
  public void setTypeInfo(AT_TUnitType aType) {
    iPublisher.iTypeInfo = aType;
  }

  public void setDisplayName(String aName) {
    iPublisher.iDisplayName = aName;
  }
}
