package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * A choice of one of the custom setting files of a kind (those with the extension aExtension in
 * the folder aFolder of the root folder aRoot of the configuration server, such as
 * "bg_data_custom"), bound to an option that holds the file's name. The files are listed from
 * the folder as this client reaches it (at its local name), at update() and refresh(). With
 * showMessage, a file the option names that is not in the folder is marked by a message.
 */
public class TGC_TCustomSettingFileSelector extends JPanel {
  private static final Logger sLogger = Logger.getLogger(TGC_TCustomSettingFileSelector.class);

  private TGF_IOptions iOptions;
  private String iKey;
  private String iRoot;
  private String iFolder;
  private String iExtension;
  private BG_TURL iFolderURL;
  private boolean iShowMessage;
  private Vector<String> iFiles = new Vector<String>();
  private JComboBox<String> iChoice = new JComboBox<String>();
  private JLabel iMessage = new JLabel();
  private TGC_TPublisher iPublisher;
  private boolean iUpdating;

  public TGC_TCustomSettingFileSelector(TGF_IOptions aOptions, String aKey, String aRoot, String aFolder, String aExtension) {
    super(new BorderLayout(0, 2));
    iOptions = aOptions;
    iKey = aKey;
    iRoot = aRoot;
    iFolder = aFolder;
    iExtension = aExtension;
    setOpaque(false);
    iMessage.setForeground(Color.RED);
    iMessage.setVisible(false);
    iPublisher = new TGC_TPublisher(aOptions, aKey, iChoice);
    add(iChoice, BorderLayout.CENTER);
    add(iMessage, BorderLayout.SOUTH);
    iChoice.addActionListener(e -> {
      if (!iUpdating && iChoice.getSelectedItem() != null) {
        iOptions.setOption(iKey, iChoice.getSelectedItem());
        Message();
      }
    });
  }

  /**
   * The folder of the files, null when the configuration server can't tell it.
   */
  public BG_TURL getFolderURL() {
    if (iFolderURL == null) {
      try {
        CFS_TProxy cfs = (iOptions instanceof TGF_TAbstractOptionsModel && ((TGF_TAbstractOptionsModel) iOptions).GetProxyProvider() != null)
            ? ((TGF_TAbstractOptionsModel) iOptions).GetProxyProvider().GetConfigServerProxy() : Finder.getConfigServer();
        iFolderURL = cfs.GetRootDirectory(iRoot).Child(iFolder);
      } catch (Exception e) {
        sLogger.error("no folder " + iRoot + "/" + iFolder, e);
      }
    }
    return iFolderURL;
  }

  /**
   * The file the option names, null when it names none.
   */
  public BG_TURL getURL() {
    Object name = iOptions.getOption(iKey);
    BG_TURL folder = getFolderURL();
    return (folder == null || name == null || name.toString().length() == 0) ? null : folder.Child(name.toString());
  }

  /**
   * Lists the files of the folder again.
   */
  public void refresh() {
    iFiles = new Vector<String>();
    BG_TURL folder = getFolderURL();
    String[] names = (folder == null) ? null : new File(folder.LocalName()).list();
    if (names != null) {
      Arrays.sort(names);
      for (String n : names) {
        if (n.toLowerCase().endsWith(iExtension.toLowerCase())) {
          iFiles.add(n);
        }
      }
    }
    update();
  }

  public void update() {
    if (iFolderURL == null && getFolderURL() != null) {
      refresh();
      return;
    }
    Object name = iOptions.getOption(iKey);
    Vector<String> items = new Vector<String>(iFiles);
    if (name != null && name.toString().length() > 0 && !items.contains(name.toString())) {
      items.add(name.toString());
    }
    iUpdating = true;
    try {
      iChoice.setModel(new DefaultComboBoxModel<String>(items));
      iChoice.setSelectedItem(name == null || name.toString().length() == 0 ? null : name.toString());
    } finally {
      iUpdating = false;
    }
    Message();
  }

  private void Message() {
    Object name = iOptions.getOption(iKey);
    boolean missing = name != null && name.toString().length() > 0 && !iFiles.contains(name.toString());
    iMessage.setText(missing ? Loc.translate("tgc.customsetting.FILE_NOT_FOUND", name.toString()) : "");
    iMessage.setVisible(iShowMessage && missing);
  }

  /**
   * Whether a file the option names that is not in the folder is marked.
   */
  public void showMessage(boolean aShow) {
    iShowMessage = aShow;
    Message();
  }

  public void setAllowPublicParameterSupport(boolean aAllow) {
    iPublisher.iAllowed = aAllow;
  }

  @Override
  public void setEnabled(boolean aEnabled) {
    super.setEnabled(aEnabled);
    iChoice.setEnabled(aEnabled);
  }
}
