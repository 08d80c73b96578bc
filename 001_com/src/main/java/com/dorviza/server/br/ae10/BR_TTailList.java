/*
 * A JList that scrolls to its last row whenever its model reports a change, so the newest log line
 * stays in view.
 */
package com.dorviza.server.br.ae10;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

class BR_TTailList extends JList
{

/**
 * When aSetPrototypeCellValue is true, a string of 600 "M" characters fixes the cell size so that
 * rows are not measured one by one.
 */
BR_TTailList( ListModel aModel, boolean aSetPrototypeCellValue )
	{
	super( aModel );
	aModel.addListDataListener( new LDL1() );
	if( aSetPrototypeCellValue )
		{
		StringBuffer sb = new StringBuffer( 602 );
		final int cCellMax = 600;
		for( int ix = 0; ix < cCellMax; ix++ ) sb.append( "M" );
		super.setPrototypeCellValue( sb.toString() );
		}
	}

final class LDL1 implements ListDataListener, Runnable
{

public void contentsChanged( ListDataEvent e ) { ToLastLine(); }

public void intervalAdded( ListDataEvent e ) { ToLastLine(); }

public void intervalRemoved( ListDataEvent e ) { ToLastLine(); }

/**
 * The scroll is deferred to the event thread so it runs after the list has handled the change.
 */
private void ToLastLine()
	{ SwingUtilities.invokeLater( this ); }
	
public void run()
	{
	ListModel lm = getModel();
	int n = lm.getSize();
	if( n > 0 )
		ensureIndexIsVisible( n - 1 );
	}
	
}

}
