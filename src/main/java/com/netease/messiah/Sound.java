package com.netease.messiah;

import android.app.Activity;

/**
 * The engine's bridge for sound; initialize() registers it with the engine.
 */
public class Sound {
    public Sound(Activity activity) {
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}
