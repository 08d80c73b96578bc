/*
 * Edits and monitors the shuttle server's settings inside the configuration editor. Port and spool
 * folder are stored under one config-server tree, and the always-running flag under another.
 * RecallConfigPanel loads these values into the Swing panel, and Consolidate validates them and
 * writes them back once the user agrees. GetConfigPanel builds the panel once and starts a
 * background thread that refreshes the status text every 15 seconds through updateStatus until
 * BGFree stops it. The panel's edit listeners set a shared dirty flag that Consolidate reads and
 * clears, and the Start and Stop buttons also refresh the status and switch which controls are
 * enabled.
 */
package com.dorviza.server.shuttle.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.EG_TMultiLineLabel;
import com.dorviza.server.shuttle.clt.SH_TProxy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class CFS_TShuttle extends CFS_TDefaultDummyPlugIn
{
	/**
	 * Namespace registered with Loc in the static block below; every localization key used in this
	 * class starts with this prefix.
	 */
	private static final String sLocalizationNameSpace = "cfsshuttle";

	/**
	 * Config-server tree holding the Port and SpoolFolder children, read in RecallConfigPanel and
	 * rewritten in Consolidate.
	 */
	private static final String sCFSShuttlePath = "Resources/Shuttle/Server";
	/**
	 * Config-server tree holding the AlwaysRunning child, handled alongside sCFSShuttlePath.
	 */
	private static final String sCFSServerPath = "Servers/BGMD/Servers/ShuttleServer";
	
	/**
	 * Initial value of the port field and the fallback when the stored Port cannot be read.
	 */
	private static final int sDefaultPort = 5182;
	/**
	 * 120 * 1000 = 120000, passed to SH_TProxy when StartServer waits for the server to accept a
	 * connection.
	 */
	private static final int sStartTimeout = 120 * 1000;
	
	private CFS_TShuttleServerPanel iPanel;
	private StatsRetriever iStatusRetriever;

	
	/**
	 * Runs once when the class loads, so the translations exist before the constructor's caption
	 * lookup; a failure is only printed.
	 */
	static
	{
		try
		{
			Loc.addDatabase(sLocalizationNameSpace);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	public String GetLicense()
	{
		return "flshuttlesrv";
	}
	
	
	public CFS_TShuttle()
	{
		super(Loc.translate("cfsshuttle.caption.ShuttleConfig"));
		
		try
		{
			// BranchAt is called for each level from parent to child, ending at sCFSShuttlePath;
			// any failure is only printed, and construction still completes.
			CFS_TProxy configServer = Finder.getConfigServer();
			configServer.BranchAt("Resources");
			configServer.BranchAt("Resources/Shuttle");
			configServer.BranchAt(sCFSShuttlePath);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Stops the poller by setting its flag only; the thread exits after its current sleep, so one
	 * more status update may run.
	 */
	public void BGFree()
	{
		iStatusRetriever.stopUpdating();
		iStatusRetriever = null;

		iPanel = null;
	}

	
	/**
	 * The panel and its poller are created together on the first call; later calls return the same
	 * panel and start no second thread.
	 */
	public JPanel GetConfigPanel()
	{
		if (iPanel == null)
		{
			iPanel = new CFS_TShuttleServerPanel();
			
			iStatusRetriever = new StatsRetriever();
			iStatusRetriever.start();
		}
		
		return iPanel;
	}

	
	/**
	 * Each stored value is read in its own try block, so a missing or mistyped entry falls back to
	 * its default (port 5182, no spool folder, not always running) without affecting the other
	 * two.
	 */
	public void RecallConfigPanel(JPanel aConfigPanel)
	{
		try
		{
			iPanel = (CFS_TShuttleServerPanel)aConfigPanel;
			
			CFS_TProxy configServer = Finder.getConfigServer();
			
			BG_TTree shuttleRoot = (BG_TTree)configServer.Get(sCFSShuttlePath);
			BG_TTree shuttleServerRoot = (BG_TTree)configServer.Get(sCFSServerPath);
			
			try
			{
				iPanel.setPort(((BG_TUInt16)(shuttleRoot.GetDataOfChild("Port",47))).intValue());
			}
			catch (Exception e)
			{
				iPanel.setPort(sDefaultPort);
			}
			
			try
			{
				iPanel.setSpoolFolder((BG_TURL)shuttleRoot.GetDataOfChild("SpoolFolder",47));
			}
			catch (Exception e)
			{
				iPanel.setSpoolFolder(null);
			}
			
			try
			{
				iPanel.setAlwaysRunning(((Boolean)shuttleServerRoot.GetDataOfChild("AlwaysRunning",47)).booleanValue());
			}
			catch (Exception e)
			{
				iPanel.setAlwaysRunning(false);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * A spool folder counts as valid when the file server can list its children; any failure
	 * becomes a localized error, and a null folder skips the check.
	 */
	private void Validate() throws Exception
	{
		if (iPanel.getSpoolFolder() != null)
		{
			try
			{
				Finder.getFileServer().Children(iPanel.getSpoolFolder());
			}
			catch (Exception e)
			{
				throw new RuntimeException(Loc.translate("cfsshuttle.error.InvalidUploadFolder"));
			}
		}
	}
	
	
	/**
	 * Returns null when there is nothing to save, when changes are discarded or when saving
	 * succeeds, and returns the error text when writing fails; a Validate failure is thrown
	 * instead of returned.
	 */
	public String Consolidate() throws Exception
	{
		Validate();
		
		String result = null;
		
		if (iPanel.isChanged())
		{
			// Answer 0 saves and answer 1 discards by clearing the dirty flag while the edited
			// values stay in the panel; any other answer leaves the flag set and returns null.
			switch (Msg.yesno(iPanel, Loc.translate("cfsshuttle.message.SaveSettings")))
			{
				case 0:
					try
					{
						CFS_TProxy configSrv = Finder.getConfigServer();
						
						BG_TTree shuttleRoot = (BG_TTree)configSrv.Get(sCFSShuttlePath);
						
						// Children are added to the fetched trees, and the whole trees are then
						// written back with SetAt, so nothing changes on the server until both
						// SetAt calls run.
						shuttleRoot.Add("Port", new BG_TTree(new BG_TUInt16(iPanel.getPort())));
						shuttleRoot.Add("SpoolFolder", new BG_TTree(iPanel.getSpoolFolder()));
						
						BG_TTree shuttleServerRoot = (BG_TTree)configSrv.Get(sCFSServerPath);
		
						shuttleServerRoot.Add("AlwaysRunning", new BG_TTree(iPanel.getAlwaysRunning()));
						
						configSrv.SetAt(sCFSShuttlePath, shuttleRoot);
						configSrv.SetAt(sCFSServerPath, shuttleServerRoot);

						iPanel.setChanged(false);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						
						// Falls back to toString because some exceptions carry no message.
						result = e.getMessage();
						if (result == null)
							result = e.toString();
					}
				break;
				
				case 1:
					iPanel.setChanged(false);
				break;
			}
		}

		return result;
	}

	
	/**
	 * Asks the server launcher whether ShuttleServer is running, then, only if it is, fetches the
	 * queue and job counts. Failure to reach the launcher counts as not running. Failure to read
	 * the counts leaves both at zero and shows the plain running message.
	 */
	private void updateStatus(SH_TProxy aShuttleServer)
	{
		boolean serverRunning = false;
		
		try
		{
			BGM_TProxy serverLauncher = new BGM_TProxy(Finder.getHost());
			
			serverRunning = serverLauncher.IsRunning("ShuttleServer");
			
			serverLauncher.CancelConnection();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		String status;
		if (serverRunning)
		{
			int numberOfJobs = 0;
			int numberOfQueues = 0;

			try
			{
				Hashtable hashtable;
				
				// A caller-supplied proxy is used as is and left open; only a connection created
				// here is cancelled here.
				if (aShuttleServer != null)
				{
					hashtable = aShuttleServer.getDatabaseStatistics();
				}
				else
				{
					SH_TProxy server = new SH_TProxy(Finder.getHost());
					hashtable = server.getDatabaseStatistics();
					server.CancelConnection();
				}
				
				numberOfJobs = ((BG_TUInt32)hashtable.get("NumberOfJobs")).intValue();
				numberOfQueues = ((BG_TUInt32)hashtable.get("NumberOfQueues")).intValue();
			}
			catch (Exception e)
			{
			}
			
			// For example, 2 queues and 5 jobs select the publishing message with arguments 2 and
			// 5, while 0 and 0 select the plain running message.
			if ((numberOfQueues == 0) && (numberOfJobs == 0))
			{
				status = Loc.translate("cfsshuttle.message.ServerRunning");
			}
			else
			{
				status = Loc.translate("cfsshuttle.message.ServerRunningAndPublishing",
					Integer.valueOf(numberOfQueues), Integer.valueOf(numberOfJobs));
			}
		}
		else
		{
			status = Loc.translate("cfsshuttle.message.ServerNotRunning");
		}
		
		iPanel.setStatus(serverRunning, status);
	}
	
	
	private class CFS_TShuttleServerPanel extends JPanel
	{
		private EG_TMultiLineLabel iShuttleDescription;
		
		private BG_TGroup iConfigurationGroup;
		private BG_TGroup iStatusGroup;
		
		private BG_TNumericTextField iPort;
		private BG_TBG_TURL iSpoolFolder;
		private JCheckBox iAlwaysRunning;
		
		private CenteredTextArea iStatus;
		private JButton iStart;
		private JButton iStop;

		/**
		 * Dirty flag set by every editor's listener and cleared by Consolidate after a save or a
		 * discard.
		 */
		private boolean iChanged = false;
		
		
		/**
		 * Read-only, transparent, borderless text pane whose first paragraph is centred, used for
		 * the status message.
		 */
		private class CenteredTextArea extends JTextPane
		{
			public CenteredTextArea(String aText)
			{
				super();
				
				setText(aText);
				setOpaque(false);
				setBorder(null);
				setEditable(false);

				SimpleAttributeSet attributes = new SimpleAttributeSet();
				StyleConstants.setAlignment(attributes, StyleConstants.ALIGN_CENTER);
				// A zero-length range at offset 0 applies the alignment to the paragraph that
				// contains offset 0.
				getStyledDocument().setParagraphAttributes(0, 0, attributes, false);				
			}
		}

		
		public CFS_TShuttleServerPanel()
		{
			super(new BorderLayout());
			
			setOpaque(false);
			
			iShuttleDescription = new EG_TMultiLineLabel(Loc.translate("cfsshuttle.caption.ShuttleDescription"));
			
			iConfigurationGroup = new BG_TGroup("cfsshuttle.caption.ServerConfiguration");
	
			JLabel labelPort = new JLabel(Loc.translate("cfsshuttle.caption.ServerPort"));
			// Five columns, integers 1 to 65535 only, never empty; grouping is turned off so 5182
			// shows as "5182" rather than with a separator.
			iPort = new BG_TNumericTextField(5);
			iPort.SetParseIntegerOnly(true);
			iPort.setAllowEmpty(false);
			iPort.setMin(1);
			iPort.setMax(65535);
			iPort.setValue(sDefaultPort);
			iPort.setFormat(new DecimalFormat() {
							public boolean isGroupingUsed() {
								return false;
							}
						});
			iPort.addChangeListener(new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					setChanged(true);
				}
			});
			// The minimum size is set to the preferred size so the grid layout cannot squeeze the
			// field below its natural width.
			iPort.setMinimumSize(iPort.getPreferredSize());
	
			JLabel labelUploadFolder = new JLabel(Loc.translate("cfsshuttle.caption.ServerUploadFolder"));
			EG_TMultiLineLabel labelUploadFolderDescription = new EG_TMultiLineLabel(Loc.translate("cfsshuttle.caption.ServerUploadFolderDescription"));
			labelUploadFolderDescription.putClientProperty("JComponent.sizeVariant", "small");
	    	iSpoolFolder = new BG_TBG_TURL(false, false, false, false);
	    	iSpoolFolder.SetDirOnly(true);
	    	iSpoolFolder.setAcceptAllFileFilterUsed(false);
	    	iSpoolFolder.AddOutputSpecChangeListener(new BG_IBG_TURLChangeListener()
	    		{
	    			public void OutputSpecChanged(BG_TURL turl, String newOutputSpec) throws Exception
	    			{
	    				setChanged(true);
	    			}
	    		});
	    	
	        iAlwaysRunning = new JCheckBox(Loc.translate("cfsshuttle.caption.ServerAlwaysRunning"));
	        iAlwaysRunning.setOpaque(false);
	        iAlwaysRunning.addActionListener(new ActionListener()
	        	{
					public void actionPerformed(ActionEvent e)
	                {
						setChanged(true);
	                }
	        	});
	        
	        iAlwaysRunning.setMinimumSize(iAlwaysRunning.getPreferredSize());
	        
			iStatusGroup = new BG_TGroup("cfsshuttle.caption.ServerStatus");

			iStatus = new CenteredTextArea(Loc.translate("cfsshuttle.message.ServerNotRunning"));
			
			iStart = new JButton(Loc.translate("cfsshuttle.caption.Start"));
			iStart.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
                    {
						StartServer();
                    }
				});
			
			iStop = new JButton(Loc.translate("cfsshuttle.caption.Stop"));
			iStop.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
                    {
						StopServer();
                    }
				});
	
			iConfigurationGroup.setLayout(new GridBagLayout());
			
			// Column 0 holds the port label at row 0 and the folder label at row 1, skips row 2
			// and puts the check box at row 3. Row 2 is left for the folder description placed in
			// column 1.
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.insets = new Insets(0, 10, 0, 0);
			constraints.gridy = 0;
			constraints.anchor = GridBagConstraints.WEST;
			iConfigurationGroup.add(labelPort, constraints);
			constraints.gridy++;
			constraints.anchor = GridBagConstraints.WEST;
			iConfigurationGroup.add(labelUploadFolder, constraints);
			constraints.gridy++;
			constraints.gridy++;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.anchor = GridBagConstraints.WEST;
			iConfigurationGroup.add(iAlwaysRunning, constraints);
			
			// Column 1 holds the port field, the folder chooser stretched horizontally, and the
			// description stretched both ways, at rows 0 to 2.
			constraints.gridx = 1;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.weightx = 1.0;
			constraints.insets = new Insets(0, 0, 0, 10);
			constraints.gridy = 0;
			constraints.anchor = GridBagConstraints.WEST;
			iConfigurationGroup.add(iPort, constraints);
			constraints.gridy++;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			iConfigurationGroup.add(iSpoolFolder, constraints);
			constraints.gridy++;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			iConfigurationGroup.add(labelUploadFolderDescription, constraints);
			
			iStatusGroup.setLayout(new GridBagLayout());
			
			GridBagConstraints statusConstraints = new GridBagConstraints();
			statusConstraints.weightx = 1.0;
	    	statusConstraints.fill = GridBagConstraints.HORIZONTAL;
	    	statusConstraints.anchor = GridBagConstraints.CENTER;
	    	iStatusGroup.add(iStatus, statusConstraints);
	
	    	JPanel buttons = new JPanel();
	    	buttons.setOpaque(false);
	    	buttons.add(iStart);
	    	buttons.add(iStop);

	    	JPanel northPanel = new JPanel();
	    	northPanel.setOpaque(false);
	    	northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.PAGE_AXIS));
	    	northPanel.add(iShuttleDescription);
	    	northPanel.add(Box.createRigidArea(new Dimension(10,10)));
	    	northPanel.add(iConfigurationGroup);
	    	northPanel.add(Box.createRigidArea(new Dimension(5,5)));
	    	northPanel.add(buttons);
	    	
	    	// The status group sits in CENTER so it takes the space left below the description,
	    	// settings and buttons.
	    	add(northPanel, BorderLayout.NORTH);
	    	add(iStatusGroup, BorderLayout.CENTER);
		}

		public void setPort(int aPort)
		{
			iPort.setValue(aPort);
		}
		
		public int getPort()
		{
			return iPort.getValue().intValue();
		}
		
		public void setSpoolFolder(BG_TURL aSpoolFolder)
		{
			iSpoolFolder.update(aSpoolFolder, null);
		}
		
		/**
		 * Returns null when the chooser cannot produce a URL; Validate then skips the folder
		 * check.
		 */
		public BG_TURL getSpoolFolder()
		{
			BG_TURL fileLocation;
			
			try
			{
				fileLocation = iSpoolFolder.GetBG_TURL();
			}
			catch (Exception e)
			{
				fileLocation = null;
			}
			
			return fileLocation;
		}
		
		public boolean getAlwaysRunning()
		{
			return iAlwaysRunning.isSelected();
		}
		
		public void setAlwaysRunning(boolean aAlwaysRunning)
		{
			iAlwaysRunning.setSelected(aAlwaysRunning);
		}
		
		/**
		 * Besides showing the text, the status switches which controls can be used.
		 */
		public void setStatus(boolean aServerRunning, String aStatus)
		{
			iStatus.setText(aStatus);
			synchronizeUI(aServerRunning);
		}
		
		public boolean isChanged()
		{
			return iChanged;
		}
		
		public void setChanged(boolean aChanged)
		{
			iChanged = aChanged;
		}


		/**
		 * Saves pending settings through Consolidate before anything starts. Any failure,
		 * including a validation error or a save error, is shown through Msg.error, and the busy
		 * indicator is always turned off in finally.
		 */
		private void StartServer()
		{
			try
			{
				BGUtilities.setGlobalBusyOn(this);
				
				// a failed save is reported below, and the server is not started on unsaved settings
				String saveError = Consolidate();
				if (saveError != null)
					throw new Exception(saveError);

				/*
				 * Wait for the server to be ready.
				 */
				
				SH_TProxy shuttleServer = new SH_TProxy(Finder.getHost(), sStartTimeout);
				// The status is refreshed through the connection just opened with the start
				// timeout, so its statistics come from that connection.
				updateStatus(shuttleServer);
				shuttleServer.CancelConnection();
				
				
				/*
				 * Tell ServerLauncher to do its stuff.
				 */
				
				BGM_TClient serverLauncher = new BGM_TClient(Finder.getHost(), "ServerLauncher");
				serverLauncher.RPC("Reconfigure");
				serverLauncher.CancelConnection();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				String msg = e.getMessage();
				if (msg == null)
					msg = e.toString();
				
				Msg.error(this, "cfsshuttle.error.StartServer", msg);
			}
			finally
			{
				BGUtilities.setGlobalBusyOff(this);
			}
		}

		
		/**
		 * Shuts the server down over a fresh connection, then refreshes the status with a
		 * connection of its own.
		 */
		private void StopServer()
		{
			try
			{
				BGUtilities.setGlobalBusyOn(this);
				
				SH_TProxy server = new SH_TProxy(Finder.getHost());
				server.ShutDown();
				server.CancelConnection();
				
				updateStatus(null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				String msg = e.getMessage();
				if (msg == null)
					msg = e.toString();
				
				Msg.error(this, "cfsshuttle.error.StopServer", msg);
			}
			finally
			{
				BGUtilities.setGlobalBusyOff(this);
			}
		}
		

		/**
		 * While the server runs, the port, folder, check box and Start are disabled and only Stop
		 * is enabled; when it is stopped the reverse holds.
		 */
		private void synchronizeUI(boolean aServerRunning)
		{
			boolean serverOff = !aServerRunning;

			iPort.setEnabled(serverOff);
			iSpoolFolder.setEnabled(serverOff);
			iAlwaysRunning.setEnabled(serverOff);
			iStart.setEnabled(serverOff);
			iStop.setEnabled(!serverOff);
		}
	}

	
	/**
	 * Polls the status immediately, then every 15 seconds, until stopUpdating sets its flag.
	 */
	private class StatsRetriever extends Thread
	{
		/**
		 * volatile so that a flag set by BGFree on another thread is seen by the run loop.
		 */
		private volatile boolean iInterrupted = false;
		

		public void stopUpdating()
		{
			iInterrupted = true;
		}
		
		
		public void run()
		{
			while (!iInterrupted)
			{
				updateStatus(null);

				try
				{
					// An interrupted sleep is ignored, and the loop then checks the flag again.
					Thread.sleep(15000);
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}
}
