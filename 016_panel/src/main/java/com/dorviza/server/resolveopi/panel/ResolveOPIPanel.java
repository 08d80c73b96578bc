/*
 * Builds a two-tab options panel for a job: a repository tab with a checkbox and two one-column
 * folder lists, and a mapping tab with a two-column list of FROM/TO pairs. Each list table keeps
 * its rows as Hashtables under a key of the panel's options model. Adding or editing a row goes
 * through an Editor, which opens a modal dialog whose widgets read and write that row's Hashtable
 * through a small options adapter. Nothing is built in the constructor: the first update() builds
 * the template model and both tabs, and every call then refreshes all widgets. Any option set on
 * the model re-runs the panel's parameter manager.
 */
package com.dorviza.server.resolveopi.panel;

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
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_THashtableFormatterAdapter;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_TTextFieldFormatter;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class ResolveOPIPanel extends TGF_TAbstractOptionsPanel {
	/**
	 * Wraps one row Hashtable as TGF_IOptions so the generic selector and text widgets can read
	 * and write row fields by key. The wrapped table is the same object the dialog holds, not a
	 * copy.
	 */
	private static class TGC_TOptionsAdapter implements TGF_IOptions {
		private Hashtable<String, Object> mOptions;
		private PropertyChangeSupport mPropertyChangeSupport;

		public TGC_TOptionsAdapter(Hashtable<String, Object> options) {
			super();
			mOptions = options;
			mPropertyChangeSupport = new PropertyChangeSupport(this);
		}

		/**
		 * Returns null for a key the row does not hold.
		 */
		public Object getOption(String key) {
			return mOptions.get(key);
		}

		/**
		 * Writes straight into the wrapped Hashtable, then notifies "option" listeners and returns
		 * the old value. Hashtable rejects a null key or value with NullPointerException.
		 * PropertyChangeSupport sends nothing when the old and new values are equal and non-null,
		 * so rewriting an unchanged value notifies no one.
		 */
		public Object setOption(String key, Object value) {
			Object prevValue = mOptions.get(key);
			mOptions.put(key, value);
			mPropertyChangeSupport.firePropertyChange("option", prevValue, value);
			return prevValue;
		}

		/**
		 * Rows carry no public-parameters model, so callers always get null here.
		 */
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			return null;
		}

		public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
			mPropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
		}
	}

	/**
	 * The panel's main options model; public parameters are turned on in the constructor.
	 */
	private static class OptionsModel extends TGF_TDefaultOptionsModel {
		public OptionsModel() {
			super();
			setAllowPublicParameters(true);
		}

		/**
		 * Hands ticket creation unchanged to the inherited GroupedLaunching, passing the same
		 * input files, base ticket and task model.
		 */
		public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] input, AT_TTicket baseTicket, TGFS_ITaskLaunchOptionsModel taskModel) {
			return GroupedLaunching(input, baseTicket, taskModel);
		}

		/**
		 * Fires with a null old value and the option key as the new value. PropertyChangeSupport
		 * therefore always delivers the event, even when the stored value did not change.
		 * OptionChangedHandler relies on this to refresh on every set.
		 */
		public Object setOption(String option, Object value) {
			Object prev = super.setOption(option, value);
			firePropertyChange("option", null, option);
			return prev;
		}
	}

	/**
	 * Modal dialog that edits one absolute-folder mapping row with FROM and TO directory
	 * selectors. A null row value means a new row is being added.
	 */
	private class AbsoluteFolderMappingDialog extends BG_TOptionDialog {
		private TGC_TParameterManager mAbsoluteFolderMappingManager = new TGC_TParameterManager();

		private TGC_TSmartDestinationSelector mFrom;
		private TGC_TSmartDestinationSelector mTo;

		private Hashtable<String, Object> mValue;

		public AbsoluteFolderMappingDialog(JDialog parentDialog, Hashtable<String, Object> value) {
			super(parentDialog);
			initialize(value);
		}

		public AbsoluteFolderMappingDialog(JFrame parentFrame, Hashtable<String, Object> value) {
			super(parentFrame);
			initialize(value);
		}

		/**
		 * mValue is cleared before the dialog closes. The modal caller resumes once the dialog
		 * hides, and getValue() then reports null to mean nothing was accepted.
		 */
		@Override
		public void cancel() {
			mValue = null;
			super.cancel();
		}

		/**
		 * mTemplateModel belongs to the outer panel and is set only by its initialize(). These
		 * dialogs must therefore be created after the panel's first update(), or setTemplate
		 * receives null.
		 */
		private void initialize(Hashtable<String, Object> value) {
			setModal(true);
			setTitle(Loc.translate("resolveopipanel.absolutefoldermapping.TITLE"));

			mValue = value;

			// For a new row, a fresh Hashtable is seeded with empty FROM and TO entries so both
			// selectors find their keys.
			if (null == mValue) {
				mValue = new Hashtable<String, Object>();
				mValue.put("FROM", "");
				mValue.put("TO", "");
			}

			// The adapter wraps mValue itself. When an existing row is edited, anything written
			// through it lands in the caller's Hashtable.
			TGC_TOptionsAdapter opts = new TGC_TOptionsAdapter(mValue);

			mFrom = new TGC_TSmartDestinationSelector(opts, "FROM", true, false);
			mFrom.setColumns(30);
			mFrom.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
			mFrom.setDisplayName(Loc.translate("resolveopipanel.publishable.absolutefoldermapping.FROM"));
			mFrom.setTemplate(mTemplateModel.GetTName());

			mTo = new TGC_TSmartDestinationSelector(opts, "TO", true, false);
			mTo.setColumns(30);
			mTo.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
			mTo.setDisplayName(Loc.translate("resolveopipanel.publishable.absolutefoldermapping.TO"));
			mTo.setTemplate(mTemplateModel.GetTName());

			TGC_TParameterGroup pg = new TGC_TParameterGroup(true);

			TGC_TParameterContainer cFrom = new TGC_TParameterContainer(pg, mFrom, Loc.translate("resolveopipanel.label.absolutefoldermapping.FROM"), true);
			TGC_TParameterContainer cTo = new TGC_TParameterContainer(pg, mTo, Loc.translate("resolveopipanel.label.absolutefoldermapping.TO"), true);

			JPanel content = new JPanel();
			content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
			content.add(cFrom);
			content.add(cTo);

			setContent(content);
			// Loads the row's values into the fields before pack(), so the dialog is sized with
			// them shown.
			update();

			// Tests the original argument, not mValue, which is never null by this point. Only a
			// new row gets the "Add" caption.
			if (null == value) {
				getYesButton().setText(Loc.translate("applications.caption.ADD"));
			}

			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);

			pack();
			// The packed size becomes the floor, so the user cannot shrink the dialog below its
			// laid-out content.
			setMinimumSize(getSize());

			// A null argument centers the dialog on the screen.
			setLocationRelativeTo(null);

			// The listener is attached after setup, so only changes made through the adapter from
			// here on refresh this dialog's parameter manager.
			opts.addPropertyChangeListener("option", new ExternalFilesOptiondChangeHandler());
		}

		private Hashtable<String, Object> getValue() {
			return mValue;
		}

		/**
		 * Pushes the current row values into both selectors, then refreshes the dialog's parameter
		 * manager.
		 */
		private void update() {
			mFrom.update();
			mTo.update();
			mAbsoluteFolderMappingManager.update();
		}

		private class ExternalFilesOptiondChangeHandler implements PropertyChangeListener {
			public void propertyChange(PropertyChangeEvent event) {
				mAbsoluteFolderMappingManager.update();
			}
		}
	}

	/**
	 * Gives the FROM/TO list table its add and edit dialogs and reads back their results.
	 */
	private class AbsoluteFolderMappingEditor implements TGC_TListTable.Editor {
		/**
		 * parentFrame must be a JDialog or a JFrame. Any other Window fails the JFrame cast with
		 * ClassCastException.
		 */
		public JDialog getDialog(Window parentFrame, Hashtable<String, Object> value) {
			if (parentFrame instanceof JDialog) {
				return new AbsoluteFolderMappingDialog((JDialog) parentFrame, value);
			} else {
				return new AbsoluteFolderMappingDialog((JFrame) parentFrame, value);
			}
		}

		/**
		 * Returns the edited row, or null if the dialog was cancelled or is of another type.
		 */
		public Hashtable<String, Object> getValue(JDialog dialog) {
			if (dialog instanceof AbsoluteFolderMappingDialog) {
				return ((AbsoluteFolderMappingDialog) dialog).getValue();
			}
			return null;
		}
	}

	/**
	 * Modal dialog for one excluded-folder row, holding a single EXCLUDED_FOLDER directory
	 * selector. It follows the same add, edit and cancel rules as the FROM/TO dialog.
	 */
	private class ExcludedFoldersDialog extends BG_TOptionDialog {
		private TGC_TParameterManager mExcludedFoldersManager = new TGC_TParameterManager();
		private TGC_TSmartDestinationSelector mExcludedFolder;

		private Hashtable<String, Object> mValue;

		public ExcludedFoldersDialog(JDialog parentDialog, Hashtable<String, Object> value) {
			super(parentDialog);
			initialize(value);
		}

		public ExcludedFoldersDialog(JFrame parentFrame, Hashtable<String, Object> value) {
			super(parentFrame);
			initialize(value);
		}

		@Override
		public void cancel() {
			mValue = null;
			super.cancel();
		}

		private void initialize(Hashtable<String, Object> value) {
			setModal(true);
			setTitle(Loc.translate("resolveopipanel.excludedfolders.TITLE"));

			mValue = value;

			// A new row is seeded with an empty EXCLUDED_FOLDER so the selector has a key to bind
			// to.
			if (null == mValue) {
				mValue = new Hashtable<String, Object>();
				mValue.put("EXCLUDED_FOLDER", "");
			}

			TGC_TOptionsAdapter opts = new TGC_TOptionsAdapter(mValue);

			mExcludedFolder = new TGC_TSmartDestinationSelector(opts, "EXCLUDED_FOLDER", true, false);
			mExcludedFolder.setColumns(30);
			mExcludedFolder.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
			mExcludedFolder.setDisplayName(Loc.translate("resolveopipanel.header.excludedfolders.EXCLUDED_FOLDER"));
			mExcludedFolder.setTemplate(mTemplateModel.GetTName());

			TGC_TParameterGroup pg = new TGC_TParameterGroup(true);

			TGC_TParameterContainer c = new TGC_TParameterContainer(pg, mExcludedFolder, Loc.translate("resolveopipanel.header.excludedfolders.EXCLUDED_FOLDER"), true);

			JPanel content = new JPanel();
			content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
			content.add(c);

			setContent(content);
			update();

			// The original argument decides the caption, because mValue has already been replaced
			// when it was null.
			if (null == value) {
				getYesButton().setText(Loc.translate("applications.caption.ADD"));
			}

			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);

			pack();
			setMinimumSize(getSize());

			setLocationRelativeTo(null);

			// Attached after construction; only later edits through the adapter trigger a manager
			// refresh.
			opts.addPropertyChangeListener("option", new ExcludedFilesOptiondChangeHandler());
		}

		private Hashtable<String, Object> getValue() {
			return mValue;
		}

		private void update() {
			mExcludedFolder.update();
			mExcludedFoldersManager.update();
		}

		private class ExcludedFilesOptiondChangeHandler implements PropertyChangeListener {
			public void propertyChange(PropertyChangeEvent event) {
				mExcludedFoldersManager.update();
			}
		}
	}

	/**
	 * Editor for the excluded-folders table. It needs a JDialog or JFrame parent, and getValue
	 * returns null after cancel.
	 */
	private class ExcludedFoldersEditor implements TGC_TListTable.Editor {
		public JDialog getDialog(Window parentFrame, Hashtable<String, Object> value) {
			if (parentFrame instanceof JDialog) {
				return new ExcludedFoldersDialog((JDialog) parentFrame, value);
			} else {
				return new ExcludedFoldersDialog((JFrame) parentFrame, value);
			}
		}

		public Hashtable<String, Object> getValue(JDialog dialog) {
			if (dialog instanceof ExcludedFoldersDialog) {
				return ((ExcludedFoldersDialog) dialog).getValue();
			}
			return null;
		}
	}

	/**
	 * Modal dialog for one external-folder row with a single EXTERNAL_FOLDER directory selector.
	 * Like the other dialogs, it writes into the passed row and nulls its value on cancel.
	 */
	private class ExternalFoldersDialog extends BG_TOptionDialog {
		private TGC_TParameterManager mExternalFoldersManager = new TGC_TParameterManager();
		private TGC_TSmartDestinationSelector mExternalFolder;

		private Hashtable<String, Object> mValue;

		public ExternalFoldersDialog(JDialog parentDialog, Hashtable<String, Object> value) {
			super(parentDialog);
			initialize(value);
		}

		public ExternalFoldersDialog(JFrame parentFrame, Hashtable<String, Object> value) {
			super(parentFrame);
			initialize(value);
		}

		@Override
		public void cancel() {
			mValue = null;
			super.cancel();
		}

		private void initialize(Hashtable<String, Object> value) {
			setModal(true);
			setTitle(Loc.translate("resolveopipanel.externalfolders.TITLE"));

			mValue = value;

			// Seeds a new row with an empty EXTERNAL_FOLDER entry.
			if (null == mValue) {
				mValue = new Hashtable<String, Object>();
				mValue.put("EXTERNAL_FOLDER", "");
			}

			TGC_TOptionsAdapter opts = new TGC_TOptionsAdapter(mValue);

			mExternalFolder = new TGC_TSmartDestinationSelector(opts, "EXTERNAL_FOLDER", true, false);
			mExternalFolder.setColumns(30);
			mExternalFolder.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
			mExternalFolder.setDisplayName(Loc.translate("resolveopipanel.publishable.externalfolders.EXTERNAL_FOLDER"));
			mExternalFolder.setTemplate(mTemplateModel.GetTName());

			TGC_TParameterGroup pg = new TGC_TParameterGroup(true);

			TGC_TParameterContainer c = new TGC_TParameterContainer(pg, mExternalFolder, Loc.translate("resolveopipanel.label.externalfolders.EXTERNAL_FOLDER"), true);

			JPanel content = new JPanel();
			content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
			content.add(c);

			setContent(content);
			update();

			// Only a dialog opened without a row shows "Add" on its yes button.
			if (null == value) {
				getYesButton().setText(Loc.translate("applications.caption.ADD"));
			}

			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);

			pack();
			setMinimumSize(getSize());

			setLocationRelativeTo(null);

			// Registered last, so the setup above sends no refresh through this handler.
			opts.addPropertyChangeListener("option", new ExternalFilesOptiondChangeHandler());
		}

		private Hashtable<String, Object> getValue() {
			return mValue;
		}

		private void update() {
			mExternalFolder.update();
			mExternalFoldersManager.update();
		}

		private class ExternalFilesOptiondChangeHandler implements PropertyChangeListener {
			public void propertyChange(PropertyChangeEvent event) {
				mExternalFoldersManager.update();
			}
		}
	}

	/**
	 * Editor for the external-folders table, choosing the dialog constructor by the parent
	 * window's type.
	 */
	private class ExternalFoldersEditor implements TGC_TListTable.Editor {
		public JDialog getDialog(Window parentFrame, Hashtable<String, Object> value) {
			if (parentFrame instanceof JDialog) {
				return new ExternalFoldersDialog((JDialog) parentFrame, value);
			} else {
				return new ExternalFoldersDialog((JFrame) parentFrame, value);
			}
		}

		public Hashtable<String, Object> getValue(JDialog dialog) {
			if (dialog instanceof ExternalFoldersDialog) {
				return ((ExternalFoldersDialog) dialog).getValue();
			}
			return null;
		}
	}

	/**
	 * Modal dialog for one FROM/TO row of the mapping tab. It uses plain template text fields
	 * rather than directory selectors.
	 */
	private class ExtensionMappingDialog extends BG_TOptionDialog {
		private TGC_TParameterManager mExtensionMappingManager = new TGC_TParameterManager();

		private TGC_TTemplateText mFrom;
		private TGC_TTemplateText mTo;

		private Hashtable<String, Object> mValue;

		public ExtensionMappingDialog(JDialog parentDialog, Hashtable<String, Object> value) {
			super(parentDialog);
			initialize(value);
		}

		public ExtensionMappingDialog(JFrame parentFrame, Hashtable<String, Object> value) {
			super(parentFrame);
			initialize(value);
		}

		@Override
		public void cancel() {
			mValue = null;
			super.cancel();
		}

		private void initialize(Hashtable<String, Object> value) {
			setModal(true);
			setTitle(Loc.translate("resolveopipanel.extensionmapping.TITLE"));

			mValue = value;

			// For a new row, both keys are created with empty strings before the fields bind to
			// them.
			if (null == mValue) {
				mValue = new Hashtable<String, Object>();
				mValue.put("FROM", "");
				mValue.put("TO", "");
			}

			TGC_TOptionsAdapter opts = new TGC_TOptionsAdapter(mValue);

			// Both fields share this set, so colon, backslash, slash, newline and tab are refused
			// in FROM and in TO alike.
			char[] stringRestrictionSet = new char[] { ':', '\\', '/', '\n', '\t' };

			mFrom = new TGC_TTemplateText(opts, "FROM", 30);
			mFrom.setDisplayName(Loc.translate("resolveopipanel.publishable.extensionmapping.FROM"));
			mFrom.setTemplate(mTemplateModel.GetTName());
			mFrom.setIllegalCharacterSet(stringRestrictionSet);

			mTo = new TGC_TTemplateText(opts, "TO", 30);
			mTo.setDisplayName(Loc.translate("resolveopipanel.publishable.extensionmapping.TO"));
			mTo.setTemplate(mTemplateModel.GetTName());
			mTo.setIllegalCharacterSet(stringRestrictionSet);

			TGC_TParameterGroup pg = new TGC_TParameterGroup(true);

			TGC_TParameterContainer cFrom = new TGC_TParameterContainer(pg, mFrom, Loc.translate("resolveopipanel.label.extensionmapping.FROM"), true);
			TGC_TParameterContainer cTo = new TGC_TParameterContainer(pg, mTo, Loc.translate("resolveopipanel.label.extensionmapping.TO"), true);

			JPanel content = new JPanel();
			content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
			content.add(cFrom);
			content.add(cTo);

			setContent(content);
			update();

			// The caption is chosen from the argument, since mValue was filled in when the
			// argument was null.
			if (null == value) {
				getYesButton().setText(Loc.translate("applications.caption.ADD"));
			}

			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);

			pack();
			setMinimumSize(getSize());

			setLocationRelativeTo(null);

			// Only edits made after construction refresh the mapping manager.
			opts.addPropertyChangeListener("option", new ExternalFilesOptiondChangeHandler());
		}

		private Hashtable<String, Object> getValue() {
			return mValue;
		}

		private void update() {
			mFrom.update();
			mTo.update();
			mExtensionMappingManager.update();
		}

		private class ExternalFilesOptiondChangeHandler implements PropertyChangeListener {
			public void propertyChange(PropertyChangeEvent event) {
				mExtensionMappingManager.update();
			}
		}
	}

	/**
	 * Editor for the mapping table. Any Window other than a JDialog is cast to JFrame.
	 */
	private class ExtensionMappingEditor implements TGC_TListTable.Editor {
		public JDialog getDialog(Window parentFrame, Hashtable<String, Object> value) {
			if (parentFrame instanceof JDialog) {
				return new ExtensionMappingDialog((JDialog) parentFrame, value);
			} else {
				return new ExtensionMappingDialog((JFrame) parentFrame, value);
			}
		}

		public Hashtable<String, Object> getValue(JDialog dialog) {
			if (dialog instanceof ExtensionMappingDialog) {
				return ((ExtensionMappingDialog) dialog).getValue();
			}
			return null;
		}
	}

	/**
	 * Mapping tab: one list table stored under the model key EXTENSION_MAPPING. Each row is a
	 * Hashtable with FROM and TO keys.
	 */
	private class MappingTabPanel extends JPanel {
		private TGC_TListTable mExtensionMapping;

		public MappingTabPanel() {
			super();

			setOpaque(false);
			setBorder(new EmptyBorder(10, 0, 0, 0));

			JLabel extensionMappingTitle = new JLabel(Loc.translate("resolveopipanel.title.extensionmapping.INFO"));

			// getModel() is the outer panel's OptionsModel, so table edits go through its
			// setOption and notify OptionChangedHandler.
			mExtensionMapping = new TGC_TListTable(getModel(), "EXTENSION_MAPPING");
			mExtensionMapping.setEditor(new ExtensionMappingEditor());

			mExtensionMapping.setColumnCount(2);
			mExtensionMapping.setColumnName(0, Loc.translate("resolveopipanel.header.extensionmapping.FROM"));
			mExtensionMapping.setColumnName(1, Loc.translate("resolveopipanel.header.extensionmapping.TO"));
			// Each renderer pulls one key out of the row Hashtable, FROM for column 0 and TO for
			// column 1, and formats it as text against the template model.
			mExtensionMapping.setCellRenderer(0, new SN_TTextTableCellRenderer(mTemplateModel, new TGC_THashtableFormatterAdapter("FROM", new TGC_TTextFieldFormatter())));
			mExtensionMapping.setCellRenderer(1, new SN_TTextTableCellRenderer(mTemplateModel, new TGC_THashtableFormatterAdapter("TO", new TGC_TTextFieldFormatter())));
			// The three vectors run in parallel. Index 0 in each describes FROM and index 1
			// describes TO, matching the column order above; their lengths and order must stay
			// aligned.
			mExtensionMapping.setTypeInfo(new AT_TListType(new Vector<String>(Arrays.asList("FROM", "TO")), new Vector<String>(Arrays.asList(Loc.translate("resolveopipanel.header.extensionmapping.FROM"),
					Loc.translate("resolveopipanel.header.extensionmapping.TO"))), new Vector<AT_ITypeInfo>(Arrays.asList(new AT_TSimpleType(AT_TSimpleType.Type.SmartText), new AT_TSimpleType(AT_TSimpleType.Type.SmartText)))));
			mExtensionMapping.setDisplayName(Loc.translate("resolveopipanel.publishable.EXTENSION_MAPPING"));

			setBorder(new EmptyBorder(8, 20, 20, 20));
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

			// BoxLayout positions children by their alignmentX. Giving every child LEFT_ALIGNMENT
			// keeps the label and table flush at the left edge instead of offset against each
			// other.
			extensionMappingTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
			mExtensionMapping.setAlignmentX(Component.LEFT_ALIGNMENT);
			add(extensionMappingTitle);
			add(mExtensionMapping);
		}

		/**
		 * Reloads the table's rows from the model.
		 */
		public void update() {
			mExtensionMapping.update();
		}
	}

	/**
	 * Runs the panel-level parameter manager on each "option" event from the model. Because
	 * OptionsModel always sends a null old value, this happens on every set.
	 */
	private class OptionChangedHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			mParameterManager.update();
		}
	}

	/**
	 * Repository tab: a checkbox and two one-column folder tables, each bound to its own model
	 * key.
	 */
	private class RepositoryTabPanel extends JPanel {
		private TGC_TCheckBox mUpdateLinksOnly;
		private TGC_TListTable mExternalFolders;
		private TGC_TListTable mExcludedFolders;

		public RepositoryTabPanel() {
			super();

			setOpaque(false);
			setBorder(new EmptyBorder(10, 0, 0, 0));

			// The checkbox reads and writes the UPDATE_LINKS_ONLY option of the panel model.
			mUpdateLinksOnly = new TGC_TCheckBox(getModel(), Loc.translate("resolveopipanel.checkbox.UPDATE_LINKS_ONLY"), "UPDATE_LINKS_ONLY");
			
			mExternalFolders = new TGC_TListTable(getModel(), "EXTERNAL_FOLDERS");
			mExternalFolders.setEditor(new ExternalFoldersEditor());

			mExternalFolders.setColumnCount(1);
			mExternalFolders.setColumnName(0, Loc.translate("resolveopipanel.header.externalfolders.EXTERNAL_FOLDER"));
			mExternalFolders.setCellRenderer(0, new SN_TTextTableCellRenderer(mTemplateModel, new TGC_THashtableFormatterAdapter("EXTERNAL_FOLDER", new TGC_TTextFieldFormatter())));
			// A single-field type description: key EXTERNAL_FOLDER, its header text, and SmartText
			// type. This matches the one column and its renderer.
			mExternalFolders.setTypeInfo(new AT_TListType(new Vector<String>(Arrays.asList("EXTERNAL_FOLDER")), new Vector<String>(Arrays.asList(Loc
					.translate("resolveopipanel.header.externalfolders.EXTERNAL_FOLDER"))), new Vector<AT_ITypeInfo>(Arrays.asList(new AT_TSimpleType(AT_TSimpleType.Type.SmartText)))));
			mExternalFolders.setDisplayName(Loc.translate("resolveopipanel.publishable.EXTERNAL_FOLDERS"));

			JLabel externalFoldersTitle = new JLabel(Loc.translate("resolveopipanel.title.externalfolders.INFO"));
			
			mExcludedFolders = new TGC_TListTable(getModel(), "EXCLUDED_FOLDERS");
			mExcludedFolders.setEditor(new ExcludedFoldersEditor());

			mExcludedFolders.setColumnCount(1);
			mExcludedFolders.setColumnName(0, Loc.translate("resolveopipanel.header.excludedfolders.EXCLUDED_FOLDER"));
			mExcludedFolders.setCellRenderer(0, new SN_TTextTableCellRenderer(mTemplateModel, new TGC_THashtableFormatterAdapter("EXCLUDED_FOLDER", new TGC_TTextFieldFormatter())));
			// Same one-field layout for excluded folders. The key must agree with the one the
			// renderer and ExcludedFoldersDialog use.
			mExcludedFolders.setTypeInfo(new AT_TListType(new Vector<String>(Arrays.asList("EXCLUDED_FOLDER")), new Vector<String>(Arrays.asList(Loc
					.translate("resolveopipanel.header.excludedfolders.EXCLUDED_FOLDER"))), new Vector<AT_ITypeInfo>(Arrays.asList(new AT_TSimpleType(AT_TSimpleType.Type.SmartText)))));
			mExcludedFolders.setDisplayName(Loc.translate("resolveopipanel.publishable.EXCLUDED_FOLDERS"));

			JLabel excludedFoldersTitle = new JLabel(Loc.translate("resolveopipanel.title.excludedfolders.INFO"));
			
			setBorder(new EmptyBorder(8, 20, 20, 20));
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

			externalFoldersTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
			mExternalFolders.setAlignmentX(Component.LEFT_ALIGNMENT);
			excludedFoldersTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
			mExcludedFolders.setAlignmentX(Component.LEFT_ALIGNMENT);
			mUpdateLinksOnly.setAlignmentX(Component.LEFT_ALIGNMENT);
			// The order of these add calls sets the top-to-bottom order on the tab.
			add(externalFoldersTitle);
			add(mExternalFolders);
			add(excludedFoldersTitle);
			add(mExcludedFolders);
			add(mUpdateLinksOnly);
		}

		/**
		 * Refreshes the checkbox and both tables from the model.
		 */
		public void update() {
			mUpdateLinksOnly.update();
			mExternalFolders.update();
			mExcludedFolders.update();
		}
	}

	static {
		// Registers the localization database when the class loads, before any instance calls
		// Loc.translate.
		Loc.addDatabase("resolveopipanel");
	}

	private TGC_TParameterManager mParameterManager = new TGC_TParameterManager();

	/**
	 * Set only after the first initialize(). Until then the tab panels and mTemplateModel are
	 * null.
	 */
	private boolean mInitialized = false;

	private RepositoryTabPanel mRepositoryTabPanel;
	private MappingTabPanel mMappingTabPanel;

	/**
	 * Shared by the renderers and every row dialog. It stays null until the first update().
	 */
	private SN_TModel mTemplateModel;

	/**
	 * Only the options model is created here; all components are built lazily on the first
	 * update().
	 */
	public ResolveOPIPanel() {
		super(new OptionsModel());
	}

	/**
	 * The first call builds the UI and every call refreshes it, so the tab panels are non-null by
	 * the time the update calls below run.
	 */
	public void update() {
		if (!mInitialized) {
			initialize();
			mInitialized = true;
		}

		mRepositoryTabPanel.update();
		mMappingTabPanel.update();
		mParameterManager.update();
	}

	public boolean isPackable() {
		return true;
	}

	/**
	 * The template model must be built before the tab panels, because their constructors hand
	 * mTemplateModel to the cell renderers. Reversing the order would pass null.
	 */
	private void initialize() {

		setOpaque(false);

		mTemplateModel = new SN_TModel(getTemplate());
		
		mRepositoryTabPanel = new RepositoryTabPanel();
		mMappingTabPanel = new MappingTabPanel();
		
		JTabbedPane tabs = new JTabbedPane();
		tabs.add(Loc.translate("resolveopipanel.tab.REPOSITORY"), mRepositoryTabPanel);
		tabs.add(Loc.translate("resolveopipanel.tab.MAPPING"), mMappingTabPanel);

		setLayout(new BorderLayout());
		add(tabs, BorderLayout.CENTER);

		// Listening starts only after the tabs exist, so the handler never runs before
		// initialization is complete.
		getModel().addPropertyChangeListener("option", new OptionChangedHandler());
	}
	
	/**
	 * Fills one template name set from three sources in turn: the config server's global template
	 * names, its user template names, and the current job's parameters.
	 */
	private T_TName getTemplate() {
		T_TName templ = new T_TName();

		try {
			CFS_TProxy configServer = Finder.getConfigServer();
			// The lower-cased server tree name selects the config section passed to each FillTempl
			// call.
			String serverTreeName = configServer.GetServerTreeName().toLowerCase();

			T_TCFS.FillTempl(templ, configServer, serverTreeName, "TemplateNames", "global", null);
			T_TCFS.FillTempl(templ, configServer, serverTreeName, "TemplateNames", "user", null);

			// Reads the parameters of the job whose id the model holds, through the model's proxy
			// provider.
			J_TProxy.JP2TName(getModel().GetProxyProvider().GetJobProxy().GetJobParameters(getModel().GetJID()), templ);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return templ;
	}
}
