/*
 * An options panel for editing screening ink settings. On the first update it builds an ink panel
 * bound to the options model. Each update then refreshes that ink panel with the chain inputs and
 * refreshes the parameter manager. The nested options model fires an "option" property change on
 * every setOption. The panel's handler turns that event into another parameter-manager refresh.
 * Launch commits the ink panel's edits before handing off to the superclass launch.
 */
package com.dorviza.server.prepareforoutput.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_InkPanel;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;

/**
 * A panel with all components to edit the PDF Screening parameters.
 */
public class AdjustPDFScreeningPanel extends TGF_TAbstractOptionsPanel {

	/**
	 * Refreshed after every update and every option change, so it tracks the options model's
	 * current values.
	 */
	private TGC_TParameterManager mParameterManager = new TGC_TParameterManager();
	private TGC_InkPanel mInkPanel;
	/**
	 * Guards one-time construction of the ink panel and listener, which are deferred from the
	 * constructor to the first update call.
	 */
	private boolean mInitialized;
	private SN_TModel mTemplateModel;
	
	static {
		// Runs once when the class loads, so the "adjustpdfscreening" localization entries are
		// registered before any panel instance exists.
		Loc.addDatabase("adjustpdfscreening");
	}
	

	public AdjustPDFScreeningPanel() {
		super(new OptionsModel());
		mInitialized = false;
	}

	public void update() {
		if (!mInitialized) {
			initialize();
			mInitialized = true;
		}
		// The chain inputs are read again on every update, so the ink panel always reflects the
		// inputs current at that moment.
		BG_TFileInfo specificInput[] = getModel().getChainInputs();
		mInkPanel.update(specificInput);
		mParameterManager.update();
	}

	/**
	 * This requires update to have run at least once, because mInkPanel stays null until
	 * initialize builds it.
	 */
	@Override
	public void launch() {
		// Commit ink parameters
		mInkPanel.save(false);
		
		super.launch();
	}

	public boolean isPackable() {
		return true;
	}

	/**
	 * Initialize the controls
	 */
	private void initialize() {
		// The template model is built from the name that getTemplate assembles from configuration
		// and job parameters.
		mTemplateModel = new SN_TModel(getTemplate());
		mInkPanel = new TGC_InkPanel(
				getModel(), 
				"SCREENING", 
				null, 
				null, 
				false, 
				false, 
				false, 
				false, 
				false, 
				true);
		
		mInkPanel.setOpaque(false);
		// Hide the printing method selection
		mInkPanel.setPrintingMethodVisible(false);
		mInkPanel.addPlugin(getModel().GetGrxPlugIn());
		mInkPanel.setInkEditable(true);
		mInkPanel.setInkBookEditable(true);

		// Provide at most 36 inks
		mInkPanel.setMaxNrInks(36);
		mInkPanel.allowEmptyDefaults(true);

		setLayout(new BorderLayout(5, 5));
		add(mInkPanel, BorderLayout.CENTER);

		// The listener is registered only once, here, so option changes do not add duplicate
		// handlers on later updates.
		getModel().addPropertyChangeListener("option", new OptionChangedHandler());
	}

	/**
	 * @return the template name, filled from the config server and the job parameters
	 */
	private T_TName getTemplate() {
		T_TName tokenName = new T_TName();
		try {
			CFS_TProxy configServer = Finder.getConfigServer();
			String treeName = configServer.GetServerTreeName().toLowerCase();
			// The global template names are filled first and the user names second. The job
			// parameters are applied last, after both.
			T_TCFS.FillTempl(tokenName, configServer, treeName, "TemplateNames", "global", null);
			T_TCFS.FillTempl(tokenName, configServer, treeName, "TemplateNames", "user", null);
			J_TProxy.JP2TName(getModel().GetProxyProvider().GetJobProxy().GetJobParameters(getModel().GetJID()), tokenName);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return tokenName;
	}

	/**
	 * Handler that is invoked when an option is changed in the panel.
	 */
	private class OptionChangedHandler implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			mParameterManager.update();
			return;
		}
	}

	/**
	 * Options model that allows public parameters and notifies listeners of option changes.
	 */
	private static class OptionsModel extends TGF_TDefaultOptionsModel {


		public OptionsModel() {
			setAllowPublicParameters(true);
		}

		public AT_TTicket[] TicketsToLaunch(BG_TFileInfo input[], AT_TTicket ticket, TGFS_ITaskLaunchOptionsModel launchOptionsModel) {
			return GroupedLaunching(input, ticket, launchOptionsModel);
		}

		@Override
		public Object setOption(String key, Object value) {
			Object oldValue = super.setOption(key, value);
			// The old value is passed as null, so PropertyChangeSupport fires the event even when
			// the same value is set twice. Listeners receive the option key as the new value, not
			// the option's value.
			this.firePropertyChange("option", null, key);
			return oldValue;
		}

	}

	/**
	 * The class <code>TGC_TOptionsAdapter</code> is a simple adapter for an
	 * options model.
	 */
	private static class TGC_TOptionsAdapter implements TGF_IOptions {

		/**
		 * This is the backing table passed in by the caller. Reads and writes go straight to it.
		 */
		private Hashtable<String, Object> mOptions;
		private PropertyChangeSupport mPropertyChangeSupport;

		/**
		 * Constructor
		 * 
		 * @param pOptions - The options
		 */
		public TGC_TOptionsAdapter(Hashtable<String, Object> pOptions) {
			mOptions = pOptions;
			mPropertyChangeSupport = new PropertyChangeSupport(this);
		}
		
		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptions#getOption(java.lang.String)
		 */
		public Object getOption(String pName) {
			return mOptions.get(pName);
		}
		
		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptions#setOption(java.lang.String, java.lang.Object)
		 */
		public Object setOption(String pName, Object pValue) {
			Object oldValue = mOptions.get(pName);
			mOptions.put(pName, pValue);
			// Unlike OptionsModel, this passes real old and new values. Setting "A" over an
			// existing "A" therefore fires no event, because PropertyChangeSupport skips equal
			// non-null pairs.
			mPropertyChangeSupport.firePropertyChange("option", oldValue, pValue);
			return oldValue;
		}
		
		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptions#getPublicParametersModel()
		 */
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			return null;
		}
		
		/* (non-Javadoc)
		 * @see com.ralletor.bg.core.server.ui.tgf.TGF_IOptions#addPropertyChangeListener(java.lang.String, java.beans.PropertyChangeListener)
		 */
		public void addPropertyChangeListener(String option, PropertyChangeListener listener) {
			// Listeners are keyed by property name, so only those registered for "option" receive
			// the events fired by setOption.
			mPropertyChangeSupport.addPropertyChangeListener(option, listener);
		}

		}
}
