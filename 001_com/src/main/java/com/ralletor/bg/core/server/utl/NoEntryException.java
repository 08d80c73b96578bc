/*
 * Package-private exception that stores one index in a package-visible field.
 */
package com.ralletor.bg.core.server.utl;

class NoEntryException extends Exception
{
  int iIndex;

  NoEntryException(int aIndex)
  {
    iIndex = aIndex;
  }

} /* NoEntryException */


/* EOF */
