package com.ralletor.bg.core.server.utl;

/**
 * Thrown by SimpleQueue when an entry is taken from a queue that is not active or gets stopped.
 */
public class SimpleQueueNotActiveException extends Exception
{
  public SimpleQueueNotActiveException(String aMessage)
  {
    super(aMessage);
  }

} /* SimpleQueueNotActiveException */


/* EOF */
