/*
 * Service that reads a private cache index file, publishes the parsed map under the file's name
 * and replies with one of three broadcasts. A missing file gets its own reply, distinct from a
 * read error.
 */
package com.gardelio.bassbooster3d;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache index file FILENAME, publishes it with AudioCacheService.putCacheMap
 * and replies LOADED, or FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends AudioCacheFileService {
    private static final String BROADCAST = "com.gardelio.bassbooster3d.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        try {
            // The file is parsed fully before putCacheMap, so a failed read publishes nothing.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(openFileInput(fileName)));
            reply(this, BROADCAST + "LOADED", intent, new Intent());
        } catch (FileNotFoundException e) {
            reply(this, BROADCAST + "FILE_NOT_FOUND", intent, new Intent());
        } catch (IOException e) {
            e.printStackTrace();
            reply(this, BROADCAST + "ERROR", intent, new Intent());
        }
    }
}
