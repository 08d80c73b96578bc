/*
 * Builds one length-prefixed frame at a time. Prepare clears the stream and reserves four header
 * bytes, the caller then writes the payload, and ToSocket fills in the header and sends the frame.
 * The header holds the payload length, without the header itself, as a big-endian 32-bit integer.
 */
package com.ralletor.bg.core.server.bgmware;

// ==========================================================================
// Class   BGM_TByteArrayOutputStream
// ==========================================================================
public final class BGM_TByteArrayOutputStream extends java.io.ByteArrayOutputStream
{
  public BGM_TByteArrayOutputStream(int aLength)
  {
    super(aLength);
  }

  /**
   * Returns the internal array, which may be longer than size().
   */
  public byte[] GetBuf()
  {
    return buf;
  }

  final void ToSocket(java.net.Socket aSocket)
    throws java.io.IOException
  {
    // For 300 payload bytes, size() is 304 and aLen is 300, written as 00 00 01 2C.
    int aLen = size() - 4;
    byte[] aBuf = GetBuf();
    aBuf[0] = (byte)((aLen >> 24) & 0xff);
    aBuf[1] = (byte)((aLen >> 16) & 0xff);
    aBuf[2] = (byte)((aLen >> 8) & 0xff);
    aBuf[3] = (byte)(aLen & 0xff);

    aSocket.getOutputStream().write(aBuf, 0, size());
    aSocket.getOutputStream().flush();
  }

  final void Prepare()
  {
    reset();

    // reserve place for 4 bytes length
    write(0);
    write(0);
    write(0);
    write(0);
  }
}
