package com.ralletor.bg.core.server.utl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 *  A simple multi-threaded capable task queue manager.
 *  <br><br><i>Focus on speed, not on comfort...</i></br></br>
 *
 */

public class SimpleQueue implements Serializable
  {
    /**
     *  Create queue with default start size and size increment.
     */
    public SimpleQueue ()
      {
      // Starts with 20 slots and grows by 10 whenever a new entry finds the table full.
      this( 20, 10 );
      }


    /**
     *  Create queue with start size and increment size.
     *
     *  @param pStart   initial table capacity
     *  @param pInc     table capacity increase on overflow
     */
    public SimpleQueue ( int pStart, int pInc )
      {
      iSize  = pStart;
      iCapacityIncrement = pInc;
      iArray = new SimpleQueueEntry[ iSize ];
      Reset();
      }


    /**
     *  Empty the queue and start working.
     *
     *  <b>synchronized<b>
     */
    public synchronized void Reset ()
      {
      iBegin = 0;
      iCount = 0;
      for ( int pos=0; pos < iArray.length; pos++ )
        {
        // Clearing the slots drops references to discarded entries; StartWorking then reactivates
        // a stopped queue and wakes waiting takers.
        iArray[ pos ] = null;
        }
      StartWorking();
      }


    /**
     *  Start working (remove Stop flag and notify all waiting threads).
     *
     *  <b>synchronized<b>
     */
    public synchronized void StartWorking ()
      {
      iActive = true;
      notifyAll();
      }


    /**
     *  Stop working, notify all waiting threads.
     *
     *  <b>synchronized<b>
     */
    public synchronized void StopWorking ()
      {
      iActive = false;
      // Takers blocked in GetHeadEntry wake up and throw SimpleQueueNotActiveException instead of
      // waiting on.
      notifyAll();
      }


    /**
     *  Is queue empty ?
     *
     *  <b>synchronized<b>
     *
     *  @return  {@code true} if queue empty
     */
    public synchronized boolean IsEmpty ()
      {
      return iCount == 0;
      }


    /**
     *  Nbr of entries in the queue ?
     *
     *  <b>synchronized<b>
     *
     *  @return queue nbr of entries
     */
    public synchronized int NbrOfEntries ()
     {
     return iCount;
     }


    /**
     *  Is queue active ?
     *
     *  <b>synchronized<b>
     *
     *  @return {@code true} if queue active
     */
    public synchronized boolean IsActive ()
      {
      return iActive;
      }


    /**
     *  Add entry to the tail of the queue.
     *
     *  <b>synchronized<b>
     *
     *  @param pEntry  the new entry
     */
    public synchronized void AddQueueEntry ( SimpleQueueEntry pEntry )
      {
      AddQueueEntry( pEntry, false );
      }


    /**
     *  Add entry to the tail of the queue, or to its head if {@code pAddToHead}.
     *
     *  <b>synchronized<b>
     *
     *  @param pEntry      the new entry
     *  @param pAddToHead  {@code true} to put the entry in front
     */
    public synchronized void AddQueueEntry ( SimpleQueueEntry pEntry, boolean pAddToHead )
      {
      // Null entries are ignored, so a null result from GetHeadEntry only ever means a timed-out
      // wait.
      if ( pEntry == null )
        {
        return;
        }

      if ( iCount >= iSize )
        {
        // A full table is unrolled in queue order to the start of a larger array. Example: 20
        // slots with the head at 15 and increment 10 give 30 slots with the old head at slot 0.
        int wOldSize = iSize;

        iSize += iCapacityIncrement;

        SimpleQueueEntry[] wNewArray = new SimpleQueueEntry[ iSize ];

        for ( int ii = 0; ii < iCount; ii++ )
          {
          // Modulo the old size, because the entries still wrap at the end of the old table.
          wNewArray[ ii ] = iArray[ (iBegin+ii) % wOldSize ];
          }
        iBegin = 0;
        iArray = wNewArray;
        }
      int wEntryNbr = (iBegin+iCount) % iSize;

      if ( pAddToHead )
        {
        // A head insert steps iBegin back one slot, wrapping from 0 to the last slot, for example
        // slot 19 of 20.
        wEntryNbr =  iBegin > 0 ? iBegin-1 : iSize-1;
        iBegin = wEntryNbr;
        }
      iArray[ wEntryNbr ] = pEntry;
      ++iCount;
      // Wakes takers waiting for an entry.
      notifyAll();
      }


    /**
     * Blocks until an entry arrives or the queue is stopped.
     */
    public SimpleQueueEntry GetHeadEntry () throws Exception
      {
      return GetHeadEntry_( -1 );
      }


    /**
     * Waits at most pTimeOut ms when positive and returns null if the queue is still empty.
     */
    public SimpleQueueEntry GetHeadEntry ( long pTimeOut ) throws Exception
      {
      return GetHeadEntry_( pTimeOut );
      }


    /**
     *  Take the head entry, waiting for one if the queue is empty.
     *
     *  <b>synchronized<b>
     *
     *  @param pTimeOut  wait time in ms, or &lt;= 0 to wait without limit
     *
     *  @return the head entry, or {@code null} if none arrived within the wait time
     *
     *  @throws SimpleQueueNotActiveException if the queue is or gets stopped
     */
    private synchronized SimpleQueueEntry GetHeadEntry_ ( long pTimeOut ) throws SimpleQueueNotActiveException
      {
      SimpleQueueEntry wQueueEntry = null;

      if ( iActive )
        {
        while ( iCount <= 0 )
          {
          try
            {
            // A positive timeout waits only once; an unlimited wait loops until an entry arrives.
            // An interrupt only ends the current wait, and the loop then checks again.
            if ( pTimeOut > 0 )
              {
              wait( pTimeOut );
              }
            else
              {
              wait();
              }
            }
          catch ( InterruptedException e )
            {
            }

          // This is checked after every wakeup, so a stop aborts the take even if an entry arrived
          // meanwhile.
          if ( !iActive )
            {
            throw new SimpleQueueNotActiveException( "Queue was stopped" );
            }
          if ( pTimeOut > 0 )
            {
            break;
            }
          }
        if ( iCount > 0 )
          {
          wQueueEntry   = iArray[ iBegin ];
          // Clearing the slot lets the taken entry be collected once the caller drops it.
          iArray[ iBegin ] = null;
          --iCount;
          if ( iCount > 0 )
            {
            iBegin = ( iBegin + 1) % iSize;
            }
          else
            {
            // An empty queue restarts at slot 0.
            iBegin = 0;
            }
          }
        return wQueueEntry;
        }
      else
        {
        throw new SimpleQueueNotActiveException( "Queue is not active" );
        }
      }


    // =================================================================
    // =================================================================


    private SimpleQueueEntry[]  iArray;
    private boolean             iActive;
    /**
     * This is a ring buffer. The head sits at iBegin, and entry i of iCount lies at slot (iBegin +
     * i) % iSize.
     */
    private int                 iBegin;
    private int                 iCapacityIncrement;
    private int                 iCount;
    /**
     * Always equals iArray.length; both are set together in the constructor and on growth.
     */
    private int                 iSize;


    /**
     * Reads a queue written by SaveToFile and returns null when the file cannot be read or the
     * class is unknown. The restored queue keeps its saved active flag.
     */
    public static SimpleQueue RestoreFromFile ( String pPath )
      {
      SimpleQueue wQueue = null;

      try
        {
        FileInputStream f_in = new FileInputStream( pPath );

        try
          {
          ObjectInputStream obj_in = new ObjectInputStream( f_in );

          wQueue = (SimpleQueue) obj_in.readObject();
          }
        finally
          {
          f_in.close();
          }
        }
      catch ( IOException e )
        {
        System.out.println( "Queue not restored from file:" +  pPath );
        }
      catch (ClassNotFoundException e)
        {
        System.out.println( "class not found ");
        }
      return wQueue;
      }


    public static void SaveToFile ( String pPath, SimpleQueue pQueue )
     {
     try
      {
      FileOutputStream f_out = new FileOutputStream( pPath );

      try
       {
       ObjectOutputStream obj_out = new ObjectOutputStream( f_out );

       // Serializes the whole queue including all entries, so every task description must be
       // Serializable; otherwise the write fails and only a message is printed.
       obj_out.writeObject( pQueue );
       obj_out.flush();
       }
      finally
       {
       f_out.close();
       }
      }
     catch ( IOException e )
      {
      System.out.println( "Queue not saved to file:" + pPath );
      }
     }
  }
