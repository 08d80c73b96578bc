/*
 * Provides a panel where the user picks a workflow ticket and then drops files on a drop zone or
 * chooses them with a Launch button, and submits those files as input to a new task for that
 * ticket. Both entry points lead to DoWhenFilesDropped. It drops folders, then decides whether the
 * files must be uploaded. If they lie inside the selected job or a job container they are used in
 * place; otherwise they are uploaded to the job URL or the configured spool folder. The resulting
 * URLs are turned into file infos through the file server proxy and handed to a favorites submit
 * action. init builds the panel that every other member reads.
 */
package com.dorviza.server.shuttle.pilot;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TFileUploader;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.tools.PL_TToolDialog;
import com.ralletor.bg.core.server.ui.tgf.TGFS_IDataInputProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TActions;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFavorites;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketFilterModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketSelectionModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;

public class SH_TLaunchPlugin extends PL_IPlugin
{

	/**
	 * Action command of the Launch action, compared in TAction.actionPerformed to tell its events
	 * apart.
	 */
	private static final String sAcShLaunch = "L";
	/**
	 * Config server key whose value is used as the upload destination when no job is selected.
	 */
	private static final String sShuttleSpoolFolder = "/Resources/Shuttle/Server/SpoolFolder";
	private static final String sTablePrefs = "TableCols";
	/**
	 * Key of the nested table that GetUserPreferences writes and SetUserPreferences reads; the
	 * next four keys name the Integer entries inside it.
	 */
	private static final String sWindowPrefs = "Window";
	private static final String sPosX = "X";
	private static final String sPosY = "Y";
	private static final String sHeight = "Height";
	private static final String sWidth = "Width";
	/**
	 * Static, so it is shared by every instance of the plugin; it holds the parent folder of the
	 * first file last chosen, so the next chooser opens there.
	 */
	private static File sPrevDir;
	
	private TLaunchPanel				iPanel;
	private JMenu[] 					iMenus;
	private Object[] 					iToolbarItems;
	private Hashtable<String,Action> 	iActions;
    /**
     * Built as a field initializer, so it already exists when init constructs TLaunchPanel, whose
     * button is bound to it.
     */
    private TAction						iAcShLaunch = new TAction(Loc.translate("sh.ac.launch"), null, sAcShLaunch);
    private PL_IFrameContext			iFrameContext;
	
    /**
     * Registers the localization database once per class load, before instance initializers such
     * as iAcShLaunch call Loc.translate.
     */
    static
    {
    	Loc.addDatabase("shuttleplugin");
    }
    
	/**
	 * The transfer handler must be attached here so drops on the panel reach DoWhenFilesDropped;
	 * the combo is filled last because RecallCombo needs the panel.
	 */
	public void init(PL_IFrameContext iFrameContext)
	{
		this.iFrameContext 	= iFrameContext;
		iPanel				= new TLaunchPanel();
		iPanel.setTransferHandler( new TTransferHandler() );
		RecallCombo();
	}
	
	/**
	 * Builds a ticket selection model, feeds it every known action, and installs the combo model
	 * generated from it; 200 is only the vector's initial capacity.
	 */
	private void RecallCombo()
	{
		TGFS_TTicketSelectionModel sm = new TGFS_TTicketSelectionModel(false, true, true, true);
		try
		{
			Vector vActions = new Vector(200);
			TGFS_TActions.FillWithAllActions(vActions);
			sm.AvailableActionsChanged(vActions);
		}
		// print the stack trace and continue with the model as it is
		catch(Throwable tt)
		{
			tt.printStackTrace();
		}
		// Runs even when filling failed, so the combo always receives a model, possibly one
		// without entries.
		iPanel.setCBModel(sm.GenerateComboBoxModel());
	}
	
	public void show()
	{
	}

	public void hide()
	{
	}

	public void destroy()
	{
		// The null check makes a second call do nothing; iFrameContext is not cleared.
		if ( iPanel != null )
		{
			BG_TFree.BGFree(iPanel);
			if ( iMenus != null )
				for ( int i=0; i< iMenus.length; ++i )
					iMenus[i].removeAll();
			iMenus = null;
			iToolbarItems = null;
			iActions = null;
			iAcShLaunch = null;
			iPanel = null;
		}
	}

