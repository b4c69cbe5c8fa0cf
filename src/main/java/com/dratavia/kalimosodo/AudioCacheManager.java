/*
 * The interface a bound client uses to register one callback; AudioCacheMap.setStatus calls that
 * callback type only when an item's status actually changes.
 */
package com.dratavia.kalimosodo;

/**
 * What a bound client of the audio cache is handed (see AudioCacheService).
 */
public interface AudioCacheManager {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheStatus newStatus);
    }

    // the client's listener, told of every status change; null for none
    void setStatusListener(StatusListener listener);
}
