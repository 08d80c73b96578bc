/*
 * Orders Strings by String.compareTo, comparing UTF-16 code units, so uppercase letters sort
 * before lowercase; non-String arguments fail the cast.
 */
package com.ralletor.bg.core.server.utl;

public class StringCompare implements Compare
  {
    public boolean lessThan ( Object pObj1, Object pObj2 )
      {
      String wStr1 = (String)pObj1;
      String wStr2 = (String)pObj2;

      return wStr1.compareTo( wStr2 ) < 0;
      }


    public boolean lessThanOrEqual ( Object pObj1, Object pObj2 )
      {
      String wStr1 = (String)pObj1;
      String wStr2 = (String)pObj2;

      return wStr1.compareTo( wStr2 ) <= 0;
      }
  }
