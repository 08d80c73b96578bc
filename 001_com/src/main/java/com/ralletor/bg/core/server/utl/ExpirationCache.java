package com.ralletor.bg.core.server.utl;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cache that has an expiration for objects stored inside.
 * Every half of {@link #iDefaultExpire} seconds, the values in {@link #iObjects} are verified with {@link #iExpireMap}
 * @param <T> the object type to store
 */
public class ExpirationCache<T> {

    /**
     * Both maps are keyed alike; each expiry value is an absolute deadline in epoch milliseconds.
     */
    private final Map<String, T> iObjects = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Long> iExpireMap = Collections.synchronizedMap(new HashMap<>());
    private final long iDefaultExpire;
    private final Thread iThread;

    /**
     * Creates an expiration cache with objects that expire after 100 seconds
     */
    public ExpirationCache() {
        this(100);
    }

    /**
     * Creates an expiration cache with objects that expire after given default expire
     * @param aDefaultExpire default auto removal in seconds
     */
    public ExpirationCache(long aDefaultExpire) {
        iDefaultExpire = aDefaultExpire;
        // Each instance starts its own endless sweeper thread. It is a daemon, so it does not keep
        // the JVM alive.
        iThread = new Thread(removeExpired(), getClass().getSimpleName());
        iThread.setDaemon(true);
        iThread.start();
    }

    private final Runnable removeExpired() {
        return new Runnable() {
            @Override
            public void run() {
                while(true) {
                    try {
                        // Sleeps for half the default period, e.g. 50 seconds for the default 100.
                        Thread.sleep(iDefaultExpire * 500); // 0.5 of the cache expiration period
                        // The synchronized map's iterator is used while holding its lock, so
                        // concurrent puts wait until this sweep is done.
                        synchronized (iExpireMap) {
                            Iterator<Map.Entry<String, Long>> it = iExpireMap.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry<String, Long> entry = it.next();
                                if (System.currentTimeMillis() > entry.getValue()) {
                                    iObjects.remove(entry.getKey());
                                    it.remove();
                                }
                            }
                        }
                    } catch (ConcurrentModificationException | InterruptedException ignored) {
                    }
                }
            }
        };
    }

    /**
     * @return the expiration time for objects
     */
    public long getExpire() {
        return iDefaultExpire;
    }

    /**
     * Add a key and value with the default expiration to the cache
     * @param aKey key for object
     * @param aValue the object value to store at given key
     */
    public void put(String aKey, T aValue) {
        put(aKey, aValue, iDefaultExpire);
    }

    /**
     * As {@link #put(String, Object)} but with the ability to override the expire time with aExpire
     * @param aKey key
     * @param aValue value
     * @param aExpire expiration period in seconds
     */
    public void put(String aKey, T aValue, long aExpire) {
        iObjects.put(aKey, aValue);
        // Re-putting a key resets its deadline. For example, a put at time t with aExpire 30
        // expires after t + 30000 ms.
        iExpireMap.put(aKey, System.currentTimeMillis() + (aExpire * 1000));
    }

    /**
     *
     * Get the object with given key. If there was an expiration object inside, will return null
     * @param aKey the key string
     * @return the object in the cache or null if not found or expired
     */
    public T get(String aKey) {
        // Expired entries are removed on read even before the sweeper runs. An entry is still
        // returned at exactly its deadline.
        Long expire = iExpireMap.get(aKey);
        if (expire == null) {
            return null;
        }
        if (System.currentTimeMillis() > expire) {
            iObjects.remove(aKey);
            iExpireMap.remove(aKey);
            return null;
        }
        return iObjects.get(aKey);
    }

    /**
     * Cast on {@link #get(String)}, overcomes missing generics, like cast<T>(anObject)
     * @param aKey the key string
     */
    public <R extends T> R get(String aKey, Class<R> dummy) {
      // Unchecked cast, with the Class argument used only for type inference. A mismatch surfaces
      // as ClassCastException where the caller assigns the result.
      return (R)get(aKey);
    }
}
