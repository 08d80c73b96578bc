/*
 * Builds a Swing options panel for a PDF versioning task and stores every choice as a named option
 * in the panel's options model. Two top-level modes are offered: extracting versions from the
 * input file by separation or by layer, or combining external files. The panel is built lazily on
 * the first update call, and a parameter manager then shows or hides groups of fields based on the
 * current option values. Three list tables each open their own modal dialog to add or edit a row,
 * and each row is a Hashtable keyed by the same option names the table's renderers and type info
 * use.
 */
package com.dorviza.server.versionpdf.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TInkList;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartInkCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateList;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_THashtableFormatterAdapter;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_TTextFieldFormatter;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionsAdapter;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Options panel whose UI is built on the first update call rather than in the constructor, so
 * every component field stays null until then.
 */
public class VersionPDFPanel extends TGF_TAbstractOptionsPanel {
	/**
	 * Characters rejected in the base layer name; the layer dialog uses the same five characters
	 * for its layer name field.
	 */
	private char[] mTemplateIllegalCharacterSet = new char[] { '?', '"', '|',
			'\n', '\t' };
	/**
	 * Holds the revealers registered in initialize and re-evaluates them on each option change and
	 * at the end of update.
	 */
	private TGC_TParameterManager mParameterManager = new TGC_TParameterManager();
	/**
	 * Guards initialize so components, revealers and the option change listener are created
	 * exactly once; it is set only after initialize returns without throwing.
	 */
	private boolean mInitialized = false;
	private SN_TUnitFormat mDistanceFormat;
	private SN_TUnitFormat mPositiveDistanceFormat;
	private SN_TUnitFormat mPercentFormat;
	private SN_TModel mTemplateModel;
	private TGC_TComboBox mVersioningMode;
	/**
	 * Plain label with fixed text, not bound to any option key, so update never refreshes it.
	 */
	private JLabel mBaseFile;
	private TGC_TListTable mExternalFiles;
	private TGC_TComboBox mVersionFileHandling;
	private TGC_TSmartDestinationSelector mMoveVersionTo;
	private TGC_TComboBox mExtractMode;
	/**
	 * The only component that receives the chain input files, and only when update finds at least
	 * one.
	 */
	private TGC_TInkList mBaseSeparations;
	private TGC_TListTable mVersioningSeparations;
	private TGC_TTemplateList mBaseLayers;
	private TGC_TListTable mVersioningLayers;
	private TGC_TComboBox mReferencePageBox;

	/**
	 * Registered once on the options model, so any option change re-runs the revealers and the
	 * visible fields follow the new values.
	 */
	private class OptionChangedHandler implements TGF_IOptionChangeListener {
		public void optionChange(TGF_TOptionChangeEvent event) {
			mParameterManager.update();
		}
	}

	/**
	 * Connects the external files table to ExternalFilesDialog: getDialog opens the editor and
	 * getValue reads the resulting row back.
	 */
	private class ExternalFilesEditor implements TGC_TListTable.Editor {
		/**
		 * Returns the dialog's row, which is null after a cancel; any other dialog type also
		 * yields null.
		 */
		public Hashtable<String, Object> getValue(JDialog dlg) {
			if (dlg instanceof ExternalFilesDialog) {
				return ((ExternalFilesDialog) dlg).getValue();
			} else {
				return null;
			}
		}

		/**
		 * The parent must be a JDialog or a JFrame, because every other Window is cast to JFrame.
		 */
		public JDialog getDialog(Window parent,
				Hashtable<String, Object> initialValue) {
			if (parent instanceof JDialog) {
				return new ExternalFilesDialog((JDialog) parent, initialValue);
			} else {
				return new ExternalFilesDialog((JFrame) parent, initialValue);
			}
		}
	}

	/**
	 * Same editor pattern as for external files, but it builds and reads
	 * VersioningSeparationsDialog.
	 */
	private class VersioningSeparationsEditor implements TGC_TListTable.Editor {
		public Hashtable<String, Object> getValue(JDialog dlg) {
			if (dlg instanceof VersioningSeparationsDialog) {
				return ((VersioningSeparationsDialog) dlg).getValue();
			} else {
				return null;
			}
		}

		public JDialog getDialog(Window parent,
				Hashtable<String, Object> initialValue) {
			if (parent instanceof JDialog) {
				return new VersioningSeparationsDialog((JDialog) parent,
						initialValue);
			} else {
				return new VersioningSeparationsDialog((JFrame) parent,
						initialValue);
			}
		}
	}

	/**
	 * Same editor pattern again, for VersioningLayersDialog and its two-key rows.
	 */
	private class VersioningLayersEditor implements TGC_TListTable.Editor {
		public Hashtable<String, Object> getValue(JDialog dlg) {
			if (dlg instanceof VersioningLayersDialog) {
				return ((VersioningLayersDialog) dlg).getValue();
			} else {
				return null;
			}
		}

		public JDialog getDialog(Window parent,
				Hashtable<String, Object> initialValue) {
			if (parent instanceof JDialog) {
				return new VersioningLayersDialog((JDialog) parent,
						initialValue);
			} else {
				return new VersioningLayersDialog((JFrame) parent,
						initialValue);
			}
		}
	}

	static {
		// Registers the localization database once, when the class loads, before any translate
		// call made by an instance.
		Loc.addDatabase("versionpdfpanel");
	}

	/**
	 * Only installs the options model; the components are created later, when update first calls
	 * initialize.
	 */
	public VersionPDFPanel() {
		super(new OptionsModel());
	}

	/**
	 * Always reports the panel as packable.
	 */
	public boolean isPackable() {
		return true;
	}

