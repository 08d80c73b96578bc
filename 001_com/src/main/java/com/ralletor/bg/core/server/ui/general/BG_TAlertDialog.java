package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * A modal alert: an icon (a warning unless set), a message in bold and a text of information
 * under it, over a yes and a cancel button, which are hidden until the caller shows the ones it
 * needs. Either button closes the dialog; getOption then tells whether it was yes.
 */
public class BG_TAlertDialog extends JDialog
	{
	private JLabel iIcon=new JLabel(UIManager.getIcon("OptionPane.warningIcon"));
	private JLabel iMessage=new JLabel();
	private BG_TInfoTextArea iInfo=new BG_TInfoTextArea("");
	private JButton iYes=new JButton(Loc.translate("applications.caption.OK"));
	private JButton iCancel=new JButton(Loc.translate("applications.caption.CANCEL"));
	private BG_TOptionPane.Option iOption;
	public BG_TAlertDialog(Dialog aOwner)
		{
		super(aOwner,true);
		Build();
		}
	public BG_TAlertDialog(Frame aOwner)
		{
		super(aOwner,true);
		Build();
		}
	private void Build()
		{
		iMessage.setFont(iMessage.getFont().deriveFont(Font.BOLD));
		iInfo.setColumns(30);
		iYes.setVisible(false);
		iCancel.setVisible(false);
		iYes.addActionListener(e -> {
			iOption=BG_TOptionPane.Option.YES;
			dispose();
			});
		iCancel.addActionListener(e -> dispose());
		JPanel text=new JPanel(new BorderLayout(0,6));
		text.add(iMessage,BorderLayout.NORTH);
		text.add(iInfo,BorderLayout.CENTER);
		JPanel content=new JPanel(new BorderLayout(12,0));
		content.setBorder(BorderFactory.createEmptyBorder(12,12,6,12));
		iIcon.setVerticalAlignment(JLabel.TOP);
		content.add(iIcon,BorderLayout.WEST);
		content.add(text,BorderLayout.CENTER);
		JPanel buttons=new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(iCancel);
		buttons.add(iYes);
		getContentPane().add(content,BorderLayout.CENTER);
		getContentPane().add(buttons,BorderLayout.SOUTH);
		getRootPane().setDefaultButton(iYes);
		}
	public void setMessage(String aMessage)
		{
		iMessage.setText(aMessage);
		}
	public void setInfo(String aInfo)
		{
		iInfo.setText(aInfo);
		}
	public void setIcon(Icon aIcon)
		{
		iIcon.setIcon(aIcon);
		}
	public JButton getYesButton()
		{
		return iYes;
		}
	public JButton getCancelButton()
		{
		return iCancel;
		}
	/** YES when the dialog was closed with the yes button, else null. */
	public BG_TOptionPane.Option getOption()
		{
		return iOption;
		}
	}