	/**
	 * Stores window position and size only if in its own dialog (cookie).
	 * 
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#GetUserPreferences()
	 */
	public Object GetUserPreferences()
	{
		// Always returns a table; it stays empty unless the panel sits in its own PL_TToolDialog.
		Hashtable prefs = new Hashtable(3);
        final Window w = SwingUtilities.windowForComponent(iPanel);
        if (w instanceof PL_TToolDialog)
        {
	        Hashtable htRect = new Hashtable(5);
	        prefs.put(sWindowPrefs, htRect);

			Point point = w.getLocation();
			Dimension dim = w.getSize();
			htRect.put(sPosX, new Integer(point.x));
			htRect.put(sPosY, new Integer(point.y));
			htRect.put(sWidth, new Integer(dim.width));
			htRect.put(sHeight, new Integer(dim.height));
	    }
        return prefs;
	}

	/**
	 * Set the window rect in case its own dialog was previously saved.
	 * 
	 * @see com.ralletor.bg.core.server.ui.pilot2.PL_IPlugin#SetUserPreferences(java.lang.Object)
	 */
	public void SetUserPreferences(Object prefs)
	{
		// Expects the layout written by GetUserPreferences: a Hashtable under sWindowPrefs holding
		// four Integers; without that key, pt and dim stay null and nothing is moved or resized.
		Point pt = null;
		Dimension dim = null;
		if (prefs instanceof Hashtable)
		{
			Hashtable ht = (Hashtable)prefs;
			if (ht.containsKey(sWindowPrefs))
			{
				Hashtable htWin = (Hashtable)ht.get(sWindowPrefs);
				pt = new Point( ((Integer)htWin.get(sPosX)).intValue(), ((Integer)htWin.get(sPosY)).intValue() );
				dim = new Dimension( ((Integer)htWin.get(sWidth)).intValue(), ((Integer)htWin.get(sHeight)).intValue() );
			}
		}
		final Window w = SwingUtilities.windowForComponent(iPanel);
		// Saved geometry is ignored when the panel is hosted anywhere but its own tool dialog.
		if (!(w instanceof PL_TToolDialog))
		{
			return;
		}
		if (pt != null)
		{
			w.setLocation( pt );
		}
		if (dim != null)
		{
			w.setSize( dim );
		}
	}

	public JPanel getPanel()
	{
		return iPanel;
	}
	
	public boolean usePanelBorder()
	{
	    return false;
	}

	/**
	 * Returns whether the plugin uses a native toolbar or not - being true.
	 */
	public boolean useNativeToolbar()
	{
	    return true;
	}
    
    public JMenu[] getToolMenus()
    {
    	// Created once and cached, so repeated calls return the same single-menu array; no items
    	// are added here, and destroy empties it.
    	if ( iMenus == null )
    	{
            JMenu mnuTOP   = new JMenu(Loc.translate("sh.m.FILE"));
        	iMenus = new JMenu[1];
            iMenus[0] = mnuTOP;
    	}
    	return iMenus;
    }
    
    public Object[] getToolbarItems()
    {
    	if ( iToolbarItems == null )
    	{
    		// no toolbars for this tool
    	}
    	// Nothing in this class assigns the field, so this returns null.
    	return iToolbarItems;
    }
    
    public Action GetActionForMenuItem(String sActionIdentifier)
    {
    	// The table is created lazily and nothing here puts entries into it, so every identifier
    	// yields null.
    	if ( iActions == null )
    		iActions = new Hashtable<String,Action>(5);
    	return iActions.get(sActionIdentifier);
    }
    
	//-------------------------------------------------------------------------
	//
	//  TLaunchPanel 
	//
	//-------------------------------------------------------------------------
	private class TLaunchPanel extends JPanel
	{
    	/**
    	 * Lists the workflow tickets; getSelectedTicket reads the choice through the model's
    	 * TCBModel type.
    	 */
    	private JComboBox iWF = new JComboBox();

