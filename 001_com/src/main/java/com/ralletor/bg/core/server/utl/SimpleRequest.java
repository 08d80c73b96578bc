/*
 * Holds one command object of any type in a serializable wrapper, exposed through a public field.
 */
package com.ralletor.bg.core.server.utl;

import java.io.Serializable;

public class SimpleRequest implements Serializable
  {
    public SimpleRequest ( Object pCommand )
      {
      iCommand = pCommand;
      }
    
    
    public Object iCommand;
  }
