/*
 * A callback for cache item state changes, given the source and the new state.
 */
package com.gardelio.bassbooster3d;

/**
 * Told of every change of a cache item's state.
 */
public interface StatusListener {
    void onStatusChanged(String source, CacheItem.CacheState newState);
}