    	TLaunchPanel()
    	{
    		// The label and combo go north, the dark drop zone goes in the center, and the Launch
    		// button goes south.
    		super(new BorderLayout());
    		iWF.setRenderer(new CR1());
    		
            JButton btnTest = new JButton(iAcShLaunch);
            
            JLabel lbl = new JLabel(Loc.translate("sh.cap.wf"));

            JLabel lblIcon = new JLabel(new BG_TImageIcon("dropzone"));

            JLabel lblLabel = new JLabel(Loc.translate("sh.cap.drop"));
            Font f = lblLabel.getFont();
            lblLabel.setFont(f.deriveFont(Font.BOLD, f.getSize2D() + 2f));
            lblLabel.setForeground(Color.WHITE);

            JPanel p1 = new JPanel(new GridBagLayout());
            GridBagConstraints c1 = new GridBagConstraints();
            c1.insets.top 	+= 10;
            c1.insets.bottom+= 10;
            c1.insets.left	+= 10;
            c1.gridx = 0;
            p1.add(lbl, c1);
            // Only the combo gets fill and weight, so it absorbs the extra width while the label
            // keeps its natural size.
            c1.fill = GridBagConstraints.HORIZONTAL;
            c1.insets.right += 10;
            c1.weightx = 1;
            c1.gridx = 1;
            p1.add(iWF, c1);

            JPanel p2 = new JPanel(new GridBagLayout());
            GridBagConstraints c2 = new GridBagConstraints();
            c2.insets.top 	+= 10;
            c2.insets.bottom+= 10;
            p2.add(btnTest, c2);

            JPanel p3 = new JPanel(new GridBagLayout());
            GridBagConstraints c3 = new GridBagConstraints();
            // The dark background, together with the white bold caption, marks the drop area.
            p3.setBackground(Color.darkGray.darker());
            c3.insets.bottom+= 10;
            // The caption sits in row 1 under the icon in row 0; only the icon gets weights, so it
            // takes the remaining space.
            c3.gridy = 1;
            p3.add(lblLabel, c3);
            c3.fill = GridBagConstraints.BOTH;
            c3.weightx = 1f;
            c3.weighty = 1f;
            c3.gridy = 0;
            p3.add(lblIcon, c3);
            
            add(BorderLayout.NORTH, p1);
            add(BorderLayout.CENTER, p3);
            add(BorderLayout.SOUTH, p2);
    	}
    	
    	/**
    	 * @param m must be a {@link TGFS_TTicketSelectionModel.TCBModel}
    	 */
    	void setCBModel(ComboBoxModel m) { iWF.setModel(m); }
    	
    	/** 
    	 * Returns the input ticket or <code>null</code>
    	 */
    	String getSelectedTicket() { return ((TGFS_TTicketSelectionModel.TCBModel)iWF.getModel()).getSelectedTicket(); }

    	//-------------------------------------------------------------------------
    	// Inner class CR1
    	// used to render the combo 
    	//-------------------------------------------------------------------------
    	private class CR1 extends JLabel implements ListCellRenderer
    	{
    		/**
    		 * A JLabel is not opaque by default, so without setOpaque(true) the selection
    		 * background would not be painted.
    		 */
    		CR1() { setOpaque(true); setBorder(new EmptyBorder(1, 2, 1, 1)); }
    		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    		{
    		    if (isSelected) 
    		    {
    		    	setBackground(list.getSelectionBackground());
    		    	setForeground(list.getSelectionForeground());
    		    }
    		    else 
    		    {
    		    	setBackground(list.getBackground());
    		    	setForeground(list.getForeground());
    		    }
    		    setFont(list.getFont());
    		    // The shown text comes from getTicketName rather than the value's toString.
    		    setText(TGFS_TTicketSelectionModel.TCBModel.getTicketName(value));
    		    return this;
    		}
    	}
	}

	//-------------------------------------------------------------------------
	//
	//  TDataInputProvider implements TGFS_IDataInputProvider
	//
	//-------------------------------------------------------------------------
	private class TDataInputProvider implements TGFS_IDataInputProvider 
	{
		/**
		 * Set just before the provider is handed to TGFS_TFavorites, and returned unchanged to it.
		 */
		private BG_TFileInfo[] iData;
		
		TDataInputProvider() {}
		
		void setData(BG_TFileInfo[] data) { iData = data; }
		
		/**
		 * @return never <code>null</code>, 1 element at least.
		 */
		public BG_TFileInfo[] getData() { return iData; }
		
	}

	//-------------------------------------------------------------------------
	//
	//  TTransferHandler
	//
	//-------------------------------------------------------------------------
	private class TTransferHandler extends TransferHandler
	{
		/**
		 * Only accept file list - continue drag operation otherwise
		 */
		public boolean canImport(TransferSupport support)
		{
			// Any transfer that does not offer a Java file list is refused.
			return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
		}
		
