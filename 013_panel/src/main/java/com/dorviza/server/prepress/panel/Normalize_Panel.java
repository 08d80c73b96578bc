/*
 * Builds the options panel for a normalization task as two tabs: one binds color-management
 * settings to named options in the shared model, the other holds an ink editor. Widgets are not
 * built in the constructor but on the first update call, so launch relies on update having run at
 * least once, since the tab panels are null until then. After that, each update refreshes every
 * widget from the model. launch hands off only to the separations tab, which saves the ink
 * editor's state. The options model allows public parameters and passes ticket creation to
 * GroupedLaunching.
 */
package com.dorviza.server.prepress.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterPane;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class Normalize_Panel extends TGF_TAbstractOptionsPanel {
    /**
     * Guards the one-time widget construction in update; it is set only after initialize finishes.
     */
    private boolean mInitialized=false;

    private TGC_TComboBox mNormalizationMode;
    private ColorsTabPanel mColorsTabPanel;
    private SeparationsTabPanel mSeparationsTabPanel;

    static {
        // Runs once at class load, so these databases are registered before any Loc.translate call
        // in this class or its inner panels.
        Loc.addDatabase("prepress");
        Loc.addDatabase("prepresslib");
        Loc.addDatabase("pdfcolor");
    }

    public Normalize_Panel() {
        // The model is given to the superclass here, so the inner panels can reach it later
        // through getModel.
        super(new OptionsModel());
    }

    public void update() {
        // On the first call this builds every widget and the tab layout; later calls skip straight
        // to the refreshes below.
        if (!mInitialized) {
            initialize();
            mInitialized=true;
        }

        mNormalizationMode.update();
        mColorsTabPanel.update();
        mSeparationsTabPanel.update();
    }

    public void launch() {
        // Only the separations tab has a launch step; the color widgets get nothing here.
        mSeparationsTabPanel.launch();
    }

    @Override
    public boolean isPackable() {
        return true;
    }

    private void initialize() {
        // The value vector and the label array pair by index, so the stored value "NORMALIZE"
        // shows its translated label; this combo offers that single choice.
        mNormalizationMode=new TGC_TComboBox(getModel(),
                                       "NORMALIZATION_MODE",
                                       new Vector(Arrays.asList(new String[]{"NORMALIZE"})),
                                       new String[] {
                                       Loc.translate("prepress.NORMALIZE")
                                       });

        // Public parameter support is turned off for this one combo, although the model as a whole
        // allows public parameters.
        mNormalizationMode.setAllowPublicParameterSupport(false);

        mColorsTabPanel=new ColorsTabPanel();
        mSeparationsTabPanel=new SeparationsTabPanel();

        JTabbedPane tabPane=new JTabbedPane();
        tabPane.add(Loc.translate("prepress.tab.COLORS"),mColorsTabPanel);
        tabPane.add(Loc.translate("prepress.tab.SEPARATIONS"),mSeparationsTabPanel);

        setLayout(new BorderLayout());
        add(tabPane,BorderLayout.CENTER);
    }

    /**
     * Lays out the color-management widgets in one column, each bound to its own named option in
     * the outer panel's model.
     */
    private class ColorsTabPanel extends JPanel {
        private TGC_TComboBox mApplyProfilesMode;
        private TGC_TComboBox mRenderingIntent;
        private TGC_TProcessComboBox mDefaultCMYKColorProfile;
        private TGC_TProcessComboBox mDefaultRGBColorProfile;
        private TGC_TProcessComboBox mDefaultGrayColorProfile;
        private TGC_TProcessComboBox mTargetDeviceColorProfile;
        private TGC_TCheckBox mAddThumbnails;

        public ColorsTabPanel() {
            setOpaque(false);
            setBorder(new EmptyBorder(10,0,0,0));

            // The model stores the untranslated tokens IGNORE or USE, while the user sees the
            // localized labels at the same indexes.
            mApplyProfilesMode=new TGC_TComboBox(getModel(),
                                               "PROFILE_TAGS",
                                               new Vector(Arrays.asList(new String[]{"IGNORE","USE"})),
                                               new String[]{
                                               Loc.translate("prepress.IGNORE_PROFILES"),
                                               Loc.translate("prepress.USE_PROFILES")
                                               }
            );
            mApplyProfilesMode.setDisplayName(Loc.translate("prepress.publishable.PROFILE_TAGS"));

            // The four intent tokens must stay in the same order as the four translated labels,
            // since they are matched by position.
            mRenderingIntent=new TGC_TComboBox(getModel(),
                                             "RENDERING_INTENT",
                                             new Vector(Arrays.asList(new String[]{"RelativeColorimetric","AbsoluteColorimetric","Perceptual","Saturation"})),
                                             new String[]{
                                             Loc.translate("prepress.RELATIVE"),
                                             Loc.translate("prepress.ABSOLUTE"),
                                             Loc.translate("prepress.PERCEPTUAL"),
                                             Loc.translate("prepress.SATURATION")
                                             }
            );
            mRenderingIntent.setDisplayName(Loc.translate("prepress.publishable.RENDERING_INTENT"));

            mDefaultCMYKColorProfile=new TGC_TProcessComboBox(getModel(),
                                                                    "DEFAULT_CMYK_COLOR_PROFILE");
            mDefaultCMYKColorProfile.setProcList(3);
            mDefaultCMYKColorProfile.setDisplayName(Loc.translate("prepress.publishable.DEFAULT_CMYK_COLOR_PROFILE"));

            mDefaultRGBColorProfile=new TGC_TProcessComboBox(getModel(),
                                                                   "DEFAULT_RGB_COLOR_PROFILE");
            mDefaultRGBColorProfile.setProcList(2);
            mDefaultRGBColorProfile.setDisplayName(Loc.translate("prepress.publishable.DEFAULT_RGB_COLOR_PROFILE"));

            mDefaultGrayColorProfile=new TGC_TProcessComboBox(getModel(),
                                                                    "DEFAULT_GRAY_COLOR_PROFILE");
            // Gray is the only profile combo given an extra choice, keyed
            // CONVERT_TO_BLACK_CHANNEL, besides its list.
            mDefaultGrayColorProfile.addCustomEntry("CONVERT_TO_BLACK_CHANNEL",Loc.translate("prepress.CONVERT_TO_BLACK_CHANNEL"));
            mDefaultGrayColorProfile.setProcList(1);
            mDefaultGrayColorProfile.setDisplayName(Loc.translate("prepress.publishable.DEFAULT_GRAY_COLOR_PROFILE"));

            mTargetDeviceColorProfile=new TGC_TProcessComboBox(getModel(),"TARGET_DEVICE_COLOR_PROFILE");
            mTargetDeviceColorProfile.setProcList(3);
            mTargetDeviceColorProfile.setDisplayName(Loc.translate("prepress.publishable.TARGET_DEVICE_COLOR_PROFILE"));

            mAddThumbnails=new TGC_TCheckBox(getModel(),
                                             Loc.translate("prepress.checkbox.ADD_THUMBNAILS"), "ADD_THUMBNAILS");


            // Every container below shares this one parameter group.
            TGC_TParameterGroup parameterGroup=new TGC_TParameterGroup();

            TGC_TParameterContainer applyProfilesContainer=new TGC_TParameterContainer(parameterGroup,new TGC_TParameterPane(mApplyProfilesMode),Loc.translate("prepress.label.PROFILE_TAGS"));
            TGC_TParameterContainer profileMappingContainer=new TGC_TParameterContainer(parameterGroup,new TGC_TParameterPane(mRenderingIntent),Loc.translate("prepress.label.RENDERING_INTENT"));
            TGC_TParameterContainer defaultCMYKColorProfileContainer=new TGC_TParameterContainer(parameterGroup,new TGC_TParameterPane(mDefaultCMYKColorProfile),Loc.translate("prepress.label.DEFAULT_CMYK_COLOR_PROFILE"));
            TGC_TParameterContainer defaultRGBColorProfileContainer=new TGC_TParameterContainer(parameterGroup,new TGC_TParameterPane(mDefaultRGBColorProfile),Loc.translate("prepress.label.DEFAULT_RGB_COLOR_PROFILE"));
            TGC_TParameterContainer defaultGrayColorProfileContainer=new TGC_TParameterContainer(parameterGroup,new TGC_TParameterPane(mDefaultGrayColorProfile),Loc.translate("prepress.label.DEFAULT_GRAY_COLOR_PROFILE"));
            TGC_TParameterContainer targetDeviceColorProfileContainer=new TGC_TParameterContainer(parameterGroup,new TGC_TParameterPane(mTargetDeviceColorProfile),Loc.translate("prepress.label.TARGET_DEVICE_COLOR_PROFILE"));

            setBorder(new EmptyBorder(8,20,20,20));
            // Stacks the containers vertically. The 12-pixel struts separate the profile-tag row,
            // the intent row, the block of four profile rows and the thumbnail row.
            setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));

            add(applyProfilesContainer);
            add(Box.createVerticalStrut(12));
            add(profileMappingContainer);
            add(Box.createVerticalStrut(12));
            add(defaultCMYKColorProfileContainer);
            add(defaultRGBColorProfileContainer);
            add(defaultGrayColorProfileContainer);
            add(targetDeviceColorProfileContainer);
            add(Box.createVerticalStrut(12));
            add(new TGC_TParameterContainer(parameterGroup,new TGC_TParameterPane(mAddThumbnails)));
            // The glue takes up any spare height, so the rows stay packed at the top.
            add(Box.createVerticalGlue());
        }

        /**
         * Pulls the current model values into each widget; it is called from the outer update
         * after initialization.
         */
        public void update() {
            mApplyProfilesMode.update();
            mRenderingIntent.update();
            mDefaultCMYKColorProfile.update();
            mDefaultRGBColorProfile.update();
            mDefaultGrayColorProfile.update();
            mTargetDeviceColorProfile.update();
            mAddThumbnails.update();
        }
    }


    /**
     * Holds only the ink editor, which works on the same shared model.
     */
    private class SeparationsTabPanel extends JPanel {
        private TGC_InkPanel mInkPanel;

        public SeparationsTabPanel() {
            setOpaque(false);
            setBorder(new EmptyBorder(10,0,0,0));

            mInkPanel=new TGC_InkPanel(getModel(),
                                       "SCREENING",
                                       "PrefBook",
                                       null,
                                       false,
                                       true,
                                       false,
                                       true,
            false,
            true);

            mInkPanel.setOpaque(false);
            mInkPanel.setInkEditable(true);
            // Caps the editor at 36 inks, and lets defaults stay empty.
            mInkPanel.setMaxNrInks(36);
            mInkPanel.allowEmptyDefaults(true);

            setBorder(new EmptyBorder(8,20,20,20));
            setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));

            add(mInkPanel);
        }

        public void update() {
            mInkPanel.update();
        }

        public void launch() {
            //use save instead of launch:
            mInkPanel.save(false);
        }
    }


    /**
     * The class is static so it can be built inside the outer constructor's super call, before an
     * outer instance exists.
     */
    private static class OptionsModel extends TGF_TDefaultOptionsModel {
        public OptionsModel() {
            setAllowPublicParameters(true);
        }

        @Override
        public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] files, AT_TTicket ticket, TGFS_ITaskLaunchOptionsModel launchModel) {
            // Ticket creation is left to the inherited GroupedLaunching with the same arguments.
            return GroupedLaunching(files, ticket, launchModel);
        }
    }
}
