package com.netease.messiah;

import android.app.Activity;

/**
 * The engine's bridge for speech recognition; initialize() registers it with the engine.
 */
public class MessiahSpeechRecognizer {
    public MessiahSpeechRecognizer(Activity activity) {
    }

    public void initialize() {
        NativeRegisterClass();
    }

    public static native void NativeRegisterClass();
}
