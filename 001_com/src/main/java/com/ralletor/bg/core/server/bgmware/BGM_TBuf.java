/*
 * Holds a byte array together with a separately tracked count of valid bytes; EnsureCapacity sizes
 * the array and SetLength records how much of it is in use.
 */
package com.ralletor.bg.core.server.bgmware;

// ==========================================================================
// Class   BGM_TBuf
// ==========================================================================
public class BGM_TBuf
{
  private int iLength  = 0;
  private byte[] iStorage = null;

  public byte[] GetBuffer()
  {
    return iStorage;
  }

  public int GetLength()
  {
    return iLength;
  }

  public void SetLength(int aLength)
  {
    // The length is not checked against the array size.
    iLength = aLength;
  }

  /**
   * A too-small array is replaced by a new one of exactly aCapacity, so earlier contents are lost.
   * An array that is already large enough is kept.
   */
  public void EnsureCapacity(int aCapacity)
  {
    if (iStorage == null || iStorage.length < aCapacity)
    {
      iStorage = new byte[aCapacity];
    }
  }
}
