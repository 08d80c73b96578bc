package com.ralletor.bg.core.server.ui.general;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import javax.swing.DefaultRowSorter;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * A table of a list, filling the height of its view: the table makes its own columns
 * (setColumnCount), each showing the rows of the model through its renderer, so one row object
 * can fill several columns. The rows are sorted by the column whose header is selected, with
 * that column's comparator; a click on a header selects it or turns its order. Typing a text
 * selects the next row whose value in that column the column's matcher takes for the text.
 */
public class BG_TListTable extends JTable
	{
	private Hashtable<Integer,BG_TMatcher> iMatchers=new Hashtable<Integer,BG_TMatcher>();
	private TSorter iSorter=new TSorter();
	private String iTyped="";
	private long iTypedAt;
	public BG_TListTable(TableModel aModel)
		{
		super(aModel);
		setAutoCreateColumnsFromModel(false);
		setFillsViewportHeight(true);
		setRowSorter(iSorter);
		addKeyListener(new KeyAdapter()
			{
			public void keyTyped(KeyEvent aEvent)
				{
				if(!Character.isISOControl(aEvent.getKeyChar()))
					Typed(aEvent.getKeyChar());
				}
			});
		}
	public void setColumnCount(int aCount)
		{
		while(getColumnModel().getColumnCount()>0)
			removeColumn(getColumnModel().getColumn(0));
		for(int i=0;i<aCount;i++)
			addColumn(new TableColumn(i));
		}
	public void setColumnName(int aColumn,String aName)
		{
		getColumnModel().getColumn(aColumn).setHeaderValue(aName);
		}
	public void setComparator(int aColumn,Comparator<?> aComparator)
		{
		iSorter.setComparator(aColumn,aComparator);
		}
	public void setMatcher(int aColumn,BG_TMatcher aMatcher)
		{
		iMatchers.put(Integer.valueOf(aColumn),aMatcher);
		}
	/** Sorts the rows by the column, in ascending order. */
	public void selectColumnHeader(int aColumn)
		{
		iSorter.setSortKeys(Collections.singletonList(new RowSorter.SortKey(aColumn,SortOrder.ASCENDING)));
		}
	private void Typed(char aChar)
		{
		long now=System.currentTimeMillis();
		iTyped=(now-iTypedAt<1000 ? iTyped : "")+aChar;
		iTypedAt=now;
		int column=iSorter.getSortKeys().isEmpty() ? 0 : iSorter.getSortKeys().get(0).getColumn();
		BG_TMatcher matcher=iMatchers.get(Integer.valueOf(column));
		if(matcher==null)
			return;
		int from=Math.max(getSelectedRow(),0);
		for(int i=0;i<getRowCount();i++)
			{
			int row=(from+i)%getRowCount();
			if(matcher.Matches(getModel().getValueAt(convertRowIndexToModel(row),column),iTyped))
				{
				setRowSelectionInterval(row,row);
				scrollRectToVisible(getCellRect(row,0,true));
				return;
				}
			}
		}
	/** Sorts by the table's own columns, which the model need not know of. */
	private class TSorter extends DefaultRowSorter<TableModel,Integer>
		{
		TSorter()
			{
			setModelWrapper(new ModelWrapper<TableModel,Integer>()
				{
				public TableModel getModel()
					{
					return BG_TListTable.this.getModel();
					}
				public int getColumnCount()
					{
					return BG_TListTable.this.getColumnModel().getColumnCount();
					}
				public int getRowCount()
					{
					return getModel().getRowCount();
					}
				public Object getValueAt(int aRow,int aColumn)
					{
					return getModel().getValueAt(aRow,aColumn);
					}
				public Integer getIdentifier(int aRow)
					{
					return Integer.valueOf(aRow);
					}
				});
			}
		}
	}
