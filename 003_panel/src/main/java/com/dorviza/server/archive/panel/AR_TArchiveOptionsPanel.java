/*
 * Builds the option panel for an archive task: checkboxes for zipping, XML output, XSL
 * transformation and keeping the job, plus two destination selectors, each bound to a named
 * parameter of the shared options model. Any checkbox click and every update() run doDependencies,
 * which sets the info label and which controls are enabled from the current checkbox states. The
 * nested model fills in parameters missing from older tickets and rewrites the ticket's output
 * contexts on each model update and launch, so the contexts always follow the GenerateXML
 * parameter.
 */
package com.dorviza.server.archive.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class AR_TArchiveOptionsPanel extends TGF_TAbstractOptionsPanel
{

  private TGC_TCheckBox iKeepJob;
  private TGC_TCheckBox iZipFiles;
  private TGC_TCheckBox iGenerateXML;
  private TGC_TCheckBox iApplyXSL;
  private TGC_TSmartDestinationSelector iXMLSelector;
  private TGC_TSmartDestinationSelector iXSLSelector;
  private TGC_TLabel iInfoLabel;
  /**
   * Stays null until the first update() builds it. Both selectors then share this one template.
   */
  private T_TName iTName = null;

  /**
   * Fills a template name from the config server first, then applies the current job's parameters
   * (looked up by the model's job id) to the same object.
   */
  private T_TName buildTName()
  {
    T_TName aName = new T_TName();
    try
    {
      CFS_TProxy cfgserv = getModel().GetProxyProvider().GetConfigServerProxy();
      // The server tree name is lowercased before it is used as the lookup key.
      T_TCFS.FillTempl(aName, cfgserv, cfgserv.GetServerTreeName().toLowerCase(), null, null, null);
      J_TProxy.JP2TName(getModel().GetProxyProvider().GetJobProxy().GetJobParameters(getModel().GetJID()), aName);
    }
    catch (Throwable ex)
    {
      ex.printStackTrace();
    }
    return aName;
  }


  public AR_TArchiveOptionsPanel()
  {
	  super(new AR_TArchiveOptionsModel());

      getModel().setAllowPublicParameters(true);

      // Must come before the Loc.translate calls below, which look up "ar." keys.
      Loc.addDatabase("ar");

    iKeepJob = new TGC_TCheckBox(getModel(), Loc.translate("ar.caption.KeepJob"), "KeepJob");
    // Each checkbox re-runs doDependencies on click, so the label and enabled states react at
    // once, without waiting for the next update().
    iKeepJob.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doDependencies();
      }
    });

    iZipFiles = new TGC_TCheckBox(getModel(), Loc.translate("ar.caption.ZipFiles"), "ZipFiles");
    iZipFiles.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doDependencies();
      }
    });

    iGenerateXML = new TGC_TCheckBox(getModel(), Loc.translate("ar.caption.GenerateXML"), "GenerateXML");
    iGenerateXML.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doDependencies();
      }
    });

    iXMLSelector = new TGC_TSmartDestinationSelector(getModel(), "XML");
    iXMLSelector.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_AND_DIRECTORIES);

    iApplyXSL = new TGC_TCheckBox(getModel(), Loc.translate("ar.caption.ApplyXSL"), "ApplyXSL");
    iApplyXSL.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        doDependencies();
      }
    });

    iXSLSelector = new TGC_TSmartDestinationSelector(getModel(), "XSL");
    iXSLSelector.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_AND_DIRECTORIES);

    iInfoLabel = new TGC_TLabel(Loc.translate("ar.caption.OutputInfo"),
                                   new BG_TImageIcon("info_14x14"),
                                   SwingConstants.LEFT);

    // /////////////////////////
    // define the layout
    // /////////////////////////
    GridBagLayout gridbag = new GridBagLayout();

    setLayout(gridbag);

    GridBagConstraints c = new GridBagConstraints();

    Insets insets = new Insets(2, 2, 2, 2);

    // Indented by the checkbox's own left inset plus the normal 2-pixel inset, with 4 pixels on
    // top. This offsets the info label below the KeepJob row.
    Insets indentInsets = new Insets(4,
                                     iZipFiles.getInsets().left + insets.left,
                                     2,
                                     2);

    // Rows where two controls share a line read numRow for the checkbox and post-increment it for
    // the selector. This gives rows 0 to 5: zip, XML, XSL, keep job, info label, filler.
    int numRow = 0;

    c.gridx = 0;
    c.gridy = numRow++;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.NONE;
    c.insets = insets;
    gridbag.setConstraints(iZipFiles, c);
    add(iZipFiles);

    c.gridx = 0;
    c.gridy = numRow;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.NONE;
    c.insets = insets;
    gridbag.setConstraints(iGenerateXML, c);
    add(iGenerateXML);

    c.gridx = 1;
    c.gridy = numRow++;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = insets;
    // Only the selector columns take extra width. The shared constraints object keeps this 1.0
    // until a later block resets it.
    c.weightx = 1.0;
    gridbag.setConstraints(iXMLSelector, c);
    add(iXMLSelector);

    c.gridx = 0;
    c.gridy = numRow;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.NONE;
    c.insets = insets;
    // Reset here, or the ApplyXSL checkbox would inherit weightx 1.0 from the XML selector row.
    c.weightx = 0.0;
    gridbag.setConstraints(iApplyXSL, c);
    add(iApplyXSL);

    c.gridx = 1;
    c.gridy = numRow++;
    c.gridwidth = 1;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = insets;
    c.weightx = 1.0;
    gridbag.setConstraints(iXSLSelector, c);
    add(iXSLSelector);

    c.gridx = 0;
    c.gridy = numRow++;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.NONE;
    c.insets = insets;
    c.weightx = 0.0;
    gridbag.setConstraints(iKeepJob, c);
    add(iKeepJob);

    c.gridx = 0;
    c.gridy = numRow++;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = indentInsets;
    c.weightx = 0.0;
    c.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(iInfoLabel, c);
    add(iInfoLabel);

    c.gridx = 0;
    c.gridy = numRow++;
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = GridBagConstraints.REMAINDER;
    // An empty label takes all spare vertical space, so the rows above stay packed at the top.
    c.weighty = 1.0;
    c.insets = insets;
	JLabel jLabel = new JLabel();
    gridbag.setConstraints(jLabel, c);
    add(jLabel);
  }

  public void update()
  {
    // The template needs the model's proxies and job id. It is built on the first update() rather
    // than in the constructor, and is not rebuilt later.
    if (iTName == null)
    {
      iTName = buildTName();
      iXMLSelector.setTemplate(iTName);
      iXSLSelector.setTemplate(iTName);
    }

    iKeepJob.update();
    iZipFiles.update();
    iGenerateXML.update();
    iXMLSelector.update();
    iApplyXSL.update();
    iXSLSelector.update();
    // Runs after the controls have reloaded their values, so the enabled states match the loaded
    // parameters.
    doDependencies();
  }

  /**
   * The info label is hidden while zipping and its text depends on KeepJob. The XSL selector needs
   * both GenerateXML and ApplyXSL: for example, with ApplyXSL ticked but GenerateXML cleared, the
   * selector and the ApplyXSL box are both disabled.
   */
  private void doDependencies()
  {
    iInfoLabel.setVisible(!iZipFiles.isSelected());
    iInfoLabel.setText(iKeepJob.isSelected() ?
                       Loc.translate("ar.caption.OutputInfo2") :
                       Loc.translate("ar.caption.OutputInfo"));
    iXMLSelector.setEnabled(iGenerateXML.isSelected());
    iApplyXSL.setEnabled(iGenerateXML.isSelected());
    iXSLSelector.setEnabled(iGenerateXML.isSelected() && iApplyXSL.isSelected());
  }

  /**
   * Options model that adjusts the ticket after the base class's update and launch steps.
   */
  private static class AR_TArchiveOptionsModel
      extends TGF_TDefaultOptionsModel
  {
    public AR_TArchiveOptionsModel()
    {
      super();
    }

    public void update()
    {
      super.update();
      // Defaults go in before the output contexts are built.
      upgradeTicket();
      forceOutputContexts();
    }

    public void launch()
    {
      super.launch();
      // Rebuilt again at launch, so the contexts match GenerateXML as it was last set.
      forceOutputContexts();
    }

    /**
     * Adds ApplyXSL=false and XSL="" only where the ticket has no value. Existing values are left
     * unchanged.
     */
    private void upgradeTicket()
    {
      // Upgrading previous ticket
      AT_TTicket tix = (AT_TTicket) M1();
      if (((Boolean) tix.Parameters().get("ApplyXSL")) == null)
      {
        tix.Parameters().put("ApplyXSL", Boolean.FALSE);
      }
      if (((String) tix.Parameters().get("XSL")) == null)
      {
        tix.Parameters().put("XSL", "");
      }
    }

    private void forceOutputContexts()
    {
      AT_TTicket tix = (AT_TTicket) M1();

      Boolean useXML = (Boolean) tix.Parameters().get("GenerateXML");

      String[] outputContexts = null;
      // With GenerateXML true the ticket gets three contexts, "XML", "Archive", "Error". With
      // false it gets only "Archive" and "Error".
      if (useXML)
      {
        outputContexts = new String[]
            {
            "XML", "Archive", "Error"};
      }
      else
      {
        outputContexts = new String[]
            {
            "Archive", "Error"};
      }

      tix.SetOutputContextDefinitions(outputContexts);

      // XML
      if (useXML)
      {
        // Each context description carries a Name key and a Type of "OK" or "Error". Only the
        // "Error" context uses the "Error" type.
        Hashtable ht = new Hashtable(2);
        ht.put("Name", "archiver.outputcontext.xml");
        ht.put("Type", "OK");
        tix.SetOutputContextDefinitionInfo("XML", ht);
      }

      // Archive
      Hashtable ht = new Hashtable(2);
      ht.put("Name", "archiver.outputcontext.archive");
      ht.put("Type", "OK");
      tix.SetOutputContextDefinitionInfo("Archive", ht);

      // Error
      ht = new Hashtable(2);
      ht.put("Name", "archiver.outputcontext.error");
      ht.put("Type", "Error");
      tix.SetOutputContextDefinitionInfo("Error", ht);
    }
  }

}
