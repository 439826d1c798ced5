package com.netease.messiah;

import android.app.Activity;

/**
 * The engine's bridge for in-game web pages; initialize() registers it with the engine.
 */
public class MessiahWebView {
    public MessiahWebView(Activity activity) {
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}
