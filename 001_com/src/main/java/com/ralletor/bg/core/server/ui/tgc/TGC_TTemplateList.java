/*
 * A TGC_TList whose names resolve template names through the given model's T_TName. A document
 * filter strips the set illegal characters from typed or pasted text, and, when enabled, dragging
 * a selected name moves it to the row under the pointer.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A list of names (of layers, parameters, ...) that may hold template names ("[name]"), whose
 * values the tool tip of a name shows.
 */
public class TGC_TTemplateList extends TGC_TList {
  private String iIllegal = "";
  private boolean iDragItems;

  public TGC_TTemplateList(TGF_IOptions aOptions, String aKey, SN_TModel aModel) {
    super(aOptions, aKey);
    // The template comes from the model's T_TName.
    iTemplate = aModel.GetTName();
    ((AbstractDocument) iText.getDocument()).setDocumentFilter(new DocumentFilter() {
      @Override
      public void insertString(FilterBypass aBypass, int aOffset, String aText, AttributeSet aAttributes) throws BadLocationException {
        // Inserted text passes through Legal first.
        super.insertString(aBypass, aOffset, Legal(aText), aAttributes);
      }

      @Override
      public void replace(FilterBypass aBypass, int aOffset, int aLength, String aText, AttributeSet aAttributes) throws BadLocationException {
        // A null text is passed through as it is, so a plain deletion still works.
        super.replace(aBypass, aOffset, aLength, aText == null ? null : Legal(aText), aAttributes);
      }
    });
    iList.addMouseMotionListener(new MouseAdapter() {
      @Override
      public void mouseDragged(MouseEvent aEvent) {
        int from = iList.getSelectedIndex();
        int to = iList.locationToIndex(aEvent.getPoint());
        // Moves only within the list and only between different rows: dragging from row 1 onto row
        // 3 removes the name at 1 and inserts it at 3.
        if (iDragItems && from >= 0 && to >= 0 && from != to) {
          iItems.add(to, iItems.remove(from));
          // Selection follows the name, so continued dragging moves it on from its new place.
          iList.setSelectedIndex(to);
          Changed();
        }
      }
    });
  }

  private String Legal(String aText) {
    StringBuilder sb = new StringBuilder(aText.length());
    for (char c : aText.toCharArray()) {
      // Each character found in the illegal set is dropped: with ",;" the text "a,b" becomes "ab".
      if (iIllegal.indexOf(c) < 0) {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Characters that can't be typed or pasted into a name.
   */
  public void setIllegalCharacterSet(char[] aCharacters) {
    // Replaces the previous set; text already in the field is not filtered again.
    iIllegal = new String(aCharacters);
  }

  /**
   * Lets the user move a name to another place by dragging it.
   */
  public void setInnerDragAndDropEnabled(boolean aEnabled) {
    iDragItems = aEnabled;
  }

  public void setVisibleRowCount(int aRows) {
    iList.setVisibleRowCount(aRows);
  }

  public void setPreferredWidth(int aWidth) {
    // Keeps the current preferred height and changes only the width.
    setPreferredSize(new Dimension(aWidth, getPreferredSize().height));
  }

  public void setDisplayName(String aName) {
    iPublisher.iDisplayName = aName;
  }
}
