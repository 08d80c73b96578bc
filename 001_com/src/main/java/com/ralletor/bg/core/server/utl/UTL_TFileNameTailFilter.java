/*
 * Accepts file names whose last characters match a tail string, ignoring case by default.
 */
package com.ralletor.bg.core.server.utl;

import java.io.File;
import java.io.FilenameFilter;

/**
 *  File name filter accepting names that end with a given tail.
 *
 */

public class UTL_TFileNameTailFilter implements FilenameFilter
  {
    public UTL_TFileNameTailFilter ( String pTail, boolean pIgnoreCase )
      {
      iTail       = pTail;
      iIgnoreCase = pIgnoreCase;
      }


    public UTL_TFileNameTailFilter ( String pTail )
      {
      this( pTail, true );
      }


    public String GetTail ()
      {
      return iTail;
      }


    public void SetTail ( String pTail )
      {
      iTail = pTail;
      }


    public void SetIgnoreCase ( boolean pIgnoreCase )
      {
      iIgnoreCase = pIgnoreCase;
      }


    /**
     * regionMatches compares the whole tail against the end of the name; a name shorter than the
     * tail gives a negative offset and is rejected. Example: tail ".TXT" with ignore case accepts
     * "a.txt".
     */
    public boolean accept ( File dir, String name )
      {
      int wOffset = iTail.length();
      return iTail.regionMatches( iIgnoreCase, 0, name, ( name.length() - wOffset ), wOffset );
      }


    private String  iTail;
    private boolean iIgnoreCase;
  }
