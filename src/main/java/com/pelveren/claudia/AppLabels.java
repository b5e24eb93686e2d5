/*
 * Looks up the app's label for the screens. It uses the manifest's string resource when there is
 * one, and otherwise the label the package manager gives.
 */
package com.pelveren.claudia;

import android.content.Context;

/**
 * The app's own name, which the screens share in place of a track.
 */
final class AppLabels {

    private AppLabels() {
    }

    /**
     * The string resource of the app's label, as the manifest gives it.
     */
    static int getLabelId(Context context) {
        // labelRes is 0 when the manifest's label is literal text rather than a resource; getLabel
        // handles that case.
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of the label resource labelId; with no resource (0), the package manager's label
     * of the app.
     */
    static String getLabel(Context context, int labelId) {
        if (labelId != 0) {
            return context.getString(labelId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