	/**
	 * Creates all components bound to option keys of the model, lays them out, and registers the
	 * listener and revealers. Keys used here must match the keys the task reads, and each table's
	 * renderer keys must match its type info keys.
	 */
	private void initialize() {
		setOpaque(false);
		// The user's distance unit preference is read per user and used as the display unit of the
		// distance formats.
		String distUnit = (String) PL_TPreferenceModel.getInstance()
				.GetPreference(UserInfo.Who(), "DIST_UNIT");
		// The template name is built once here and shared by the renderers, destination selectors,
		// ink list and template lists, so all of them resolve names against the same template.
		mTemplateModel = new SN_TModel(getTemplate());
		mPercentFormat = new SN_TUnitFormat("percent_one", "percent", Loc
				.translate("tgc.units.percent"));
		mPercentFormat.setMinimumValue(0.0);
		mPercentFormat.setMaximumValue(1.0);
		mDistanceFormat = new SN_TUnitFormat("mm", distUnit, Loc
				.translate("tgc.units." + distUnit));
		mPositiveDistanceFormat = (SN_TUnitFormat) mDistanceFormat.clone();
		mPositiveDistanceFormat.setMinimumValue(0);
		// The value vector and label array are parallel: index 0 stores EXTRACT_FROM_FILE and
		// shows its translated label. Reordering one without the other would pair values with the
		// wrong labels.
		mVersioningMode = new TGC_TComboBox(
				getModel(),
				"VERSIONING_MODE",
				new Vector(Arrays.asList(new String[] { "EXTRACT_FROM_FILE",
						"COMBINE_EXTERNAL_FILE" })),
				new String[] {
						Loc.translate("versionpdfpanel.EXTRACT_FROM_FILE"),
						Loc
								.translate("versionpdfpanel.COMBINE_EXTERNAL_FILE") });
		// Public parameter support is switched off for the three combos whose values drive
		// visibility (VERSIONING_MODE, VERSION_FILE_HANDLING, EXTRACT_MODE); REFERENCE_PAGE_BOX
		// does not get this call.
		mVersioningMode.setAllowPublicParameterSupport(false);
		mBaseFile = new JLabel(Loc.translate("versionpdfpanel.INPUT_FILE_NAME"));
		// Each row of EXTERNAL_FILES is a Hashtable holding EXTERNAL_INPUT_FOLDER,
		// EXTERNAL_INPUT_FILE and EXTERNAL_OUTPUT_FILE, the same keys ExternalFilesDialog fills.
		mExternalFiles = new TGC_TListTable(getModel(), "EXTERNAL_FILES");
		mExternalFiles.setEditor(new ExternalFilesEditor());
		// The count of 3 must match the three column names, the three cell renderers for indexes 0
		// to 2, and the three entries of the type info below.
		mExternalFiles.setColumnCount(3);
		mExternalFiles
				.setColumnName(
						0,
						Loc
								.translate("versionpdfpanel.header.externalfiles.EXTERNAL_INPUT_FOLDER"));
		mExternalFiles
				.setColumnName(
						1,
						Loc
								.translate("versionpdfpanel.header.externalfiles.EXTERNAL_INPUT_FILE"));
		mExternalFiles
				.setColumnName(
						2,
						Loc
								.translate("versionpdfpanel.header.externalfiles.EXTERNAL_OUTPUT_FILE"));
		// Each column renderer extracts one key from the row Hashtable and formats it as text
		// against the shared template model, so column 0 shows the row's EXTERNAL_INPUT_FOLDER
		// value.
		mExternalFiles.setCellRenderer(0, new SN_TTextTableCellRenderer(
				mTemplateModel, new TGC_THashtableFormatterAdapter(
						"EXTERNAL_INPUT_FOLDER", new TGC_TTextFieldFormatter())));
		mExternalFiles.setCellRenderer(1, new SN_TTextTableCellRenderer(
				mTemplateModel, new TGC_THashtableFormatterAdapter(
						"EXTERNAL_INPUT_FILE", new TGC_TTextFieldFormatter())));
		mExternalFiles.setCellRenderer(2, new SN_TTextTableCellRenderer(
				mTemplateModel, new TGC_THashtableFormatterAdapter(
						"EXTERNAL_OUTPUT_FILE", new TGC_TTextFieldFormatter())));
		// The type info lists keys, translated headers and types as three parallel vectors, all
		// typed SmartText, in the same order as the table columns.
		mExternalFiles.setTypeInfo(new AT_TListType(new Vector(Arrays.asList(
				new String[] { "EXTERNAL_INPUT_FOLDER", "EXTERNAL_INPUT_FILE",
						"EXTERNAL_OUTPUT_FILE" })), new Vector(
				Arrays
						.asList(new String[] {
								Loc
										.translate("versionpdfpanel.header.externalfiles.EXTERNAL_INPUT_FOLDER"),
								Loc
										.translate("versionpdfpanel.header.externalfiles.EXTERNAL_INPUT_FILE"),
								Loc
										.translate("versionpdfpanel.header.externalfiles.EXTERNAL_OUTPUT_FILE") })),
				new Vector(Arrays.asList(new AT_ITypeInfo[] {
						new AT_TSimpleType(AT_TSimpleType.Type.SmartText),
						new AT_TSimpleType(AT_TSimpleType.Type.SmartText),
						new AT_TSimpleType(AT_TSimpleType.Type.SmartText) }))));
		mExternalFiles.setDisplayName(Loc
				.translate("versionpdfpanel.publishable.EXTERNAL_FILES"));
		mVersionFileHandling = new TGC_TComboBox(
				getModel(),
				"VERSION_FILE_HANDLING",
				new Vector(Arrays.asList(new String[] { "LEAVE", "MOVE",
						"DELETE" })),
				new String[] {
						Loc.translate("versionpdfpanel.LEAVE"),
						Loc.translate("versionpdfpanel.MOVE"),
						Loc.translate("versionpdfpanel.DELETE") });
		mVersionFileHandling.setAllowPublicParameterSupport(false);
		// Chooses the folder that version files are moved to, browsing directories only; it is
		// visible only when VERSION_FILE_HANDLING is MOVE.
		mMoveVersionTo = new TGC_TSmartDestinationSelector(getModel(),
				"MOVE_VERSION_TO", true, false);
		mMoveVersionTo.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
		mMoveVersionTo.setDisplayName(Loc
				.translate("versionpdfpanel.publishable.MOVE_VERSION_TO"));
		mMoveVersionTo.setTemplate(mTemplateModel.GetTName());
		mExtractMode = new TGC_TComboBox(
				getModel(),
				"EXTRACT_MODE",
				new Vector(Arrays.asList(new String[] { "SEPARATION", "LAYER" })),
				new String[] {
						Loc.translate("versionpdfpanel.SEPARATION"),
						Loc.translate("versionpdfpanel.LAYER") });
		mExtractMode.setAllowPublicParameterSupport(false);
		// Ink list for the base separation, resolved against the shared template name; update
		// gives it the chain input files once there are any.
		mBaseSeparations = new TGC_TInkList(getModel(),
				"EXTRACT_BASE_SEPARATION", mTemplateModel.GetTName());
		mBaseSeparations.setPreferredWidth(250);
		mBaseSeparations.setDisplayName(Loc
				.translate("versionpdfpanel.publishable.EXTRACT_BASE_SEPARATION"));
		// Rows hold EXTRACT_SEPARATION_NAME, EXTRACT_SEPARATION_OUTPUT_FILE and
		// EXTRACT_SEPARATION_TARGET_SEP, matching VersioningSeparationsDialog's keys and the three
		// columns set here.
		mVersioningSeparations = new TGC_TListTable(getModel(),
				"EXTRACT_SEPARATION_VERSIONS");
		mVersioningSeparations.setEditor(new VersioningSeparationsEditor());
		mVersioningSeparations.setColumnCount(3);
		mVersioningSeparations
				.setColumnName(
						0,
						Loc
								.translate("versionpdfpanel.header.versioningseparations.EXTRACT_SEPARATION_NAME"));
		mVersioningSeparations
				.setColumnName(
						1,
						Loc
								.translate("versionpdfpanel.header.versioningseparations.EXTRACT_SEPARATION_OUTPUT_FILE"));
		mVersioningSeparations
				.setColumnName(
						2,
						Loc
								.translate("versionpdfpanel.header.versioningseparations.EXTRACT_SEPARATION_TARGET_SEP"));
		mVersioningSeparations.setCellRenderer(0, new SN_TTextTableCellRenderer(
				mTemplateModel, new TGC_THashtableFormatterAdapter(
						"EXTRACT_SEPARATION_NAME", new TGC_TTextFieldFormatter())));
		mVersioningSeparations.setCellRenderer(1, new SN_TTextTableCellRenderer(
				mTemplateModel, new TGC_THashtableFormatterAdapter(
						"EXTRACT_SEPARATION_OUTPUT_FILE",
						new TGC_TTextFieldFormatter())));
		mVersioningSeparations.setCellRenderer(2, new SN_TTextTableCellRenderer(
				mTemplateModel, new TGC_THashtableFormatterAdapter(
						"EXTRACT_SEPARATION_TARGET_SEP",
						new TGC_TTextFieldFormatter())));
		mVersioningSeparations.setTypeInfo(new AT_TListType(new Vector(Arrays
				.asList(new String[] { "EXTRACT_SEPARATION_NAME",
						"EXTRACT_SEPARATION_OUTPUT_FILE",
						"EXTRACT_SEPARATION_TARGET_SEP" })), new Vector(
				Arrays
						.asList(new String[] {
								Loc
										.translate("versionpdfpanel.header.versioningseparations.EXTRACT_SEPARATION_NAME"),
								Loc
										.translate("versionpdfpanel.header.versioningseparations.EXTRACT_SEPARATION_OUTPUT_FILE"),
								Loc
										.translate("versionpdfpanel.header.versioningseparations.EXTRACT_SEPARATION_TARGET_SEP") })),
				new Vector(Arrays.asList(new AT_ITypeInfo[] {
						new AT_TSimpleType(AT_TSimpleType.Type.SmartText),
						new AT_TSimpleType(AT_TSimpleType.Type.SmartText),
						new AT_TSimpleType(AT_TSimpleType.Type.SmartText) }))));
		mVersioningSeparations.setDisplayName(Loc
				.translate("versionpdfpanel.publishable.EXTRACT_SEPARATION_VERSIONS"));
		// Free-text template list for the base layer name, restricted by
		// mTemplateIllegalCharacterSet.
		mBaseLayers = new TGC_TTemplateList(getModel(), "EXTRACT_BASE_LAYER",
				mTemplateModel);
		mBaseLayers.setPreferredWidth(250);
		mBaseLayers.setIllegalCharacterSet(mTemplateIllegalCharacterSet);
		mBaseLayers.setDisplayName(Loc
				.translate("versionpdfpanel.publishable.EXTRACT_BASE_LAYER"));
		mVersioningLayers = new TGC_TListTable(getModel(),
				"EXTRACT_LAYER_VERSIONS");
		mVersioningLayers.setEditor(new VersioningLayersEditor());
		// Layer rows have only two keys, EXTRACT_LAYER_NAME and EXTRACT_LAYER_OUTPUT_FILE, so the
		// column count, renderers and type info all use two entries.
		mVersioningLayers.setColumnCount(2);
		mVersioningLayers
				.setColumnName(
						0,
						Loc
								.translate("versionpdfpanel.header.versioninglayers.EXTRACT_LAYER_NAME"));
		mVersioningLayers
				.setColumnName(
						1,
						Loc
								.translate("versionpdfpanel.header.versioninglayers.EXTRACT_LAYER_OUTPUT_FILE"));
		mVersioningLayers.setCellRenderer(0, new SN_TTextTableCellRenderer(
				mTemplateModel, new TGC_THashtableFormatterAdapter(
						"EXTRACT_LAYER_NAME", new TGC_TTextFieldFormatter())));
		mVersioningLayers.setCellRenderer(1, new SN_TTextTableCellRenderer(
				mTemplateModel, new TGC_THashtableFormatterAdapter(
						"EXTRACT_LAYER_OUTPUT_FILE", new TGC_TTextFieldFormatter())));
		mVersioningLayers.setTypeInfo(new AT_TListType(new Vector(Arrays
				.asList(new String[] { "EXTRACT_LAYER_NAME",
						"EXTRACT_LAYER_OUTPUT_FILE" })), new Vector(
				Arrays
						.asList(new String[] {
								Loc
										.translate("versionpdfpanel.header.versioninglayers.EXTRACT_LAYER_NAME"),
								Loc
										.translate("versionpdfpanel.header.versioninglayers.EXTRACT_LAYER_OUTPUT_FILE") })),
				new Vector(Arrays.asList(new AT_ITypeInfo[] {
						new AT_TSimpleType(AT_TSimpleType.Type.SmartText),
						new AT_TSimpleType(AT_TSimpleType.Type.SmartText) }))));
		mVersioningLayers.setDisplayName(Loc
				.translate("versionpdfpanel.publishable.EXTRACT_LAYER_VERSIONS"));
		// Five page boxes stored by value with parallel translated labels; the field is shown only
		// in COMBINE_EXTERNAL_FILE mode.
		mReferencePageBox = new TGC_TComboBox(
				getModel(),
				"REFERENCE_PAGE_BOX",
				new Vector(Arrays.asList(new String[] { "MEDIA_BOX",
						"CROP_BOX", "TRIM_BOX", "BLEED_BOX", "ART_BOX" })),
				new String[] {
						Loc.translate("versionpdfpanel.MEDIA_BOX"),
						Loc.translate("versionpdfpanel.CROP_BOX"),
						Loc.translate("versionpdfpanel.TRIM_BOX"),
						Loc.translate("versionpdfpanel.BLEED_BOX"),
						Loc.translate("versionpdfpanel.ART_BOX") });
		mReferencePageBox.setDisplayName(Loc
				.translate("versionpdfpanel.publishable.REFERENCE_PAGE_BOX"));
		// One group is shared by all containers on the main panel, and each dialog creates its own
		// group.
		TGC_TParameterGroup group = new TGC_TParameterGroup(true);
		// Puts the handling combo on the left and the move destination in the remaining width, so
		// hiding mMoveVersionTo leaves only the combo.
		TGC_TParameterBox versionMode = new TGC_TParameterBox();
		versionMode.setLayout(new BorderLayout());
		versionMode.add(mVersionFileHandling, "West");
		versionMode.add(mMoveVersionTo, "Center");
		// Containers are kept in locals because the revealers below need them; the versioning mode
		// container is created inline and is never hidden.
		TGC_TParameterContainer baseFileParameter = new TGC_TParameterContainer(
				group, mBaseFile, Loc
						.translate("versionpdfpanel.label.BASE_FILE"));
		TGC_TParameterContainer versionHandlingParameter = new TGC_TParameterContainer(
				group, versionMode, Loc
						.translate("versionpdfpanel.label.VERSION_FILE_HANDLING"),
				true);
		TGC_TParameterContainer externalFilesParameter = new TGC_TParameterContainer(
				group, mExternalFiles, Loc
						.translate("versionpdfpanel.title.EXTERNAL_FILES"),
				true);
		TGC_TParameterContainer extractModeParameter = new TGC_TParameterContainer(
				group, mExtractMode, Loc
						.translate("versionpdfpanel.label.EXTRACT_MODE"));
		TGC_TParameterContainer baseSeparationParameter = new TGC_TParameterContainer(
				group, mBaseSeparations, Loc
						.translate("versionpdfpanel.title.EXTRACT_BASE_SEPARATION"),
				true);
		TGC_TParameterContainer versioningSeparationsParameter = new TGC_TParameterContainer(
				group, mVersioningSeparations, Loc
						.translate("versionpdfpanel.title.EXTRACT_SEPARATION_VERSIONS"),
				true);
		TGC_TParameterContainer baseLayerParameter = new TGC_TParameterContainer(
				group, mBaseLayers, Loc
						.translate("versionpdfpanel.title.EXTRACT_BASE_LAYER"),
				true);
		TGC_TParameterContainer versioningLayersParameter = new TGC_TParameterContainer(
				group, mVersioningLayers, Loc
						.translate("versionpdfpanel.title.EXTRACT_LAYER_VERSIONS"),
				true);
		TGC_TParameterContainer referencePageBoxParameter = new TGC_TParameterContainer(
				group, mReferencePageBox, Loc
						.translate("versionpdfpanel.label.REFERENCE_PAGE_BOX"));
		JPanel mainPanel = new JPanel();
		mainPanel.setOpaque(false);
		// Axis value 3 is BoxLayout.PAGE_AXIS, so the rows stack top to bottom in the order they
		// are added.
		mainPanel.setLayout(new BoxLayout(mainPanel, 3));

		// The vertical struts (10, 20, 5 pixels) are not registered with any revealer, so they
		// stay visible in every mode.
		mainPanel.add(Box.createVerticalStrut(10));
		// The versioning mode selector and the base file label have no revealer and are shown in
		// both modes.
		mainPanel
				.add(new TGC_TParameterContainer(
						group,
						mVersioningMode,
						Loc
								.translate("versionpdfpanel.label.VERSIONING_MODE")));
		mainPanel.add(extractModeParameter);
		mainPanel.add(Box.createVerticalStrut(20));
		mainPanel.add(baseFileParameter);
		mainPanel.add(Box.createVerticalStrut(5));
		mainPanel.add(externalFilesParameter);
		mainPanel.add(versionHandlingParameter);
		mainPanel.add(baseSeparationParameter);
		mainPanel.add(versioningSeparationsParameter);
		mainPanel.add(baseLayerParameter);
		mainPanel.add(versioningLayersParameter);
		mainPanel.add(referencePageBoxParameter);
		// The main panel sits in the north region, so it keeps its preferred height instead of
		// stretching with the window.
		setLayout(new BorderLayout(5, 5));
		add(mainPanel, "North");
		((TGF_TDefaultOptionsModel) getModel())
				.addOptionChangeListener(new OptionChangedHandler());
		// Show only the parameters that apply to the selected versioning and extract mode
		mParameterManager.addRevealer(externalFilesParameter,
				new TGC_TParameterRevealer(getModel(), "VERSIONING_MODE",
						"COMBINE_EXTERNAL_FILE"));
		// Version file handling applies only when combining external files; mMoveVersionTo inside
		// it has its own, further condition below.
		mParameterManager.addRevealer(versionHandlingParameter,
				new TGC_TParameterRevealer(getModel(), "VERSIONING_MODE",
						"COMBINE_EXTERNAL_FILE"));
		// Registered on the selector itself rather than on a container, so only the destination
		// field inside the handling box hides when the value is LEAVE or DELETE.
		mParameterManager.addRevealer(mMoveVersionTo,
				new TGC_TParameterRevealer(getModel(), "VERSION_FILE_HANDLING",
						"MOVE"));
		// The extract mode choice is shown only in EXTRACT_FROM_FILE mode; the four fields below
		// also check EXTRACT_MODE.
		mParameterManager.addRevealer(extractModeParameter,
				new TGC_TParameterRevealer(getModel(), "VERSIONING_MODE",
						"EXTRACT_FROM_FILE"));
		// A compound revealer combines the versioning mode check with an extract mode check. With
		// EXTRACT_FROM_FILE and SEPARATION this pair targets the base and versioning separations,
		// and with LAYER the next pair targets the layer fields.
		mParameterManager.addRevealer(baseSeparationParameter,
				new TGC_TCompoundRevealer(new TGC_TParameterRevealer(getModel(),
						"VERSIONING_MODE", "EXTRACT_FROM_FILE"),
						new TGC_TParameterRevealer(getModel(), "EXTRACT_MODE",
								"SEPARATION")));
		mParameterManager.addRevealer(versioningSeparationsParameter,
				new TGC_TCompoundRevealer(new TGC_TParameterRevealer(getModel(),
						"VERSIONING_MODE", "EXTRACT_FROM_FILE"),
						new TGC_TParameterRevealer(getModel(), "EXTRACT_MODE",
								"SEPARATION")));
		mParameterManager.addRevealer(baseLayerParameter,
				new TGC_TCompoundRevealer(new TGC_TParameterRevealer(getModel(),
						"VERSIONING_MODE", "EXTRACT_FROM_FILE"),
						new TGC_TParameterRevealer(getModel(), "EXTRACT_MODE",
								"LAYER")));
		mParameterManager.addRevealer(versioningLayersParameter,
				new TGC_TCompoundRevealer(new TGC_TParameterRevealer(getModel(),
						"VERSIONING_MODE", "EXTRACT_FROM_FILE"),
						new TGC_TParameterRevealer(getModel(), "EXTRACT_MODE",
								"LAYER")));
		// The reference page box is tied to COMBINE_EXTERNAL_FILE and not to extraction.
		mParameterManager.addRevealer(referencePageBoxParameter,
				new TGC_TParameterRevealer(getModel(), "VERSIONING_MODE",
						"COMBINE_EXTERNAL_FILE"));
	}