		/**
		 * Return to avoid continuing the Drag'nDrop operation
		 */
		public boolean importData(TransferSupport support)
		{
			if (!canImport(support))
			{
				return false;
			}
			File[] files = null;
			Transferable t = support.getTransferable();
			try 
			{
				// The list is copied into an array because DoWhenFilesDropped takes File[].
				List l = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
				files = new File[l.size()];
				int i = 0;
				for (Iterator it = l.iterator(); it.hasNext();)
				{
					files[i++] = (File) it.next();
				}
				DoWhenFilesDropped(files);
			}
			catch (UnsupportedFlavorException e)
			{
				// Cannot happen because of canImport call
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			// Returns true even when reading the transfer failed with an IOException.
			return true;
		}
	}

	//-------------------------------------------------------------------------
    //
    //  Inner class TAction
    //
	//-------------------------------------------------------------------------
    private class TAction extends AbstractAction
    {
		TAction(String sCaption, Icon oIcon, String sActionCommand)
		{
			super(sCaption);
			if ( oIcon != null )
				putValue(Action.SMALL_ICON, oIcon);
			putValue(Action.ACTION_COMMAND_KEY, sActionCommand);
		}
		
		public void actionPerformed(ActionEvent ev)
		{
			final String sActionCommand = ev.getActionCommand();
			// The Launch command is the only one handled; any other command does nothing.
			if ( sAcShLaunch.equals(sActionCommand)) // on Launch button
			{
				// The source component's window becomes the chooser's parent, so the dialog is
				// modal to the right window.
				final Window w = SwingUtilities.windowForComponent((Component) ev.getSource());
	            JFileChooser choose = new JFileChooser();
	            choose.setApproveButtonText(Loc.translate("sh.btn.choose"));
	            choose.setFileSelectionMode(JFileChooser.FILES_ONLY);
	            choose.setMultiSelectionEnabled(true);
	            choose.setDialogTitle(Loc.translate("sh.dlg.sel"));
				if ( sPrevDir != null )
					choose.setCurrentDirectory(sPrevDir);
				int iAns = choose.showOpenDialog(w);
				File[] files = null;
				if ( iAns == JFileChooser.APPROVE_OPTION )
				{
			        // With multi-selection enabled, getSelectedFiles returns every chosen file.
			        files = choose.getSelectedFiles();
			        if ( files != null && files.length > 0 )
			        	sPrevDir = files[0].getParentFile();
				}
		        // A cancelled dialog leaves files null, so nothing is launched.
		        if ( files != null )
		        	DoWhenFilesDropped(files);
			}
		}
		
    }
    
