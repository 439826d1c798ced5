package com.netease.mobile.link.log;

import android.util.Log;

/**
 * The SDK's log, written only in debug mode (MobileLink.setDebug).
 */
public final class Logger {
    public static boolean debug;

    private Logger() {
    }

    public static void log(String message) {
        if (debug) {
            Log.d("MobileLink", message);
        }
    }
}