	/**
	 * Builds the UI on first use, reloads every bound component from the model, passes chain
	 * inputs to the separation list, then re-applies visibility.
	 */
	public void update() {
		// Must run before the component updates below, since those fields are null until
		// initialize has run.
		if (!mInitialized) {
			initialize();
			mInitialized = true;
		}

		mVersioningMode.update();
		mExternalFiles.update();
		mVersionFileHandling.update();
		mMoveVersionTo.update();
		mExtractMode.update();
		mBaseSeparations.update();
		mVersioningSeparations.update();
		mBaseLayers.update();
		mVersioningLayers.update();
		mReferencePageBox.update();
		// Chain inputs are read on every update, so the separation list follows the current input
		// files.
		BG_TFileInfo[] inputs = getModel().getChainInputs();

		// With null or no inputs, setInputs is skipped and the list keeps whatever inputs it
		// received before.
		if ((inputs != null) && (inputs.length > 0)) {
			mBaseSeparations.setInputs(inputs);
		}

		// Runs last, so visibility is evaluated against the values the components just loaded.
		mParameterManager.update();
	}

	/**
	 * Modal dialog that edits one external files row. Its result is mValue, read through getValue
	 * after the dialog closes.
	 */
	private class ExternalFilesDialog extends BG_TOptionDialog {
		private Hashtable<String, Object> mValue;
		/**
		 * Updated on each option change of the dialog's adapter and at the end of update; no
		 * revealer is added to it in this class.
		 */
		private TGC_TParameterManager mExternalFilesManager = new TGC_TParameterManager();
		private TGC_TSmartDestinationSelector mExternalFolder;
		private TGC_TTemplateText mExternalFile;
		private TGC_TTemplateText mVersionFile;

