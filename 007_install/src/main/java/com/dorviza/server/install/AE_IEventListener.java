/*
 * Declares the single callback, HandleEvent, through which implementers receive each AE_TEvent.
 */
package com.dorviza.server.install;

public interface AE_IEventListener
{
   public void HandleEvent (AE_TEvent theEvent);
}
