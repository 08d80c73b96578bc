/*
 * A fixed-capacity ring of text lines for a Swing list, filled by a daemon thread that reads lines
 * from the log pipe. Each line read is handed to the event thread, where printLine appends it;
 * while busy indication is on, the newest line carries " ..." and the line before it loses the
 * marker. Once the ring is full, each new line overwrites the oldest one and iBeg advances.
 */
package com.dorviza.server.br.ae10;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

final class BR_TTailListModel extends AbstractListModel
{

private static final String sBusyIndication = " ...";

private String[] iStorage;
/**
 * iBeg is the storage index of row 0 and iAnt is the row count; row i is stored at (iBeg + i) %
 * capacity.
 */
private int iBeg;
private int iAnt;

private boolean iUseBusyIndication = true;
private boolean iClearing;

private TPipeReader iPipeReader;

BR_TTailListModel( int aCapacity, PipedOutputStream aPipedOutputStream )
	{
	iStorage = new String[aCapacity];
	iBeg = 0;
	iAnt = 0;

	iClearing = false;
	
	iPipeReader = new TPipeReader( aPipedOutputStream );
	}
	
void setBusyIndication( boolean aValue ) { iUseBusyIndication = aValue; }
	
void Activate()
	{
	Thread t = new Thread( iPipeReader, "PipeToListModel" );
	t.setDaemon( true );
	t.start();
	}

OutputStream getOutputStream() { return iPipeReader.getOutputStream(); }
	
public Object getElementAt( int aIndex )
	{
	// For example, with capacity 4 and iBeg 2, row 3 is stored at (2+3)%4 = 1.
	int ix = (iBeg + aIndex)  % iStorage.length;
	return iStorage[ix];
	}

public int getSize() { return iAnt; }

void Recall() { fireContentsChanged( this, 0, iAnt ); }

synchronized void Clear()
	{
	iClearing = true;
	int ai = iAnt;
	for( int i=0; i<iStorage.length; i++ )
		iStorage[i] = null;
	iAnt = 0;
	iBeg = 0;
	if( ai > 0 )
		fireIntervalRemoved( this, 0, ai - 1 );
	iClearing = false;
	}
	
private class R1 implements Runnable
	{
	private String iMsg;
	R1( String aMsg ) { iMsg = aMsg; }
	public void run()
		{
		if( iMsg == null )
			Recall();
		else
			printLine( iMsg );
		}
	}

private class TPipeReader implements Runnable
	{

	private boolean iContinue = true;
	private PipedOutputStream iPipeOut;
	
	TPipeReader( PipedOutputStream aPipeOut )
		{ iPipeOut = aPipeOut; }
		
	OutputStream getOutputStream() { return (OutputStream)iPipeOut; }
	
	public void run()
		{
	 	long iTimeOut = 0L;
	 	BufferedReader br = null;
	 	while( iContinue )
			{
			try	{
				if( br == null )
					{
					// The pipe's reading end is connected on the first pass; if that throws, br
					// stays null and the next pass tries again.
					PipedInputStream pin = new PipedInputStream( iPipeOut );
					br = new BufferedReader( new InputStreamReader( pin ) );
					}
				while( iContinue )
					{
					String line = br.readLine();
					if( line == null ) continue;
					// Two tasks are queued in order: one appends the line, and the next fires a
					// change event for all rows through Recall.
					SwingUtilities.invokeLater( new R1(line) );
					// printLine and the change event both run on the event thread.
					SwingUtilities.invokeLater( new R1(null) );
					}
				}
			catch( Throwable t )
				{
				// give up after too many failures
				iTimeOut += 1L;
				// The loop stops after more than 500 caught failures in total.
				if( iTimeOut > 500L )
					iContinue = false;
				}
			}
		}
	}

synchronized void printLine( String aLine )
{
	if( iClearing ) return;
	if( aLine == null ) return;
	String line = aLine;
	if( iUseBusyIndication )
		line += sBusyIndication;
	Add( line, true );
}

private final void Add( String aLine, boolean aFireEvent )
{
	if( iAnt < iStorage.length )
		{
		iStorage[iAnt] = aLine;
		++iAnt;
		int ix0 = iAnt - 1;
		if( iAnt >= 2 )
			{
			// The marker is removed from the previous line so that only the newest line carries
			// it.
			int ix = iStorage[iAnt - 2].lastIndexOf( sBusyIndication );
			if( ix >= 0 )
				iStorage[iAnt - 2] = iStorage[iAnt - 2].substring( 0, ix );
			}
		if( aFireEvent )
			fireIntervalAdded( this, ix0, iAnt - 1 );
		}
	else
		{
		// When the ring is full, ip is the newest row, the slot just before iBeg, and its marker
		// is removed. The new line then overwrites the oldest slot, e.g. with capacity 4 and iBeg
		// 1, ip is 0, the line goes to slot 1, and iBeg becomes 2.
		int ip = (iBeg + iStorage.length - 1) % iStorage.length;
		int ix = iStorage[ip].lastIndexOf( sBusyIndication );
		if( ix >= 0 )
			iStorage[ip] = iStorage[ip].substring( 0, ix );
		iStorage[iBeg] = aLine;
		iBeg = (iBeg + 1) % iStorage.length;
		if( aFireEvent )
			fireContentsChanged( this, 0, iAnt );
		}
}

}
