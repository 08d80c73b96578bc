package com.ralletor.bg.core.server.utl;

/**  Compares two integer values. */
public class IntegerCompare implements Compare
{
  /** <, returns false when equal.
   */
  public boolean lessThan(Object aObject1,Object aObject2)
  {
    // Both arguments must be Integer: other types throw ClassCastException, and null throws
    // NullPointerException.
    return ((Integer)aObject1).intValue() < ((Integer)aObject2).intValue();
  } /* lessThan */
  
  /** <=, returns true when equal.
   */
  public boolean lessThanOrEqual(Object aObject1,Object aObject2)
  {
    return ((Integer)aObject1).intValue() <= ((Integer)aObject2).intValue();
  } /* lessThanOrEqual */
  
} /* class IntegerCompare */
