/*
 * Options panel that builds its Swing layout lazily on the first update, putting an empty tabbed
 * pane in the center, and passes every update to its parameter manager. Loading the class
 * registers the "ppprepare" localization database.
 */
package com.dorviza.server.ppprepare.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;

public class PrePressPrepare_Panel extends TGF_TAbstractOptionsPanel {

	static {
		Loc.addDatabase("ppprepare");
	}
	
	/**
	 * Parameter manager.
	 */
	private TGC_TParameterManager mParameterManager = new TGC_TParameterManager();
	
	/**
	 * The panel is initialized.
	 */
	private boolean mInitialized = false;

	/**
	 * Update
	 */
	@Override
	public void update() {
		// initialize
		if (!mInitialized) {
			// The flag guards this call so the layout is set up and the pane added only once, not
			// again on each later update.
			initialize();
			mInitialized = true;
		}
		
		// update
		mParameterManager.update();
	}

	@Override
	public boolean isPackable() {
		return true;
	}

	/**
	 * Initialize
	 */
	private void initialize() {
		// No tabs are added here, so the pane stays empty.
		JTabbedPane tabbedPane = new JTabbedPane();
		this.setLayout(new BorderLayout());
		this.add(tabbedPane, BorderLayout.CENTER);
	}
}
