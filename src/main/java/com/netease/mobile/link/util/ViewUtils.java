package com.netease.mobile.link.util;

import android.graphics.Paint;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Readies a view that is tapped: it is made clickable, and a plain text view is underlined as a
 * link.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    public static void prepare(View view) {
        view.setClickable(true);
        if (view instanceof TextView && !(view instanceof CompoundButton)) {
            TextView text = (TextView) view;
            text.setPaintFlags(text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
    }
}
