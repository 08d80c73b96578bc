/*
 * Immutable event record that tells listeners a client connection of a server was added or
 * dropped. It carries a type code, the source server and a payload object.
 */
package com.ralletor.bg.core.server.bgmware;

// ==========================================================================
// Class   BGM_TEvent
// ==========================================================================
public final class BGM_TEvent
{
  public final static byte sConnectionAdded   = 1;
  public final static byte sConnectionDropped = 2;

  private byte iTyp;
  private BGM_TServer iSource;
  private Object iData;

  BGM_TEvent(BGM_TServer aSource, byte aTyp, Object aData)
  {
    iTyp = aTyp;
    iSource = aSource;
    iData = aData;
  }

  public byte GetType()
  {
    return iTyp;
  }

  public BGM_TServer GetSource()
  {
    return iSource;
  }

  public Object GetData()
  {
    return iData;
  }

  /**
   * Only a Hashtable payload can yield an ID, read from its "id" key. Any other payload, or null,
   * gives null.
   */
  public String GetClientConnectionID()
  {
    String aID = null;
    if (iData != null && iData instanceof java.util.Hashtable)
    {
      aID = (String)((java.util.Hashtable)iData).get("id");
    }
    return aID;
  }
}
