package com.netease.ntunisdk.base;

import android.util.Log;

/**
 * Stand-in for UniSDK (outside code): its logging helpers, written to the Android log.
 */
public final class UniSdkUtils {
    private UniSdkUtils() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
