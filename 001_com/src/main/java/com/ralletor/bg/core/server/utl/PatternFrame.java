/*
 * Pattern.match group frame: resume position after the group, and the enclosing frame.
 */
package com.ralletor.bg.core.server.utl;

class PatternFrame 
{
  public PatternFrame iPrev;
  public int     iPPos;

  public PatternFrame(int aPPos, PatternFrame aPrev) 
  {
    iPPos  = aPPos;
    iPrev  = aPrev;
  }
}
