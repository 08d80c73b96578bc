/*
 * Checked exception that only passes its message string to Exception.
 */
package com.ralletor.bg.core.server.bgmware;

// ==========================================================================
// Class   BGM_ENoLicException
// ==========================================================================
public class BGM_ENoLicException extends Exception
{
  public BGM_ENoLicException(String aMessage)
  {
    super(aMessage);
  }
}
