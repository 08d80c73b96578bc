/*
 * Runs the backup tool as a standalone program: it reads properties from the arguments, sets up
 * log4j, and adds an appender that writes the backup logger's output into a pipe whose reading end
 * feeds the main panel's log list. The data root comes from the environment variable named in
 * sDFE61. If that folder exists, the main panel is shown in a modal dialog titled with the short
 * local host name; otherwise an error message box is shown. In both cases the process ends with
 * System.exit once the dialog or the message box returns.
 */
package com.dorviza.server.br.ae10;

import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

public class BR_TBUAE10
{
public static void main( String[] aArgs ) {

	PropertyCatcher.CatchProperties( aArgs );
	try {
		// Failure to set the system look and feel is ignored, and Swing keeps its default.
		UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		}
	catch( Throwable t ) {}; // on our own
	
	PipedOutputStream pipedOutputStream = null;
	// Only install the default configuration if nothing else is set.
	if( System.getProperty( "log4j.configuration" ) == null )
		{
		try	{
			Properties p = new Properties();
			// The bundled configuration is loaded from the classpath; a missing resource or a load
			// failure falls back to BasicConfigurator's console setup.
			p.load( BR_TBUAE10.class.getResourceAsStream( "/dat/log4j/log4j_br.properties" ) );
			PropertyConfigurator.configure( p );
			}
		catch( Throwable aThrowable )
			{ BasicConfigurator.configure(); }
		}
	try {
		Logger lLogger = Logger.getLogger( "com.dorviza.server.br" );
		Appender lAppender = null;
		Enumeration e = lLogger.getAllAppenders();
		if( !e.hasMoreElements() )
			e = Logger.getRootLogger().getAllAppenders();
		if( e.hasMoreElements() )
			lAppender = (Appender) e.nextElement();
		// The list model reads the other end of this pipe, so log lines from com.dorviza.server.br
		// appear in the panel using the first appender's layout (the named logger's, else root's,
		// else a simple layout).
		pipedOutputStream = new PipedOutputStream();
		// The pipe has no reading end yet; it gets one only when the panel's list model starts its
		// reader thread and wraps the pipe in a PipedInputStream.
		lLogger.addAppender( new WriterAppender
			( lAppender != null ? lAppender.getLayout() : new SimpleLayout(), pipedOutputStream ) );
		}
	catch( Throwable aThrowable )
		{ aThrowable.printStackTrace(); }
		
	// This is the short lowercase host name, or null if the lookup failed, in which case the title
	// and the default folder contain "null".
	String pLHost = getLocalHostName();
	String pTitle = "Backup Automation Engine 10 (" + pLHost + ")";
	File tvDataRoot = null;
	String sDFE61 = "BG_DATA_FASTSERVER_V100";
	String s0 = System.getenv( sDFE61 );
	// The assignment inside the condition leaves tvDataRoot null only when the variable is unset,
	// so the else branch can tell "not defined" apart from "defined but folder missing".
	if( s0 != null && (tvDataRoot = new File( s0 )).exists() )
		{
		// The default backup folder is a share on this host, e.g. host "srv01" gives
		// \\srv01\AutomationEngineTmpFolder.
		String pDefaultBUFolder = "\\\\" + pLHost + "\\" + "AutomationEngineTmpFolder";
		BR_TMainPanel pMainPanel = new BR_TMainPanel
			( tvDataRoot, pLHost, pDefaultBUFolder, pipedOutputStream );
		JDialog tDialog = new JDialog();
		tDialog.getContentPane().add( "Center", pMainPanel );
		tDialog.pack();
		// Because the dialog is modal, show() blocks until it closes; closing the window goes
		// through the panel's listener, which exits the process.
		tDialog.setModal( true );
		tDialog.setTitle( pTitle );
		tDialog.addWindowListener( pMainPanel.getWL() );
		centerWindow( tDialog );
		tDialog.show();
		}
	else
		{
		String pMsg = null;
		if( tvDataRoot != null )
			pMsg = "Problem making an AE10.1 Backup: folder as defined by " +
				sDFE61 + " not found on this system.";
		else	{
			pMsg = "Problem making an AE10.1 Backup:";
			pMsg += "\n" +  "(This tool can only run on an Automation Engine 10 Server.)";
			pMsg += "\n" + sDFE61 + " not defined on this system.";
			}
		if( tvDataRoot != null )
			pMsg += "\n" + tvDataRoot;
		JOptionPane.showMessageDialog( null, pMsg, pTitle, JOptionPane.ERROR_MESSAGE );
		}

	// This line is reached after the modal dialog or the message box returns.
	System.exit( 0 );
}

private static String getLocalHostName()
{
	String lLHost = null;
	// A lookup failure is printed and the method returns null.
	try	{ lLHost = CanoniHost( InetAddress.getLocalHost().getHostName() ); }
	catch( Throwable aThrowable )
		{ aThrowable.printStackTrace(); }
	return lLHost;
}

/**
 * Keeps the part before the first dot and lowercases it, e.g. "SRV01.corp.local" gives "srv01"; a
 * name starting with a dot (index 0) is only lowercased, and null is returned as is.
 */
private static String CanoniHost( String aHost )
	{
	String lHost = aHost;
	if( lHost == null ) return lHost;
	int ix = lHost.indexOf( '.' );
	if( ix > 0 ) lHost = lHost.substring( 0, ix );
	return lHost.toLowerCase();
	}

private static final void centerWindow( Window aWindow )
{
	Dimension scrSiz = aWindow.getToolkit().getScreenSize();
	Dimension winSiz = aWindow.getSize();
	// This is the top-left corner that centres the window; a window larger than the screen gets
	// negative coordinates.
	aWindow.setLocation( (scrSiz.width - winSiz.width)/2, (scrSiz.height - winSiz.height)/2 );
}

}
