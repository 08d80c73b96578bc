package com.ralletor.bg.core.server.utl.dbase;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file of records. Its format: a header of one 4-byte big-endian int, the number of records,
 * followed by the records themselves. The file is opened in a RandomAccessFile mode ("r" or
 * "rw") and stays open until close.
 */
public class RecordsFile
{
  private RandomAccessFile iFile;
  private int iNumRecords;

  /**
   * Opens the file and reads its header. A file too short to hold the header throws
   * EOFException.
   */
  public RecordsFile(String aPath, String aMode) throws IOException
  {
    iFile = new RandomAccessFile(aPath, aMode);
    try
    {
      iNumRecords = iFile.readInt();
    }
    catch (IOException e)
    {
      iFile.close();
      throw e;
    }
  }

  /** The number of records the header gives. */
  public int getNumRecords()
  {
    return iNumRecords;
  }

  /** Closes the file. */
  public void close() throws IOException
  {
    iFile.close();
  }

} /* RecordsFile */


/* EOF */
