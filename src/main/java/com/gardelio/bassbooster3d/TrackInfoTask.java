/*
 * Runs a lookup in the background through AsyncTask, leaving doInBackground to subclasses, and
 * hands the result to the listener.
 */
package com.gardelio.bassbooster3d;

import android.os.AsyncTask;

/**
 * A track-info lookup that delivers its result to a listener on the main thread.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackInfo> {
    private final TrackInfoListener listener;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // A cancelled AsyncTask skips onPostExecute, so the listener then hears nothing.
        listener.onTrackInfo(info);
    }
}
