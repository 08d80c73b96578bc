package com.dorviza.server.joinpdfpages.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class JoinPDFPagesPanel extends TGF_TAbstractOptionsPanel
{
	private TGC_TParameterManager				mParameterManager		= new TGC_TParameterManager();
	private boolean								mInitialized			= false;

	private SN_TModel							mTemplateModel;
	private TGC_TComboBox						mOneUpLocation;
	private TGC_TTemplateText					mWildcardReplacementPattern;
	private TGC_TSmartDestinationSelector		mExternalFolderLocation;

	static
	{
		// Registered once when the class loads, so every Loc.translate call below can find the
		// panel's keys.
		Loc.addDatabase("joinpdfpagespanel");
	}

	public JoinPDFPagesPanel()
	{
		super(new OptionsModel());
	}

	public void update()
	{
		// Controls are built lazily on the first update and are null before that, so this must run
		// before the component updates below. The flag is set only after initialize returns, so if
		// it throws, the next update tries again.
		if (!mInitialized)
		{
			initialize();
			mInitialized = true;
		}

		mOneUpLocation.update();
		mWildcardReplacementPattern.update();
		mExternalFolderLocation.update();

		// Runs last so the revealers see the values the components just refreshed.
		mParameterManager.update();
	}

	public boolean isPackable()
	{
		return true;
	}

	private void initialize()
	{
		setOpaque(false);

		// Use a Smart Names template, here. We must build it.
		mTemplateModel = new SN_TModel(getTemplate());

		// bind the model
		mOneUpLocation = new TGC_TComboBox(getModel(), "ONE_UP_LOCATION", new Vector<String>(Arrays.asList("ABSOLUTE", "EXTERNAL_FOLDER")),
				new String[] { Loc.translate("joinpdfpagespanel.ABSOLUTE"), Loc.translate("joinpdfpagespanel.EXTERNAL_FOLDER") });
		// The model allows public parameters, but this location choice is kept out of that
		// support.
		mOneUpLocation.setAllowPublicParameterSupport(false);

		// bind the model
		mWildcardReplacementPattern = new TGC_TTemplateText(getModel(), "WILDCARD_REPLACEMENT_PATTERN", 30);
		// Overwrite the usual local context name
		mWildcardReplacementPattern.setDisplayName(Loc.translate("joinpdfpagespanel.publishable.WILDCARD_REPLACEMENT_PATTERN"));
		// Feature a Smart Names Edit field
		mWildcardReplacementPattern.setTemplate(mTemplateModel.GetTName());

		// bind the model, browsing directories only
		mExternalFolderLocation = new TGC_TSmartDestinationSelector(getModel(), "EXTERNAL_FOLDER_LOCATION", true, true);
		mExternalFolderLocation.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
		// Overwrite the usual local context name
		mExternalFolderLocation.setDisplayName(Loc.translate("joinpdfpagespanel.publishable.EXTERNAL_FOLDER_LOCATION"));
		// Feature a Smart Names Edit field
		mExternalFolderLocation.setTemplate(mTemplateModel.GetTName());

		// create a parameter-group which contains all objects
		TGC_TParameterGroup group = new TGC_TParameterGroup(true);

		// create the content
		TGC_TParameterContainer externalFolderPanel = new TGC_TParameterContainer(group, mExternalFolderLocation, Loc.translate("joinpdfpagespanel.label.EXTERNAL_FOLDER_LOCATION"), true);
		// The labels passed to the combo box must stay in the same order as the stored values
		// "ABSOLUTE" and "EXTERNAL_FOLDER", since each label is paired with the value at the same
		// position.
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		panel.add(new TGC_TParameterContainer(group, mOneUpLocation, Loc.translate("joinpdfpagespanel.label.ONE_UP_LOCATION")));
		// Kept in its own variable because the revealer added at the end of initialize shows this
		// container only while ONE_UP_LOCATION is "EXTERNAL_FOLDER".
		panel.add(externalFolderPanel);
		panel.add(new TGC_TParameterContainer(group, mWildcardReplacementPattern, Loc.translate("joinpdfpagespanel.label.WILDCARD_REPLACEMENT_PATTERN"), true));
		panel.add(new TGC_TParameterContainer(group, new BG_TInfoTextArea(Loc.translate("joinpdfpagespanel.info.WILDCARD_REPLACEMENT_PATTERN")), null, true));

		setLayout(new BorderLayout(5, 5));
		// NORTH keeps the stacked controls at their preferred height at the top instead of
		// stretching them over the full panel.
		add(panel, BorderLayout.NORTH);

		// add a listener to keep the enabled-state of any given revealed-element (TGC_TParameterContainer) in sync with the currently selected option
		getModel().addPropertyChangeListener("option", new OptionChangedHandler());

		// add the revealer for the external-folder-location
		mParameterManager.addRevealer(externalFolderPanel, new TGC_TParameterRevealer(getModel(), "ONE_UP_LOCATION", "EXTERNAL_FOLDER"));
	}

	/**
	 * Build a {@link T_TName template name} from the global and user level template names of the server tree, followed by the job parameters.
	 *
	 * @return the filled template name
	 */
	private T_TName getTemplate()
	{
		T_TName rc = new T_TName();

		// Order matters: global names, then user names, then job parameters, with the existing
		// comment noting that user defaults take precedence over global ones.
		try
		{
			// Include the default settings..
			CFS_TProxy configServer = Finder.getConfigServer();
			String treeName = configServer.GetServerTreeName();
			// The tree name is lower-cased before being used for the template lookups.
			treeName = treeName.toLowerCase();
			T_TCFS.FillTempl(rc, configServer, treeName, "TemplateNames", "global", null);
			//
			// If user defaults exist, they have precedence over the global ones.!
			T_TCFS.FillTempl(rc, configServer, treeName, "TemplateNames", "user", null);

			// Next, consider the job related parameters.
			J_TProxy.JP2TName(getModel().GetProxyProvider().GetJobProxy().GetJobParameters(getModel().GetJID()), rc);
		}
		catch (Throwable e)
		{
			// Any failure is only printed; the template keeps whatever was filled before it, so
			// the panel can still be built.
			e.printStackTrace();
		}
		return rc;
	}

	// --------------------------------------------------------------------------------------------------------------------------------------------------------
	// private classes
	// --------------------------------------------------------------------------------------------------------------------------------------------------------

	private class OptionChangedHandler implements PropertyChangeListener
	{
		@Override
		public void propertyChange(PropertyChangeEvent a_Evt)
		{
			// Runs for every option change, whatever its name, so the external folder container
			// follows the ONE_UP_LOCATION choice.
			mParameterManager.update();
		}
	}

	/**
	 * OptionsModel implementation for this panel
	 */
	private static class OptionsModel extends TGF_TDefaultOptionsModel
	{
		/**
		 * constructor
		 */
		public OptionsModel()
		{
			setAllowPublicParameters(true);
		}

		/**
		 * Provide the ticket(s) to be posted to the server, using the grouping mechanism of the base-class
		 *
		 * @param a_FTSNodes
		 *            the input FTSNode list
		 * @param a_NodeTicket
		 *            the current node-ticket instance
		 * @param a_Model
		 *            the FileTaskServer task-specific options model
		 * @return the tickets to launch
		 */
		public AT_TTicket[] TicketsToLaunch(BG_TFileInfo[] a_FTSNodes, AT_TTicket a_NodeTicket, TGFS_ITaskLaunchOptionsModel a_Model)
		{
			// All selected nodes go through the base class's grouped launching rather than one
			// ticket per node.
			return GroupedLaunching(a_FTSNodes, a_NodeTicket, a_Model);
		}

		@Override
		public Object setOption(String a_Option, Object a_data)
		{
			Object rc = super.setOption(a_Option, a_data);

			// The event carries the option name, not its value, and an old value of null;
			// OptionChangedHandler only uses it as a signal to re-evaluate.
			firePropertyChange("option", null, a_Option);

			return rc;
		}
	}
}
