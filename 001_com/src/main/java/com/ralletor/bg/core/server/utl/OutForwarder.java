package com.ralletor.bg.core.server.utl;

/** Receives the lines that an OutRedirector reads from stdout or stderr.
 */
public interface OutForwarder
{
  /** One line of output, without its line separator.
   */
  public void println(String aLine);

} /* OutForwarder */


/* EOF */
