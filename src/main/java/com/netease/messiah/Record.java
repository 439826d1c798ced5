package com.netease.messiah;

import android.app.Activity;

/**
 * The engine's bridge for audio recording; initialize() registers it with the engine.
 */
public class Record {
    public Record(Activity activity) {
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}
