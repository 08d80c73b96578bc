package com.ralletor.bg.core.server.utl;

import java.util.Dictionary;
import java.util.Enumeration;

/**
 * Implements a generic cache maintained in an adaptive direct order based on
 * usage frequent.<p>
 * Time to times Cache users would like to accelerate application response
 * time, whenever the accessed data can be obtained much more faster from local
 * memory than in any other media. Usually the cost to get/put data elements
 * from/to the local memory is negligible as long as the amount of data being
 * requested is not exceeding the local cache capacity. When cache capacity
 * is exceeded data will be fetched from the next level and this will effect
 * the performance in general.<br>
 * Using a cache with N elements should be done while keeping the cost of
 * memory in consideration. In case accessing elements is frequent while
 * others appear less quiet then most likely you will achieve better
 * results in introducing a cache with a capacity that is smaller than N.<br>
 * The capacity of the cache time to times will need to be adjusted, so a best
 * match can be found.
 */
public class Cache extends Dictionary {

    /**
     * iArrSize is the bucket count: 1.5 times the capacity, at least 2. For example, capacity 10
     * gives 15 buckets.
     */
    int   iCapacity;
    int   iCount;
    int   iArrSize;
    CacheListener iListener;

    CacheEntry[]  iEntries;
    /**
     * Current position in the circular list of all entries; eviction scans start here.
     */
    CacheEntry    iBuffer;

    public Cache(int capacity) {
        iCapacity = capacity;
        iCount    = 0;
        iArrSize  = (int) (capacity * 1.5);
        if (iArrSize < 2)
            iArrSize = 2;

        iEntries = new CacheEntry[iArrSize];
        iBuffer = null;
    }

    ////////////////////////////////////////////////////////////////////////////
    ///////////////////// Implemenation of Dictionary methods //////////////////
    ////////////////////////////////////////////////////////////////////////////
    public boolean isEmpty() {
        return iCount == 0;
    }

    public int Capacity() {
        return iCapacity;
    }

    public int size() {
        return iCount;
    }

    public synchronized Enumeration elements() {
        return new CacheEnumerator(iEntries, false);
    }

    public synchronized Enumeration keys() {
        return new CacheEnumerator(iEntries, true);
    }

    /**
     * Walks the ring, so the listener is told about every removed entry.
     */
    public synchronized void clear() {
      while(iBuffer != null) {
        CacheEntry entry = iBuffer;
        iBuffer = entry.removeSelf();
        removeEntry(entry);
      }
    }

    public synchronized Object get(Object key) {
        try {
            CacheEntry entry = getEntry(key);
            // Each hit gives the entry one more pass before freeOne may evict it.
            entry.iLife++;

            return entry.iValue;
        } catch (NoEntryException e) {
            return null;
        }
    }

    public synchronized Object put(Object key, Object value) {

        int i = 0;
        try {
            CacheEntry entry = getEntry(key);

            // Entry already exist, just update link and return old data
            Object oldValue = entry.iValue;
            entry.iValue = value;

            return oldValue;
        } catch (NoEntryException e) {

            // Reuses the bucket index computed by the failed lookup.
            i = e.iIndex;

            // a new entry needs to be added while keeping track on cache's
            // capacity
            if (iCount == iCapacity)
                freeOne();

            CacheEntry entry;
            if (iBuffer == null) {
                iBuffer = CacheEntry.seed(i);
                entry = iBuffer;
            } else
                entry = iBuffer.insert(i);

            entry.iKey     = key;
            entry.iValue   = value;
            entry.iIndex = i;
            // Prepends the new entry to the bucket's collision chain.
            entry.iCollision = iEntries[i];
            iEntries[i] = entry;

            iCount++;
            return null;
        }
    }

    public synchronized Object remove(Object key) {
        try {
            CacheEntry entry = getEntry(key);
            // If the scan position itself is removed, it moves to the next entry, or to null when
            // the cache empties.
            if (iBuffer == entry)
                iBuffer = entry.removeSelf();
            else
                entry.removeSelf();

            removeEntry(entry);
            return entry.iValue;
        } catch (NoEntryException e) {
            return null;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    /////////////////////////// Ordinary methods ////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Set cache listener.<br>
     * Giving null as a parameter will cause to stop being active.
     */
    public synchronized CacheListener SetCacheListener(CacheListener aListener) {
        CacheListener old = iListener;
        iListener = aListener;
        return old;
    }

    private CacheEntry getEntry(Object key) throws NoEntryException {

        // A negative remainder is negated. For example, hash -7 with 15 buckets gives index 7.
        int i = key.hashCode() % iArrSize;
        if (i < 0)
          i = - i;

        CacheEntry entry = iEntries[i];
        while (entry != null) {
            if (entry.iKey.equals(key))
                return entry;
            else
                entry = entry.iCollision;
        }

        throw (new NoEntryException(i));
    }

    /**
     * Clock-style eviction. Starting at iBuffer, each entry with iLife above 0 loses one and is
     * skipped, and the first entry at 0 is evicted. The loop ends because every pass lowers some
     * count.
     */
    private void freeOne() {
        if (iBuffer == null)
            return;

        while (iBuffer.iLife > 0) {
            iBuffer.iLife--;
            iBuffer = iBuffer.iNext;
        }

        CacheEntry entry = iBuffer;
        iBuffer = iBuffer.removeSelf();
        removeEntry(entry);
    }

    /**
     * Unlinks only from the bucket chain; callers must already have taken the entry out of the
     * ring. The entry must be present in its chain.
     */
    void removeEntry(CacheEntry entry) {
        CacheEntry q = iEntries[entry.iIndex];
        if (q == entry)
            iEntries[entry.iIndex] = entry.iCollision;
        else {
            while (q.iCollision != entry)
                q = q.iCollision;
            q.iCollision = q.iCollision.iCollision;
        }

        iCount--;

        if (iListener != null)
            iListener.EntryRemoved(entry.iKey, entry.iValue);
    }
}
