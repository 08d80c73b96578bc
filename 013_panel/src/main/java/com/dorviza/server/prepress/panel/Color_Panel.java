/*
 * Builds a three-tab Swing options panel (colors, inks, overprint) whose widgets read and write
 * named options in a shared options model. The tabs and all their widgets are created lazily on
 * the first update() call, which also adds a listener so that every later option change re-runs
 * the shared parameter manager. Each tab's constructor registers lockers and revealers with that
 * manager; these tie one widget's enabled or visible state to other option values. A rename-inks
 * table edits its rows through a modal dialog whose ink pickers write straight into the row's
 * Hashtable through a small adapter. A colour-management proxy, looked up or created once and then
 * cached in the model's proxy provider, supplies ink book lists, conversion methods and ink data.
 */
package com.dorviza.server.prepress.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDistance;
import com.ralletor.bg.core.server.ui.tgc.TGC_TInkList;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TProcessComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartInkCombo;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_THashtableFormatterAdapter;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_TTextFieldFormatter;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_ILocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterConcealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterPane;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.BorderLayout;
import java.awt.Window;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class Color_Panel extends TGF_TAbstractOptionsPanel {
	
	static {
		// Loads the localization databases once per class load, before any instance calls
		// Loc.translate for its labels and tab titles.
		Loc.addDatabase("prepress");
		Loc.addDatabase("prepresslib");
        Loc.addDatabase("pdfcolor");
	};
	
	/**
	 * Holds every locker and revealer registered by the tab constructors; its update()
	 * re-evaluates all of them against the current option values.
	 */
	private TGC_TParameterManager mParameterManager = new TGC_TParameterManager();
	/**
	 * Guards the lazy build in update() so the tabs, the template model and the option listener
	 * are created exactly once per panel.
	 */
	private boolean mInitialized = false;
	private ColorsTabPanel mColorsTabPanel;
	private InksTabPanel mInksTabPanel;
	private OverprintTabPanel mOverprintTabPanel;
	/**
	 * Built from getTemplate() before any tab exists; the ink lists, the rename-table renderers
	 * and the rename dialog all read it.
	 */
	private SN_TModel mTemplateModel;
	
	public Color_Panel() {
		super(new OptionsModel());
	}
	
	/**
	 * Runs the one-time build on the first call, then on every call clears NORMALIZATION_MODE,
	 * refreshes each tab's widgets from the model and re-applies locks and visibility last, so
	 * they are computed from the freshly loaded values.
	 */
	@Override
	public void update() {
		if (!mInitialized) {
			initialize();
			mInitialized = true;
		}
		// The option is set to null on every update, before the widgets are refreshed.
		getModel().setOption("NORMALIZATION_MODE", null);
		mColorsTabPanel.update();
		mInksTabPanel.update();
		mOverprintTabPanel.update();
		mParameterManager.update();
	}
	
	/**
	 * Always true; the panel reports itself as packable to its host.
	 */
	@Override
	public boolean isPackable() {
		return true;
	}
	
	//
	// Private Methods
	//
	
	private void initialize() {
		mTemplateModel = new SN_TModel(getTemplate());
		
		mColorsTabPanel = new ColorsTabPanel();
		mInksTabPanel = new InksTabPanel();
		mOverprintTabPanel = new OverprintTabPanel();
		
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.add(Loc.translate("prepress.tab.COLORS"), mColorsTabPanel);
		tabbedPane.add(Loc.translate("prepress.tab.INKS"), mInksTabPanel);
		tabbedPane.add(Loc.translate("prepress.tab.OVERPRINT"), mOverprintTabPanel);
		
		setLayout(new BorderLayout());
		add(tabbedPane, BorderLayout.CENTER);
		
		((TGF_TDefaultOptionsModel) getModel()).addOptionChangeListener(new OptionChangedHandler());
	}
	
	/**
	 * Returns the colour-management proxy shared through the model's proxy provider under the key
	 * "CMS_TProxy", creating and registering it for the host on first use. If creation throws, the
	 * error is printed, nothing is registered and null is returned, so the next call tries again.
	 */
	private CMS_TProxy getCMSProxy() {
		CMS_TProxy lCMSProxy = (CMS_TProxy) getModel().GetProxyProvider().GetResource("CMS_TProxy");
		if (lCMSProxy == null) {
			try {
				lCMSProxy = new CMS_TProxy(getModel().GetProxyProvider().GetHost());
				getModel().GetProxyProvider().RegisterResource("CMS_TProxy", lCMSProxy);
			} catch (Throwable t) {t.printStackTrace();}
		}
		return lCMSProxy;
	}
	
	/**
	 * Builds the template name set by filling it from the config server's "TemplateNames" entries
	 * for "global", then "user", then from the current job's parameters, in that order. Any
	 * exception is printed and the partly filled template is returned rather than propagated.
	 */
	private T_TName getTemplate() {
		T_TName lTemplate = new T_TName();
		try {
			CFS_TProxy lConfigServerProxy = Finder.getConfigServer(); 
			// The server tree name is lower-cased before it is used to look up the template
			// entries.
			String lServerTreeName = lConfigServerProxy.GetServerTreeName().toLowerCase();
			T_TCFS.FillTempl(lTemplate, lConfigServerProxy, lServerTreeName, "TemplateNames", "global", null);
			T_TCFS.FillTempl(lTemplate, lConfigServerProxy, lServerTreeName, "TemplateNames", "user", null);
			J_TProxy.JP2TName(getModel().GetProxyProvider().GetJobProxy().GetJobParameters(getModel().GetJID()), lTemplate);
		} catch (Throwable t) {t.printStackTrace();}
		return lTemplate;
	}
	
	//
	// Inner Classes
	//
	
	private static class OptionsModel extends TGF_TDefaultOptionsModel {
		public OptionsModel() {
			setAllowPublicParameters(true);
		}
		
		@Override
		public AT_TTicket[] TicketsToLaunch(BG_TFileInfo aInputFiles[], AT_TTicket aTicketPrototype, TGFS_ITaskLaunchOptionsModel aJobOptions) {
			// Delegates all inputs, the ticket prototype and the job options to GroupedLaunching
			// unchanged.
			return GroupedLaunching(aInputFiles, aTicketPrototype, aJobOptions);
		}
	}
	
	/**
	 * Exposes a plain Hashtable as a TGF_IOptions source so that widgets built for the options
	 * model can edit one rename-table row. The table is stored by reference, so every setOption
	 * call changes the caller's table itself.
	 */
	private static class TGC_TOptionsAdapter implements TGF_IOptions {
		private Hashtable<String, Object> mOptions;
		private PropertyChangeSupport mPropertyChangeSupport;
		
		public TGC_TOptionsAdapter(Hashtable<String, Object> aOptions) {
			mOptions = aOptions;
			mPropertyChangeSupport = new PropertyChangeSupport(this);
		}
		
		@Override
		public Object getOption(String aOption) {
			return mOptions.get(aOption);
		}
		
		/**
		 * Returns the previous value, or null if the key was absent. Hashtable rejects null keys
		 * and values, so a null argument throws NullPointerException. PropertyChangeSupport fires
		 * nothing when old and new values are equal and non-null, so listeners only hear real
		 * changes, all under the property name "option".
		 */
		@Override
		public Object setOption(String aOption, Object aValue) {
			Object lOldValue = mOptions.get(aOption);
			mOptions.put(aOption, aValue);
			mPropertyChangeSupport.firePropertyChange("option", lOldValue, aValue);
			return lOldValue;
		}
		
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			return null;
		}
		
		public void addPropertyChangeListener(String aProperty, PropertyChangeListener aListener) {
			mPropertyChangeSupport.addPropertyChangeListener(aProperty, aListener);
		}
	}
	
	/**
	 * Colors tab: the embed-profiles mode, two checkboxes and four profile pickers, stacked top to
	 * bottom in one parameter group.
	 */
	private class ColorsTabPanel extends JPanel {
		private TGC_TComboBox mEmbedProfilesMode;
		private TGC_TCheckBox mConvertNonProcessToCMYK;
		private TGC_TCheckBox mFailOnForcedColorSpaceConversions;
		private TGC_TProcessComboBox mDefaultCMYKColorProfile;
		private TGC_TProcessComboBox mDefaultRGBColorProfile;
		private TGC_TProcessComboBox mDefaultGrayColorProfile;
		private TGC_TProcessComboBox mTargetDeviceColorProfile;
		
		public ColorsTabPanel() {
			setOpaque(false);
			setBorder(new EmptyBorder(10, 0, 0, 0));
			
			// Option values and their translated labels are matched by position; the four stored
			// strings and the four labels must stay in the same order and have the same length.
			mEmbedProfilesMode = new TGC_TComboBox(getModel(), "EMBED_PROFILES_MODE",
					new Vector<String>(Arrays.asList(new String[] {"LEAVE_AS_IS", "EMBED", "EMBED_AND_OVERWRITE", "REMOVE_ALL_EMBEDDED"})),
					new String[] {Loc.translate("prepress.LEAVE_AS_IS"), Loc.translate("prepress.EMBED"),
							Loc.translate("prepress.EMBED_AND_OVERWRITE"), Loc.translate("prepress.REMOVE_ALL_EMBEDDED")});
			mEmbedProfilesMode.setDisplayName(Loc.translate("prepress.publishable.EMBED_PROFILES_MODE"));
			
			mConvertNonProcessToCMYK = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.CONVERT_NON_PROCESS_TO_CMYK"), "CONVERT_NON_PROCESS_TO_CMYK");
			mFailOnForcedColorSpaceConversions = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.FAIL_ON_FORCED_COLOR_SPACE_CONVERSIONS"), "FAIL_ON_FORCED_COLOR_SPACE_CONVERSIONS");
			
			mDefaultCMYKColorProfile = new TGC_TProcessComboBox(getModel(), "DEFAULT_CMYK_COLOR_PROFILE");
			mDefaultCMYKColorProfile.setProcList(3);
			mDefaultCMYKColorProfile.setDisplayName(Loc.translate("prepress.publishable.DEFAULT_CMYK_COLOR_PROFILE"));
			
			mDefaultRGBColorProfile = new TGC_TProcessComboBox(getModel(), "DEFAULT_RGB_COLOR_PROFILE");
			mDefaultRGBColorProfile.setProcList(2);
			mDefaultRGBColorProfile.setDisplayName(Loc.translate("prepress.publishable.DEFAULT_RGB_COLOR_PROFILE"));
			
			mDefaultGrayColorProfile = new TGC_TProcessComboBox(getModel(), "DEFAULT_GRAY_COLOR_PROFILE");
			// Adds one extra choice, stored as CONVERT_TO_BLACK_CHANNEL, beside the profiles this
			// picker lists.
			mDefaultGrayColorProfile.addCustomEntry("CONVERT_TO_BLACK_CHANNEL", Loc.translate("prepress.CONVERT_TO_BLACK_CHANNEL"));
			mDefaultGrayColorProfile.setProcList(1);
			mDefaultGrayColorProfile.setDisplayName(Loc.translate("prepress.publishable.DEFAULT_GRAY_COLOR_PROFILE"));
			
			mTargetDeviceColorProfile = new TGC_TProcessComboBox(getModel(), "TARGET_DEVICE_COLOR_PROFILE");
			mTargetDeviceColorProfile.setProcList(3);
			mTargetDeviceColorProfile.setDisplayName(Loc.translate("prepress.publishable.TARGET_DEVICE_COLOR_PROFILE"));
			
			// Every container of this tab is built with this one group.
			TGC_TParameterGroup lGroup = new TGC_TParameterGroup();
			
			final TGC_TParameterContainer lEmbedProfiles = new TGC_TParameterContainer(lGroup, new TGC_TParameterPane(mEmbedProfilesMode), Loc.translate("prepress.label.EMBED_PROFILES_MODE"));
			final TGC_TParameterContainer lConvertNonProcessToCMYK = new TGC_TParameterContainer(lGroup, mConvertNonProcessToCMYK);
			final TGC_TParameterContainer lFailOnForcedColorSpaceConversions = new TGC_TParameterContainer(lGroup, mFailOnForcedColorSpaceConversions);
			final TGC_TParameterContainer lDefaultCMYKColorProfile = new TGC_TParameterContainer(lGroup, new TGC_TParameterPane(mDefaultCMYKColorProfile), Loc.translate("prepress.label.DEFAULT_CMYK_COLOR_PROFILE"));
			final TGC_TParameterContainer lDefaultRGBColorProfile = new TGC_TParameterContainer(lGroup, new TGC_TParameterPane(mDefaultRGBColorProfile), Loc.translate("prepress.label.DEFAULT_RGB_COLOR_PROFILE"));
			final TGC_TParameterContainer lDefaultGrayColorProfile = new TGC_TParameterContainer(lGroup, new TGC_TParameterPane(mDefaultGrayColorProfile), Loc.translate("prepress.label.DEFAULT_GRAY_COLOR_PROFILE"));
			final TGC_TParameterContainer lTargetDeviceColorProfile = new TGC_TParameterContainer(lGroup, new TGC_TParameterPane(mTargetDeviceColorProfile), Loc.translate("prepress.label.TARGET_DEVICE_COLOR_PROFILE"));
			
			setBorder(new EmptyBorder(8, 20, 20, 20));
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			add(lEmbedProfiles);
			add(lConvertNonProcessToCMYK);
			add(lFailOnForcedColorSpaceConversions);
			add(lDefaultCMYKColorProfile);
			add(lDefaultRGBColorProfile);
			add(lDefaultGrayColorProfile);
			add(lTargetDeviceColorProfile);
			// The vertical glue takes up spare height so the rows stay packed at the top.
			add(Box.createVerticalGlue());
		}
		
		/**
		 * Reloads each widget of the tab from the options model; it is called from
		 * Color_Panel.update().
		 */
		public void update() {
			mEmbedProfilesMode.update();
			mConvertNonProcessToCMYK.update();
			mFailOnForcedColorSpaceConversions.update();
			mDefaultCMYKColorProfile.update();
			mDefaultRGBColorProfile.update();
			mDefaultGrayColorProfile.update();
			mTargetDeviceColorProfile.update();
		}
	}
	
	/**
	 * Inks tab: spot colour lookup, the ink book and conversion method pickers, the
	 * rename/convert/remove/keep ink actions, separation interaction and unused-separation
	 * removal. Its constructor also registers this tab's lockers and revealers with the shared
	 * parameter manager.
	 */
	private class InksTabPanel extends JPanel {
		private TGC_TCheckBox mUpdateSpotColorEquivalents;
		private TGC_TComboBox mSpotColorLookupMode;
		private TGC_TComboBox mPreferredInkBook;
		private TGC_TListTable mRenameInks;
		private TGC_TComboBox mConvertPantoneSuffixMode;
		private TGC_TComboBox mPantoneSpotColorMethod;
		private TGC_TComboBox mPantoneSuffix;
		private TGC_TInkList mConvertInks;
		private TGC_TInkList mRemoveInks;
		private TGC_TInkList mKeepInks;
		private TGC_TComboBox mKeepSeparationInteraction;
		private TGC_TCheckBox mRemoveUnusedSeparations;
		
		public InksTabPanel() {
			setOpaque(false);
			setBorder(new EmptyBorder(10, 0, 0, 0));
			
			mUpdateSpotColorEquivalents = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.UPDATE_SPOT_COLOR_EQUIVALENTS"), "UPDATE_SPOT_COLOR_EQUIVALENTS");
			
			mSpotColorLookupMode = new TGC_TComboBox(getModel(), "SPOT_COLOR_LOOKUP_MODE",
					new Vector<String>(Arrays.asList(new String[] {"SPOTS_IN_INK_BOOK_AND_JOB", "SPOTS_IN_INK_BOOK", "SPOTS_IN_JOB"})),
					new String[] {Loc.translate("prepress.SPOTS_IN_INK_BOOK_AND_JOB"),
							Loc.translate("prepress.SPOTS_IN_INK_BOOK"), Loc.translate("prepress.SPOTS_IN_JOB")});
			mSpotColorLookupMode.setDisplayName(Loc.translate("prepress.publishable.SPOT_COLOR_LOOKUP_MODE"));
			
			Vector<String> lInkBooks = new Vector<String>();
			Vector<String> lInkBookDisplayNames = new Vector<String>();
			
			// A failed proxy lookup yields null here; calling it inside the try below then throws
			// a NullPointerException, which the catch prints, leaving both lists empty.
			CMS_TProxy lCMSProxy = getCMSProxy();
			try {
				lInkBooks = lCMSProxy.GetListOfBooks();
				// Each book's display name is fetched from the proxy, in the same order as the
				// stored names.
				for (String it: lInkBooks) {
					lInkBookDisplayNames.add(lCMSProxy.BGNameToGUINameOfBook(it));
				}
			} catch (Exception e) {e.printStackTrace();}
			// Prepends an empty stored value shown as a single space, so the picker offers a "no
			// book" choice. Example: books [a, b] give values ["", a, b] and labels [" ", A, B],
			// index for index.
			lInkBooks.add(0, "");
			lInkBookDisplayNames.add(0, " ");
			String[] lInkBookDisplayNameArray = new String[lInkBookDisplayNames.size()];
			lInkBookDisplayNames.toArray(lInkBookDisplayNameArray);
			mPreferredInkBook = new TGC_TComboBox(getModel(), "PREFERRED_INK_BOOK", lInkBooks, lInkBookDisplayNameArray);
			mPreferredInkBook.setDisplayName(Loc.translate("prepress.publishable.PREFERRED_INK_BOOK"));
			
			// Column indices of the rename table: 0 holds the old ink name and 1 the new one.
			final int TAB = 0;
			final int NEW_TO = 1;
			mRenameInks = new TGC_TListTable(getModel(), "RENAME_INKS");
			mRenameInks.setInnerDragAndDropEnabled(true);
			// Rows are added and edited through RenameInksEditor, which opens a RenameInksDialog.
			mRenameInks.setEditor(new RenameInksEditor());
			mRenameInks.setColumnCount(2);
			mRenameInks.setColumnName(TAB, Loc.translate("prepress.header.renameink.OLD_INK_NAME"));
			mRenameInks.setColumnName(NEW_TO, Loc.translate("prepress.header.renameink.NEW_INK_NAME"));
			// Each column shows one key of the row's Hashtable, RENAME_INK_FROM or RENAME_INK_TO,
			// formatted as text through the template model.
			mRenameInks.setCellRenderer(TAB, new SN_TTextTableCellRenderer(mTemplateModel, new TGC_THashtableFormatterAdapter("RENAME_INK_FROM", new TGC_TTextFieldFormatter())));
			mRenameInks.setCellRenderer(NEW_TO, new SN_TTextTableCellRenderer(mTemplateModel, new TGC_THashtableFormatterAdapter("RENAME_INK_TO", new TGC_TTextFieldFormatter())));
			// Declares each row as a list entry with the keys RENAME_INK_FROM and RENAME_INK_TO,
			// both typed as separation names; the key order matches the column order above.
			mRenameInks.setTypeInfo(new AT_TListType(
						new Vector<String>(Arrays.asList(new String[] {"RENAME_INK_FROM", "RENAME_INK_TO"})),
						new Vector<String>(Arrays.asList(new String[] {Loc.translate("prepress.header.renameink.OLD_INK_NAME"), Loc.translate("prepress.header.renameink.NEW_INK_NAME")})),
						new Vector<AT_ITypeInfo>(Arrays.asList(new AT_ITypeInfo[] {new AT_TSimpleType(AT_TSimpleType.Type.SeparationName), new AT_TSimpleType(AT_TSimpleType.Type.SeparationName)}))));
			mRenameInks.setDisplayName(Loc.translate("prepress.action.RENAME_INKS"));
			
			// Stored values C, U and M are paired by position with their translated labels.
			mPantoneSuffix = new TGC_TComboBox(getModel(), "PANTONE_SUFFIX",
					new Vector<String>(Arrays.asList(new String[] {"C", "U", "M"})),
					new String[] {Loc.translate("prepress.C"), Loc.translate("prepress.U"), Loc.translate("prepress.M")});
			mPantoneSuffix.setDisplayName(Loc.translate("prepress.publishable.PANTONE_SUFFIX"));
			
			// The first stored value, DONT_CHANGE_PANTONE_SUFFIX, is shown with the same
			// LEAVE_AS_IS label as the embed-profiles picker.
			mConvertPantoneSuffixMode = new TGC_TComboBox(getModel(), "CONVERT_PANTONE_SUFFIX_MODE",
					new Vector<String>(Arrays.asList(new String[] {"DONT_CHANGE_PANTONE_SUFFIX", "CONVERT_PANTONE_SUFFIX", "CONVERT_PANTONE_SUFFIX_IF_FOUND_IN_INK_BOOKS"})),
					new String[] {Loc.translate("prepress.LEAVE_AS_IS"), Loc.translate("prepress.CONVERT_PANTONE_SUFFIX"), Loc.translate("prepress.CONVERT_PANTONE_SUFFIX_IF_FOUND_IN_INK_BOOKS")});
			mConvertPantoneSuffixMode.setDisplayName(Loc.translate("prepress.publishable.CONVERT_PANTONE_SUFFIX_MODE"));
		
			Vector<String> lColorMethods = new Vector<String>();
			Vector<String> lColorMethodDisplayNames = new Vector<String>();

			// Both calls pass the same two arguments, so the names and the processes come from the
			// same conversion table set. On failure the error is printed and the lists stay empty,
			// leaving only the default entry.
			try {
				lColorMethodDisplayNames = lCMSProxy.GetConvertionTableNames(new BG_TUInt32(4L), new String("pms1000c"));
				lColorMethods = lCMSProxy.GetConvertionTableProcesses(new BG_TUInt32(4L), new String("pms1000c"));
			} catch (Exception e) {e.printStackTrace();}
			
			// The empty stored value at index 0 pairs with the default label placed at index 0 of
			// the display array, and every fetched name moves up by one. Example: names [N1, N2]
			// and processes [P1, P2] become labels [default, N1, N2] and values ["", P1, P2].
			lColorMethods.insertElementAt(new String(""), 0);
			String[] lColorMethodDisplayNameArray = new String[1 + lColorMethodDisplayNames.size()];
			
			// The empty first value stands for the default method
			lColorMethodDisplayNameArray[0] = Loc.translate("prepress.publishable.PANTONE_SPOT_COLOR_METHOD_DEFAULT");
			
			for (int it = 0; it < lColorMethodDisplayNames.size(); ++it) {
				lColorMethodDisplayNameArray[it + 1] = lColorMethodDisplayNames.elementAt(it);
			}
			
			mPantoneSpotColorMethod = new TGC_TComboBox(getModel(), "PANTONE_SPOT_COLOR_METHOD", lColorMethods, lColorMethodDisplayNameArray);
		
			// The convert, remove and keep lists are each 250 wide and are built with the template
			// name from the shared template model.
			mConvertInks = new TGC_TInkList(getModel(), "CONVERT_INKS", mTemplateModel.GetTName());
			mConvertInks.setPreferredWidth(250);
			mConvertInks.setDisplayName(Loc.translate("prepress.publishable.CONVERT_INKS"));
			
			mRemoveInks = new TGC_TInkList(getModel(), "REMOVE_INKS", mTemplateModel.GetTName());
			mRemoveInks.setPreferredWidth(250);
			mRemoveInks.setDisplayName(Loc.translate("prepress.publishable.REMOVE_INKS"));
			
			mKeepInks = new TGC_TInkList(getModel(), "KEEP_INKS", mTemplateModel.GetTName());
			mKeepInks.setPreferredWidth(250);
			mKeepInks.setDisplayName(Loc.translate("prepress.publishable.KEEP_INKS"));
			
			mKeepSeparationInteraction = new TGC_TComboBox(getModel(), "KEEP_SEPARATION_INTERACTION",
					new Vector<String>(Arrays.asList(new String[] {"BASIC", "OPTIMIZED", "KEEP_INTERACTION"})),
					new String[] {Loc.translate("prepress.BASIC"), Loc.translate("prepress.OPTIMIZED"), Loc.translate("prepress.KEEP_INTERACTION")});
			mKeepSeparationInteraction.setDisplayName(Loc.translate("prepress.publishable.KEEP_SEPARATION_INTERACTION"));
			
			mRemoveUnusedSeparations = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.REMOVE_UNUSED_SEPARATIONS"), "REMOVE_UNUSED_SEPARATIONS");
			
			// Each ink action list is wrapped in a panel that puts its caption above the list.
			final JPanel lRenameInks = new JPanel();
			lRenameInks.setOpaque(false);
			lRenameInks.setLayout(new BorderLayout());
			lRenameInks.add(new JLabel(Loc.translate("prepress.action.RENAME_INKS")), BorderLayout.NORTH);
			lRenameInks.add(mRenameInks, BorderLayout.CENTER);
			
			final JPanel lConvertInks = new JPanel();
			lConvertInks.setOpaque(false);
			lConvertInks.setLayout(new BorderLayout());
			lConvertInks.add(new JLabel(Loc.translate("prepress.action.CONVERT_INKS")), BorderLayout.NORTH);
			lConvertInks.add(mConvertInks, BorderLayout.CENTER);
			
			final JPanel lRemoveInks = new JPanel();
			lRemoveInks.setOpaque(false);
			lRemoveInks.setLayout(new BorderLayout());
			lRemoveInks.add(new JLabel(Loc.translate("prepress.action.REMOVE_INKS")), BorderLayout.NORTH);
			lRemoveInks.add(mRemoveInks, BorderLayout.CENTER);
			
			final JPanel lKeepInks = new JPanel();
			lKeepInks.setOpaque(false);
			lKeepInks.setLayout(new BorderLayout());
			lKeepInks.add(new JLabel(Loc.translate("prepress.action.KEEP_INKS")), BorderLayout.NORTH);
			lKeepInks.add(mKeepInks, BorderLayout.CENTER);
			
			// Places the remove and keep lists side by side with a 10-pixel gap.
			final TGC_TParameterBox lRemoveKeepInks = new TGC_TParameterBox();
			lRemoveKeepInks.add(lRemoveInks);
			lRemoveKeepInks.add(Box.createHorizontalStrut(10));
			lRemoveKeepInks.add(lKeepInks);
			
			// Holds the " to <suffix>" part, so the parameter manager can hide it without hiding
			// the mode picker beside it.
			final TGC_TParameterBox lSuffixes = new TGC_TParameterBox();
			lSuffixes.add(Box.createHorizontalStrut(5));
			lSuffixes.add(new JLabel(Loc.translate("prepress.sentence.TO")));
			lSuffixes.add(Box.createHorizontalStrut(5));
			lSuffixes.add(mPantoneSuffix);
			
			final TGC_TParameterBox lConvert = new TGC_TParameterBox();
			lConvert.add(new JLabel(Loc.translate("prepress.label.CONVERT_PANTONE_SUFFIX")));
			lConvert.add(Box.createHorizontalStrut(5));
			lConvert.add(mConvertPantoneSuffixMode);
			lConvert.add(lSuffixes);
			
			final TGC_TParameterBox lKeepSeparationInteraction = new TGC_TParameterBox();
			lKeepSeparationInteraction.add(new JLabel(Loc.translate("prepress.label.KEEP_SEPARATION_INTERACTION")));
			lKeepSeparationInteraction.add(Box.createHorizontalStrut(5));
			lKeepSeparationInteraction.add(mKeepSeparationInteraction);
			
			TGC_TParameterGroup lGroup = new TGC_TParameterGroup();
			
			final TGC_TParameterContainer lUpdateSpotColorEquivalents = new TGC_TParameterContainer(lGroup, mUpdateSpotColorEquivalents);
			final TGC_TParameterContainer lSpotColorLookupMode = new TGC_TParameterContainer(lGroup, mSpotColorLookupMode, Loc.translate("prepress.label.SPOT_COLOR_LOOKUP_MODE"));
			final TGC_TParameterContainer lPreferredInkBook = new TGC_TParameterContainer(lGroup, mPreferredInkBook, Loc.translate("prepress.label.PREFERRED_INK_BOOK"));
			final TGC_TParameterContainer lPantoneSpotColorMethod = new TGC_TParameterContainer(lGroup, mPantoneSpotColorMethod, Loc.translate("prepress.label.PANTONE_SPOT_COLOR_METHOD"));
			// Only the rename container passes the extra true flag; the top alignment keeps each
			// action label level with the first row of its tall content.
			final TGC_TParameterContainer lRenameInksContainer = new TGC_TParameterContainer(lGroup, lRenameInks, Loc.translate("prepress.label.ACTION_ONE"), true);
			lRenameInksContainer.getLabel().setVerticalAlignment(JLabel.TOP);
			final TGC_TParameterContainer lConvertInksContainer = new TGC_TParameterContainer(lGroup, lConvertInks, Loc.translate("prepress.label.ACTION_TWO"));
			lConvertInksContainer.getLabel().setVerticalAlignment(JLabel.TOP);
			final TGC_TParameterContainer lPantoneConvertContainer = new TGC_TParameterContainer(lGroup, lConvert);
			
			final TGC_TParameterContainer lRemoveKeepInksContainer = new TGC_TParameterContainer(lGroup, lRemoveKeepInks, Loc.translate("prepress.label.ACTION_THREE"));
			lRemoveKeepInksContainer.getLabel().setVerticalAlignment(JLabel.TOP);
			
			final TGC_TParameterContainer lKeepSeparationInteractionContainer = new TGC_TParameterContainer(lGroup, lKeepSeparationInteraction);
			final TGC_TParameterContainer lRemoveUnusedSeparations = new TGC_TParameterContainer(lGroup, mRemoveUnusedSeparations);
			
			setBorder(new EmptyBorder(8, 20, 20, 20));
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			add(lUpdateSpotColorEquivalents);
			add(lSpotColorLookupMode);
			add(lPreferredInkBook);
			add(lPantoneSpotColorMethod);
			add(new TGC_TParameterSeparator());
			add(lRenameInksContainer);
			add(lPantoneConvertContainer);
			add(lConvertInksContainer);
			add(lRemoveKeepInksContainer);
			add(lKeepSeparationInteractionContainer);
			add(new TGC_TParameterSeparator());
			add(lRemoveUnusedSeparations);
			add(Box.createVerticalGlue());
			
			// Ties visibility of the "to <suffix>" box to CONVERT_PANTONE_SUFFIX_MODE through a
			// concealer keyed on the value DONT_CHANGE_PANTONE_SUFFIX.
			mParameterManager.addRevealer(lSuffixes, new TGC_TParameterConcealer(getModel(), "CONVERT_PANTONE_SUFFIX_MODE", "DONT_CHANGE_PANTONE_SUFFIX"));
			// The interaction picker is locked while REMOVE_INKS is missing or holds no entries;
			// see SeparationInteractionLocker.
			mParameterManager.addLocker(lKeepSeparationInteraction, new SeparationInteractionLocker());
			// Both the ink book and the conversion method pickers are locked while
			// SPOT_COLOR_LOOKUP_MODE is SPOTS_IN_JOB.
			mParameterManager.addLocker(lPreferredInkBook, new TGC_TParameterLocker(getModel(), "SPOT_COLOR_LOOKUP_MODE", "SPOTS_IN_JOB"));
			mParameterManager.addLocker(lPantoneSpotColorMethod, new TGC_TParameterLocker(getModel(), "SPOT_COLOR_LOOKUP_MODE", "SPOTS_IN_JOB"));
		}
		
		/**
		 * After the widgets are reloaded, the job chain inputs go to the three ink lists only when
		 * there is at least one input; a null or empty result leaves the inputs those lists
		 * already had.
		 */
		public void update() {
			mUpdateSpotColorEquivalents.update();
			mSpotColorLookupMode.update();
			mPantoneSpotColorMethod.update();
			mPreferredInkBook.update();
			mRenameInks.update();
			mConvertPantoneSuffixMode.update();
			mPantoneSuffix.update();
			mConvertInks.update();
			mRemoveInks.update();
			mKeepInks.update();
			mKeepSeparationInteraction.update();
			mRemoveUnusedSeparations.update();
			
			BG_TFileInfo[] lInputs = getModel().getChainInputs();
			if (lInputs != null && lInputs.length > 0) {
				mConvertInks.setInputs(lInputs);
				mRemoveInks.setInputs(lInputs);
				mKeepInks.setInputs(lInputs);
			}
		}
	}
	
	/**
	 * Overprint tab: knockout and overprint checkboxes, plus a black-text row with a mode picker
	 * and a size limit. Its lockers make the two master checkboxes exclude each other and lock
	 * most other rows while either master is on.
	 */
	private class OverprintTabPanel extends JPanel {
		private TGC_TCheckBox mDisableAllOverprint;
		private TGC_TCheckBox mWhiteTextToKnockout;
		private TGC_TCheckBox mWhiteVectorToKnockout;
		private TGC_TCheckBox mSetOverprintForKnockoutObjects;
		private TGC_TCheckBox mBlackTextToOverprint;
		private TGC_TComboBox mBlackTextOverprintMode;
		private TGC_TDistance mIgnoreTextLargerThan;
		private TGC_TCheckBox mBlackVectorToOverprint;
		private TGC_TCheckBox mTechnicalObjectsToOverprint;
		private TGC_TCheckBox mVarnishObjectsToOverprint;
		private TGC_TCheckBox mOpaqueInkVectorToOverprint;
		private TGC_TCheckBox mOpaqueInkTextToOverprint;
		
		public OverprintTabPanel() {
			setOpaque(false);
			setBorder(new EmptyBorder(10, 0, 0, 0));
			
			mDisableAllOverprint = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.DISABLE_ALL_OVERPRINT"), "DISABLE_ALL_OVERPRINT");
			mWhiteTextToKnockout = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.WHITE_TEXT_TO_KNOCKOUT"), "WHITE_TEXT_TO_KNOCKOUT");
			mWhiteVectorToKnockout = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.WHITE_VECTOR_TO_KNOCKOUT"), "WHITE_VECTOR_TO_KNOCKOUT");
			mSetOverprintForKnockoutObjects = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.SET_OVERPRINT_FOR_KNOCKOUT_OBJECTS"), "SET_OVERPRINT_FOR_KNOCKOUT_OBJECTS");
			
			mBlackTextToOverprint = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.BLACK_TEXT_TO_OVERPRINT"), "BLACK_TEXT_TO_OVERPRINT");
			mBlackTextOverprintMode = new TGC_TComboBox(getModel(), "BLACK_TEXT_OVERPRINT_MODE",
					new Vector<String>(Arrays.asList(new String[] {"ALL", "SMALLER_THAN"})),
					new String[] {Loc.translate("prepress.ALL"), Loc.translate("prepress.SMALLER_THAN")});
			mBlackTextOverprintMode.setDisplayName(Loc.translate("prepress.publishable.BLACK_TEXT_OVERPRINT_MODE"));
			// The size limit is bound to IGNORE_TEXT_LARGER_THAN and shown next to the black-text
			// checkbox and mode.
			mIgnoreTextLargerThan = new TGC_TDistance(getModel(), "IGNORE_TEXT_LARGER_THAN", false, true);
			mIgnoreTextLargerThan.setDisplayName(Loc.translate("prepress.publishable.IGNORE_TEXT_LARGER_THAN"));
			
			mBlackVectorToOverprint = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.BLACK_VECTOR_TO_OVERPRINT"), "BLACK_VECTOR_TO_OVERPRINT");
			mTechnicalObjectsToOverprint = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.TECHNICAL_OBJECTS_TO_OVERPRINT"), "TECHNICAL_OBJECTS_TO_OVERPRINT");
			mVarnishObjectsToOverprint = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.VARNISH_OBJECTS_TO_OVERPRINT"), "VARNISH_OBJECTS_TO_OVERPRINT");
			mOpaqueInkVectorToOverprint = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.OPAQUE_INK_VECTOR_TO_OVERPRINT"), "OPAQUE_INK_VECTOR_TO_OVERPRINT");
			mOpaqueInkTextToOverprint = new TGC_TCheckBox(getModel(), Loc.translate("prepress.checkbox.OPAQUE_INK_TEXT_TO_OVERPRINT"), "OPAQUE_INK_TEXT_TO_OVERPRINT");
			
			// Keeps the black-text checkbox, its mode and its size limit on one row so they can be
			// locked as a unit or one by one.
			TGC_TParameterBox lBlackTextToOverprint = new TGC_TParameterBox();
			lBlackTextToOverprint.add(mBlackTextToOverprint);
			lBlackTextToOverprint.add(mBlackTextOverprintMode);
			lBlackTextToOverprint.add(mIgnoreTextLargerThan);
			
			TGC_TParameterGroup lGroup = new TGC_TParameterGroup();
			
			final TGC_TParameterContainer lDisableAllOverprint = new TGC_TParameterContainer(lGroup, mDisableAllOverprint, Loc.translate("prepress.label.TO_KNOCKOUT"));
			final TGC_TParameterContainer lWhiteTextToKnockout = new TGC_TParameterContainer(lGroup, mWhiteTextToKnockout);
			final TGC_TParameterContainer lWhiteVectorToKnockout = new TGC_TParameterContainer(lGroup, mWhiteVectorToKnockout);
			final TGC_TParameterContainer lSetOverprintForKnockoutObjects = new TGC_TParameterContainer(lGroup,  mSetOverprintForKnockoutObjects, Loc.translate("prepress.label.TO_OVERPRINT"));
			final TGC_TParameterContainer lBlackTextToOverprintContainer = new TGC_TParameterContainer(lGroup, lBlackTextToOverprint);
			final TGC_TParameterContainer lBlackVectorToOverprint = new TGC_TParameterContainer(lGroup, mBlackVectorToOverprint);
			final TGC_TParameterContainer lTechnicalObjectsToOverprint = new TGC_TParameterContainer(lGroup, mTechnicalObjectsToOverprint);
			final TGC_TParameterContainer lVarnishObjectsToOverprint = new TGC_TParameterContainer(lGroup, mVarnishObjectsToOverprint);
			final TGC_TParameterContainer lOpaqueInkVectorToOverprint = new TGC_TParameterContainer(lGroup, mOpaqueInkVectorToOverprint);
			final TGC_TParameterContainer lOpaqueInkTextToOverprint = new TGC_TParameterContainer(lGroup, mOpaqueInkTextToOverprint);
			
			setBorder(new EmptyBorder(8, 20, 20, 20));
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			add(lDisableAllOverprint);
			add(lWhiteTextToKnockout);
			add(lWhiteVectorToKnockout);
			add(Box.createVerticalStrut(12));
			add(lSetOverprintForKnockoutObjects);
			add(lBlackTextToOverprintContainer);
			add(lBlackVectorToOverprint);
			add(lTechnicalObjectsToOverprint);
			add(lVarnishObjectsToOverprint);
			add(lOpaqueInkVectorToOverprint);
			add(lOpaqueInkTextToOverprint);
			add(Box.createVerticalGlue());
			
			// True when DISABLE_ALL_OVERPRINT or SET_OVERPRINT_FOR_KNOCKOUT_OBJECTS is TRUE.
			// Example: with disable-all on, the white text/vector knockout rows and every
			// overprint row below are locked.
			TGC_TCompoundLocker lDisableAllOverprintLocker = new TGC_TCompoundLocker(
					new TGC_TParameterLocker(getModel(), "DISABLE_ALL_OVERPRINT", Boolean.TRUE),
					new TGC_TParameterLocker(getModel(), "SET_OVERPRINT_FOR_KNOCKOUT_OBJECTS", Boolean.TRUE),
					TGC_TCompoundLocker.Operator.OR);
			// Adds one more condition for the black-text mode and size limit: they also lock while
			// BLACK_TEXT_TO_OVERPRINT is FALSE. Example: both masters off and black text off
			// leaves the black-text checkbox usable but its mode and limit locked.
			TGC_TCompoundLocker lBlackTextLocker = new TGC_TCompoundLocker(lDisableAllOverprintLocker, new TGC_TParameterLocker(getModel(), "BLACK_TEXT_TO_OVERPRINT", Boolean.FALSE), TGC_TCompoundLocker.Operator.OR);
			// The two master checkboxes lock each other: disable-all is locked while set-overprint
			// is TRUE, and the reverse below, so at most one of them can be changed on at a time
			// from this panel.
			mParameterManager.addLocker(lDisableAllOverprint, new TGC_TParameterLocker(getModel(), "SET_OVERPRINT_FOR_KNOCKOUT_OBJECTS", Boolean.TRUE));
			mParameterManager.addLocker(lWhiteTextToKnockout, lDisableAllOverprintLocker);
			mParameterManager.addLocker(lWhiteVectorToKnockout, lDisableAllOverprintLocker);
			mParameterManager.addLocker(lSetOverprintForKnockoutObjects, new TGC_TParameterLocker(getModel(), "DISABLE_ALL_OVERPRINT", Boolean.TRUE));
			mParameterManager.addLocker(lBlackTextToOverprintContainer, lDisableAllOverprintLocker);
			mParameterManager.addLocker(mBlackTextOverprintMode, lBlackTextLocker);
			mParameterManager.addLocker(mIgnoreTextLargerThan, lBlackTextLocker);
			mParameterManager.addLocker(lBlackVectorToOverprint, lDisableAllOverprintLocker);
			mParameterManager.addLocker(lTechnicalObjectsToOverprint, lDisableAllOverprintLocker);
			mParameterManager.addLocker(lVarnishObjectsToOverprint, lDisableAllOverprintLocker);
			mParameterManager.addLocker(lOpaqueInkVectorToOverprint, lDisableAllOverprintLocker);
			mParameterManager.addLocker(lOpaqueInkTextToOverprint, lDisableAllOverprintLocker);
			mParameterManager.addLocker(lWhiteTextToKnockout, lDisableAllOverprintLocker);
			// The size limit is shown only while BLACK_TEXT_OVERPRINT_MODE is SMALLER_THAN; with
			// ALL it is hidden.
			mParameterManager.addRevealer(mIgnoreTextLargerThan, new TGC_TParameterRevealer(getModel(), "BLACK_TEXT_OVERPRINT_MODE", "SMALLER_THAN"));
		}
		
		/**
		 * Reloads every overprint widget from the options model; locks and visibility are applied
		 * afterwards by the parameter manager.
		 */
		public void update() {
			mDisableAllOverprint.update();
			mWhiteTextToKnockout.update();
			mWhiteVectorToKnockout.update();
			mSetOverprintForKnockoutObjects.update();
			mBlackTextToOverprint.update();
			mBlackTextOverprintMode.update();
			mIgnoreTextLargerThan.update();
			mBlackVectorToOverprint.update();
			mTechnicalObjectsToOverprint.update();
			mVarnishObjectsToOverprint.update();
			mOpaqueInkVectorToOverprint.update();
			mOpaqueInkTextToOverprint.update();
		}
	}
	
	/**
	 * Connects the rename table to RenameInksDialog: it opens a dialog for a row and reads the
	 * edited row back when the dialog closes.
	 */
	private class RenameInksEditor implements TGC_TListTable.Editor {
		@Override
		public JDialog getDialog(Window aWindowAncestor, Hashtable<String, Object> aValue) {
			if (aWindowAncestor instanceof JDialog) {
				return new RenameInksDialog((JDialog) aWindowAncestor, aValue);
			} else {
				return new RenameInksDialog((JFrame) aWindowAncestor, aValue);
			}
		}
		
		@Override
		public Hashtable<String, Object> getValue(JDialog aDialog) {
			if (aDialog instanceof RenameInksDialog) {
				return ((RenameInksDialog) aDialog).getValue();
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Modal dialog that edits one rename row, the old and the new ink name, through two ink
	 * pickers bound to the row's Hashtable.
	 */
	private class RenameInksDialog extends BG_TOptionDialog {
		private Hashtable<String, Object> mValue;
		private TGC_TSmartInkCombo mOldInkName;
		private TGC_TSmartInkCombo mNewInkName;
		
		public RenameInksDialog(JDialog aDialog, Hashtable<String, Object> aValue) {
			super(aDialog);
			initialize(aValue);
		}
		
		public RenameInksDialog(JFrame aFrame, Hashtable<String, Object> aValue) {
			super(aFrame);
			initialize(aValue);
		}
		
		/**
		 * Clears the value before closing, so RenameInksEditor.getValue reports null for a
		 * cancelled dialog.
		 */
		@Override
		public void cancel() {
			mValue = null;
			super.cancel();
		}
		
		/**
		 * For a new row, a fresh table with both keys set to empty strings is created so the
		 * pickers have values to read. An existing row is edited in place through the adapter, not
		 * copied.
		 */
		private void initialize(Hashtable<String, Object> aValue) {
			setModal(true);
			setTitle(Loc.translate("prepress.renameink.TITLE"));
			
			mValue = aValue;
			if (mValue == null) {
				mValue = new Hashtable<String, Object>();
				mValue.put("RENAME_INK_FROM", "");
				mValue.put("RENAME_INK_TO", "");
			}
			
			// Both pickers share this adapter, so they read and write the same row table, and they
			// reuse the panel's cached CMS proxy.
			final TGC_TOptionsAdapter lOptionsAdapter = new TGC_TOptionsAdapter(mValue);
			final CMS_TProxy lCMSProxy = getCMSProxy();
			
			mOldInkName = new TGC_TSmartInkCombo(lOptionsAdapter, "RENAME_INK_FROM", mTemplateModel.GetTName(), lCMSProxy);
			mOldInkName.setColumns(25);
			mNewInkName = new TGC_TSmartInkCombo(lOptionsAdapter, "RENAME_INK_TO", mTemplateModel.GetTName(), lCMSProxy);
			mNewInkName.setColumns(25);
			
			// This dialog's group is built with true, unlike the tab groups.
			TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);
			
			JPanel lOptions = new JPanel();
			lOptions.setLayout(new BoxLayout(lOptions, BoxLayout.PAGE_AXIS));
			
			lOptions.add(new TGC_TParameterContainer(lGroup, mOldInkName, Loc.translate("prepress.label.OLD_INK_NAME"), true));
			lOptions.add(new TGC_TParameterContainer(lGroup, mNewInkName, Loc.translate("prepress.label.NEW_INK_NAME"), true));
			lOptions.add(Box.createVerticalGlue());
			
			setContent(lOptions);
			// Loads the pickers before the buttons are set up and the dialog is packed, so the
			// packed size fits their content.
			update();
			
			// Only a new row relabels the confirm button as "Add"; editing keeps its default text.
			if (aValue == null) {
				getYesButton().setText("Add");
			}
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			pack();
			// Pinning the minimum size to the packed size stops the dialog from being shrunk below
			// its content; a null location centres it on the screen.
			setMinimumSize(getSize());
			setLocationRelativeTo(null);
		}
		
		private Hashtable<String, Object> getValue() {
			return mValue;
		}
		
		/**
		 * Reloads both pickers from the row table, then passes the job's chain inputs, taken from
		 * the enclosing panel's model and passed as-is even when null, so each picker can offer
		 * the inks of those inputs.
		 */
		private void update() {
			mOldInkName.update();
			mNewInkName.update();
			BG_TFileInfo[] lInputs = Color_Panel.this.getModel().getChainInputs();
			mOldInkName.update(lInputs);
			mNewInkName.update(lInputs);
		}
	}
	
 	/**
 	 * Re-evaluates every registered locker and revealer on each option change, so dependent
 	 * widgets follow the user's edits right away.
 	 */
 	private class OptionChangedHandler implements TGF_IOptionChangeListener {
		@Override
		public void optionChange(TGF_TOptionChangeEvent aEvent) {
			mParameterManager.update();
		}
	}
 	
 	/**
 	 * Locks the separation-interaction row unless REMOVE_INKS holds a non-empty Vector. Example:
 	 * null, a non-Vector value or an empty Vector give true (locked); a Vector with one ink gives
 	 * false.
 	 */
 	private class SeparationInteractionLocker implements TGC_ILocker {
 		public boolean isLocked() {
 			Object lInks = getModel().getOption("REMOVE_INKS");
 			if (lInks == null)
 				return true;
 			if (!(lInks instanceof Vector<?>))
 				return true;
 			return (((Vector<?>) lInks).size() == 0);
 		}
 	}
}
