package com.netease.messiah;

import android.app.Activity;

/**
 * The engine's bridge for voice chat; initialize() registers it with the engine.
 */
public class CCChat {
    public CCChat(Activity activity) {
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}
