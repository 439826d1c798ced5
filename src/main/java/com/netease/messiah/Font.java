package com.netease.messiah;

import android.app.Activity;

/**
 * The engine's bridge for fonts; initialize() registers it with the engine.
 */
public class Font {
    public Font(Activity activity) {
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}
