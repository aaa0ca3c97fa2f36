/*
 * Reads the title, artist, album and year tags of a remote URL in the background with
 * MediaMetadataRetriever and hands the result to the TrackInfoTask machinery.
 */
package com.gardelio.bassbooster3d;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file by its URL. The result is null when the file cannot be read.
 */
class CacheTask extends TrackInfoTask<String> {
    CacheTask(TrackInfoListener listener) {
        super(listener);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a missing tag, so any field of the result may be null.
        info.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read, and the empty header map adds no extra request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs in finally, so the retriever is freed after success and failure alike.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
