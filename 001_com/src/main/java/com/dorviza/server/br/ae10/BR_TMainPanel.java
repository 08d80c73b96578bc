/*
 * Builds the backup panel: a folder field with a Browse button, a databases checkbox, a Backup NOW
 * button, a scrolling log list fed from the log pipe, and buttons to open the result folder and to
 * exit. A backup runs on one worker thread (TAction2). The worker checks the folder and, when
 * databases are included, checks that the local daemon cannot be reached; it then runs the server
 * kernel and writes the kernel's report into the log list. Recall enables Backup NOW only for an
 * existing folder while no backup result is stored, so after a backup returns a result no further
 * backup can start. Exit waits for a running worker before ending the process.
 */
package com.dorviza.server.br.ae10;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TSupport;
import com.dorviza.server.br.BR_TBackupLog;
import com.dorviza.server.br.BR_TServer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class BR_TMainPanel extends JPanel
{

/**
 * These are the action command keys that actionPerformed dispatches on.
 */
private static final String sAcBrowse = "B";
private static final String sAcBUNow = "D";
private static final String sAcVwBU = "V";
private static final String sAcExit = "E";

private File iDataRoot;
private String iLHost;
private JTextField iBackupFolder;
private JCheckBox iIncludeDatabases;
private BR_TTailListModel iListModel;

private TAction iAcBrowse;
private TAction iAcBUNow;
private TAction iAcVwBU;
private TAction iAcExit;

/**
 * Holds the worker thread of the running backup, or null when idle; InitiateBackup sets it and the
 * worker clears it in its finally block.
 */
private Thread iAcThread;

/**
 * Holds the kernel's backup result, which stays null until a backup returns one; a non-null value
 * disables Backup NOW and enables Open Backup Folder.
 */
private Hashtable iBackupMade;

BR_TMainPanel( File aDataRoot, String aLHost, String aBackupFolder, PipedOutputStream aPipedOutputStream ) {

	super( new GridBagLayout() );
	
	this.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );

	iDataRoot = aDataRoot;
	iLHost = aLHost;
	
	// The model keeps the last 16384 log lines; Activate starts the daemon thread that connects to
	// the pipe and reads it.
	iListModel = new BR_TTailListModel( 16384, aPipedOutputStream );
	iListModel.Activate();
	
	iAcBrowse = new TAction( "Browse ...", null, sAcBrowse );
	iAcExit = new TAction( "Exit", null, sAcExit );
	
	iAcBUNow = new TAction( "Backup NOW", null, sAcBUNow );
	
	iAcVwBU = new TAction( "Open Backup Folder", null, sAcVwBU );
	iAcVwBU.setEnabled( false );
	
	JLabel l1 = new JLabel( "Backup Folder:" );
	
	JButton b1 = new JButton( iAcBrowse );
	JButton b2 = new JButton( iAcExit );
	JButton b3 = new JButton( iAcBUNow );
	JButton b4 = new JButton( iAcVwBU );

	iBackupFolder = new JTextField( 60 );
	
	iIncludeDatabases = new JCheckBox( "Include AE-Databases" );

	// Passing false sets no prototype cell value, so the cells are sized from the actual lines.
	BR_TTailList ltl = new BR_TTailList( iListModel, false );
	
	JScrollPane lScrollPane = new JScrollPane();
	lScrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
	lScrollPane.getViewport().setView( ltl );
	
	JPanel p = new JPanel( new BorderLayout() );
	p.add( "Center", lScrollPane );

	GridBagConstraints c = new GridBagConstraints();
	
	// Every cell gets a 5-pixel inset on each side.
	c.insets.left += 5;
	c.insets.right += 5;
	c.insets.bottom += 5;
	c.insets.top += 5;

	// The layout puts the label, field and Browse in row 0, the checkbox in row 1, Backup NOW and
	// the log pane in row 2, and Open Backup Folder and Exit in row 3. The constraints object is
	// reused, so each add keeps the earlier settings unless they are reset.
	c.gridy = 0; c.anchor = GridBagConstraints.WEST;

	c.gridx = 0;
	this.add( l1, c );
	
	c.anchor = GridBagConstraints.EAST;
	c.gridx = 2;
	this.add( b1, c );
	
	c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1.0d;
	c.gridx = 1;
	this.add( iBackupFolder, c );
	
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0.0d;
	
	c.anchor = GridBagConstraints.WEST;
	c.gridy = 1;
	
	c.gridx = 1;
	this.add( iIncludeDatabases, c );
	
	c.gridy = 3;
	
	c.anchor = GridBagConstraints.WEST;
	c.gridx = 1;
	this.add( b4, c );
	
	c.anchor = GridBagConstraints.EAST;
	c.gridx = 2;
	this.add( b2, c );
	
	c.gridy = 2; c.anchor = GridBagConstraints.NORTHWEST;
	c.gridx = 0;
	this.add( b3, c );

	// The log pane spans columns 1 and 2 and takes all extra vertical space.
	c.gridwidth = 2;
	c.weighty = 1.0d;
	c.fill = GridBagConstraints.BOTH;
	c.gridx = 1;
	this.add( p, c );
	
	iBackupFolder.setText( aBackupFolder );
	// The listener is added after the initial text is set, so Recall is called explicitly below
	// for the starting state.
	iBackupFolder.getDocument().addDocumentListener( new DL1() );
	
	Recall();
	
}

