package com.netease.messiah;

import android.app.Activity;
import android.content.Intent;

/**
 * The engine's bridge for push messages; initialize() registers it with the engine, which gets
 * each new intent the activity receives (a tapped notification arrives as one).
 */
public class Push {
    public Push(Activity activity) {
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public void onNewIntent(Intent intent) {
        NativeOnNewIntent(intent.toUri(0));
    }

    public static native void NativeRegisterClass();

    public static native void NativeOnNewIntent(String intentUri);
}