		public ExternalFilesDialog(JDialog parent,
				Hashtable<String, Object> initialValue) {
			super(parent);
			initialize(initialValue);
		}

		public ExternalFilesDialog(JFrame parent,
				Hashtable<String, Object> initialValue) {
			super(parent);
			initialize(initialValue);
		}

		/**
		 * Returns null after cancel; otherwise the table passed in, or the new default table.
		 */
		private Hashtable<String, Object> getValue() {
			return mValue;
		}

		/**
		 * Clearing mValue before the base cancel makes the editor's getValue report null, so a
		 * cancelled dialog yields no row.
		 */
		public void cancel() {
			mValue = null;
			super.cancel();
		}

		/**
		 * Builds the three fields on an adapter over mValue, then sizes and centers the dialog.
		 * The constructors call this right after super, so the dialog is fully built when
		 * construction returns.
		 */
		private void initialize(Hashtable<String, Object> initialValue) {
			setModal(true);
			setTitle(Loc.translate("versionpdfpanel.externalfiles.TITLE"));
			mValue = initialValue;

			// A new row starts with all three keys set, so every field and column renderer finds
			// its key present.
			if (mValue == null) {
				mValue = new Hashtable();
				mValue.put("EXTERNAL_INPUT_FOLDER", "");
				mValue.put("EXTERNAL_INPUT_FILE", "");
				mValue.put("EXTERNAL_OUTPUT_FILE", "");
			}

			// Every field in this dialog is bound through this adapter to keys of mValue, the same
			// object getValue returns.
			TGF_TOptionsAdapter adapter = new TGF_TOptionsAdapter(mValue);
			// File name fields reject these characters, given as numeric codes, plus newline and
			// tab, which is a different set from the one used for layer names.
			char[] illegalCharacterSet = { 58, 92, 47, '\n', '\t' };
			mExternalFolder = new TGC_TSmartDestinationSelector(adapter,
					"EXTERNAL_INPUT_FOLDER", true, false);
			mExternalFolder.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
			mExternalFolder
					.setDisplayName(Loc
							.translate("versionpdfpanel.publishable.EXTERNAL_INPUT_FOLDER"));
			// All three fields resolve names against the outer panel's template, so mTemplateModel
			// must already exist, which holds once the panel has been initialized.
			mExternalFolder.setTemplate(mTemplateModel.GetTName());
			mExternalFile = new TGC_TTemplateText(adapter,
					"EXTERNAL_INPUT_FILE", 30);
			mExternalFile.setDisplayName(Loc
					.translate("versionpdfpanel.publishable.EXTERNAL_INPUT_FILE"));
			mExternalFile.setTemplate(mTemplateModel.GetTName());
			mExternalFile.setIllegalCharacterSet(illegalCharacterSet);
			mVersionFile = new TGC_TTemplateText(adapter,
					"EXTERNAL_OUTPUT_FILE", 30);
			mVersionFile
					.setDisplayName(Loc
							.translate("versionpdfpanel.publishable.EXTERNAL_OUTPUT_FILE"));
			mVersionFile.setTemplate(mTemplateModel.GetTName());
			mVersionFile.setIllegalCharacterSet(illegalCharacterSet);
			TGC_TParameterGroup group = new TGC_TParameterGroup(true);
			TGC_TParameterContainer externalFolderParameter = new TGC_TParameterContainer(
					group, mExternalFolder, Loc
							.translate("versionpdfpanel.label.externalfiles.EXTERNAL_INPUT_FOLDER"),
					true);
			TGC_TParameterContainer externalFileParameter = new TGC_TParameterContainer(
					group, mExternalFile, Loc
							.translate("versionpdfpanel.label.externalfiles.EXTERNAL_INPUT_FILE"),
					true);
			TGC_TParameterContainer versionFileParameter = new TGC_TParameterContainer(
					group, mVersionFile, Loc
							.translate("versionpdfpanel.label.externalfiles.EXTERNAL_OUTPUT_FILE"),
					true);
			JPanel mainPanel = new JPanel();
			mainPanel.setLayout(new BoxLayout(mainPanel, 3));
			mainPanel.add(externalFolderParameter);
			mainPanel.add(externalFileParameter);
			mainPanel.add(versionFileParameter);
			setContent(mainPanel);
			// Loads the field values before pack, so the packed size accounts for their contents.
			update();

			// A dialog opened without a value adds a new entry
			if (initialValue == null) {
				getYesButton().setText(
						Loc.translate("applications.caption.ADD"));
			}

			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			pack();
			// The packed size becomes the minimum, so the user can enlarge the dialog but not
			// shrink it below its initial layout.
			setMinimumSize(getSize());
			// A null reference component centers the dialog on the screen rather than over its
			// parent.
			setLocationRelativeTo(null);
			// Added after the first update, so the initial load does not go through this handler.
			adapter.addOptionChangeListener(new ExternalFilesOptiondChangeHandler());
		}

