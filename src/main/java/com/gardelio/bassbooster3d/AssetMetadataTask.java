/*
 * Background task that reads the tags of a packed asset through MediaMetadataRetriever. It leaves
 * the parsing to CacheTask.readTags and returns the resulting TrackInfo to TrackInfoTask, which
 * holds the listener.
 */
package com.gardelio.bassbooster3d;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file packed in the app, and closes its descriptor. The result is null
 * when the file cannot be read.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can point into a larger
            // packed file. Only files[0] is read.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return CacheTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release and close run on success and on failure. A close failure is only printed and
            // does not change the result.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
