/*
 * Resolves theme attributes through Theme.resolveAttribute with references followed.
 * resolveResourceId returns the resolved resource id and the colour getters return the resolved
 * data word. Each falls back to 0 or a given default when the theme lacks the attribute.
 */
package com.pelveren.claudia;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from a context's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource the theme gives attr, for instance a style, or 0 when the theme has none.
     */
    static int resolveResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute pointing at a style yields that style's
        // id.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * The context with the style themeId laid over its theme.
     */
    static Context wrap(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's colorPrimary, 0 when it has none. */
    static int getPrimaryColor(Context context) {
        return color(context, R.attr.colorPrimary, 0);
    }

    /** The theme's colorAccent, or defaultColor when it has none. */
    static int getSecondaryColor(Context context, int defaultColor) {
        return color(context, R.attr.colorAccent, defaultColor);
    }

    /** The colour the theme gives attr, 0 when it has none. */
    static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    private static int color(Context context, int attr, int defaultColor) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        // For a colour value, data holds the packed ARGB integer.
        return value.data;
    }
}
