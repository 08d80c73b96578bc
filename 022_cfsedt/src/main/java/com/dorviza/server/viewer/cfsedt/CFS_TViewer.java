/*
 * Provides a configuration-editor plug-in that shows and saves the viewer settings kept in the
 * config server under Resources/Viewer and the background-processing rule. GetConfigPanel builds
 * the Swing panel lazily and sets the task names of the three ticket combos. RecallConfigPanel
 * loads the stored values into the widgets and clears the change flag. The listeners raise that
 * flag on any edit, and Consolidate writes the widgets back only when it is raised and the user
 * confirms, then asks the job server to reconfigure the VFG. The master server name is static, so
 * every instance shares it once it has been resolved.
 */
package com.dorviza.server.viewer.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TNumericEdit;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTicketCombo;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CFS_TViewer extends CFS_TDefaultDummyPlugIn
{
 /**
  * Registers the localization database before any instance calls Loc.translate; a failure is only
  * printed, so the class still loads.
  */
 static
  {
    try
    {
      Loc.addDatabase("cfsviewer");
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  /**
   * Every stored key in this class is built from this base path, e.g. sVwResource + "/TicketVFG"
   * gives "Resources/Viewer/TicketVFG".
   */
  private static final String sVwResource = "Resources/Viewer";
  /**
   * Per-host subtree, used for the session limit only when iUnderServers is true.
   */
  private final static String sVwResourceS = sVwResource + "/Servers";
  /**
   * Holds the "Enabled" child that backs the background-processing check-box, outside the
   * Resources/Viewer tree.
   */
  private final static String sVwRule     = "Servers/ElemServer/PlugIns/com.dorviza.server.viewer.elm.V_TPyrHandler/PyrCreationRule";

  /**
   * Task names handed to the ticket combos by Recall each time the panel is requested.
   */
  private final static String sTaskVFG  = "scopeviewer";
  private final static String sTaskNorm = "batchbrix.psin";
  private final static String sTaskImportAP = "ARTPROTOPDFTASK";

  /**
   * Built lazily by GetConfigPanel and reset to null by BGFree, so a later request builds a fresh
   * panel.
   */
  private JPanel   iPanel;

  private JCheckBox iBackGroundProcessing;

  private JTextField iFileTypes;
  private JTextField iBeanAddr;

  /**
   * Shared model behind all three ticket combos; each combo reads and writes its own key: "vfg",
   * "norm" or "artpro".
   */
  private TGF_TSimpleOptionsModel iIOptions;
  private TGC_TTicketCombo iTicVFG;
  private TGC_TTicketCombo iTicNorm;
  private TGC_TTicketCombo iTicImportAP;

  /**
   * Only CreateSessionPanel assigns this field, so RecallConfigPanel and Consolidate check it for
   * null before use.
   */
  private BG_TNumericEdit iMaxSessions;

  private JCheckBox iAntiAliasing;
  private JCheckBox iMergeSep;

  /**
   * Chooses where the session limit is stored: the shared Resources/Viewer/SessionLimit when
   * false, or a per-host entry under Servers when true.
   */
  private boolean   iUnderServers;

  /**
   * Raised by the document and action listeners and cleared after a recall or a successful save;
   * Consolidate writes nothing while it is false.
   */
  private boolean   iChanged;

  private AL1       iAL1;

  /**
   * Static so the lookup runs at most once per class load; it stays null if Finder.getHost()
   * throws, and the next constructor then tries again.
   */
  private static String sMasterServerName;

  @Override
  public String GetLicense() {return null;}

  public CFS_TViewer()
  {
    // The caption is translated here, so the static initializer must already have added the
    // cfsviewer database.
    super(Loc.translate("cfsviewer.cap.ViewerConfig"));
    iUnderServers   = false;
    iChanged    = false;

    try
    {
      CFS_TProxy server;

      server = Finder.getConfigServer();

      // The parent path is branched before Resources/Viewer; any failure is printed and
      // construction goes on.
      server.BranchAt("Resources");
      server.BranchAt(sVwResource);
      // iUnderServers was set to false just above, so this branch is not taken at this point.
      if(iUnderServers)
      {
        server.BranchAt(sVwResourceS);
      }
    }
    catch( Throwable e )
    {
      e.printStackTrace();
    }

    if(sMasterServerName == null)
    {
      BGM_TProxy masterServer = null;

      try
      {
        // Set to the host name first, so it stays as a fallback when the proxy cannot be created
        // or MasterServerName() throws.
        sMasterServerName = Finder.getHost();
        masterServer = new BGM_TProxy(Finder.getHost());
        sMasterServerName = masterServer.MasterServerName();
      }
      catch(Throwable e)
      {
        e.printStackTrace();

        // Leaves the constructor early; the finally block still closes any proxy that was opened.
        return;
      }
      finally
      {
        if(masterServer != null)
        {
          // Runs on success and on failure, so the proxy connection is not left open.
          masterServer.CancelConnection();
        }
      }
    }

  }

  @Override
  public void BGFree()
  {
    // The combos exist only once the panel has been built, so they are released only in that case.
    if( iPanel != null )
    {
      iTicVFG.BGFree();
      iTicNorm.BGFree();
      iTicImportAP.BGFree();
      BG_TFree.BGFree(iPanel);
    }
    iPanel = null;
  }

  protected void FlagChanged()
  {
    iChanged    = true;
  }

  protected void ClearChanged()
  {
    iChanged    = false;
  }

  protected boolean IsChanged()
  {
    return iChanged;
  }

  /**
   * get config panel
   * @return JPanel
   */
  @Override
  public JPanel GetConfigPanel()
  {
    // The panel is built once, but Recall runs on every call, so the task names are set again each
    // time.
    if( iPanel == null )
    {
      iPanel    = CreateConfigPanel();
    }

    Recall();

    return iPanel;
  }

  /**
   * create config panel
   * @return JPanel
   */
  private JPanel CreateConfigPanel()
  {
    return CreateTicketsPanel();
  }

  /**
   * create tickets panel
   * @return JPanel
   */
  private JPanel CreateTicketsPanel()
  {
    JLabel tStatic1    = new JLabel(Loc.translate("cfsviewer.cap.ftypes"));
    JLabel tRule1      = new JLabel(Loc.translate("cfsviewer.txt.rul1"));
    JLabel tRule2      = new JLabel(Loc.translate("cfsviewer.txt.rul2"));
    JLabel tRule3      = new JLabel(Loc.translate("cfsviewer.txt.rul3"));
    JLabel tRule4      = new JLabel(Loc.translate("cfsviewer.txt.rul4"));

    iBackGroundProcessing = new JCheckBox(Loc.translate("cfsviewer.cap.enablebgp"));

    // Both fields start empty; RecallConfigPanel fills them from the config server.
    iFileTypes = new JTextField("");
    iBeanAddr  = new JTextField("");

    ArrayList<JComponent> deps = new ArrayList<JComponent>(3);

    // These three widgets are enabled or disabled by AL1 to follow the background-processing
    // check-box.
    deps.add(tStatic1);
    deps.add(tRule2);
    deps.add(iFileTypes);

    iAL1 = new AL1( deps );

    // hidden permanently
    tStatic1.setVisible(false);
    // They are hidden but still kept in deps, so AL1 still updates their enabled state.
    tRule2.setVisible(false);
    iFileTypes.setVisible(false);


    iAntiAliasing = new JCheckBox(Loc.translate("cfsviewer.cap.antialias"));
    iMergeSep     = new JCheckBox(Loc.translate("cfsviewer.cap.mergesep"));

    iAntiAliasing.addActionListener(new CBL1());
    iMergeSep.addActionListener(new CBL1());

    TDL1 tdl = new TDL1();

    // Two listeners: CBL1 raises the change flag and iAL1 updates the enabled state of the
    // dependent widgets.
    iBackGroundProcessing.addActionListener(new CBL1());
    iBackGroundProcessing.addActionListener(iAL1);
    iFileTypes.getDocument().addDocumentListener(tdl);
    iBeanAddr.getDocument().addDocumentListener(tdl);

    JLabel tStatic3    = new JLabel(Loc.translate("cfsviewer.cap.genvftic"),
                                    SwingConstants.RIGHT);
    JLabel tStatic7    = new JLabel(Loc.translate("cfsviewer.cap.normtic"),
                                    SwingConstants.RIGHT);
    JLabel tStatic8    = new JLabel(Loc.translate("cfsviewer.cap.aptic"),
                                    SwingConstants.RIGHT);

    iIOptions = new TGF_TSimpleOptionsModel();

    // The second argument is the key this combo uses in iIOptions; RecallConfigPanel and
    // Consolidate use the same three keys.
    iTicVFG = new TGC_TTicketCombo(iIOptions, "vfg");
    iTicVFG.addActionListener(new CBL1());

    iTicNorm = new TGC_TTicketCombo(iIOptions, "norm");
    iTicNorm.addActionListener(new CBL1());

    iTicImportAP = new TGC_TTicketCombo(iIOptions, "artpro");
    iTicImportAP.addActionListener(new CBL1());

    // bean address
    JLabel tStatic4    = new JLabel(Loc.translate("cfsviewer.cap.bean"));

    //_____ layout
    // file types
    GridBagLayout       tLayout1    =  new GridBagLayout();
    // One constraints object is reused for several add calls; GridBagLayout clones the constraints
    // when a component is added, so changing them afterwards does not affect components already
    // added.
    GridBagConstraints  tLineConstr1 =  new GridBagConstraints();

    JPanel tLinePanel1              =  new JPanel();

    tLinePanel1.setOpaque(false);
    tLinePanel1.setLayout(tLayout1);

    //_ rules, file types, background exclusion
    // rule1 & 2
    tLineConstr1.gridx          = 0;
    tLineConstr1.anchor         = GridBagConstraints.EAST;
    tLineConstr1.weightx        = 1.0;
    tLineConstr1.insets.bottom +=  8;
    // The label goes in column 0, row 3, anchored east so it sits next to the file-type field
    // added later in column 1 of the same row.
    tLineConstr1.gridy          = 3;
    tLinePanel1.add(tStatic1, tLineConstr1);
    tLineConstr1.anchor         = GridBagConstraints.WEST;

    // Rows 0 to 2 span both columns; gridwidth returns to 1 before the field is placed in column
    // 1.
    tLineConstr1.gridwidth      = 2;

    tLineConstr1.gridy          = 1;
    tLinePanel1.add(iBackGroundProcessing, tLineConstr1);

    tLineConstr1.fill           = GridBagConstraints.HORIZONTAL;
    tLineConstr1.gridy          = 0;
    tLinePanel1.add(tRule1, tLineConstr1);
    tLineConstr1.gridy          = 2;
    tLinePanel1.add(tRule2, tLineConstr1);

    tLineConstr1.gridwidth      = 1;
    tLineConstr1.gridx          = 1;
    // Adds a 3-pixel gap between the row-3 label and the field; the bottom inset of 8 set earlier
    // still applies.
    tLineConstr1.insets.left   +=  3;
    tLineConstr1.gridy          = 3;
    tLinePanel1.add(iFileTypes, tLineConstr1);


    // VFG ticket
    GridBagLayout       tLayout2    =  new GridBagLayout();
    GridBagConstraints  tLineConstr2 =  new GridBagConstraints();
    JPanel              tLinePanel2 =  new JPanel();

    tLinePanel2.setOpaque(false);
    tLinePanel2.setLayout(tLayout2);

    tLineConstr2.insets.bottom += 8;

    // The label and combo share row 1, and the rule text spanning both columns is added afterwards
    // in row 0.
    tLineConstr2.gridy = 1;
    tLineConstr2.gridx = 0;
    tLinePanel2.add(tStatic3, tLineConstr2);
    tLineConstr2.fill = GridBagConstraints.HORIZONTAL;
    tLineConstr2.weightx = 1.0;
    tLineConstr2.gridx = 1;
    tLinePanel2.add(iTicVFG, tLineConstr2);

    tLineConstr2.gridwidth  = 2;
    tLineConstr2.gridx = 0;
    tLineConstr2.gridy = 0;
    tLinePanel2.add(tRule4, tLineConstr2);

    // normalization and ArtPro import tickets
    GridBagConstraints  tLineConstrn = new GridBagConstraints();
    JPanel              tLinePanelN = new JPanel();

    tLinePanelN.setOpaque(false);
    tLinePanelN.setLayout(new GridBagLayout());

    tLineConstrn.gridx = 0;
    tLineConstrn.gridy = 0;
    // Labels in column 0 are right-aligned with a 5-pixel gap; the combos in column 1 stretch
    // horizontally. The second row gets a 5-pixel top inset.
    tLineConstrn.anchor = GridBagConstraints.EAST;
    tLineConstrn.insets.right = 5;
    tLinePanelN.add(tStatic7, tLineConstrn);
    tLineConstrn.gridy = 1;
    tLineConstrn.insets.top = 5;
    tLinePanelN.add(tStatic8, tLineConstrn);

    tLineConstrn.gridx = 1;
    tLineConstrn.gridy = 0;
    tLineConstrn.fill = GridBagConstraints.HORIZONTAL;
    tLineConstrn.weightx = 1.0;
    // Resets the label insets so the first combo is not offset; the top inset is added again for
    // the second row.
    tLineConstrn.insets.right = 0;
    tLineConstrn.insets.top = 0;
    tLinePanelN.add(iTicNorm, tLineConstrn);

    tLineConstrn.gridy = 1;
    tLineConstrn.insets.top = 5;
    tLinePanelN.add(iTicImportAP, tLineConstrn);


    // server
    GridBagLayout       tLayout4    =  new GridBagLayout();
    GridBagConstraints  tLineConstr4 =  new GridBagConstraints();

    // The group title is given as a key, not passed through Loc.translate as the other captions
    // are.
    JPanel tLinePanel4 =  new BG_TGroup("cfsviewer.cap.srv");

    tLinePanel4.setLayout(tLayout4);

      tLineConstr4.insets.bottom += 8;
      tLineConstr4.gridx = 0;
      tLinePanel4.add(tStatic4, tLineConstr4);

      tLineConstr4.fill = GridBagConstraints.HORIZONTAL;
      tLineConstr4.weightx = 1.0;
      tLineConstr4.gridx = 1;
      tLinePanel4.add(iBeanAddr, tLineConstr4);

    // anti-aliasing and merged separations
    GridBagConstraints  tLineConstr5 =  new GridBagConstraints();
    JPanel              tLinePanel5 =  new JPanel();

    tLinePanel5.setOpaque(false);
    tLinePanel5.setLayout(new GridBagLayout());

    tLineConstr5.gridx = 0;
    tLineConstr5.anchor = GridBagConstraints.WEST;
    tLineConstr5.fill = GridBagConstraints.HORIZONTAL;
    tLineConstr5.weightx = 1.0;
    // Both check-boxes share column 0 and stretch horizontally, one per row.
    tLineConstr5.insets.right = 5;
    tLineConstr5.gridy = 0;
    tLinePanel5.add(iAntiAliasing, tLineConstr5);
    tLineConstr5.gridy = 1;
    tLinePanel5.add(iMergeSep, tLineConstr5);

    //______ group the panes
    GridBagConstraints  tGroupConstr   =  new GridBagConstraints();
    JPanel              tGroupPanel    = new JPanel(new GridBagLayout());

    tGroupPanel.setOpaque(false);

    tGroupConstr.gridx = 0;
    tGroupConstr.gridy = 0;
    tGroupConstr.weightx   = 1.0;
    tGroupConstr.fill      = GridBagConstraints.HORIZONTAL;

    // The three groups are stacked in rows 0 to 2; every group after the first is 40 pixels below
    // the one above it.
    tGroupPanel.add(new GroupedPanel(Loc.translate("cfsviewer.cap.norm"), tLinePanelN), tGroupConstr);

    tGroupConstr.gridy ++;
    tGroupConstr.insets.top += 40;
    tGroupPanel.add(new GroupedPanel(Loc.translate("cfsviewer.grp.vfg"), tLinePanel2), tGroupConstr);

    tGroupConstr.gridy ++;
    tGroupPanel.add(new GroupedPanel(Loc.translate("cfsviewer.grp.vp"), tLinePanel5), tGroupConstr);

    // glue to top
    tGroupConstr.weighty   = 1.0;
    // The glue takes all the extra vertical space, so the groups stay at the top of the panel.
    tGroupConstr.fill      = GridBagConstraints.BOTH;
    tGroupConstr.gridy ++;
    tGroupConstr.insets.top = 0;
    tGroupPanel.add(Box.createGlue(), tGroupConstr);

    return tGroupPanel;
  }

  /**
   * create session Panel
   * @return JPanel
   */
  private JPanel CreateSessionPanel()
  {
    // Limits the edit to whole numbers from 2 to 20, starting at 4, the same default
    // RecallConfigPanel stores when no limit exists.
    iMaxSessions = new BG_TNumericEdit(4);
    iMaxSessions.setFloat(false);
    iMaxSessions.setMin(2);
    iMaxSessions.setMax(20);
    iMaxSessions.setValue(4);

    /*
     * Minimum size is set to the preferred size so the edit
     * does not shrink below it
     */
    iMaxSessions.setMinimumSize(iMaxSessions.getPreferredSize());

    JLabel tStatic1 = new JLabel(Loc.translate("cfsviewer.txt.ses1"));
    JLabel tStatic2 = new JLabel(Loc.translate("cfsviewer.txt.ses2"));
    JLabel tStatic3 = new JLabel(Loc.translate("cfsviewer.cap.seslim"));
    JLabel tWarning = new JLabel(new BG_TImageIcon("check_warning"));

    TDL1 tdl = new TDL1();

    // session count
    iMaxSessions.getDocument().addDocumentListener(tdl);


    //_____ layout
    // warning line
    GridBagLayout       tLayout1    =  new GridBagLayout();
    GridBagConstraints  tLineConstr1 =  new GridBagConstraints();
    JPanel              tLinePanel1  =  new JPanel();

    tLinePanel1.setOpaque(false);
    tLinePanel1.setLayout(tLayout1);

    // The warning icon is in column 0 at its natural size, and the text in column 1 takes the
    // remaining space.
    tLineConstr1.gridx     = 0;
    tLinePanel1.add(tWarning, tLineConstr1);
    tLineConstr1.weightx   = 1.0;
    tLineConstr1.weighty   = 1.0;
    tLineConstr1.fill      = GridBagConstraints.BOTH;
    tLineConstr1.gridx     = 1;
    tLinePanel1.add(tStatic2, tLineConstr1);

    //______ session limit group
    GridBagLayout       tGroupLayout    =  new GridBagLayout();
    GridBagConstraints  tGroupConstr   =  new GridBagConstraints();
    JPanel              tGroupPanel    =  new BG_TGroup("cfsviewer.cap.grpses");

    tGroupPanel.setLayout(tGroupLayout);
    tGroupConstr.anchor     = GridBagConstraints.WEST;

    // The limit label and edit are on row 1; the explanation text (row 0) and the warning line
    // (row 2) span both columns.
    tGroupConstr.gridy     = 1;
    tGroupPanel.add(tStatic3, tGroupConstr);

    tGroupConstr.fill      = GridBagConstraints.NONE;
    tGroupConstr.weightx   = 1.0;
    tGroupConstr.insets.right += 5;
    tGroupConstr.gridx     = 1;
    tGroupPanel.add(iMaxSessions, tGroupConstr);

    // Removes the 5-pixel right inset again so the spanning rows below line up with the group
    // edges.
    tGroupConstr.insets.right -= 5;
    tGroupConstr.gridx     = 0;
    tGroupConstr.gridwidth = 2;
    tGroupConstr.fill      = GridBagConstraints.HORIZONTAL;
    tGroupConstr.weighty   = 1.0;
    tGroupConstr.fill      = GridBagConstraints.BOTH;

    tGroupConstr.gridy     = 0;
    tGroupPanel.add(tStatic1, tGroupConstr);

    tGroupConstr.insets.top += 10;
    tGroupConstr.gridy     = 2;
    tGroupPanel.add(tLinePanel1, tGroupConstr);


    //______ align to left
    JPanel              tAlignPanel    = new JPanel();
    GridBagLayout       tAlignLayout   = new GridBagLayout();
    GridBagConstraints  tAlignConstr   = new GridBagConstraints();

    tAlignPanel.setOpaque(false);
    tAlignPanel.setLayout(tAlignLayout);
    tAlignConstr.anchor  = GridBagConstraints.NORTHWEST;
    tAlignConstr.weightx = 1.0;
    tAlignConstr.fill    = GridBagConstraints.HORIZONTAL;
    tAlignConstr.gridy   = 0;
    tAlignPanel.add(tGroupPanel, tAlignConstr);

    // The glue in the next row takes the extra height, so the group stays in the top-left corner.
    tAlignConstr.weighty = 1.0;
    tAlignConstr.fill    = GridBagConstraints.BOTH;
    tAlignConstr.gridy  += 1;
    tAlignPanel.add(Box.createGlue(), tAlignConstr);

    return tAlignPanel;
  }

  /**
   * update config panel
   */
  @Override
  public void RecallConfigPanel(JPanel inPanel)
  {

    // serverTree stays null if the config read fails before it is set; the code below stores new
    // entries only when it is non-null, which also means cfgServer was obtained.
    CFS_TProxy  cfgServer = null;
    BG_TTree   serverTree = null;

    // _____ main config panel
    try
    {
      cfgServer    = Finder.getConfigServer();
      serverTree   = (BG_TTree)cfgServer.Get(sVwResource);

      // The ticket values can be null when not yet stored; the null checks below allow for that.
      String tFileTypes  = (String)serverTree.GetDataOfChild("FileExtensions", 47);
      String tBeanAddr   = (String)serverTree.GetDataOfChild("ViewerBeanAddr", 47);

      String tTicVFG     = (String)serverTree.GetDataOfChild("TicketVFG", 47);
      String tTicNorm    = (String)serverTree.GetDataOfChild("TicketN", 47);
      String tTicArtPro  = (String)serverTree.GetDataOfChild("TicketAP", 47);

      String tAntiAliasing = (String)serverTree.GetDataOfChild("AntiAliasing", 47);

      String tMergeSeps = (String)serverTree.GetDataOfChild("MergeSeps", 47);

      iFileTypes.setText(tFileTypes);
      iBeanAddr.setText(tBeanAddr);

      // A leading slash is removed before the combo sees the value, e.g. "/Tickets/Proof" becomes
      // "Tickets/Proof"; only the first slash is removed.
      if((tTicVFG != null) && tTicVFG.startsWith("/"))
      {
       tTicVFG = tTicVFG.substring(1);
      }

      if((tTicNorm != null) && tTicNorm.startsWith("/"))
      {
        tTicNorm = tTicNorm.substring(1);
      }

      if((tTicArtPro != null) && tTicArtPro.startsWith("/"))
      {
        tTicArtPro = tTicArtPro.substring(1);
      }

      // The model is filled first, and then update() is called on each combo.
      iIOptions.setOption("vfg",        tTicVFG);
      iIOptions.setOption("norm",       tTicNorm);
      iIOptions.setOption("artpro",     tTicArtPro);
      iTicVFG.update();
      iTicNorm.update();
      iTicImportAP.update();

      // Read from the plug-in rule path, not from the viewer resource tree.
      BG_TTree pyrTree         = (BG_TTree)cfgServer.Get(sVwRule);
      String   tBackGroundProc = (String)pyrTree.GetDataOfChild("Enabled", 47);

      //Boolean is true and the check-box is selected iff the value is not 0
      iBackGroundProcessing.setSelected( ! "0".equals(tBackGroundProc));
      // Anti-aliasing follows the same "not 0" rule, so a missing value shows as selected, while
      // merging is selected only for exactly "1", so a missing value shows as unselected.
      iAntiAliasing.setSelected( ! "0".equals(tAntiAliasing));
      iMergeSep.setSelected( "1".equals(tMergeSeps));

      // Called directly so the dependent widgets match the check-box, since setSelected sends no
      // action event; AL1 ignores the event, so null is accepted.
      iAL1.actionPerformed(null);
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }

    if(!iUnderServers)
    {
      /*
       * Get the SessionLimit property located at
       * Resources/Viewer/SessionLimit
       */

      BG_TUInt8 tSessions = (serverTree != null) ? (BG_TUInt8)serverTree.GetDataOfChild("SessionLimit", 47) : null;

      // A missing limit, or a serverTree left null by a failed read, falls back to a default of 4,
      // which is stored only when the limit is missing.
      if(tSessions == null)
      {
        /*
         * SessionLimit did not exist yet, create it now
         */

        tSessions = new BG_TUInt8(4);
        try
        {
          if(serverTree != null)
          {
            // Store the new default only when the earlier read gave a tree.
            cfgServer.SetAt(sVwResource + "/SessionLimit", tSessions);
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }

      if(iMaxSessions != null)
      {
        // Without the session panel the value is neither shown nor kept here; Consolidate then
        // writes 4.
        iMaxSessions.setValue(tSessions);
      }
    }
    else
    {
      /*
       * Find the correct session limit from Resources/Viewer/Servers according to the host name
       */

      BG_TTree tServersTree = null;
      BG_TTree tHostTree    = null;

      try
      {
        if(serverTree != null)
        {
          // If the first read failed, serverTree is null and a new empty tree is used instead, so
          // the host search below finds nothing.
          tServersTree = serverTree.GetChild("Servers"); // Resources/Viewer/Servers
        }

        if(tServersTree == null)
        {
          /*
           * No Resources/Viewer/Servers yet, create it now
           */

          tServersTree = new BG_TTree();
          if(serverTree != null)
          {
            cfgServer.SetAt(sVwResourceS, tServersTree);
          }
        }

        String[] tServers = tServersTree.GetChildrenList();

        // The loop stops at the first child whose name matches the master server name, ignoring
        // case.
        for(int i = 0; (tHostTree == null) && (i < tServers.length); i++)
        {
          if(tServers[i].equalsIgnoreCase(sMasterServerName))
          {
            /*
             * Found the right host, its tree is
             * Resources/Viewer/Servers/<host_name>
             */

            tHostTree = tServersTree.GetChild(tServers[i]);
          }
        }

        if(tHostTree == null)
        {
          /*
           * No Resources/Viewer/Servers/<server_name> yet, create it now
           */

          tHostTree = new BG_TTree();
          if(serverTree != null)
          {
            // The new host tree is stored under the master server name as it is held in memory,
            // which may differ in case from an existing entry.
            cfgServer.SetAt(sVwResourceS + "/" + sMasterServerName, tHostTree);
          }
        }

        BG_TUInt8 tSessions = (BG_TUInt8)tHostTree.GetDataOfChild("SessionLimit", 47);

        if(tSessions == null)
        {
          /*
           * SessionLimit did not exist yet, create it now
           */

          tSessions = new BG_TUInt8(4);
          if(serverTree != null)
          {
            // Each missing level of Servers/<host>/SessionLimit is created in turn, so after one
            // recall the full path exists in the config server.
            cfgServer.SetAt(sVwResourceS + "/" + sMasterServerName + "/SessionLimit", tSessions);
          }
        }

        if(iMaxSessions != null)
        {
          iMaxSessions.setValue(tSessions);
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }

    // setText above fires the document listeners and raises the flag, so it is cleared last to
    // mark the loaded values as unchanged.
    ClearChanged();
  }


  @Override
  public String Consolidate() throws Exception
  {
    String tError      = null;

    // With no edits since the last recall or save, nothing is written and null is returned.
    if( IsChanged() )
    {
      // The save runs only when Msg.yesno returns something other than 1.
      if( Msg.yesno(iPanel, Loc.translate("cfsedt.msg.Confirm_save")) != 1 )
      {
        try
        {
          // launch() is called on each combo before its value is read from the shared options
          // model below.
          iTicVFG.launch();
          iTicNorm.launch();
          iTicImportAP.launch();

          String tTicVFG    = (String)iIOptions.getOption("vfg");
          String tTicNorm   = (String)iIOptions.getOption("norm");
          String tTicArtPro = (String)iIOptions.getOption("artpro");

          CFS_TProxy cFGServer;

          cFGServer  = Finder.getConfigServer();

          cFGServer.SetAt(sVwResource + "/FileExtensions", iFileTypes.getText());
          cFGServer.SetAt(sVwResource + "/ViewerBeanAddr", iBeanAddr.getText());

          // A null ticket option is skipped, so the value already in the config server stays as it
          // is.
          if( tTicVFG != null )
          {
            cFGServer.SetAt(sVwResource + "/TicketVFG", tTicVFG);
          }

          if( tTicNorm != null )
          {
            cFGServer.SetAt(sVwResource + "/TicketN", tTicNorm);
          }

          if(tTicArtPro != null)
          {
            cFGServer.SetAt(sVwResource + "/TicketAP", tTicArtPro);
          }

          // Check-boxes are stored as "1" or "0", the same strings RecallConfigPanel reads back.
          cFGServer.SetAt(sVwRule + "/Enabled", (iBackGroundProcessing.isSelected() ? "1" : "0"));

          cFGServer.SetAt(sVwResource + "/AntiAliasing", (iAntiAliasing.isSelected() ? "1" : "0"));

          cFGServer.SetAt(sVwResource + "/MergeSeps", (iMergeSep.isSelected() ? "1" : "0"));

          // Falls back to 4 when the session edit was never created.
          BG_TUInt8 tSessions = new BG_TUInt8(4);

          if(iMaxSessions != null)
          {
            Number tValue = iMaxSessions.getValue();

            tSessions = new BG_TUInt8(tValue.intValue());
          }

          if(!iUnderServers)
          {
            cFGServer.SetAt(sVwResource + "/SessionLimit", tSessions);
          }
          else
          {
            cFGServer.SetAt(sVwResourceS + "/" + sMasterServerName + "/SessionLimit", tSessions);
          }

          // Cleared before the job server call, so if ReconfigureVFG throws, the settings are
          // already saved and the flag is false, but the error text is still returned.
          ClearChanged();

          ELM_TProxy proxy = Finder.getJobServer();

          // let the job server reconfigure the VFG
          proxy.ReconfigureVFG();
        }
        catch( Exception e )
        {
          e.printStackTrace();
          // The error text from the first failing call is returned; any writes done before it stay
          // stored.
          tError = e.toString();
        }
      }
    }

    // Null unless a failure was caught above, in which case it holds the error text.
    return tError;
  }
  /**
   * set the task names of the ticket combos
   */
  private void Recall()
  {
    // Runs on every GetConfigPanel call, so the combos always have these fixed task names.
    iTicVFG.setTaskName(sTaskVFG);
    iTicNorm.setTaskName(sTaskNorm);
    iTicImportAP.setTaskName(sTaskImportAP);
  }

  /**
   * set change flag
   */
  private class TDL1 implements DocumentListener
  {
    /**
     * All three notifications are handled the same way: any insert, removal or attribute change
     * marks the settings as changed.
     */
    @Override
    public void 	changedUpdate(DocumentEvent event)
    {
      Do(event);
    }

    @Override
    public void 	insertUpdate(DocumentEvent event)
    {
      Do(event);
    }

    @Override
    public void 	removeUpdate(DocumentEvent event)
    {
      Do(event);
    }

    private void Do(DocumentEvent event)
    {
      FlagChanged();
    }
  }

  /**
   * set change flag
   */
  private class CBL1 implements ActionListener
  {
    /**
     * Used by the check-boxes and ticket combos; any action event marks the settings as changed.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
      FlagChanged();
    }
  }

  /**
   * enable the dependent components according to the background processing check-box
   */
  private class AL1 implements ActionListener
  {
    private ArrayList iDeps;

    AL1(ArrayList deps)
    {
      iDeps = deps;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
      // A null list means nothing to update; with a list, every widget is enabled exactly when the
      // background-processing check-box is selected.
      if(iDeps == null)
      {
        return;
      }

      boolean tSensitive = iBackGroundProcessing.isSelected();

      // The raw list is cast to JComponent, so each element must be a JComponent or the loop fails
      // with a ClassCastException.
      for(JComponent tBtn : (ArrayList<JComponent>) iDeps)
      {
        tBtn.setEnabled(tSensitive);
      }
    }
  }

  /**
   * grouping panel
   */
  private class GroupedPanel extends JPanel
  {
    public GroupedPanel(String inTitle, Component inContent)
    {
      setOpaque(false);
      // The title goes above the content with a 10-pixel vertical gap, and the 50-pixel strut on
      // the west indents the content under the title.
      setLayout(new BorderLayout(0, 10));

      JLabel   tTitleLabel = new JLabel(inTitle);

      add(tTitleLabel     , BorderLayout.NORTH);
      add(Box.createHorizontalStrut(50), BorderLayout.WEST);
      add(inContent       , BorderLayout.CENTER);
    }
  }
}
