/*
 * Builds the Swing options panel for a PDF comparison task and keeps it in step with its option
 * model. The first update() builds the controls, each bound to an option key, and lays them out in
 * a "compare" section and a "differences" section. Every later update() refreshes those controls
 * from the model, then refreshes the parameter manager. The manager unlocks some containers only
 * while another option has a given value. The nested model fires an "option" property change on
 * each setOption, so lock states also refresh while the user edits.
 */
package com.dorviza.server.comparepdf.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TInkList;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterUnlocker;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class ComparePDFPanel
extends TGF_TAbstractOptionsPanel {

	/**
	 * Holds the lockers registered in initialize(); it is refreshed at the end of update() and
	 * after every option change, so lock states follow current values.
	 */
	private TGC_TParameterManager mParameterManager = new TGC_TParameterManager();

	/**
	 * Delays building the controls until the first update() call instead of doing it in the
	 * constructor, and makes sure they are built only once.
	 */
	private boolean mInitialized = false;
	/**
	 * The unit formats and template model are created in initialize() from user preferences and
	 * the job's template names.
	 */
	private SN_TUnitFormat mPositiveDistanceFormat;
	private SN_TUnitFormat mPercentFormat;
	private SN_TUnitFormat mResolutionFormat;
	/**
	 * Wraps the names from getTemplate(); its name list is shared by the text fields, ink list and
	 * destination selectors.
	 */
	private SN_TModel mTemplateModel;

	private TGC_TSmartDestinationSelector mExternalFile;
	private TGC_TComboBox mBoundingBox;
	private TGC_TFormattedTemplateTextField mCompareResolution;
	private TGC_TFormattedTemplateTextField mNoiseTolerance;
	private TGC_TComboBox mCompareContent;
	private TGC_TInkList mIgnoreSeparations;

	private TGC_TSmartDestinationSelector mOutputFolder;
	private TGC_TCheckBox mDifferenceLayer;
	private TGC_TSmartDestinationSelector mLayerFile;
	private TGC_TCheckBox mDifferenceReport;
	private TGC_TSmartDestinationSelector mReportFile;

	public ComparePDFPanel() {
		super(new OptionsModel());
	}

	/**
	 * Every control field is null until initialize() runs, so the build step must come before the
	 * per-control update calls.
	 */
	public void update() {
		if (!mInitialized) {
			initialize();
			mInitialized = true;
		}

		mExternalFile.update();
		mBoundingBox.update();
		mCompareResolution.update();
		mNoiseTolerance.update();
		mCompareContent.update();
		mIgnoreSeparations.update();

		mOutputFolder.update();
		mDifferenceLayer.update();
		mLayerFile.update();
		mDifferenceReport.update();
		mReportFile.update();

		// update the chain connection for TGC_TInkList.
		BG_TFileInfo[] chainInputs = getModel().getChainInputs();
		if (chainInputs != null && chainInputs.length > 0) {
			mIgnoreSeparations.setInputs(chainInputs);
		}

		// Runs last so the unlock rules see the values just refreshed above.
		mParameterManager.update();
	}

	public boolean isPackable() {
		return true;
	}

	private void initialize() {
		setOpaque(false);

		// Each unit preference is used twice: as the display unit, and to build a label key, e.g.
		// a unit "mm" gives key "tgc.units.mm".
		String sDistUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
		String sResolutionUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");

		mTemplateModel = new SN_TModel(getTemplate());

		// Resolution is stored in "ppmm" and shown in the user's preferred resolution unit;
		// negative values are rejected.
		mResolutionFormat = new SN_TUnitFormat("ppmm", sResolutionUnit, Loc.translate("tgc.units." + sResolutionUnit));
		mResolutionFormat.setMinimumValue(0d);

		// Stored in "percent_one" and shown as "percent", with the stored value bounded to the
		// range 0 to 1.
		mPercentFormat = new SN_TUnitFormat("percent_one", "percent", Loc.translate("tgc.units.percent"));
		mPercentFormat.setMinimumValue(0d);
		mPercentFormat.setMaximumValue(1d);

		// Noise tolerance is stored in "mm", shown in the user's distance unit, and must not be
		// negative.
		mPositiveDistanceFormat = new SN_TUnitFormat("mm", sDistUnit, Loc.translate("tgc.units." + sDistUnit));
		mPositiveDistanceFormat.setMinimumValue(0);

		mExternalFile = new TGC_TSmartDestinationSelector(getModel(), "EXTERNAL_FILE", true, false);
		mExternalFile.setDisplayName(Loc.translate("comparepdfpanel.publishable.EXTERNAL_FILE"));
		mExternalFile.setTemplate(mTemplateModel.GetTName());
		// The first list holds the stored option values and the second holds their labels, matched
		// by index, so both must keep the same length and order.
		mBoundingBox = new TGC_TComboBox(
			getModel(), "BOUNDING_BOX",
			new Vector<String>(Arrays.asList(new String[] {
				"MEDIA_BOX",
				"CROP_BOX",
				"TRIM_BOX",
				"BLEED_BOX",
				"ART_BOX"
			})),
			new String[]{
				Loc.translate("comparepdfpanel.MEDIA_BOX"),
				Loc.translate("comparepdfpanel.CROP_BOX"),
				Loc.translate("comparepdfpanel.TRIM_BOX"),
				Loc.translate("comparepdfpanel.BLEED_BOX"),
				Loc.translate("comparepdfpanel.ART_BOX")
			}
		);
		mBoundingBox.setDisplayName(Loc.translate("comparepdfpanel.publishable.BOUNDING_BOX"));
		mCompareResolution = new TGC_TFormattedTemplateTextField(
			getModel(), "COMPARE_RESOLUTION", mTemplateModel
		);
		mCompareResolution.setDisplayName(Loc.translate("comparepdfpanel.publishable.COMPARE_RESOLUTION"));
		mCompareResolution.setColumns(25);
		mCompareResolution.setFormat(mResolutionFormat);
		// The field must hold a value; an empty entry is not accepted.
		mCompareResolution.setAllowEmpty(false);
		mNoiseTolerance = new TGC_TFormattedTemplateTextField(
			getModel(), "NOISE_TOLERANCE", mTemplateModel
		);
		mNoiseTolerance.setDisplayName(Loc.translate("comparepdfpanel.publishable.NOISE_TOLERANCE"));
		mNoiseTolerance.setColumns(25);
		mNoiseTolerance.setFormat(mPositiveDistanceFormat);
		mNoiseTolerance.setAllowEmpty(false);
		mCompareContent = new TGC_TComboBox(getModel(), "COMPARE_CONTENT",
			new Vector<String>(Arrays.asList(new String[] {
				"XMP_VISUAL",
				"VISUAL",
				"XMP"
			})),
			new String[]{
				Loc.translate("comparepdfpanel.XMP_VISUAL"),
				Loc.translate("comparepdfpanel.VISUAL"),
				Loc.translate("comparepdfpanel.XMP")
			}
		);
		mCompareContent.setDisplayName(Loc.translate("comparepdfpanel.publishable.COMPARE_CONTENT"));
		// Lists inks by template name; the inputs it reads inks from are supplied later in
		// update() from the chain.
		mIgnoreSeparations = new TGC_TInkList(getModel(), "IGNORE_SEPARATIONS", mTemplateModel.GetTName());
		mIgnoreSeparations.setPreferredWidth(250);
		mIgnoreSeparations.setDisplayName(Loc.translate("comparepdfpanel.publishable.IGNORE_SEPARATIONS"));

		mOutputFolder = new TGC_TSmartDestinationSelector(getModel(), "OUTPUT_FOLDER", true, false);
		// Only folders can be picked here, unlike the file selectors.
		mOutputFolder.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
		mOutputFolder.setDisplayName(Loc.translate("comparepdfpanel.publishable.OUTPUT_FOLDER"));
		mOutputFolder.setTemplate(mTemplateModel.GetTName());
		// Unlike the other controls, the check box takes its label before its option key.
		mDifferenceLayer = new TGC_TCheckBox(
			getModel(), Loc.translate("comparepdfpanel.checkbox.DIFF_LAYER"), "DIFF_LAYER"
		);
		mLayerFile = new TGC_TSmartDestinationSelector(getModel(), "LAYER_FILE", true, false);
		mLayerFile.setDisplayName(Loc.translate("comparepdfpanel.publishable.LAYER_FILE"));
		mLayerFile.setTemplate(mTemplateModel.GetTName());
		mDifferenceReport = new TGC_TCheckBox(
			getModel(), Loc.translate("comparepdfpanel.checkbox.DIFF_REPORT"), "DIFF_REPORT"
		);
		mReportFile = new TGC_TSmartDestinationSelector(getModel(), "REPORT_FILE", true, false);
		mReportFile.setDisplayName(Loc.translate("comparepdfpanel.publishable.REPORT_FILE"));
		mReportFile.setTemplate(mTemplateModel.GetTName());

		// A single group is shared by every container built below.
		TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);
		// Kept in a variable because a locker is attached to it at the end of this method.
		TGC_TParameterContainer lExternalFileParamContainer = new TGC_TParameterContainer(lGroup, mExternalFile, Loc.translate("comparepdfpanel.label.EXTERNAL_FILE"), true);

		JPanel lComparePanel = new JPanel();
		lComparePanel.setLayout(new BoxLayout(lComparePanel, BoxLayout.PAGE_AXIS));
		lComparePanel.setBorder(BG_TBorderFactory.createTitledBorder(Loc.translate("comparepdfpanel.title.COMPARE")));
		lComparePanel.add(lExternalFileParamContainer);
		lComparePanel.add(new TGC_TParameterContainer(lGroup, mBoundingBox, Loc.translate("comparepdfpanel.label.BOUNDING_BOX")));
		lComparePanel.add(new TGC_TParameterContainer(lGroup, mCompareResolution, Loc.translate("comparepdfpanel.label.COMPARE_RESOLUTION"),true));
		lComparePanel.add(new TGC_TParameterContainer(lGroup, mNoiseTolerance, Loc.translate("comparepdfpanel.label.NOISE_TOLERANCE"),true));
		lComparePanel.add(new TGC_TParameterContainer(lGroup, mCompareContent, Loc.translate("comparepdfpanel.label.COMPARE_CONTENT")));
		lComparePanel.add(new TGC_TParameterContainer(lGroup, mIgnoreSeparations, Loc.translate("comparepdfpanel.label.IGNORE_SEPARATIONS"),true));

		// The layer and report file containers are built ahead and held so lockers can target
		// them. Each is added right under its check box.
		TGC_TParameterContainer lDifferenceLayerFileContainer = new TGC_TParameterContainer(lGroup, mLayerFile, Loc.translate("comparepdfpanel.label.LAYER_FILE"),true);
		TGC_TParameterContainer lDifferenceReportFileContainer = new TGC_TParameterContainer(lGroup, mReportFile, Loc.translate("comparepdfpanel.label.REPORT_FILE"),true);

		JPanel lDifferencesPanel = new JPanel();
		lDifferencesPanel.setLayout(new BoxLayout(lDifferencesPanel, BoxLayout.PAGE_AXIS));
		lDifferencesPanel.setBorder(BG_TBorderFactory.createTitledBorder(Loc.translate("comparepdfpanel.title.DIFFERENCES")));
		lDifferencesPanel.add(new TGC_TParameterContainer(lGroup, mOutputFolder, Loc.translate("comparepdfpanel.label.OUTPUT_FOLDER"),true));
		lDifferencesPanel.add(Box.createVerticalStrut(5));
		// No label is given because the check box carries its own text.
		lDifferencesPanel.add(new TGC_TParameterContainer(lGroup, mDifferenceLayer, null));
		lDifferencesPanel.add(lDifferenceLayerFileContainer);
		lDifferencesPanel.add(Box.createVerticalStrut(5));
		lDifferencesPanel.add(new TGC_TParameterContainer(lGroup, mDifferenceReport, null));
		lDifferencesPanel.add(lDifferenceReportFileContainer);

		JPanel lMainPanel = new JPanel();
		lMainPanel.setOpaque(false);
		lMainPanel.setLayout(new BoxLayout(lMainPanel, BoxLayout.PAGE_AXIS));
		lMainPanel.add(lComparePanel);
		lMainPanel.add(lDifferencesPanel);

		// Placing the content at NORTH keeps it at the top at its preferred height instead of
		// stretching it.
		setLayout(new BorderLayout(5, 5));
		add(lMainPanel, BorderLayout.NORTH);
		// Only "option" events are heard; OptionsModel fires one for each setOption.
		getModel().addPropertyChangeListener("option", new OptionChangedHandler());


		// The external file becomes editable only while COMPARE_MODE equals EXTERNAL_LOCATION; no
		// control on this panel edits COMPARE_MODE.
		mParameterManager.addLocker(
			lExternalFileParamContainer,
			new TGC_TParameterUnlocker(getModel(), "COMPARE_MODE", "EXTERNAL_LOCATION")
		);
		// The layer and report file fields unlock only while their check box options are
		// Boolean.TRUE.
		mParameterManager.addLocker(
			lDifferenceLayerFileContainer,
			new TGC_TParameterUnlocker(getModel(), "DIFF_LAYER", Boolean.TRUE)
		);
		mParameterManager.addLocker(
			lDifferenceReportFileContainer,
			new TGC_TParameterUnlocker(getModel(), "DIFF_REPORT", Boolean.TRUE)
		);
	}

	/**
	 * Get a Template for the <tt>getModel().GetJID()</tt>
	 */
	private T_TName getTemplate() {
		// Template names are filled in this order: global, then user, then the job's own
		// parameters looked up by its JID. Any failure is printed and the names filled so far are
		// returned, so the panel still builds.
		T_TName lTemplateNames = new T_TName();
		CFS_TProxy lCFSProxy;
		String server_id;
		try {
			lCFSProxy = Finder.getConfigServer();
			// The server tree name, lowercased, selects the configuration branch read by both
			// fills.
			server_id = lCFSProxy.GetServerTreeName().toLowerCase();
			T_TCFS.FillTempl(lTemplateNames, lCFSProxy, server_id, "TemplateNames", "global", null);
			T_TCFS.FillTempl(lTemplateNames, lCFSProxy, server_id, "TemplateNames", "user", null);
			J_TProxy.JP2TName(getModel().GetProxyProvider().GetJobProxy().GetJobParameters(getModel().GetJID()), lTemplateNames);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return lTemplateNames;
	}

	/**
	 * Ignores the event's content and refreshes every locker on each option change.
	 */
	private class OptionChangedHandler
	implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent evt) {
			mParameterManager.update();
		}
	}

	/**
	 * Turns on public parameters, keeps the output section disabled, and announces every option
	 * change to listeners.
	 */
	private static class OptionsModel extends TGF_TDefaultOptionsModel {

		public OptionsModel() {
			setAllowPublicParameters(true);
		}

		/**
		 * Returns true unconditionally, so the output section is disabled for this panel.
		 */
		public boolean IsOutputSectionDisabled() {
			return true;
		}

		/**
		 * Hands the whole file array and ticket to the grouped launch logic in the parent model.
		 */
		public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] files, AT_TTicket ticket, TGFS_ITaskLaunchOptionsModel lomodel) {
			return super.GroupedLaunching(files, ticket, lomodel);
		}

		@Override
		public Object setOption(String name, Object value) {
			// The event fires after the super call, so listeners see the new value. Its old value
			// is null and its new value is the option name, so the event fires on every call, even
			// when the value is unchanged.
			Object result = super.setOption(name, value);
			firePropertyChange("option", null, name);
			return result;
		}
	}

	static {
		// Registers the "comparepdfpanel" translation database when the class loads, before any
		// instance code translates "comparepdfpanel." keys.
		Loc.addDatabase("comparepdfpanel");
	}
}
