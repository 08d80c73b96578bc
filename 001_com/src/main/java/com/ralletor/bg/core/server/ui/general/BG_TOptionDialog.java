package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A dialog of options: the content a subclass sets, over a row with a yes and a cancel button.
 * The buttons are hidden until the subclass shows the ones it needs. Yes calls yes(), cancel
 * and closing the window call cancel(); both close the dialog.
 */
public class BG_TOptionDialog extends JDialog
	{
	private JPanel iContent=new JPanel(new BorderLayout());
	private JButton iYes=new JButton(Loc.translate("applications.caption.OK"));
	private JButton iCancel=new JButton(Loc.translate("applications.caption.CANCEL"));
	public BG_TOptionDialog(JDialog aOwner)
		{
		super(aOwner);
		Build();
		}
	public BG_TOptionDialog(JFrame aOwner)
		{
		super(aOwner);
		Build();
		}
	private void Build()
		{
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
			{
			public void windowClosing(WindowEvent aEvent)
				{
				cancel();
				}
			});
		iYes.setVisible(false);
		iCancel.setVisible(false);
		iYes.addActionListener(e -> yes());
		iCancel.addActionListener(e -> cancel());
		JPanel buttons=new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(iYes);
		buttons.add(iCancel);
		iContent.setBorder(BorderFactory.createEmptyBorder(8,8,0,8));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(iContent,BorderLayout.CENTER);
		getContentPane().add(buttons,BorderLayout.SOUTH);
		getRootPane().setDefaultButton(iYes);
		}
	public void setContent(JPanel aContent)
		{
		iContent.removeAll();
		iContent.add(aContent,BorderLayout.CENTER);
		}
	public JButton getYesButton()
		{
		return iYes;
		}
	public JButton getCancelButton()
		{
		return iCancel;
		}
	public void yes()
		{
		dispose();
		}
	public void cancel()
		{
		dispose();
		}
	}