    /**
     * Called either when files are dropped on the target or when files 
     * are selected from the file browser and Launch is pressed.
     */
	private void DoWhenFilesDropped(File[] files)
	{
		// Steps, in order: require a ticket, drop folders, decide whether to upload, get URLs,
		// convert them to file infos, then submit. For example, dropping two files and one folder
		// gives two files, warns nothing, and continues with both.
		if (files != null && files.length > 0)
		{
			final Window w = SwingUtilities.windowForComponent(iPanel);
			String sTicketName = iPanel.getSelectedTicket();
			// The ticket is checked first, so no upload happens without a workflow to run.
			if ( sTicketName == null || sTicketName.length() <= 0 )
			{
				Msg.warning(w, "sh.warn.choosewf", null);
				return;
			}
			
			//
			// Remove folders
			//
			final String sFolder = "Ignoring folder ";
			ArrayList alNoFolders = new ArrayList(files.length+1);
			for (int n=0; n<files.length; n++)
			{
				if ( !files[n].isDirectory() )
				{
					alNoFolders.add(files[n]);
				}
				else
				{
					System.out.println(sFolder+files[n]);
				}
			}
			// When only folders were dropped, the user is warned and nothing else happens.
			if ( alNoFolders.size() <= 0 )
			{
				Msg.warning(w, "sh.warn.dropfoldnotsupp", null);
				return;
			}
			
			//
			// Check if there is a selected job cookie
			//
			PL_TJobElement jobel = (PL_TJobElement)iFrameContext.GetJob();
			J_TJobWrapper jobw = (jobel != null) ? jobel.GetWrapper() : null;
			BG_TURL jobURL = (jobw != null) ? jobw.getUrl() : null;
			boolean uploadRequired = true;

			// Only the parent folder of the first remaining file is tested, and that result
			// decides for all of them.
			File fAny = (File) alNoFolders.get(0);
			fAny = fAny.getParentFile();
			if (jobURL != null)
			{
				try
				{
					// With a job selected, upload is skipped only if the folder is inside that
					// same job, matched by JID; any error keeps the upload.
					if (InsideSelectedJob(fAny, jobw.getJID()))
					{
						uploadRequired = false;
					}
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				BG_TURL any = null;
				try
				{
					//
					// If file is inside the job container upload is not required
					//
					any = File2URL(fAny);
					// If getCWProxy returns null, the resulting exception is caught below and
					// uploadRequired stays true.
					if (getCWProxy().InJobContainer(any))
					{
						uploadRequired = false;
					}
				}
				catch (Throwable e)
				{
					// Ignore and continue with uploadRequired == true;
					// many things could go wrong and we recover safely
					e.printStackTrace();
				}
			}
			
			// The upload destination is the selected job's URL, or else the spool folder from the
			// config server.
			if (uploadRequired && jobURL == null)
			{
				jobURL = GetShuttleServerSpoolFolder();   
			}
			if (uploadRequired && jobURL == null)
			{
				Msg.warning(w, "sh.warn.nouplfolder", null);
				return;
			}

			//
			// Upload if needed or return the URLs of the files
			//
			ArrayList alUploaded = new ArrayList(alNoFolders.size() + 1);
			// Files used in place are referenced through their canonical-path URLs; a file whose
			// conversion throws is skipped, and the others go on.
			if (!uploadRequired)
			{
				Iterator it = alNoFolders.iterator();
				while (it.hasNext())
				{
					File f = (File) it.next();
					try
					{
						BG_TURL url = File2URL(f);
						alUploaded.add(url);
					}
					catch (Throwable tt)
					{
						tt.printStackTrace();
					}
				}
			}
			else
			{
				BG_TFileUploader up = new BG_TFileUploader(w, iFrameContext.GetProxyProvider().GetHost());
				up.SetDestination(jobURL);
				up.SetCloseWhenDone(500L); // window closes after half sec 
				File[] upFiles = null;
				// The original array is reused when no folder was removed; otherwise a smaller
				// array is built, for example two entries out of three.
				if ( alNoFolders.size() == files.length )
				{
					upFiles = files;
				}
				else
				{
					upFiles = new File[alNoFolders.size()];
					alNoFolders.toArray(upFiles);
				}
				// The files returned by Upload each get a URL built from the destination URL and
				// the file's name; a null or empty result leaves alUploaded empty, and nothing is
				// submitted.
				upFiles = up.Upload(upFiles);
				if ( upFiles != null && upFiles.length > 0 )
				{
					for ( int n=0; n<upFiles.length; ++n )
					{
						try
						{
							BG_TURL u = new BG_TURL(jobURL, upFiles[n].getName()); 
							alUploaded.add(u);
						}
						catch (Throwable tt)
						{
							tt.printStackTrace();
						}
					}
				}
			}

			//
			// Show workflow for input
			//
			ArrayList alFileInfo = URLArr2FileInfoArr(alUploaded);
			if (alFileInfo != null && alFileInfo.size() > 0)
			{
				BG_TFileInfo[] infos = new BG_TFileInfo[alFileInfo.size()];
				alFileInfo.toArray(infos);
				TDataInputProvider dp = new TDataInputProvider();
				TGFS_TFavorites favs = new TGFS_TFavorites( 
						TGFS_TTicketFilterModel.GetInstance(), true,
						iFrameContext.GetProxyProvider());
				// The five slots stay null without a job; with one, they hold its name, URL,
				// reference type, JID and wrapper, in the order BG_TJFRef receives them.
				final Object[] oTextContext = 
				{ 
					null, null, null, null, null,
				};
				if (jobw != null)
				{
					oTextContext[0] = jobw.getName(); 
					oTextContext[1] = jobw.getUrl(); 
					oTextContext[2] = BG_TJFRef.sTypeJF;
					oTextContext[3] = jobw.getJID(); 
					oTextContext[4] = jobw; 
				}
				BG_TJFRef refContext = new BG_TJFRef(oTextContext);
				dp.setData(infos);
				favs.setDataInputProvider(dp);
				favs.SetParentJComponent(iPanel);
				favs.SetUser(UserInfo.Who().toString2());
				favs.SetJobEnabled(BG_TPerm.FlexInfo("fljobenabled"));
				favs.SetJobContext(refContext);
				// The submit action for "ticket:" plus the selected name is created and run at
				// once with a null event.
				Action a = favs.CreateNewTaskAction(TGFS_TFavorites.Operation.Submit, "ticket:"+sTicketName);
				a.actionPerformed(null);
			}
			
		}
	}
	
	/**
	 * Returns null when the config lookup throws or has no value; the caller then warns that no
	 * upload folder exists.
	 */
	private BG_TURL GetShuttleServerSpoolFolder()
	{
		BG_TURL url = null;
		try
		{
			url = (BG_TURL)iFrameContext.GetProxyProvider().GetConfigServerProxy().Get(sShuttleSpoolFolder);
		}
		catch (Throwable tt)
		{
			tt.printStackTrace();
		}
		return url;
	}
	
	/**
	 * @return <code>null</code> if the given list is <code>null</code> or empty,
	 * otherwise a list that can be empty
	 */
	private ArrayList<BG_TFileInfo> URLArr2FileInfoArr(ArrayList<BG_TURL> alUploaded)
	{
		// Stays null for a null or empty input, which tells the caller nothing was uploaded; a URL
		// whose query fails or yields no info is skipped.
		ArrayList alFI = null;
		if (alUploaded != null && alUploaded.size() > 0)
		{
			alFI = new ArrayList(alUploaded.size() + 1);
			for (Iterator it = alUploaded.iterator(); it.hasNext();)
			{
				BG_TURL url = (BG_TURL) it.next();
				try
				{
					BG_TFileInfo fi = URL2FileInfo(url);
					if ( fi != null )
						alFI.add(fi);
				}
				catch (Throwable tt)
				{
					tt.printStackTrace();
				}
			}
		}
		return alFI;
	}
	
	private BG_TFileInfo URL2FileInfo(BG_TURL url) throws Exception
	{
		BG_TFileInfo fi = null;
		// Asks the file server only for the "Info" entry, using the BG_TAnyNull marker as the
		// placeholder value.
		Hashtable htFileInfo = new Hashtable(2);
		htFileInfo.put("Info", BG_TAnyNull.sInstance);
		Object o = iFrameContext.GetProxyProvider().GetFileServerProxy().Query(url, htFileInfo).get("Info");
		if (o instanceof BG_TFileInfo)
			fi = (BG_TFileInfo)o;
		return fi;
	}

	/**
	 * @return <code>true</code> if the file is inside a job container and the selected job;
	 * <code>false</code> otherwise.
	 */
	private boolean InsideSelectedJob(File fAny, String sSelectedJobID) throws Exception
	{
		BG_TURL any = null;
		any = File2URL(fAny);
	
		// The returned vector holds a Boolean at index 0 telling whether the URL is inside a job,
		// and the job id at index 2.
		Vector v = iFrameContext.GetProxyProvider().GetJobProxy().InsideJob(any, true);
		final Object oTrue = v.elementAt(0);
		if (Boolean.TRUE.equals(oTrue))
		{
			final Object sJID = v.elementAt(2);
			if (sSelectedJobID.equals(sJID))
			{
				return true;
			}
		}
		return false;
	}
	
	private CW_TProxy getCWProxy()
	{
		// The proxy is cached in the provider's resources under "CW_TProxy", so later calls reuse
		// one instance; if creation fails, null is returned.
		CW_TProxy proxyCW = null;
		PL_TProxyProvider provider = iFrameContext.GetProxyProvider();
		proxyCW = (CW_TProxy)provider.GetResource("CW_TProxy");
		if (proxyCW == null)
		{
			try
			{
				proxyCW = new CW_TProxy(provider.GetHost());
				provider.RegisterResource("CW_TProxy", proxyCW);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		return proxyCW;
	}
	
	private static BG_TURL File2URL(File file) throws Exception
	{
		// getCanonicalPath resolves relative parts so the server sees one absolute form of the
		// path; it can throw IOException, which callers catch.
		return BG_TURL.LocalToBG_TURL(file.getCanonicalPath());
	}
}
