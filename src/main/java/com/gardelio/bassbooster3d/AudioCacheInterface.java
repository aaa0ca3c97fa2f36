/*
 * The download cache as its callers see it, without how the index is stored. Every method keys its
 * item by the item's source URI.
 */
package com.gardelio.bassbooster3d;

/**
 * The download cache as its clients see it. Items are keyed by their source URI.
 */
public interface AudioCacheInterface {
    /**
     * Merges another cache index file into the current one.
     */
    void loadCache(String fileName);

    CacheItem getItem(String fromUri);

    void setItemStatus(String fromUri, CacheItem.CacheState state);

    void setItemSaved(String fromUri, boolean isSaved);

    /**
     * Remembers a playback position.
     */
    void setProgress(String fromUri, int progress);

    /**
     * The boolean result tells the caller the outcome of the download request.
     */
    boolean downloadItem(String fromUri);

    void cancelDownload(String fromUri);

    boolean isTracked(String fromUri);

    boolean isItemCached(String fromUri);

    String getItemPath(String fromUri);
}
