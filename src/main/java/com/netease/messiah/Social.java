package com.netease.messiah;

import android.app.Activity;

/**
 * The engine's bridge for social sharing; initialize() registers it with the engine.
 */
public class Social {
    public Social(Activity activity) {
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}
