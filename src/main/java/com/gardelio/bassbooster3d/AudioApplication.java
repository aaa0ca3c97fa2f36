/*
 * Stores the Application in a static field when the process starts, so helpers without a Context,
 * such as AudioCacheMap.getDirectory, can still reach one.
 */
package com.gardelio.bassbooster3d;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps its context for the helpers that are called without one.
 */
public class AudioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context getContext() {
        // Null until onCreate has run.
        return context;
    }
}
