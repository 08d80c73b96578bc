package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Helpers of the client's windows.
 */
public class BGUtilities
	{
	/**
	 * Shows the busy cursor over the whole window of aComponent, while a call to a server runs.
	 */
	public static void setGlobalBusyOn(Component aComponent)
		{
		Component root=SwingUtilities.getRoot(aComponent);
		if(root!=null)
			root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
	/**
	 * Gives the window of aComponent its own cursor back.
	 */
	public static void setGlobalBusyOff(Component aComponent)
		{
		Component root=SwingUtilities.getRoot(aComponent);
		if(root!=null)
			root.setCursor(Cursor.getDefaultCursor());
		}
	/**
	 * The local file spec of aURL on this client: the folder of its share plus its path, or its
	 * UNC path when it is on another host.
	 */
	public static String CalcLocalFileSpec(BG_TURL aURL)
		{
		return aURL.LocalName();
		}
	/**
	 * Opens the file aURL in the application this client has for its kind. The client reaches
	 * the file at its local file spec; aFileServer is the file server of the URL's host.
	 */
	public static void OpenURL(BG_TURL aURL,FS_TProxy aFileServer) throws Exception
		{
		Desktop.getDesktop().open(new File(CalcLocalFileSpec(aURL)));
		}
	/**
	 * Enables or disables aComponent and everything in it.
	 */
	public static void setEnabled(JComponent aComponent,boolean aEnabled)
		{
		SetEnabled(aComponent,aEnabled);
		}
	private static void SetEnabled(Component aComponent,boolean aEnabled)
		{
		aComponent.setEnabled(aEnabled);
		if(aComponent instanceof Container)
			for(Component c : ((Container)aComponent).getComponents())
				SetEnabled(c,aEnabled);
		}
	}
