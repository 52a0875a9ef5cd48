package com.jallelia.bestanimesongs;

/**
 * Told of each change of a cached link's state.
 */
public interface StatusListener {
    /**
     * link is the link whose entry changed, and state is the state that entry now has.
     */
    void onStatusChanged(String link, CacheItem.State state);
}