		private class ExternalFilesOptiondChangeHandler implements
				TGF_IOptionChangeListener {
			public void optionChange(TGF_TOptionChangeEvent event) {
				mExternalFilesManager.update();
			}
		}

		/**
		 * Reloads the three fields from the adapter, then runs the dialog's own parameter manager.
		 */
		private void update() {
			mExternalFolder.update();
			mExternalFile.update();
			mVersionFile.update();
			mExternalFilesManager.update();
		}
	}

	/**
	 * Modal dialog that edits one versioning separations row; its cancel, getValue and sizing
	 * behave as in the external files dialog.
	 */
	private class VersioningSeparationsDialog extends BG_TOptionDialog {
		private Hashtable<String, Object> mValue;
		private TGC_TSmartInkCombo mSeparationName;
		private TGC_TTemplateText mOutputFile;
		private TGC_TSmartInkCombo mMapSeparationTo;

		public VersioningSeparationsDialog(JDialog parent,
				Hashtable<String, Object> initialValue) {
			super(parent);
			initialize(initialValue);
		}

		public VersioningSeparationsDialog(JFrame parent,
				Hashtable<String, Object> initialValue) {
			super(parent);
			initialize(initialValue);
		}

		private Hashtable<String, Object> getValue() {
			return mValue;
		}

