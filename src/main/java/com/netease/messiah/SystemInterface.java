package com.netease.messiah;

import android.app.Activity;

/**
 * The engine's bridge for system services; initialize() registers it with the engine.
 */
public class SystemInterface {
    public SystemInterface(Activity activity, Platform platform) {
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}
