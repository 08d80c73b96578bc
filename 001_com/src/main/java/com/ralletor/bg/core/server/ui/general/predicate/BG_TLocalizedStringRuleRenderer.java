package com.ralletor.bg.core.server.ui.general.predicate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Shows the values of a string rule by their captions (value and caption by index) and lets the
 * user pick them among the texts of a string provider, which are captions too.
 */
public class BG_TLocalizedStringRuleRenderer
	{
	private String[] iValues;
	private String[] iLabels;
	private BG_IStringProvider iProvider;
	public BG_TLocalizedStringRuleRenderer(String[] aValues,String[] aLabels,BG_IStringProvider aProvider)
		{
		iValues=aValues;
		iLabels=aLabels;
		iProvider=aProvider;
		}
	public BG_IStringProvider getProvider()
		{
		return iProvider;
		}
	/** The captions of the values, a value without caption as it is. */
	public String getText(Vector<String> aValues)
		{
		StringBuilder sb=new StringBuilder();
		for(String v:aValues)
			{
			int i=IndexOf(iValues,v);
			sb.append(sb.length()==0 ? "" : ", ").append(i<0 ? v : iLabels[i]);
			}
		return sb.toString();
		}
	/**
	 * Asks the user to pick among the provider's texts, the current values picked; the values of
	 * the picked captions, or null when the user cancels.
	 */
	public Vector<String> browse(Component aParent,Vector<String> aValues)
		{
		String[] strings=iProvider.getStrings();
		JList<String> list=new JList<String>(strings);
		Vector<Integer> selected=new Vector<Integer>();
		for(String v:aValues)
			{
			int i=IndexOf(iValues,v);
			int s=IndexOf(strings,i<0 ? v : iLabels[i]);
			if(s>=0)
				selected.add(s);
			}
		int[] indices=new int[selected.size()];
		for(int i=0;i<indices.length;i++)
			indices[i]=selected.get(i);
		list.setSelectedIndices(indices);
		list.setVisibleRowCount(Math.min(strings.length,10));
		JPanel panel=new JPanel(new BorderLayout(0,5));
		panel.add(new JLabel(iProvider.getMessage()),BorderLayout.NORTH);
		panel.add(new JScrollPane(list),BorderLayout.CENTER);
		if(JOptionPane.showConfirmDialog(aParent,panel,iProvider.getAttributeName(),JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE,iProvider.getIcon())!=JOptionPane.OK_OPTION)
			return null;
		Vector<String> values=new Vector<String>();
		for(String s:list.getSelectedValuesList())
			{
			int i=IndexOf(iLabels,s);
			values.add(i<0 ? s : iValues[i]);
			}
		return values;
		}
	private static int IndexOf(String[] aArray,String aText)
		{
		for(int i=0;i<aArray.length;i++)
			if(aArray[i].equals(aText))
				return i;
		return -1;
		}
	}