		public void cancel() {
			mValue = null;
			super.cancel();
		}

		private void initialize(Hashtable<String, Object> initialValue) {
			setModal(true);
			setTitle(Loc.translate("versionpdfpanel.versioningseparations.TITLE"));
			mValue = initialValue;

			if (mValue == null) {
				mValue = new Hashtable();
				mValue.put("EXTRACT_SEPARATION_NAME", "");
				mValue.put("EXTRACT_SEPARATION_OUTPUT_FILE", "");
				// A new row's target separation defaults to Black, while the name and output file
				// start empty.
				mValue.put("EXTRACT_SEPARATION_TARGET_SEP", "Black");
			}

			TGF_TOptionsAdapter adapter = new TGF_TOptionsAdapter(mValue);
			// Both ink combos share one CMS proxy, created and registered by getCMSProxy on first
			// need, which can be null if creating it failed.
			CMS_TProxy cmsProxy = getCMSProxy();
			char[] illegalCharacterSet = { 58, 92, 47, '\n', '\t' };
			mSeparationName = new TGC_TSmartInkCombo(adapter,
					"EXTRACT_SEPARATION_NAME", mTemplateModel.GetTName(),
					cmsProxy);
			mSeparationName
					.setDisplayName(Loc
							.translate("versionpdfpanel.publishable.EXTRACT_SEPARATION_NAME"));
			// Both ink combos and the output file field use 30 columns, so the three rows line up
			// at the same width.
			mSeparationName.setColumns(30);
			mOutputFile = new TGC_TTemplateText(adapter,
					"EXTRACT_SEPARATION_OUTPUT_FILE", 30);
			mOutputFile
					.setDisplayName(Loc
							.translate("versionpdfpanel.publishable.EXTRACT_SEPARATION_OUTPUT_FILE"));
			mOutputFile.setTemplate(mTemplateModel.GetTName());
			mOutputFile.setIllegalCharacterSet(illegalCharacterSet);
			mMapSeparationTo = new TGC_TSmartInkCombo(adapter,
					"EXTRACT_SEPARATION_TARGET_SEP", mTemplateModel.GetTName(),
					cmsProxy);
			mMapSeparationTo
					.setDisplayName(Loc
							.translate("versionpdfpanel.publishable.EXTRACT_SEPARATION_TARGET_SEP"));
			mMapSeparationTo.setColumns(30);
			TGC_TParameterGroup group = new TGC_TParameterGroup(true);
			TGC_TParameterContainer separationNameParameter = new TGC_TParameterContainer(
					group, mSeparationName, Loc
							.translate("versionpdfpanel.label.versioningseparations.EXTRACT_SEPARATION_NAME"),
					true);
			TGC_TParameterContainer outputFileParameter = new TGC_TParameterContainer(
					group, mOutputFile, Loc
							.translate("versionpdfpanel.label.versioningseparations.EXTRACT_SEPARATION_OUTPUT_FILE"),
					true);
			TGC_TParameterContainer targetSeparationParameter = new TGC_TParameterContainer(
					group, mMapSeparationTo, Loc
							.translate("versionpdfpanel.label.versioningseparations.EXTRACT_SEPARATION_TARGET_SEP"),
					true);
			JPanel mainPanel = new JPanel();
			mainPanel.setLayout(new BoxLayout(mainPanel, 3));
			mainPanel.add(separationNameParameter);
			mainPanel.add(outputFileParameter);
			mainPanel.add(targetSeparationParameter);
			setContent(mainPanel);
			update();

			// For an existing row the yes button keeps its default caption, and only a new row
			// shows the ADD caption.
			if (initialValue == null) {
				getYesButton().setText(
						Loc.translate("applications.caption.ADD"));
			}

			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			pack();
			setMinimumSize(getSize());
			setLocationRelativeTo(null);
		}

