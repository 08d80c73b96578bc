/*
 * Exception holding the range item text that NumberSelection.parse rejects when an open end is
 * misplaced.
 */
package com.ralletor.bg.core.server.utl;

public class InvalidRangeException extends Exception
{
  private String iRange;
  
  public InvalidRangeException(String aRange)
  {
    this.iRange = aRange;
  }
  
  public String getRange()
  {
    return iRange;
  }
  
} /* class InvalidRangeException */


/* EOF */