WindowListener getWL()
	{ return new WL1(); }

void setBackupMade( Hashtable aBackupMade )
	{ iBackupMade = aBackupMade; }

/**
 * Enables Backup NOW only when the text names an existing path and no result is stored; an empty
 * field or an exception from File leaves it disabled.
 */
private void Recall()
{
	boolean lAc = false;
	
	String s = iBackupFolder.getText();
	if( s.length() > 0 )
		{
		File f = null;
		try	{
			f = new File( s );
			lAc = f.exists();
			}
		catch( Throwable aThrowable ) {};	// => lAc remains false
		}

	if( iBackupMade != null ) lAc = false;
	
	iAcBUNow.setEnabled( lAc );
	
}

/**
 * Re-checks the button state on every edit of the folder field.
 */
private class DL1 implements DocumentListener
{
public void changedUpdate( DocumentEvent e ) { Recall(); }
public void insertUpdate( DocumentEvent e ) { Recall(); }
public void removeUpdate( DocumentEvent e ) { Recall(); }
}

private class TAction extends AbstractAction
{
TAction( String aText, Icon aSmallIcon, String aActionCommandKey )
	{ super( aText );
	if( aSmallIcon != null ) putValue( Action.SMALL_ICON, aSmallIcon );
	putValue( Action.ACTION_COMMAND_KEY, aActionCommandKey ); }
public void actionPerformed( ActionEvent e )
	{
	String pCommand = e.getActionCommand();
	Component c = (Component) e.getSource();
	Window w = SwingUtilities.windowForComponent( c );
	if( sAcBrowse.equals( pCommand ) )
		{
		JFileChooser fc = new JFileChooser();
		fc.setApproveButtonText( "OK" );
		fc.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
		fc.setMultiSelectionEnabled( false );
		fc.setDialogTitle( "Choose Backup Folder" );
		if( fc.showOpenDialog( w ) == JFileChooser.APPROVE_OPTION )
			iBackupFolder.setText( fc.getSelectedFile().toString() );
		Recall();
		}
	else
	if( sAcBUNow.equals( pCommand ) )
		{ if( BR_TMainPanel.this.iBackupMade == null ) InitiateBackup(); }
	else
	if( sAcVwBU.equals( pCommand ) )
		{
		try	{
			// Builds a log from the stored result and opens its folder through the shell; any
			// failure is only printed.
			BR_TBackupLog bl = new BR_TBackupLog( BR_TMainPanel.this.iBackupMade );
			String f = bl.getFolder();
			BR_TMainPanel.OpenURL( f );
			}
		catch( Throwable aThrowable )
			{ aThrowable.printStackTrace(); }
		}
	else
	if( sAcExit.equals( pCommand ) )
		{ ExitWhenFinished(); }
	}
}

/**
 * Being synchronized together with the null check means repeated clicks start only one worker.
 * Browse, Exit and Backup NOW stay disabled until the worker's finally block turns them back on.
 */
private synchronized void InitiateBackup()
{
	if( iAcThread == null )
		{
		iAcBrowse.setEnabled( false );
		iAcExit.setEnabled( false );
		iAcBUNow.setEnabled( false );
		iAcThread = new Thread( new TAction2(), "ExecuteBackup" );
		iAcThread.start();
		}
}

/**
 * Joins the worker so a running backup completes before the process ends, and ignores a failed
 * join. This path is reached both from the Exit button and from closing the window.
 */
private synchronized void ExitWhenFinished()
{
	Thread t = null;
	synchronized( this )
		{ t = iAcThread; }
	if( t != null )
		try{ t.join(); }catch( Throwable aThrowable ){};
	System.exit( 0 );
}

private class WL1 extends WindowAdapter
{
public void windowClosing( WindowEvent e )
	{ ExitWhenFinished(); }
}

/**
 * Makes one attempt to connect to the daemon port on the host; connecting counts as running and
 * any failure as not running, and the connection is cancelled in every case.
 */
