package com.ralletor.bg.core.server.utl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *  Make deep copies of java objects.
 *
 *  <b>Note:</b> The to-copy object and all its member object
 *  must implement {@link java.io.Serializable}. 
 *
 */

public class UTL_TObjectCopier
  {
    public static Object Copy ( Object pObject )
      {
      Object wCopy = null;

      try
        {
        // Makes a deep copy by a serialization round trip in memory, so transient fields get
        // default values. Any failure, such as a non-serializable member, prints the trace and
        // returns null.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream  oos = new ObjectOutputStream( bos );

        oos.writeObject( pObject );

        ByteArrayInputStream bis = new ByteArrayInputStream( bos.toByteArray() );
        ObjectInputStream  ois = new ObjectInputStream( bis );

        wCopy = ois.readObject();
        }
      catch ( Exception e )
        {
        e.printStackTrace();
        }
      return wCopy;
      }
  }
