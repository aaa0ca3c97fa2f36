package com.gardelio.bassbooster3d;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build. It shows no ad: loadAd hides the
 * ad container, and reset forgets that an ad was asked for.
 */
final class AdManager {
    private static boolean requested;

    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
        requested = true;
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void reset() {
        requested = false;
    }
}
