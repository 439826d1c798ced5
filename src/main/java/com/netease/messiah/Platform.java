package com.netease.messiah;

import android.app.Activity;

/**
 * The engine's bridge for platform events: screen orientation, light level, file unzips,
 * permission results and the patcher's dialogs. initialize() registers it with the engine.
 */
public class Platform {
    /** The game's activity, over which SplashDialog shows. */
    static Activity activity;

    public Platform(Activity activity) {
        Platform.activity = activity;
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();

    public native void SetScreenOrientation(int orientation);

    public native void setIlluminance(float illuminance);

    /** The choice in a patcher alert: 1 confirm, 0 cancel, 2 cancel of an assert. */
    public native void OnPatcherAlert(int choice);

    public static native void OnFileUnzipped(String filePath, boolean success);

    public static native void OnRequestPermissionsResult(String permission, int grantResult);

    public static native void OnPatcherRepair();
}
