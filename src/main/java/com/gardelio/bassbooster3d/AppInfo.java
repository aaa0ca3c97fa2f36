/*
 * Static helpers, never instantiated, that read the accent colour from the current theme and the
 * app's label from the package manager.
 */
package com.gardelio.bassbooster3d;

import android.content.Context;

/**
 * What the screens read about the app itself.
 */
final class AppInfo {
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private AppInfo() {
    }

    /**
     * The theme's accent colour.
     */
    static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name as the launcher shows it. The accent colour plays no part in it.
     */
    static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
