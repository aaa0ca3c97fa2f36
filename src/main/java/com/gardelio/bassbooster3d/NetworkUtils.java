/*
 * Answers whether the device is online, whether downloads may be cached and whether queued
 * downloads may start. It combines the connectivity service's active network with two boolean
 * settings in the default preferences, and every call reads its context through
 * AudioApplication.getContext().
 */
package com.gardelio.bassbooster3d;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Network and download settings, answered from the connectivity service and the app's default
 * preferences.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * False when there is no connectivity service, no active network, or an active network that is
     * not connected.
     */
    static boolean isOnline() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /**
     * Whether downloaded files may be kept in the cache ("cache_allowed", on by default).
     */
    static boolean isCacheAllowed() {
        return PreferenceManager.getDefaultSharedPreferences(AudioApplication.getContext()).getBoolean("cache_allowed", true);
    }

    /**
     * Whether queued downloads may start now: online, and on Wi-Fi unless "wifi_only_downloads"
     * is switched off.
     */
    static boolean isDownloadAllowed() {
        NetworkInfo network = activeNetwork();
        boolean wifiOnly = PreferenceManager.getDefaultSharedPreferences(AudioApplication.getContext()).getBoolean("wifi_only_downloads", true);
        // The && stops at the first false, so the Wi-Fi check runs only when isOnline() is true.
        // With the setting at its default true, a connected mobile network gives false; with it
        // false, any connected network gives true.
        return isOnline() && (!wifiOnly || network.getType() == ConnectivityManager.TYPE_WIFI);
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) AudioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service gives null, which isOnline treats as offline.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
