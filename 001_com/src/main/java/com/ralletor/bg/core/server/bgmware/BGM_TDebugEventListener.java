package com.ralletor.bg.core.server.bgmware;

// ==========================================================================
// Class   BGM_TDebugEventListener
// ==========================================================================
public final class BGM_TDebugEventListener implements BGM_IEventListener
{
  /**
   * Access to the table is guarded by synchronizing on the table itself. Each counter guards its
   * own fields.
   */
  private java.util.Hashtable iProxyInfo = new java.util.Hashtable(10); // TConnCounter by key ip address

  private class TConnCounter
  {
    private String iIP;
    private String iHost;
    private int iCount = 0; // current no connections
    private int iTotal = 0; // total no of connects
    /**
     * Set to -1 once by a compensation and reset to 0 when a connection drops, so the requesting
     * connection is left out of the displayed current count while it is open.
     */
    private int iKor   = 0; // for fast connect/disconnect

    private TConnCounter(String aHost, String aIP)
    {
      iHost = aHost;
      iIP = aIP;
    }

    private synchronized void Increment()
    {
      iCount++;
      iTotal++;
    }

    private synchronized void Decrement()
    {
      iCount--;
      iKor = 0;
    }

    /**
     * The connection asking for the debug info has already been counted by its own add event. It
     * is taken out of the total here and out of the displayed current count through iKor.
     */
    private synchronized void Compensate()
    {
      // do not count the requesting connection
      if (iKor == 0)
      {
        iTotal--;
        iKor = -1;
      }
    }

    public synchronized String toString()
    {
      StringBuffer aBuf = new StringBuffer(100);
      aBuf.append("Host ");
      aBuf.append(iHost);
      aBuf.append(" (");
      aBuf.append(iIP);
      aBuf.append(") current connections: ");
      aBuf.append(iCount + iKor);
      aBuf.append(" (total: ");
      aBuf.append(iTotal);
      aBuf.append(")");
      return aBuf.toString();
    }
  }
    
  /**
   * Returns a table whose "Proxies" entry is a Vector holding one line per known IP. A null aIP
   * skips the compensation.
   */
  public java.util.Hashtable GetDebugInfo(String aIP)
  {
    ConnCounterKeeping('3', aIP, null); // do not evaluate, compensate only
    java.util.Hashtable aList = new java.util.Hashtable(4);
    java.util.Vector aProxyInfo = new java.util.Vector(1 + iProxyInfo.size());
    aList.put("Proxies", aProxyInfo);
    synchronized (iProxyInfo)
    {
      for (java.util.Enumeration e = iProxyInfo.elements(); e.hasMoreElements();/* void */)
      {
        aProxyInfo.addElement(e.nextElement().toString());
      }  
    }
    return aList;
  }


  public void HandleBGMEvent(BGM_TEvent aEvt)
  {
    BGM_TServer aServer = aEvt.GetSource();
    String aID = aEvt.GetClientConnectionID();
    // Event types other than added and dropped are ignored.
    switch (aEvt.GetType())
    {
      case BGM_TEvent.sConnectionAdded   : aServer.DBG_Type(2, aServer.GetName(), ":ConnectionAdded:"  , aID);
                                           ConnCounterKeeping('1', aEvt);
                                           break;
      case BGM_TEvent.sConnectionDropped : aServer.DBG_Type(2, aServer.GetName(), ":ConnectionDropped:", aID);
                                           ConnCounterKeeping('2', aEvt);
                                           break;
    }
  }

  private void ConnCounterKeeping(char aOption, BGM_TEvent aEvt)
  {
    // Expects the event data to be a Hashtable with "ip" and "host" string entries.
    java.util.Hashtable aTab = (java.util.Hashtable)aEvt.GetData();
    ConnCounterKeeping(aOption, (String)aTab.get("ip"), (String)aTab.get("host"));
  }

  private void ConnCounterKeeping(char aOption, String aIP, String aHost)
  {
    // Events without an IP are not counted.
    if (aIP == null) return;
    synchronized (iProxyInfo)
    {
      TConnCounter aCounter = (TConnCounter)iProxyInfo.get(aIP);
      if (aOption == '1') // add connection
      { if (aCounter == null)
        {
          aCounter = new TConnCounter(aHost, aIP);
          iProxyInfo.put(aIP, aCounter);
        }
        aCounter.Increment();
      }
      else if (aOption == '2') // remove connection
      {
        // A drop for an IP that was never added is ignored rather than creating a counter.
        if (aCounter != null) // counter may not exist
        {
          aCounter.Decrement();
        }
      }
      else if (aOption == '3') // compensation only (no connection requested)
      {
        if (aCounter != null) // counter may not exist
        {
          aCounter.Compensate();
        }
      }
    }
  }
}
