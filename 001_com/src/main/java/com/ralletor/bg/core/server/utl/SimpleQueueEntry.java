package com.ralletor.bg.core.server.utl;

import java.io.Serializable;

/**
 *  A simple queue entry is part of the {@link SimpleQueue}.
 *  <br><br><i>Focus on speed, not on comfort...</i></br></br>
 *
 */

public class SimpleQueueEntry implements Serializable
  {
    /**
     * Wraps any task object. It must be Serializable when the queue is saved or copied.
     */
    public SimpleQueueEntry ( Object pTaskDescription )
    	{
      iTaskDescription = pTaskDescription;
      }


    public Object GetTaskDescription ()
      {
      return iTaskDescription;
      }


    // =================================================================


    private Object  iTaskDescription;
  }
