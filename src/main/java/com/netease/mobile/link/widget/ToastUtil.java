/*
 * Shows a message as a short Toast tied to the given activity.
 */
package com.netease.mobile.link.widget;

import android.app.Activity;
import android.widget.Toast;

/**
 * A short message over the page.
 */
public final class ToastUtil {
    private ToastUtil() {
    }

    public static void show(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
