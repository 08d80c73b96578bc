package com.ralletor.bg.core.server.utl;

/**
 * Told by a Cache about each entry that leaves it.
 */
public interface CacheListener {

    /**
     * Called after the entry has been taken out of the cache.
     */
    void EntryRemoved(Object aKey, Object aValue);
}
