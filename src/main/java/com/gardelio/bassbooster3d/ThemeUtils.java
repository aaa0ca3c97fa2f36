/*
 * Resolves theme attributes to resource ids and colours, and wraps a context in another theme. A
 * missing attribute gives 0, which getSecondaryTextColor replaces with a fallback.
 */
package com.gardelio.bassbooster3d;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes of the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute points at, such as the theme R.attr.toolbar_theme names, or 0
     * when it is not set.
     */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute ends
        // at the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The wrapper's theme applies to attributes read through it, so its result can be passed to
     * resolveColor.
     */
    static Context createThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /**
     * The colour of an attribute, or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A literal colour in the theme is returned as its ARGB value.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise the attribute names a colour resource or selector, and the colour for its
        // default state is used.
        return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
    }

    static int getPrimaryTextColor(Context themed) {
        // 0 when the theme sets no primary text colour.
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or fallback when it has none.
     */
    static int getSecondaryTextColor(Context themed, int fallback) {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        // A theme colour that is exactly 0, fully transparent black, also gives the fallback.
        return color != 0 ? color : fallback;
    }
}
