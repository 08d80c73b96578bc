/*
 * Builds a Swing options panel where the user picks either a SmartName template text or an action
 * list file, and shows a generated parameter panel for the chosen list. The constructor wires the
 * radio buttons, file selector and buttons. update() then creates the panel builder, restores the
 * radio choice from the FixedSelection option, and registers a listener on the ActionList option.
 * A change of that option, or the refresh button, reloads the list through the model and rebuilds
 * the parameter panel. launch() writes the builder's values and the radio choice back into the
 * model, and two inner classes supply template names and parsers to the builder or ask for a new
 * list's name.
 */
package com.dorviza.server.approcessor.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCustomSettingFileSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ISimpleUIServiceProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TSimplePanelBuilder;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class ArtProProcessor_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	/**
	 * Registers this panel's localization database once, when the class loads, so the
	 * Loc.translate keys used in the constructor can resolve; a failure is only printed and the
	 * class still loads.
	 */
	static
	{
		try
		{
			Loc.addDatabase("artproprocessor"); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static final long serialVersionUID = 1L;

	/**
	 * Suffix for every action list file: the selector filters on it and new files are created as
	 * name plus suffix, so a typed name MyList becomes MyList.aal.
	 */
	private static final String sArtProActionListExtension = ".aal"; //$NON-NLS-1$

	private JRadioButton iRadioActionList;
	private JRadioButton iRadioSmartName;
	private TGC_TCustomSettingFileSelector iActionListSelector;
	private TGC_TTemplateText iActionListSmartName;
	private JButton iRefreshButton;
	private JButton iCreateActionListButton;
	private JButton iLaunchEditorButton;
	private JPanel iParameterContainer;

	/**
	 * The generated parameter panel now shown, or null when no list is named or the list has no
	 * parameters; it is handed to iBuilder.destroyPanel before being replaced.
	 */
	private JPanel iParameters = null;
	/**
	 * Field initializers run after the super constructor call, so this cast sees the
	 * ArtProProcessor_TOptionsModel passed to super and gives typed access to its action list
	 * methods.
	 */
	private ArtProProcessor_TOptionsModel iModel = (ArtProProcessor_TOptionsModel) getModel();
	/**
	 * Assigned only in update(), so launch() and updateActionListParameters rely on update()
	 * having run first.
	 */
	private TGFS_TSimplePanelBuilder iBuilder;

	public ArtProProcessor_TOptionsPanel() throws Exception
	{
		super(new ArtProProcessor_TOptionsModel());

		setBorder(new BevelBorder(BevelBorder.RAISED));

		//Create SmartName selection radio button
		iRadioSmartName = new JRadioButton(Loc.translate("artproprocessor.radio.smartname")); //$NON-NLS-1$
		// Both radio listeners just re-run updateControls, which enables the controls belonging to
		// the new selection.
		iRadioSmartName.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateControls();
			}
		});

		//Create ActionList selection radio button
		iRadioActionList = new JRadioButton(Loc.translate("artproprocessor.radio.actionlist")); //$NON-NLS-1$
		iRadioActionList.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateControls();
			}
		});

		//Create a button group to handle alternate selection of the two radio buttons
		ButtonGroup group = new ButtonGroup();
		group.add(iRadioSmartName);
		group.add(iRadioActionList);

		//Create a template text field for SmartName entry
		iActionListSmartName = new TGC_TTemplateText(getModel(), "SmartActionList"); //$NON-NLS-1$
		iActionListSmartName.setAllowPublicParameterSupport(false);
		// Pressing in the template field selects the SmartName option and re-applies the enabling
		// before focusing, so the user need not click the radio button first.
		iActionListSmartName.getSNField().addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				super.mousePressed(e);
				iRadioSmartName.setSelected(true);
				updateControls();
				iActionListSmartName.getSNField().requestFocus();
			}
		});

		//Create a file selector for the ActionList selection and set 
		//it up to request public parameter support.
		iActionListSelector = new TGC_TCustomSettingFileSelector(getModel(), "ActionList", "bg_data_custom", "dat/ArtPro Action Lists", sArtProActionListExtension); //$NON-NLS-1$ //$NON-NLS-2$
		iActionListSelector.setAllowPublicParameterSupport(true);
		iActionListSelector.setMinimumSize(new Dimension(200, 20));
		// Same pattern for the file selector: a press selects the action list option, updates
		// enabling and then focuses the selector.
		iActionListSelector.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				super.mousePressed(e);
				iRadioActionList.setSelected(true);
				updateControls();
				iActionListSelector.requestFocus();
			}
		});

		iRefreshButton = new JButton(BG_TImageIcon.LoadImageFor("synchronize")); //$NON-NLS-1$
		iRefreshButton.setToolTipText(Loc.translate("artproprocessor.tooltip.refresh")); //$NON-NLS-1$
		iRefreshButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A shift-click is read from the modifier mask; it skips launch(), so the
				// builder's current values are not written to the model, and it forces the list to
				// be reloaded.
				boolean shift = (e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK;
				if (!shift)
				{
					launch();
				}
				// The selector is refreshed before its URL is read so a file created or changed on
				// disk is seen; the parameter panel is rebuilt only when loading succeeds.
				iActionListSelector.refresh();
				if (loadActionList(iActionListSelector.getURL(), shift))
				{
					updateActionListParameters();
				}
			}
		});

		iLaunchEditorButton = new JButton(Loc.translate("artproprocessor.button.launchEditor")); //$NON-NLS-1$
		iLaunchEditorButton.setToolTipText(Loc.translate("artproprocessor.tooltip.launchEditor")); //$NON-NLS-1$
		iLaunchEditorButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Opens whatever file the selector points to; editActionList does nothing for a
				// null URL.
				editActionList(iActionListSelector.getURL());
			}
		});

		iCreateActionListButton = new JButton(Loc.translate("artproprocessor.button.createActionList")); //$NON-NLS-1$
		iCreateActionListButton.setToolTipText(Loc.translate("artproprocessor.tooltip.createActionList")); //$NON-NLS-1$
		iCreateActionListButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// launch() first stores the current parameter values and radio choice in the
				// model, then the new list is created.
				launch();
				createActionList();
			}

			private void createActionList()
			{
				String actionListName = Loc.translate("artproprocessor.untitledActionList"); //$NON-NLS-1$
				// The dialog owner is the window that holds this panel; any ancestor that is not a
				// JDialog is cast to JFrame.
				Window parent = SwingUtilities.getWindowAncestor(ArtProProcessor_TOptionsPanel.this);
				CreateActionListDialog dialog = null;

				if (parent instanceof JDialog)
				{
					dialog = new CreateActionListDialog((JDialog) parent, actionListName);
				}
				else
				{
					dialog = new CreateActionListDialog((JFrame) parent, actionListName);
				}
				dialog.setModal(true);
				BG_TURL url = null;
				// Without a folder from the selector no name is asked for, nothing is created and
				// url stays null.
				BG_TURL folderURL = iActionListSelector.getFolderURL();
				if (folderURL != null)
				{
					boolean okToCreate = false;
					// Repeats the name dialog until a file is written or the user cancels (name
					// null); an existing name whose replacement is declined brings the dialog
					// back.
					do
					{
						dialog.setVisible(true);
						actionListName = dialog.getName();
						if (actionListName != null)
						{
							BG_TURL newURL = folderURL.Child(actionListName + sArtProActionListExtension);
							try
							{
								File tmpFile = new File(BGUtilities.CalcLocalFileSpec(newURL));
								// createNewFile returns false when the file already exists, which
								// leads to the replace prompt below.
								okToCreate = tmpFile.createNewFile();
								if (!okToCreate)
								{
									BG_TAlertDialog alertDialog = null;
									if (parent instanceof JDialog)
									{
										alertDialog = new BG_TAlertDialog((JDialog) parent);
									}
									else
									{
										alertDialog = new BG_TAlertDialog((JFrame) parent);
									}
									alertDialog.setMessage(Loc.translate("artproprocessor.error.actionListAlreadyExists", actionListName)); //$NON-NLS-1$
									alertDialog.setInfo(Loc.translate("artproprocessor.info.actionListAlreadyExists")); //$NON-NLS-1$
									alertDialog.getCancelButton().setVisible(true);
									alertDialog.getYesButton().setVisible(true);
									alertDialog.getYesButton().setText(Loc.translate("artproprocessor.button.replaceActionList")); //$NON-NLS-1$
									alertDialog.getCancelButton().requestFocus();
									alertDialog.getRootPane().setDefaultButton(alertDialog.getCancelButton());
									alertDialog.pack();
									alertDialog.setLocationRelativeTo(null);
									alertDialog.setVisible(true);
									// Only the yes button, relabelled as replace, counts as
									// consent to overwrite the existing file.
									okToCreate = BG_TOptionPane.Option.YES.equals(alertDialog.getOption());
									if (!okToCreate)
									{
										alertDialog.setVisible(false);
									}
								}

								if (okToCreate)
								{
									// Writes a minimal XML document with an empty root element,
									// both for a new file and for a replaced one, whose former
									// content is thereby discarded.
									FileWriter fileWriter = new FileWriter(tmpFile);
									fileWriter.write("<?xml version=\"1.0\"?>\n<aws.activities Version=\"1.0\"/>"); //$NON-NLS-1$
									fileWriter.flush();
									fileWriter.close();
									url = newURL;
								}
							}
							catch (Exception e)
							{
								// Any failure while creating or writing the file ends the loop
								// with url still null, so no editor is opened.
								e.printStackTrace();
								break;
							}
						}
					} while (!okToCreate && actionListName != null);
				}

				// A created file is opened for editing and the selector refreshed so it can list
				// the new file.
				if (url != null)
				{
					editActionList(url);
					iActionListSelector.refresh();
				}
			}
		});

		//Create a label for the template file selector and assign it to that selector
		//(makes the label clickable).
		TGC_TLabel label = new TGC_TLabel(Loc.translate("artproprocessor.label.actionlist")); //$NON-NLS-1$
		label.setLabelFor(iActionListSelector);

		//Arrange the controls on the panel.
		JPanel panel = new JPanel(new GridBagLayout());
		// Grid rows: label at row 0, row 1 left empty, SmartName radio at 2, its template field at
		// 3, action list radio at 4, selector with its three buttons at 5, and the parameter
		// container at 6.
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.gridx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		panel.add(label, c);

		c.gridy++;
		c.gridy++;
		panel.add(iRadioSmartName, c);
		c.gridy++;

		c.gridy++;
		panel.add(iRadioActionList, c);
		// Stepping back one row places the indented template field at row 3, between the two radio
		// buttons and under the option it belongs to.
		c.gridy--;

		c.insets = new Insets(0, 20, 0, 0);
		panel.add(iActionListSmartName, c);

		c.gridy++;
		c.gridy++;
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		buttons.add(iLaunchEditorButton);
		buttons.add(Box.createHorizontalStrut(5));
		buttons.add(iRefreshButton);
		buttons.add(Box.createHorizontalStrut(5));
		buttons.add(iCreateActionListButton);
		JPanel p = new JPanel(new BorderLayout(3, 3));
		p.add(iActionListSelector, BorderLayout.CENTER);
		p.add(buttons, BorderLayout.EAST);
		panel.add(p, c);
		c.gridy++;

		// Only the parameter container stretches in both directions, so extra height goes to the
		// generated parameters.
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;
		c.insets = new Insets(10, 25, 0, 0);
		iParameterContainer = new JPanel(new BorderLayout());
		panel.add(iParameterContainer, c);

		//Add an empty margin inside the existing border.
		setBorder(BorderFactory.createCompoundBorder(getBorder(), BorderFactory.createEmptyBorder(5, 10, 10, 10)));

		//Set up the main panel
		setLayout(new BorderLayout());
		add(panel, BorderLayout.CENTER);
	}

	/**
	 * Enable editabilty of controls based on the state of the radio buttons and the 
	 * state of the file selector.
	 */
	private void updateControls()
	{
		boolean actionListOptionSelected = iRadioActionList.isSelected();
		String actionListName = (String) getModel().getOption("ActionList"); //$NON-NLS-1$
		boolean haveActionListName = actionListName != null && !actionListName.isEmpty();

		iActionListSmartName.setEnabled(!actionListOptionSelected);
		iActionListSelector.setEnabled(actionListOptionSelected);
		iRefreshButton.setEnabled(actionListOptionSelected);
		// The editor button also needs a non-empty ActionList option, while the selector and
		// refresh button only need the action list option chosen; the parameter container follows
		// the same choice.
		iLaunchEditorButton.setEnabled(actionListOptionSelected && haveActionListName);
		BGUtilities.setEnabled(iParameterContainer, actionListOptionSelected);
	}

	/**
	 * This is where additional parameters entry panel is created and 
	 * displayed. The order of how the three steps must take place is 
	 * important. 
	 */
	private void updateActionListParameters()
	{

		// The old panel is removed and destroyed before any new one is built; if no list is named
		// or the list has no parameters, iParameters stays null and the container is left empty.
		iParameterContainer.removeAll();
		if (iParameters != null)
		{
			iBuilder.destroyPanel(iParameters);
		}
		iParameters = null;
		String actionList = (String) getModel().getOption("ActionList"); //$NON-NLS-1$
		if (actionList != null && !actionList.isEmpty())
		{

			//Step 1: give the builder the parameters of the action list.
			iBuilder.setPublicParameters(iModel.getActionListParameters());
			if (!iModel.getActionListParameters().isEmpty())
			{

				//Step 2: create the panel containing user interface elements to enter
				//the actual values of the parameters, together with the model that
				//handles the public parameters.
				iParameters = iBuilder.createPanel(iModel.getActionListValues(), getModel().getPublicParametersModel());
			}
		}

		if (iParameters != null)
		{
			iParameterContainer.add(iParameters, BorderLayout.CENTER);

			//Step 3: update the panel so it reads the values given in step 1.
			iBuilder.update();
		}

		// updateUI refreshes the container whether a panel was added or it was only emptied.
		iParameterContainer.updateUI();
	}

	public void update()
	{
		// A new builder is made on each call from the model's proxy provider, given a service
		// provider bound to the model's job ID, and fed the chain inputs.
		iBuilder = TGFS_TSimplePanelBuilder.createDefaultBuilder(getModel().GetProxyProvider());
		iBuilder.setSimpleUIServiceProvider(new SimpleUIServiceProvider(getModel().GetProxyProvider(), getModel().GetJID()));

		iBuilder.setInputs(getModel().getChainInputs());

		iBuilder.setTitle(Loc.translate("artproprocessor.label.parameters")); //$NON-NLS-1$

		try
		{
			// Fetching template names may reach the configuration server; a failure is only
			// printed and the rest of update still runs.
			iActionListSmartName.setTemplate(iBuilder.getSimpleUIServiceProvider().getTemplateNames());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		Boolean fixedSelection = (Boolean) getModel().getOption("FixedSelection"); //$NON-NLS-1$
		// A missing FixedSelection option defaults to the action list choice; the SmartName radio
		// is then set to the opposite.
		iRadioActionList.setSelected(fixedSelection != null ? fixedSelection.booleanValue() : true);
		iRadioSmartName.setSelected(!iRadioActionList.isSelected());
		String actionList = (String) getModel().getOption("ActionList"); //$NON-NLS-1$
		// The selector's message is shown only when the action list option is chosen and a list
		// name is stored.
		iActionListSelector.showMessage(iRadioActionList.isSelected() && actionList != null && !actionList.isEmpty());
		iActionListSelector.update();
		iActionListSmartName.update();

		// The parameter panel is built before updateControls so the enabling is applied to the new
		// panel as well.
		updateActionListParameters();
		updateControls();

		// From here on, each change of the ActionList option reloads that list with a forced
		// reload and rebuilds the parameters and the enabling.
		getModel().addPropertyChangeListener("ActionList", new PropertyChangeListener() //$NON-NLS-1$
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				BG_TURL url = iActionListSelector.getURL();
				loadActionList(url, true);
				updateActionListParameters();
				updateControls();
			}
		});
	}

	/**
	 * Calls the builder's launch, copies its values into the model and records FixedSelection as
	 * true unless SmartName is selected, which update() reads back later.
	 */
	public void launch()
	{
		iBuilder.launch();
		iModel.applyValues(iBuilder.getValues());
		getModel().setOption("FixedSelection", !iRadioSmartName.isSelected()); //$NON-NLS-1$
	}

	private void editActionList(final BG_TURL url)
	{
		// A null URL is ignored; errors while opening are printed, not shown to the user.
		if (url != null)
		{
			try
			{
				BGUtilities.OpenURL(url, getModel().GetProxyProvider().GetFileServerProxy());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns whether the model loaded the list; a false result shows an error alert naming the
	 * file, while an exception is printed and counts as failure without an alert.
	 */
	private boolean loadActionList(final BG_TURL url, final boolean forceReload)
	{
		boolean success = false;

		try
		{
			success = iModel.loadActionList(url, forceReload);
			if (!success)
			{
				Window parent = SwingUtilities.getWindowAncestor(this);
				BG_TAlertDialog alertDialog = null;
				// Here the owner test uses Dialog and Frame rather than JDialog and JFrame; a
				// non-Dialog ancestor is cast to Frame.
				if (parent instanceof Dialog)
				{
					alertDialog = new BG_TAlertDialog((Dialog) parent);
				}
				else
				{
					alertDialog = new BG_TAlertDialog((Frame) parent);
				}

				alertDialog.setMessage(Loc.translate("artproprocessor.failedToLoadActionList.message", url.FilePart())); //$NON-NLS-1$
				alertDialog.setInfo(Loc.translate("artproprocessor.failedToLoadActionList.info")); //$NON-NLS-1$
				alertDialog.setIcon(UIManager.getIcon("OptionPane.errorIcon")); //$NON-NLS-1$
				alertDialog.getYesButton().setVisible(true);
				alertDialog.pack();
				alertDialog.setLocationRelativeTo(null);
				alertDialog.setVisible(true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Gives the builder the proxy provider, template names built once and cached, and a per-thread
	 * XML DocumentBuilder.
	 */
	private class SimpleUIServiceProvider implements TGFS_ISimpleUIServiceProvider
	{
		private final PL_TProxyProvider iProxyProvider;
		private String iJID;
		/**
		 * Filled on the first getTemplateNames call and then kept for the life of this provider.
		 */
		private T_TName iTemplateNames = null;
		/**
		 * Each thread gets its own DocumentBuilder, created on that thread's first get; it is null
		 * for that thread if the factory could not be configured.
		 */
		private final ThreadLocal<DocumentBuilder> iDocumentBuilder;

		public SimpleUIServiceProvider(PL_TProxyProvider provider, String jid)
		{
			super();
			iProxyProvider = provider;
			iJID = jid;
			iDocumentBuilder = new ThreadLocal<DocumentBuilder>()
			{
				@Override
				protected DocumentBuilder initialValue()
				{
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = null;
					try
					{
						// Do not resolve external entities or DTDs
						dbf.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
						dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
						dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
						dbf.setXIncludeAware(false);
						dbf.setExpandEntityReferences(false);
						db = dbf.newDocumentBuilder();
					}
					catch (ParserConfigurationException e)
					{
						e.printStackTrace();
					}
					return db;
				}
			};
		}

		@Override
		public synchronized T_TName getTemplateNames() throws Exception
		{
			// The method is synchronized, so concurrent first calls build the names only once;
			// later calls return the cached object.
			if (iTemplateNames == null)
			{
				T_TName tmpl = new T_TName();
				CFS_TProxy cfs = iProxyProvider.GetConfigServerProxy();

				String sServerTreeName = cfs.GetServerTreeName().toLowerCase();
				// Sources are merged into one T_TName in this order: task template names, task
				// user template names, global and user template names, then the job's parameters
				// when a job ID is known.
				T_TCFS.FillTempl(tmpl, cfs, sServerTreeName, "TaskTemplateNames", "ARTPROPROCESSORTASK", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				T_TCFS.FillTempl(tmpl, cfs, sServerTreeName, "TaskUserTemplateNames", "ARTPROPROCESSORTASK", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				T_TCFS.FillTempl(tmpl, cfs, sServerTreeName, "TemplateNames", "global", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				T_TCFS.FillTempl(tmpl, cfs, sServerTreeName, "TemplateNames", "user", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

				if (iJID != null)
					J_TProxy.JP2TName(iProxyProvider.GetJobProxy().GetJobParameters(iJID), tmpl);

				// The cache is set before the localization loop, so if adding a database throws,
				// later calls return the cached names without retrying those databases.
				iTemplateNames = tmpl;

				// load language database to add parameters...
				String[] localizationFiles = tmpl.GetLocalizationFiles();
				for (String s : localizationFiles)
				{
					Loc.addDatabase(s);
				}
			}
			return iTemplateNames;
		}

		public PL_TProxyProvider getProxyProvider()
		{
			return iProxyProvider;
		}

		public ThreadLocal<DocumentBuilder> getDocumentBuilder()
		{
			return iDocumentBuilder;
		}
	}

	/**
	 * Asks for a new list's name; getName returns the edited text after yes and null after cancel,
	 * which is how the creation loop detects cancellation.
	 */
	private class CreateActionListDialog extends BG_TOptionDialog
	{
		private String mName;
		private JTextField mNameEdit;

		public CreateActionListDialog(JDialog owner, String name)
		{
			super(owner);
			initialize(name);
		}

		public CreateActionListDialog(JFrame owner, String name)
		{
			super(owner);
			initialize(name);
		}

		private void initialize(String name)
		{
			setTitle(Loc.translate("artproprocessor.title.createActionList")); //$NON-NLS-1$
			mName = name;
			mNameEdit = new JTextField(20);
			mNameEdit.setText(name);

			TGC_TParameterGroup group = new TGC_TParameterGroup();
			TGC_TParameterContainer container = new TGC_TParameterContainer(group, mNameEdit, Loc.translate("artproprocessor.label.nameActionList"), true); //$NON-NLS-1$
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			panel.add(container);
			setContent(panel);
			getYesButton().setText(Loc.translate("artproprocessor.label.createActionList")); //$NON-NLS-1$
			getYesButton().setVisible(true);
			getYesButton().requestFocus();
			getRootPane().setDefaultButton(getYesButton());
			getCancelButton().setVisible(true);
			pack();
			// The packed size becomes the minimum size so the dialog cannot shrink below its
			// contents.
			setMinimumSize(getSize());
			setLocationRelativeTo(null);
		}

		@Override
		public void yes()
		{
			// The text is captured before delegating to super.yes, so getName sees what the user
			// typed.
			mName = mNameEdit.getText();
			super.yes();
		}

		@Override
		public void cancel()
		{
			mName = null;
			super.cancel();
		}

		/**
		 * Overrides Component.getName to return the chosen list name rather than the component's
		 * name.
		 */
		public String getName()
		{
			return mName;
		}
	}
}
