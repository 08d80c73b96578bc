/*
 * Builds the option panel for a PDF spreads task: Swing controls bound to named option keys in the
 * panel's model, laid out in three titled sections under a processing-mode selector. The first
 * call to update() builds everything through initialize(). Every call then refreshes each control
 * from the model and re-runs the parameter manager. The manager holds the rules that lock or
 * reveal rows depending on other option values, and an option-change listener re-runs the same
 * rules whenever the model changes. A template name model, filled from the config server and the
 * current job's parameters, backs the two distance text fields.
 */
package com.dorviza.server.processpdfspreads.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterConcealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterUnlocker;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.BorderLayout;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Controls exist only after the first update() call, so nothing here may touch the control fields
 * before update() has run once.
 */
public class ProcessPDFSpreadsPanel extends TGF_TAbstractOptionsPanel {

    /**
     * Holds every locker and revealer registered at the end of initialize(). Both update() and
     * OptionChangedHandler call update() on it to re-evaluate all of those rules against the
     * current model values.
     */
    private TGC_TParameterManager mParameterManager = new TGC_TParameterManager();
    /**
     * Set to true right after initialize() so the controls and layout are built once, even though
     * update() is called repeatedly.
     */
    private boolean mInitialized = false;

    static {
        // Runs once when the class loads, so the localization database is in place before
        // initialize() calls Loc.translate.
        Loc.addDatabase("processpdfspreadspanel");
    }

    // Unit formats
    private SN_TUnitFormat mDistanceFormat;
    /**
     * A clone of the distance format with a minimum of 0. It is used for the bleed distance, while
     * the reference box offset keeps the base format, which has no minimum.
     */
    private SN_TUnitFormat mPositiveDistanceFormat;
    /**
     * Bounded to 0.0 to 1.0 in initialize().
     */
    private SN_TUnitFormat mPercentFormat;
    /**
     * Built from getTemplate() once in initialize() and shared by both formatted template text
     * fields.
     */
    private SN_TModel mTemplateModel;

    /**
     * Writes the PROCESS_MODE option. Its value is the condition for most of the revealers
     * registered in initialize().
     */
    private TGC_TComboBox mProcessingMode;
    private TGC_TComboBox mReferenceBox;
    private TGC_TFormattedTemplateTextField mReferenceBoxOffset;
    private TGC_TComboBox mBleedMode;
    private TGC_TFormattedTemplateTextField mBleedDistance;
    private TGC_TComboBox mFlowDirection;
    private TGC_TComboBox mFirstSpreadContains;
    private TGC_TCheckBox mEvenNumberOfPages;
    private TGC_TCheckBox mMixedSpreads;
    private TGC_TComboBox mReferencePage;
    private TGC_TNumericField mReferencePageNumber;
    private TGC_TNumericField mNumberOfPagesOnReferencePage;

    /*
     * Refreshes the lockers and revealers whenever an option in the model changes.
     */
    private class OptionChangedHandler implements TGF_IOptionChangeListener {

        @Override
        public void optionChange(TGF_TOptionChangeEvent aEvent) {
            // Only the lock and reveal rules are re-evaluated here. The controls themselves are
            // refreshed from the model only in the panel's update().
            mParameterManager.update();
        }
    }

    public ProcessPDFSpreadsPanel() {
        // The model handed to the superclass is an OptionsModel. The cast to
        // TGF_TDefaultOptionsModel in initialize() relies on getModel() returning this instance.
        super(new OptionsModel());
    }

    /**
     * Update panels and configure GUI elements based on model state
     */
    @Override
    public void update() {

        // Without this, the update() calls below would run on control fields that are still null.
        if (!mInitialized) {
            initialize();
            mInitialized = true;
        }

        // Update the controls from the model, then the lockers and revealers
        mProcessingMode.update();
        mReferenceBox.update();
        mReferenceBoxOffset.update();
        mBleedMode.update();
        mBleedDistance.update();
        mFlowDirection.update();
        mFirstSpreadContains.update();
        mEvenNumberOfPages.update();
        mMixedSpreads.update();
        mReferencePage.update();
        mReferencePageNumber.update();
        mNumberOfPagesOnReferencePage.update();
        // Runs last so the lock and reveal rules are evaluated after every control has been
        // refreshed from the model.
        mParameterManager.update();
    }

