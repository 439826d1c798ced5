package com.netease.messiah;

import android.app.Activity;

/**
 * The engine's bridge for live streaming; initialize() registers it with the engine.
 */
public class CCLive {
    public CCLive(Activity activity) {
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}
