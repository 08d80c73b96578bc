package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Color;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * A distance, bound to a Double option in mm and shown in the distance unit the user prefers
 * (preference DIST_UNIT). Each edit that reads as a distance (not negative, unless allowed) sets
 * the option, an empty field (when allowed) removes it; any other text leaves it and marks the
 * field.
 */
public class TGC_TDistance extends JTextField {
  private TGF_IOptions iOptions;
  private String iKey;
  private boolean iAllowEmpty;
  private SN_TUnitFormat iFormat;
  private TGC_TPublisher iPublisher;
  private boolean iUpdating;

  public TGC_TDistance(TGF_IOptions aOptions, String aKey, boolean aAllowNegative, boolean aAllowEmpty) {
    super(8);
    iOptions = aOptions;
    iKey = aKey;
    iAllowEmpty = aAllowEmpty;
    String unit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
    iFormat = new SN_TUnitFormat("mm", unit, Loc.translate("tgc.units." + unit));
    if (!aAllowNegative) {
      iFormat.setMinimumValue(0);
    }
    setToolTipText(iFormat.getLabel());
    iPublisher = new TGC_TPublisher(aOptions, aKey, this);
    getDocument().addDocumentListener(new TGC_TEditListener(this::Edited));
  }

  private void Edited() {
    boolean valid = true;
    Double value = null;
    if (getText().trim().length() == 0) {
      valid = iAllowEmpty;
    } else {
      try {
        value = Double.valueOf(iFormat.parse(getText()));
      } catch (ParseException e) {
        valid = false;
      }
    }
    setBorder(valid ? UIManager.getBorder("TextField.border") : BorderFactory.createLineBorder(Color.RED));
    if (valid && !iUpdating) {
      iOptions.setOption(iKey, value);
    }
  }

  public void update() {
    Object value = iOptions.getOption(iKey);
    iUpdating = true;
    try {
      setText(value instanceof Number ? iFormat.format(((Number) value).doubleValue()) : "");
      Edited();
    } finally {
      iUpdating = false;
    }
  }

  public void setDisplayName(String aName) {
    iPublisher.iDisplayName = aName;
  }
}
