/*
 * Binds a path text field to a String option: every change of the field's text, whether typed or
 * chosen in the file chooser, sets the option unless update() is showing it. Edited also sets the
 * tool tip to the template-resolved text when a template is set and the text holds '[', and draws
 * a red border while the text is empty and empty is not allowed.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * A file or folder (the path as a String option, which may hold template names) typed in or
 * picked with a browse button. Each edit sets the option. A selector that must not be empty
 * marks itself while it is.
 */
public class TGC_TSmartDestinationSelector extends JPanel {
  private TGF_IOptions iOptions;
  private String iKey;
  private boolean iAllowEmpty;
  private JTextField iField = new JTextField();
  private JButton iBrowse = new JButton("...");
  private BG_TBG_TURL.BrowseMode iMode = BG_TBG_TURL.BrowseMode.FILES_AND_DIRECTORIES;
  private T_TName iTemplate;
  private TGC_TPublisher iPublisher;
  private boolean iUpdating;

  public TGC_TSmartDestinationSelector(TGF_IOptions aOptions, String aKey) {
    // By default the selector has its browse button and may be left empty.
    this(aOptions, aKey, true, true);
  }

  /**
   * With aBrowse the selector has its browse button; without aAllowEmpty it must not be left
   * empty.
   */
  public TGC_TSmartDestinationSelector(TGF_IOptions aOptions, String aKey, boolean aBrowse, boolean aAllowEmpty) {
    super(new BorderLayout(2, 0));
    iOptions = aOptions;
    iKey = aKey;
    iAllowEmpty = aAllowEmpty;
    setOpaque(false);
    // Only the text field offers the publish popup.
    iPublisher = new TGC_TPublisher(aOptions, aKey, iField);
    add(iField, BorderLayout.CENTER);
    if (aBrowse) {
      add(iBrowse, BorderLayout.EAST);
    }
    // The listener is added even when the button is left out of the panel.
    iBrowse.addActionListener(e -> Browse());
    iField.getDocument().addDocumentListener(new TGC_TEditListener(this::Edited));
  }

  private void Edited() {
    String text = iField.getText();
    iField.setToolTipText(iTemplate != null && text.indexOf('[') >= 0 ? iTemplate.Resolve(text) : null);
    // The red border shows only for a selector that must not be empty; otherwise the look-and-feel
    // border is put back.
    iField.setBorder(!iAllowEmpty && text.length() == 0 ? BorderFactory.createLineBorder(Color.RED) : UIManager.getBorder("TextField.border"));
    if (!iUpdating) {
      iOptions.setOption(iKey, text);
    }
  }

  private void Browse() {
    // The chooser opens at the typed path.
    JFileChooser chooser = new JFileChooser(iField.getText());
    switch (iMode) {
    case FILES_ONLY:
      chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      break;
    case DIRECTORIES_ONLY:
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      break;
    // Covers FILES_AND_DIRECTORIES and any other mode.
    default:
      chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    }
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      // Setting the text runs Edited through the document listener, which sets the option.
      iField.setText(chooser.getSelectedFile().getAbsolutePath());
    }
  }

  public void setBrowseMode(BG_TBG_TURL.BrowseMode aMode) {
    iMode = aMode;
  }

  public void setTemplate(T_TName aTemplate) {
    iTemplate = aTemplate;
  }

  public void setColumns(int aColumns) {
    iField.setColumns(aColumns);
  }

  @Override
  public void setEnabled(boolean aEnabled) {
    // The field and button follow the panel, since disabling a panel alone leaves its children
    // enabled.
    super.setEnabled(aEnabled);
    iField.setEnabled(aEnabled);
    iBrowse.setEnabled(aEnabled);
  }

  public void update() {
    Object value = iOptions.getOption(iKey);
    iUpdating = true;
    try {
      iField.setText(value == null ? "" : value.toString());
      // Runs while iUpdating is still set, so the border and tool tip match the shown value
      // without it being written back to the option.
      Edited();
    } finally {
      iUpdating = false;
    }
  }

  public void setDisplayName(String aName) {
    iPublisher.iDisplayName = aName;
  }
}
