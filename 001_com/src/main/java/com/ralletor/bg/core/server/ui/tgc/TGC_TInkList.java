package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Dimension;

/**
 * A list of ink (separation) names, which may hold template names ("[name]"); the tool tip of
 * a name shows it with their values.
 */
public class TGC_TInkList extends TGC_TList {
  public TGC_TInkList(TGF_IOptions aOptions, String aKey, T_TName aTemplate) {
    super(aOptions, aKey);
    iTemplate = aTemplate;
  }

  /**
   * The files the task gets from the chain. A BG_TFileInfo of this tree carries no separation
   * names, so none are offered from them.
   */
  public void setInputs(BG_TFileInfo[] aInputs) {
  }

  public void setPreferredWidth(int aWidth) {
    setPreferredSize(new Dimension(aWidth, getPreferredSize().height));
  }

  public void setDisplayName(String aName) {
    iPublisher.iDisplayName = aName;
  }
}
