package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The chooser of a BG_TURL (a file or folder of a server share): the URL or path typed in or
 * picked with a browse button, and, if asked for, an output spec (the name of what goes into the
 * folder). The user's edits are told to the change listeners; update() sets what is shown
 * without telling them.
 */
public class BG_TBG_TURL extends JPanel
	{
	/** What the chooser lets the user pick. */
	public enum BrowseMode
		{
		FILES_ONLY, DIRECTORIES_ONLY, FILES_AND_DIRECTORIES
		}
	private JTextField iField=new JTextField();
	private JTextField iOutputSpec;
	private JButton iBrowse=new JButton("...");
	private boolean iMandatory;
	private boolean iDirOnly;
	private boolean iAcceptAll=true;
	private boolean iUpdating;
	private Vector<BG_IBG_TURLChangeListener> iListeners=new Vector<BG_IBG_TURLChangeListener>();
	/**
	 * aOutputSpec: with a field for the output spec; aMandatory: an empty chooser is marked;
	 * aReadOnly: the URL is only picked, not typed; aNoBrowse: without the browse button.
	 */
	public BG_TBG_TURL(boolean aOutputSpec,boolean aMandatory,boolean aReadOnly,boolean aNoBrowse)
		{
		super(new BorderLayout(2,0));
		setOpaque(false);
		iMandatory=aMandatory;
		iField.setEditable(!aReadOnly);
		add(iField,BorderLayout.CENTER);
		JPanel east=new JPanel(new BorderLayout(2,0));
		east.setOpaque(false);
		if(aOutputSpec)
			{
			iOutputSpec=new JTextField(12);
			east.add(iOutputSpec,BorderLayout.CENTER);
			}
		if(!aNoBrowse)
			east.add(iBrowse,BorderLayout.EAST);
		add(east,BorderLayout.EAST);
		iBrowse.addActionListener(e -> Browse());
		DocumentListener edits=new DocumentListener()
			{
			public void insertUpdate(DocumentEvent aEvent)
				{
				Edited();
				}
			public void removeUpdate(DocumentEvent aEvent)
				{
				Edited();
				}
			public void changedUpdate(DocumentEvent aEvent)
				{
				}
			};
		iField.getDocument().addDocumentListener(edits);
		if(iOutputSpec!=null)
			iOutputSpec.getDocument().addDocumentListener(edits);
		Mark();
		}
	private void Mark()
		{
		iField.setBorder(iMandatory && iField.getText().length()==0 ? BorderFactory.createLineBorder(Color.RED) : UIManager.getBorder("TextField.border"));
		}
	private void Edited()
		{
		Mark();
		if(iUpdating)
			return;
		BG_TURL url;
		try
			{
			url=GetBG_TURL();
			}
		catch(Exception e)
			{
			url=null;
			}
		String spec=(iOutputSpec==null) ? null : iOutputSpec.getText();
		for(BG_IBG_TURLChangeListener l:new Vector<BG_IBG_TURLChangeListener>(iListeners))
			try
				{
				l.OutputSpecChanged(url,spec);
				}
			catch(Exception e)
				{
				e.printStackTrace();
				}
		}
	private void Browse()
		{
		JFileChooser chooser=new JFileChooser();
		try
			{
			chooser.setCurrentDirectory(new File(GetBG_TURL().LocalName()));
			}
		catch(Exception e)
			{
			}
		chooser.setFileSelectionMode(iDirOnly ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setAcceptAllFileFilterUsed(iAcceptAll);
		if(chooser.showOpenDialog(this)==JFileChooser.APPROVE_OPTION)
			iField.setText(BG_TURL.LocalToBG_TURL(chooser.getSelectedFile().getAbsolutePath()).toString());
		}
	public void SetDirOnly(boolean aDirOnly)
		{
		iDirOnly=aDirOnly;
		}
	public void setAcceptAllFileFilterUsed(boolean aAcceptAll)
		{
		iAcceptAll=aAcceptAll;
		}
	public void AddOutputSpecChangeListener(BG_IBG_TURLChangeListener aListener)
		{
		iListeners.addElement(aListener);
		}
	/**
	 * The chosen URL; null when nothing is chosen.
	 * @throws IllegalArgumentException when the text is no URL or path
	 */
	public BG_TURL GetBG_TURL()
		{
		String text=iField.getText().trim();
		return (text.length()==0) ? null : new BG_TURL(text);
		}
	/** Shows aURL (null: none) and the output spec aOutputSpec (null: leaves it). */
	public void update(BG_TURL aURL,String aOutputSpec)
		{
		iUpdating=true;
		try
			{
			iField.setText(aURL==null ? "" : aURL.toString());
			if(iOutputSpec!=null && aOutputSpec!=null)
				iOutputSpec.setText(aOutputSpec);
			}
		finally
			{
			iUpdating=false;
			}
		}
	public void setEnabled(boolean aEnabled)
		{
		super.setEnabled(aEnabled);
		iField.setEnabled(aEnabled);
		iBrowse.setEnabled(aEnabled);
		if(iOutputSpec!=null)
			iOutputSpec.setEnabled(aEnabled);
		}
	}
