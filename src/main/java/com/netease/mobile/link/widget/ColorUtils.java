/*
 * Reads a color resource through the context's resources, resolving it against the context's
 * current theme.
 */
package com.netease.mobile.link.widget;

import android.content.Context;

public final class ColorUtils {
    private ColorUtils() {
    }

    public static int getColor(Context context, int colorId) {
        return context.getResources().getColor(colorId, context.getTheme());
    }
}
