/*
 * Orders Strings ignoring case through String.CASE_INSENSITIVE_ORDER, so "apple" sorts before
 * "Banana"; SortArray uses it for String arrays, and non-String arguments fail the cast.
 */
package com.ralletor.bg.core.server.utl;

public class StringCompareCaseInsensitive implements Compare
  {
    public boolean lessThan ( Object pObj1, Object pObj2 )
      {
      String wStr1 = (String)pObj1;
      String wStr2 = (String)pObj2;

      return String.CASE_INSENSITIVE_ORDER.compare( wStr1, wStr2 ) < 0;
      }


    public boolean lessThanOrEqual ( Object pObj1, Object pObj2 )
      {
      String wStr1 = (String)pObj1;
      String wStr2 = (String)pObj2;

      return String.CASE_INSENSITIVE_ORDER.compare( wStr1, wStr2 ) <= 0;
      }
  }