		/**
		 * After reloading the fields, hands the outer panel model's current chain inputs to both
		 * ink combos; unlike the panel's update, there is no null or length check here.
		 */
		private void update() {
			mSeparationName.update();
			mOutputFile.update();
			mMapSeparationTo.update();
			BG_TFileInfo[] inputs = VersionPDFPanel.this.getModel().getChainInputs();
			mSeparationName.update(inputs);
			mMapSeparationTo.update(inputs);
		}
	}

	/**
	 * Modal dialog that edits one layer row with two text fields; it has no option change listener
	 * or parameter manager, so update only reloads the fields.
	 */
	private class VersioningLayersDialog extends BG_TOptionDialog {
		private Hashtable<String, Object> mValue;
		private TGC_TTemplateText mLayerName;
		private TGC_TTemplateText mOutputFile;

		public VersioningLayersDialog(JDialog parent,
				Hashtable<String, Object> initialValue) {
			super(parent);
			initialize(initialValue);
		}

		public VersioningLayersDialog(JFrame parent,
				Hashtable<String, Object> initialValue) {
			super(parent);
			initialize(initialValue);
		}

		private Hashtable<String, Object> getValue() {
			return mValue;
		}

		public void cancel() {
			mValue = null;
			super.cancel();
		}

		private void initialize(Hashtable<String, Object> initialValue) {
			setModal(true);
			setTitle(Loc
					.translate("versionpdfpanel.versioninglayers.TITLE"));
			mValue = initialValue;

			if (mValue == null) {
				mValue = new Hashtable();
				mValue.put("EXTRACT_LAYER_NAME", "");
				mValue.put("EXTRACT_LAYER_OUTPUT_FILE", "");
			}

			TGF_TOptionsAdapter adapter = new TGF_TOptionsAdapter(mValue);
			// The layer name rejects the same characters as the panel's base layer, while the
			// output file rejects the file name set used in the other dialogs.
			char[] illegalNameCharacterSet = { '?', '"', '|', '\n', '\t' };
			char[] illegalFileCharacterSet = { 58, 92, 47, '\n', '\t' };
			mLayerName = new TGC_TTemplateText(adapter, "EXTRACT_LAYER_NAME",
					30);
			mLayerName
					.setDisplayName(Loc
							.translate("versionpdfpanel.publishable.EXTRACT_LAYER_NAME"));
			mLayerName.setTemplate(mTemplateModel.GetTName());
			mLayerName.setIllegalCharacterSet(illegalNameCharacterSet);
			mOutputFile = new TGC_TTemplateText(adapter,
					"EXTRACT_LAYER_OUTPUT_FILE", 30);
			mOutputFile
					.setDisplayName(Loc
							.translate("versionpdfpanel.publishable.EXTRACT_LAYER_OUTPUT_FILE"));
			mOutputFile.setTemplate(mTemplateModel.GetTName());
			mOutputFile.setIllegalCharacterSet(illegalFileCharacterSet);
			TGC_TParameterGroup group = new TGC_TParameterGroup(true);
			TGC_TParameterContainer layerNameParameter = new TGC_TParameterContainer(
					group, mLayerName, Loc
							.translate("versionpdfpanel.label.versioninglayers.EXTRACT_LAYER_NAME"),
					true);
			TGC_TParameterContainer outputFileParameter = new TGC_TParameterContainer(
					group, mOutputFile, Loc
							.translate("versionpdfpanel.label.versioninglayers.EXTRACT_LAYER_OUTPUT_FILE"),
					true);
			JPanel mainPanel = new JPanel();
			mainPanel.setLayout(new BoxLayout(mainPanel, 3));
			mainPanel.add(layerNameParameter);
			mainPanel.add(outputFileParameter);
			setContent(mainPanel);
			update();

			if (initialValue == null) {
				getYesButton().setText(
						Loc.translate("applications.caption.ADD"));
			}

			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			pack();
			setMinimumSize(getSize());
			setLocationRelativeTo(null);
		}

