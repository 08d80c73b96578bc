/*
 * Copies a cache's keys or values into a singly linked stack when constructed, then hands them out
 * one at a time, so entries added or removed afterwards do not show up in an enumeration already
 * made.
 */
package com.ralletor.bg.core.server.utl;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class CacheEnumerator implements Enumeration {

    // Helper class - a simple linked list needed in our case of Cache enumerator.
    class LinkedList {
        Object  iObject;
        LinkedList iList;

        LinkedList(Object anObject, LinkedList aList) {
            iObject = anObject;
            iList = aList;
        }
    }

    LinkedList  iVals = null;

    CacheEnumerator(CacheEntry[] entries, boolean onKeys) {
         CacheEntry entry = null;
          if (onKeys) {
            for (int i = 0; i < entries.length; i++) {
              entry = entries[i];
              while (entry != null) {
                // Each item is pushed on the front, so items come out in reverse scan order:
                // highest slot first, and within a slot the chain's last entry first.
                iVals = new LinkedList(entry.iKey, iVals);
                entry = entry.iCollision;
              }
            }
        } else {
            for (int i = 0; i < entries.length; i++) {
              entry = entries[i];
              while (entry != null) {
                iVals = new LinkedList(entry.iValue, iVals);
                entry = entry.iCollision;
              }
            }
        }
    }

    public boolean hasMoreElements() {
        return iVals != null;
    }

    public Object nextElement() {
        if (iVals == null)
            throw new NoSuchElementException();

        Object  obj = iVals.iObject;
        iVals = iVals.iList;

        return obj;
    }
}
