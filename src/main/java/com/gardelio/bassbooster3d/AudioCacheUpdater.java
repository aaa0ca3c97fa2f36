/*
 * Service that records one finished download in a cache index file that may not be the one loaded.
 * It updates the copy on disk, and also the published map when that name has one. Only the disk
 * copy is saved, through AudioCacheSaver.save. The reply echoes the request's extras so the
 * receiver can tell which KEY it concerns.
 */
package com.gardelio.bassbooster3d;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks the item KEY as downloaded to PATH in the cache index file AUDIO_CACHE_FILENAME, which
 * is not the current one, and in its map if that is loaded. Replies SAVED or ERROR with the
 * request's extras.
 */
public class AudioCacheUpdater extends AudioCacheFileService {
    private static final String BROADCAST = "com.gardelio.bassbooster3d.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        try {
            AudioCacheMap map;
            try {
                map = AudioCacheMap.read(openFileInput(fileName));
            } catch (FileNotFoundException e) {
                // A missing file starts from an empty map, so the first update creates the index.
                map = new AudioCacheMap(null);
            }
            // Null when no map is published under this name. It is then skipped in the loop below.
            AudioCacheMap loaded = AudioCacheService.getCacheMap(fileName);
            // The same three changes go to both maps. setPath on either one can delete an older
            // file stored for the key under a different path.
            for (AudioCacheMap each : new AudioCacheMap[] {map, loaded}) {
                if (each != null) {
                    each.setPath(key, path);
                    each.setSaved(key, true);
                    each.setState(key, CacheItem.CacheState.DOWNLOADED);
                }
            }
            // Only the map read from disk is written here. The published map is changed in memory
            // only.
            AudioCacheSaver.save(this, fileName, map);
            reply(this, BROADCAST + "SAVED", intent, new Intent());
        } catch (IOException e) {
            e.printStackTrace();
            reply(this, BROADCAST + "ERROR", intent, new Intent());
        }
    }
}