    @Override
    public boolean isPackable() {
        // Tells the framework this panel may be packed to its preferred size.
        return true;
    }

    private void initialize() {
        // Non-opaque so the container behind this panel shows through. The main panel built below
        // is made non-opaque as well.
        setOpaque(false);

        // The user's preferred distance unit, used to format the distances.
        String strDistUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
        // Template model needs to be made before use
        mTemplateModel = new SN_TModel(getTemplate());

        // Format for a "percentage" type value
        mPercentFormat = new SN_TUnitFormat("percent_one" /* unit */, "percent" /* short unit name */, Loc.translate("tgc.units.percent") /* long unit name */);
        // Percent values are stored as fractions, so 0.0 means 0% and 1.0 means 100%.
        mPercentFormat.setMinimumValue(0.0);
        mPercentFormat.setMaximumValue(1.0);

        // Distance formats
        mDistanceFormat = new SN_TUnitFormat("mm" /* base unit */, strDistUnit /* short unit name */, Loc.translate("tgc.units." + strDistUnit) /* long unit name */);
        // Cloning first keeps the minimum set on the next line from applying to mDistanceFormat,
        // which the reference box offset uses.
        mPositiveDistanceFormat = (SN_TUnitFormat) mDistanceFormat.clone();
        mPositiveDistanceFormat.setMinimumValue(0);

        // The Vector holds the values stored under the option key, and the String array holds the
        // labels shown, paired by index. For example, index 2 stores MAKE_PRINTER_SPREAD and shows
        // its translated label, so both lists must keep the same order and length.
        mProcessingMode = new TGC_TComboBox(getModel(),
            "PROCESS_MODE",
            new Vector<String>(Arrays.asList(new String[]{
                    "SPLIT_READER_SPREAD",
                    "MAKE_READER_SPREAD",
                    "MAKE_PRINTER_SPREAD",
                })),
            new String[]{
                Loc.translate("processpdfspreadspanel.SPLIT_READER_SPREAD"),
                Loc.translate("processpdfspreadspanel.MAKE_READER_SPREAD"),
                Loc.translate("processpdfspreadspanel.MAKE_PRINTER_SPREAD"),
            });
        // The model allows public parameters, but this combo box opts out. The other controls
        // instead receive a display name from a publishable translation key.
        mProcessingMode.setAllowPublicParameterSupport(false);

        mReferenceBox = new TGC_TComboBox(getModel(),
            "REFERENCE_BOX",
            new Vector<String>(Arrays.asList(new String[]{
                    "MEDIA_BOX",
                    "CROP_BOX",
                    "TRIM_BOX",
                    "BLEED_BOX",
                    "ART_BOX",
                })),
            new String[]{
                Loc.translate("processpdfspreadspanel.MEDIA_BOX"),
                Loc.translate("processpdfspreadspanel.CROP_BOX"),
                Loc.translate("processpdfspreadspanel.TRIM_BOX"),
                Loc.translate("processpdfspreadspanel.BLEED_BOX"),
                Loc.translate("processpdfspreadspanel.ART_BOX"),
            });
        // The display name comes from the publishable key, separate from the row label passed to
        // the container later.
        mReferenceBox.setDisplayName(Loc.translate("processpdfspreadspanel.publishable.REFERENCE_BOX"));

        mReferenceBoxOffset = new TGC_TFormattedTemplateTextField(getModel(), "REFERENCE_BOX_OFFSET",mTemplateModel);
        mReferenceBoxOffset.setDisplayName(Loc.translate("processpdfspreadspanel.publishable.REFERENCE_BOX_OFFSET"));
        mReferenceBoxOffset.setColumns(25);
        mReferenceBoxOffset.setFormat(mDistanceFormat);
        // An empty entry is not accepted for the offset. The bleed distance field below sets the
        // same rule.
        mReferenceBoxOffset.setAllowEmpty(false);

        mBleedMode = new TGC_TComboBox(getModel(),
            "BLEED_MODE",
            new Vector<String>(Arrays.asList(new String[]{
                    "REMOVE",
                    "BLEED_FROM_BLEED_BOX",
                    "BLEED_FROM_BLEED_DISTANCE",
                })),
            new String[]{
                Loc.translate("processpdfspreadspanel.REMOVE"),
                Loc.translate("processpdfspreadspanel.BLEED_FROM_BLEED_BOX"),
                Loc.translate("processpdfspreadspanel.BLEED_FROM_BLEED_DISTANCE"),
            });
        mBleedMode.setDisplayName(Loc.translate("processpdfspreadspanel.publishable.BLEED_MODE"));

        // Shares mTemplateModel with the offset field but uses the non-negative format, so a bleed
        // distance below 0 falls outside the format's range.
        mBleedDistance = new TGC_TFormattedTemplateTextField(getModel(), "BLEED_DISTANCE",mTemplateModel);
        mBleedDistance.setDisplayName(Loc.translate("processpdfspreadspanel.publishable.BLEED_DISTANCE"));
        mBleedDistance.setColumns(25);
        mBleedDistance.setFormat(mPositiveDistanceFormat);
        mBleedDistance.setAllowEmpty(false);

        mFlowDirection = new TGC_TComboBox(getModel(),
            "FLOW_DIRECTION",
            new Vector<String>(Arrays.asList(new String[]{
                    "LEFT_TO_RIGHT",
                    "RIGHT_TO_LEFT",
                })),
            new String[]{
                Loc.translate("processpdfspreadspanel.LEFT_TO_RIGHT"),
                Loc.translate("processpdfspreadspanel.RIGHT_TO_LEFT"),
            });
        mFlowDirection.setDisplayName(Loc.translate("processpdfspreadspanel.publishable.FLOW_DIRECTION"));

        mFirstSpreadContains = new TGC_TComboBox(getModel(),
            "FIRST_SPREAD_CONTAINS",
            new Vector<String>(Arrays.asList(new String[]{
                        "PAGE_1_AND_2",
                        "FIRST_PAGE_ONLY",
                        "LAST_AND_FIRST_PAGE",
                    })),
            new String[]{
                Loc.translate("processpdfspreadspanel.PAGE_1_AND_2"),
                Loc.translate("processpdfspreadspanel.FIRST_PAGE_ONLY"),
                Loc.translate("processpdfspreadspanel.LAST_AND_FIRST_PAGE"),
            });
        mFirstSpreadContains.setDisplayName(Loc.translate("processpdfspreadspanel.publishable.FIRST_SPREAD_CONTAINS"));

        mEvenNumberOfPages = new TGC_TCheckBox(getModel(), Loc.translate("processpdfspreadspanel.checkbox.EVEN_NUMBER_OF_PAGES"), "EVEN_NUMBER_OF_PAGES");
        mMixedSpreads = new TGC_TCheckBox(getModel(), Loc.translate("processpdfspreadspanel.checkbox.MIXED_SPREADS"), "MIXED_SPREADS");

        mReferencePage = new TGC_TComboBox(getModel(),
            "REFERENCE_PAGE",
            new Vector<String>(Arrays.asList(new String[]{
                        "AUTO_DETECT",
                        "NUMBER",
                    })),
            new String[]{
                Loc.translate("processpdfspreadspanel.AUTO_DETECT"),
                Loc.translate("processpdfspreadspanel.NUMBER"),
            });
        mReferencePage.setDisplayName(Loc.translate("processpdfspreadspanel.publishable.REFERENCE_PAGE"));

        // Integer-typed numeric field, five columns wide, bound to REFERENCE_PAGE_NR.
        mReferencePageNumber = new TGC_TNumericField(getModel(), "REFERENCE_PAGE_NR", 5 /* columns */, Integer.class);
        mReferencePageNumber.setDisplayName(Loc.translate("processpdfspreadspanel.publishable.REFERENCE_PAGE_NR"));

        mNumberOfPagesOnReferencePage = new TGC_TNumericField(getModel(), "NR_OF_PAGES_ON_REFERENCE_PAGE", 5 /* columns */, Integer.class);
        mNumberOfPagesOnReferencePage.setDisplayName(Loc.translate("processpdfspreadspanel.publishable.NR_OF_PAGES_ON_REFERENCE_PAGE"));
        // The number of pages on the reference page cannot be set below 1.
        mNumberOfPagesOnReferencePage.setMin(1);

        // Every parameter container except the processing mode row joins this group. That row is
        // created with a null group further down.
        TGC_TParameterGroup group = new TGC_TParameterGroup(true);

        // Created ahead of its section because the same container is registered with a locker at
        // the end of initialize().
        TGC_TParameterContainer bleedDistanceContainer = new TGC_TParameterContainer(group, mBleedDistance, Loc.translate("processpdfspreadspanel.label.BLEED_DISTANCE"), true);

        // Spread position section
        JPanel spreadPositionPanel = new JPanel();
        spreadPositionPanel.setLayout(new BoxLayout(spreadPositionPanel, BoxLayout.PAGE_AXIS));
        spreadPositionPanel.setBorder(BG_TBorderFactory.createTitledBorder(Loc.translate("processpdfspreadspanel.title.SPREAD_POSITION")));
        spreadPositionPanel.add(new TGC_TParameterContainer(group, mReferenceBox, Loc.translate("processpdfspreadspanel.label.REFERENCE_BOX")));
        spreadPositionPanel.add(new TGC_TParameterContainer(group, mReferenceBoxOffset, Loc.translate("processpdfspreadspanel.label.REFERENCE_BOX_OFFSET"), true));
        spreadPositionPanel.add(new TGC_TParameterContainer(group, mBleedMode, Loc.translate("processpdfspreadspanel.label.BLEED_MODE")));
        spreadPositionPanel.add(bleedDistanceContainer);

        // Spread structure section
        TGC_TParameterContainer firstSpreadContainer = new TGC_TParameterContainer(group, mFirstSpreadContains, Loc.translate("processpdfspreadspanel.label.FIRST_SPREAD_CONTAINS"));
        // Kept in local variables, like the other containers named below, because the lock and
        // reveal rules at the end of initialize() are attached to these exact instances.
        TGC_TParameterContainer evenNumberOfPagesContainer = new TGC_TParameterContainer(group, mEvenNumberOfPages);

        JPanel spreadStructurePanel = new JPanel();
        spreadStructurePanel.setLayout(new BoxLayout(spreadStructurePanel, BoxLayout.PAGE_AXIS));
        spreadStructurePanel.setBorder(BG_TBorderFactory.createTitledBorder(Loc.translate("processpdfspreadspanel.title.SPREAD_STRUCTURE")));
        spreadStructurePanel.add(new TGC_TParameterContainer(group, mFlowDirection, Loc.translate("processpdfspreadspanel.label.FLOW_DIRECTION")));
        spreadStructurePanel.add(firstSpreadContainer);
        spreadStructurePanel.add(evenNumberOfPagesContainer);

        // Mixed spreads section
        TGC_TParameterContainer mixedSpreadsContainer = new TGC_TParameterContainer(group, mMixedSpreads, null /* label */);

        // Puts the reference-page combo box and the page-number field on one row under a single
        // label. Rules on the row's container affect both controls, and the number field also gets
        // its own compound locker.
        TGC_TParameterBox referencePageBox = new TGC_TParameterBox();
        referencePageBox.add(mReferencePage);
        referencePageBox.add(Box.createHorizontalStrut(5)); // some white space between the combo box and the text field to enter a page number
        referencePageBox.add(mReferencePageNumber);
        TGC_TParameterContainer referencePageContainer = new TGC_TParameterContainer(group, referencePageBox, Loc.translate("processpdfspreadspanel.label.REFERENCE_PAGE"));

        TGC_TParameterBox nrOfPagesOnReferenceBox = new TGC_TParameterBox();
        nrOfPagesOnReferenceBox.add(mNumberOfPagesOnReferencePage);
        nrOfPagesOnReferenceBox.add(Box.createHorizontalStrut(5)); // some white space between the field and the text that follows
        // The field is followed by a translated sentence fragment, so the row reads as a number
        // followed by text.
        nrOfPagesOnReferenceBox.add(new JLabel(Loc.translate("processpdfspreadspanel.sentence.ONE_UPS")));

        TGC_TParameterContainer nrOfPagesOnReferenceContainer = new TGC_TParameterContainer(group, nrOfPagesOnReferenceBox, Loc.translate("processpdfspreadspanel.label.NR_OF_PAGES_ON_REFERENCE_PAGE"));

        JPanel mixedSpreadsPanel = new JPanel();
        mixedSpreadsPanel.setLayout(new BoxLayout(mixedSpreadsPanel, BoxLayout.PAGE_AXIS));
        mixedSpreadsPanel.setBorder(BG_TBorderFactory.createTitledBorder(Loc.translate("processpdfspreadspanel.title.MIXED_SPREADS")));

        mixedSpreadsPanel.add(mixedSpreadsContainer);
        mixedSpreadsPanel.add(referencePageContainer);
        mixedSpreadsPanel.add(nrOfPagesOnReferenceContainer);

        // Main panel holding the processing mode and all sections
        JPanel mainPanel = new JPanel();
        mainPanel.setOpaque(false);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
        // A null group keeps the processing mode row outside the group shared by the three
        // sections.
        mainPanel.add(new TGC_TParameterContainer(/* group */null, mProcessingMode, Loc.translate("processpdfspreadspanel.label.PROCESS_MODE")));

        mainPanel.add(spreadPositionPanel);
        mainPanel.add(spreadStructurePanel);
        mainPanel.add(mixedSpreadsPanel);

        setLayout(new BorderLayout(5 /* hgap */, 5 /*vgap*/));
        // Placing the content at NORTH keeps it at its preferred height at the top instead of
        // stretching it to fill the panel.
        add(mainPanel, BorderLayout.NORTH);

        // Add listener to model, so we become aware of any changes that happened.
        ((TGF_TDefaultOptionsModel)getModel()).addOptionChangeListener(new OptionChangedHandler());

        // Lock and reveal the controls depending on the model values
        mParameterManager.addLocker(bleedDistanceContainer, new TGC_TParameterUnlocker(getModel(), "BLEED_MODE", "BLEED_FROM_BLEED_DISTANCE"));

        // The first-spread row uses a concealer on PROCESS_MODE = MAKE_PRINTER_SPREAD, while the
        // other rows use revealers on SPLIT_READER_SPREAD, so its visibility follows a different
        // mode than theirs.
        mParameterManager.addRevealer(firstSpreadContainer, new TGC_TParameterConcealer(getModel(), "PROCESS_MODE", "MAKE_PRINTER_SPREAD"));

        // This row has two rules: a revealer on PROCESS_MODE = SPLIT_READER_SPREAD, and a locker
        // on FIRST_SPREAD_CONTAINS = PAGE_1_AND_2 on the next line. Changing either option
        // re-evaluates it through the change listener.
        mParameterManager.addRevealer(evenNumberOfPagesContainer, new TGC_TParameterRevealer(getModel(), "PROCESS_MODE", "SPLIT_READER_SPREAD"));
        mParameterManager.addLocker(evenNumberOfPagesContainer, new TGC_TParameterLocker(getModel(), "FIRST_SPREAD_CONTAINS", "PAGE_1_AND_2"));

        mParameterManager.addRevealer(mixedSpreadsContainer, new TGC_TParameterRevealer(getModel(), "PROCESS_MODE", "SPLIT_READER_SPREAD"));

        mParameterManager.addRevealer(referencePageContainer, new TGC_TParameterRevealer(getModel(), "PROCESS_MODE", "SPLIT_READER_SPREAD"));
        // The checkbox stores its option as a Boolean, so the condition is Boolean.FALSE rather
        // than a string.
        mParameterManager.addLocker(referencePageContainer, new TGC_TParameterLocker(getModel(), "MIXED_SPREADS", Boolean.FALSE));

        mParameterManager.addRevealer(nrOfPagesOnReferenceContainer, new TGC_TParameterRevealer(getModel(), "PROCESS_MODE", "SPLIT_READER_SPREAD"));
        mParameterManager.addLocker(nrOfPagesOnReferenceContainer, new TGC_TParameterLocker(getModel(), "MIXED_SPREADS", Boolean.FALSE));

        // The page-number field's lock state combines two conditions with OR: REFERENCE_PAGE =
        // NUMBER through an unlocker, and MIXED_SPREADS = false through a locker. Changing either
        // option re-runs this rule through the option change listener.
        mParameterManager.addLocker(mReferencePageNumber, new TGC_TCompoundLocker(new TGC_TParameterUnlocker(getModel(), "REFERENCE_PAGE", "NUMBER"), new TGC_TParameterLocker(getModel(), "MIXED_SPREADS", Boolean.FALSE), TGC_TCompoundLocker.Operator.OR));

        // The whole mixed spreads panel is revealed only when splitting reader spreads
        mParameterManager.addRevealer(mixedSpreadsPanel, new TGC_TParameterRevealer(getModel(), "PROCESS_MODE", "SPLIT_READER_SPREAD"));

    }

