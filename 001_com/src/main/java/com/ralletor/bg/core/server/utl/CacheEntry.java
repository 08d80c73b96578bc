/*
 * A node that sits both in a bucket chain through iCollision and in a circular doubly linked ring
 * through iNext and iPrev; iIndex records its bucket slot and iLife its hit count.
 */
package com.ralletor.bg.core.server.utl;

class CacheEntry {

    int iIndex;
    CacheEntry  iCollision;
    CacheEntry  iNext;
    CacheEntry  iPrev;

    int     iLife;

    Object  iKey;
    Object  iValue;

    CacheEntry(int anIndex) {
        iIndex = anIndex;
        iLife = 0;
    }

    static CacheEntry seed(int anIndex) {
        CacheEntry entry = new CacheEntry(anIndex);
        entry.iNext = entry;
        entry.iPrev = entry;
        return entry;
    }

    /**
     * Links the new node just before this one, so when called on the ring's head it appends at the
     * tail.
     */
    CacheEntry insert(int anIndex) {
        CacheEntry entry = new CacheEntry(anIndex);
        entry.iPrev = iPrev;
        entry.iPrev.iNext = entry;
        iPrev = entry;
        entry.iNext = this;

        return entry;
    }

    /**
     * Returns null when this node is alone in the ring, otherwise its successor.
     */
    CacheEntry removeSelf() {
        if (this == iNext)
            return null;

        iNext.iPrev = iPrev;
        iPrev.iNext = iNext;
        return iNext;
    }
}
