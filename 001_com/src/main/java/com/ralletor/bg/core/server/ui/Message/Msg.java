package com.ralletor.bg.core.server.ui.Message;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * The client's messages to the user: dialogs over the window of the component given. Where
 * there is no display (a headless client), a message goes to the console and a question is
 * answered there with a line (y or yes for yes).
 */
public class Msg
	{
	private static final Logger sLogger=Logger.getLogger(Msg.class);
	/**
	 * Asks a question of yes or no: 0 for yes, 1 for no, -1 when the user gave no answer (closed
	 * the dialog, or the console ended).
	 */
	public static int yesno(Component aParent,String aText)
		{
		if(!GraphicsEnvironment.isHeadless())
			return JOptionPane.showConfirmDialog(aParent,aText,Loc.translate("applications.caption.QUESTION"),JOptionPane.YES_NO_OPTION);
		System.out.println(aText+" [y/n]");
		String answer=ReadLine();
		if(answer==null)
			return -1;
		answer=answer.trim();
		return (answer.equalsIgnoreCase("y") || answer.equalsIgnoreCase("yes")) ? 0 : 1;
		}
	/** Tells of an error: the text and the exception's message. */
	public static void error(Component aParent,String aText,Exception aExc)
		{
		String detail=aExc.getMessage();
		Show(aParent,aText+"\n"+((detail!=null) ? detail : aExc.toString()));
		}
	/** Tells of an error: the text of the key, with aArg put in. */
	public static void error(Component aParent,String aKey,String aArg)
		{
		Show(aParent,Loc.translate(aKey,aArg));
		}
	/** Warns the user: the text of the key, with aArg put in. */
	public static void warning(Component aParent,String aKey,String aArg)
		{
		String text=Loc.translate(aKey,aArg);
		sLogger.warn(text);
		if(!GraphicsEnvironment.isHeadless())
			JOptionPane.showMessageDialog(aParent,text,Loc.translate("applications.caption.WARNING"),JOptionPane.WARNING_MESSAGE);
		}
	private static void Show(Component aParent,String aText)
		{
		sLogger.error(aText);
		if(!GraphicsEnvironment.isHeadless())
			JOptionPane.showMessageDialog(aParent,aText,Loc.translate("applications.caption.ERROR"),JOptionPane.ERROR_MESSAGE);
		}
	/** One line of the console, unbuffered so that the rest stays for the next question; null at its end. */
	private static String ReadLine()
		{
		StringBuilder line=new StringBuilder();
		try
			{
			for(int c=System.in.read();c!='\n';c=System.in.read())
				{
				if(c<0)
					return (line.length()>0) ? line.toString() : null;
				line.append((char)c);
				}
			}
		catch(IOException e)
			{
			return null;
			}
		return line.toString();
		}
	}