    /**
     * Get a template model filled with the global and user template names and the job parameters.
     *
     * @return T_TName
     */
    private T_TName getTemplate() {

        // The resulting output
        T_TName jobInfoTemplate = new T_TName();

        try {
            // Any failure here, from the lookup through filling the template, is caught below,
            // leaving the template with whatever was added before the failure.
            CFS_TProxy cfs = Finder.getConfigServer();
            // The server tree name, lowercased, is passed to FillTempl as the application name for
            // both template lookups.
            String appName = cfs.GetServerTreeName().toLowerCase();

            // Global template names are filled before user ones into the same T_TName, so the user
            // entries are added after the global ones.
            T_TCFS.FillTempl(jobInfoTemplate, cfs, appName, "TemplateNames", "global", null);
            T_TCFS.FillTempl(jobInfoTemplate, cfs, appName, "TemplateNames", "user", null);

            // Add the job parameters
            J_TProxy.JP2TName(getModel().GetProxyProvider().GetJobProxy().GetJobParameters(getModel().GetJID()), jobInfoTemplate);

        } catch (Throwable ex) {
            // Every Throwable is printed and swallowed. For example, if the config server lookup
            // throws, an empty template is returned and the panel still builds its distance fields
            // on it.
            ex.printStackTrace();
        }

        // Returned whether or not filling succeeded. It is never null.
        return jobInfoTemplate;
    }

    // The options model of this panel
    private static class OptionsModel extends TGF_TDefaultOptionsModel {

        /**
         * Public parameter support is enabled for the whole model. The processing mode combo box
         * alone turns it off for itself.
         */
        public OptionsModel() {
            // Determines if this task supports public parameters
            setAllowPublicParameters(true);
        }

        @Override
        public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] someFileIns,
                                            AT_TTicket initialTicket,
                                            final TGFS_ITaskLaunchOptionsModel parentTaskLaunchOptionsModel) {
            // Launching is delegated unchanged to GroupedLaunching with the same input files,
            // initial ticket and parent launch options model.
            return GroupedLaunching(someFileIns, initialTicket, parentTaskLaunchOptionsModel);
        }
    }
}