private static boolean isBGMDRunning( String aLHost )
{
	boolean lIsRunning = false;
	BGM_TClient ps = new BGM_TClient();
	ps.SetConnectAttempts( 1 );
	ps.SetConnectInterval( 2000 );
	ps.SetHostPort( aLHost, BGM_TSupport.DAEMON_PORT );
	try	{
		ps.Reconnect();
		lIsRunning = true;
		}
	catch( Throwable aThrowable )
		{}	// lIsRunning remains false in this path
	finally
		{ if( ps != null ) ps.CancelConnection(); }
	return lIsRunning;
}

private class TAction2 implements Runnable
{
public void run()
	{
	Window w = null;
	try	{
		// The window is found through the folder field and is used for the dialogs and the wait
		// cursor.
		w = SwingUtilities.windowForComponent( iBackupFolder );
		File lBackupFolder = new File( iBackupFolder.getText() );
		if( ! lBackupFolder.exists() )
			{
			JOptionPane.showMessageDialog( w,
				"Problem making the AE10.1 Backup: the Backup Folder does not exist.",
				"", JOptionPane.ERROR_MESSAGE );
			return;
			}
		// Including databases means making a restore point, which needs the daemon to be stopped.
		boolean lMakeRestorePoint = iIncludeDatabases.isSelected();
		if( lMakeRestorePoint && isBGMDRunning( iLHost ) )
			{
			JOptionPane.showMessageDialog( w,
				"Problem making the AE10.1 Backup: the AE10 is still running on " + iLHost,
				"", JOptionPane.ERROR_MESSAGE );
			return;
			}
		else	{
			if( w != null )
				w.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
			// The list is cleared so it shows only this run's log lines.
			iListModel.Clear();
			Hashtable pBackupMade = DoBackup
				(iDataRoot, iLHost, lBackupFolder, lMakeRestorePoint);
			BR_TMainPanel.this.setBackupMade( pBackupMade );
			if( pBackupMade != null )
				{
				// New lines from here on no longer get the " ..." marker.
				iListModel.setBusyIndication( false );
				// The report goes through the same pipe, so it reaches the list through the reader
				// thread just as log lines do; five blank lines come before it.
				OutputStream os = iListModel.getOutputStream();
				PrintWriter pw = new PrintWriter( os, true );
				for( int i=0; i<5; i++ )
					pw.println();
				BR_TBackupLog bl = new BR_TBackupLog( pBackupMade );
				bl.WriteReport( pw, null );
				}
			}
		}
	catch( Throwable aThrowable )
		{ aThrowable.printStackTrace(); }
	finally
		{
		// This block runs on every exit, including the early returns. It re-enables Exit and
		// Browse, lets Recall set Backup NOW, enables Open Backup Folder only when a result
		// exists, and clears iAcThread so that another backup or an exit can proceed.
		iAcExit.setEnabled( true );
		iAcBrowse.setEnabled( true );
		Recall();
		if( iBackupMade != null ) iAcVwBU.setEnabled( true );
		if( w != null ) w.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
		iAcThread = null;
		}
	}
}

/**
 * Creates and initialises a kernel for the data root, points it at the backup folder with this
 * host as master, and then makes either a restore point or a backup with resources. Stop runs even
 * when the backup throws, and the exception then passes up to the worker.
 */
private static Hashtable DoBackup
	( File aDataRoot, String aLHost, File aBackupFolder, boolean aMakeRestorePoint )
	throws Exception
{
	BR_TServer kernel = new BR_TServer();
	kernel.setDATAROOT( aDataRoot );
	kernel.init();
		
	kernel.setBaseFolder( aBackupFolder );
	kernel.setMaster( aLHost );
		
	Hashtable backupMade = null;
	try	{
		if( aMakeRestorePoint )
			 backupMade = kernel.MakeRestorePoint();
		else backupMade = kernel.MakeBackupWithResources();
		}
	finally
		{ kernel.Stop(); }
	
	return backupMade;
}

// Opens the given location through the Windows shell ("start").
private static boolean OpenURL( String aURL ) throws IOException
{
	// Builds the command cmd.exe /c start "" <location>; the empty quoted argument fills start's
	// window-title slot, so the location is taken as what to open.
	String cmd[] = new String[5];
	cmd[0] = "cmd.exe";
	cmd[1] = "/c";
	cmd[2] = "start";
	cmd[3] = "\"\"";
	if( false ) cmd[cmd.length - 1] = "\"" + aURL + "\"";
	else cmd[cmd.length - 1] = aURL;
	
	// The command runs with an empty environment, and the process is not waited for, so the method
	// returns true once the process has started.
	Runtime.getRuntime().exec( cmd, new String[0] );
	
	return true;
}

}
