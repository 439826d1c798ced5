package com.netease.messiah;

import android.app.Activity;

/**
 * The engine's bridge for the camera; initialize() registers it with the engine, which is told
 * when the activity pauses and resumes.
 */
public class Photographer {
    public Photographer(Activity activity) {
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public void onPause() {
        NativeOnPause();
    }

    public void onResume() {
        NativeOnResume();
    }

    public static native void NativeRegisterClass();

    public static native void NativeOnPause();

    public static native void NativeOnResume();
}
