/*
 * Service that writes the map published under FILENAME to the private file of the same name and
 * replies SAVED or ERROR. save is also used by AudioCacheUpdater. It writes to a temporary file
 * and renames it over the index.
 */
package com.gardelio.bassbooster3d;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService has published under FILENAME to the private file
 * of that name, and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService {
    private static final String BROADCAST = "com.gardelio.bassbooster3d.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // Null when nothing is published under this name, which leads to an ERROR reply.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        try {
            if (map == null) {
                throw new IOException("No cache map for " + fileName);
            }
            save(this, fileName, map);
            reply(this, BROADCAST + "SAVED", intent, new Intent());
        } catch (IOException e) {
            e.printStackTrace();
            reply(this, BROADCAST + "ERROR", intent, new Intent());
        }
    }

    /**
     * Writes a temporary file first, so a failed write leaves the old index as it was.
     */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // getFileStreamPath resolves into the same private folder that openFileInput reads, so the
        // loader finds what is saved here.
        File file = context.getFileStreamPath(fileName);
        File temporary = new File(file.getPath() + ".tmp");
        // try-with-resources closes the stream before the rename is attempted.
        try (FileOutputStream out = new FileOutputStream(temporary)) {
            map.write(out);
        }
        // If the rename fails, the IOException reaches the caller and the ".tmp" file stays
        // behind.
        if (!temporary.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }
}
