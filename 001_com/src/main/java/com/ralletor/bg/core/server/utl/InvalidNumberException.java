/*
 * Exception carrying the integer that NumberSelection.parse found outside its valid list;
 * getNumber returns it.
 */
package com.ralletor.bg.core.server.utl;

public class InvalidNumberException extends Exception
{
  private int iNumber;
  
  public InvalidNumberException(int aNumber)
  { 
    this.iNumber = aNumber;
  }
  
  public int getNumber() 
  {
    return iNumber;
  }
  
} /* class InvalidNumberException */


/* EOF */