		private void update() {
			mLayerName.update();
			mOutputFile.update();
		}
	}

	/**
	 * Builds a template name in three steps, global template names, then user template names, then
	 * the parameters of this job, all on one T_TName. Any Throwable is printed and ends the
	 * remaining steps, so the caller may get a partly filled name but never null.
	 */
	private T_TName getTemplate() {
		T_TName tname = new T_TName();

		try {
			CFS_TProxy configProxy = Finder.getConfigServer();
			// The server tree name is lowercased before it is used to look up the template name
			// configuration.
			String treeName = configProxy.GetServerTreeName().toLowerCase();
			T_TCFS.FillTempl(tname, configProxy, treeName, "TemplateNames",
					"global", null);
			T_TCFS.FillTempl(tname, configProxy, treeName, "TemplateNames",
					"user", null);
			// Job parameters are fetched for the model's job ID and applied last, after both
			// configuration lookups.
			J_TProxy.JP2TName(
					getModel().GetProxyProvider().GetJobProxy()
							.GetJobParameters(getModel().GetJID()), tname);
		} catch (Throwable e) {
			// Failures are only printed; initialize continues with whatever the name held when the
			// exception was thrown.
			e.printStackTrace();
		}

		return tname;
	}

	/**
	 * Returns the CMS proxy registered on the model's proxy provider under CMS_TProxy, creating it
	 * for the provider's host if none is registered.
	 */
	private CMS_TProxy getCMSProxy() {
		CMS_TProxy CMSProxy = (CMS_TProxy) getModel().GetProxyProvider()
				.GetResource("CMS_TProxy");

		// Create and register the proxy once if the provider has none yet
		if (CMSProxy == null) {
			// If construction throws, the method returns null; if only registration throws, the
			// new proxy is returned but not registered, so the next call creates another one.
			try {
				CMSProxy = new CMS_TProxy(getModel().GetProxyProvider()
						.GetHost());
				getModel().GetProxyProvider().RegisterResource("CMS_TProxy",
						CMSProxy);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		return CMSProxy;
	}

	/**
	 * Options model for this panel that allows public parameters and reports output as directory
	 * only.
	 */
	private static class OptionsModel extends TGF_TDefaultOptionsModel {
		public OptionsModel() {
			setAllowPublicParameters(true);
		}

		public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] fileInfos,
				AT_TTicket type, TGFS_ITaskLaunchOptionsModel launch) {
			// Builds the launch tickets by delegating to the inherited GroupedLaunching with the
			// same file infos, ticket type and launch options.
			return GroupedLaunching(fileInfos, type, launch);
		}

		/**
		 * Always true, so this task is treated as writing to an output directory only.
		 */
		public boolean IsOutputDirOnly() {
			return true;
		}
	}
}
