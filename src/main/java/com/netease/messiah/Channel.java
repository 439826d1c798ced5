/*
 * Keeps one SdkMgr in a field that preinitialize sets and every other method reads, so
 * preinitialize must run before initialize and before any lifecycle call; until then each method
 * throws NullPointerException on the null sdk. NativeRegisterClass runs before the two listeners
 * are installed, so the class is registered with the engine before any reply can reach
 * NativeOnExtendFuncCall or NativeOnFinishInit. The remaining methods pass each activity event to
 * the same manager with its arguments unchanged.
 */
package com.netease.messiah;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.netease.ntunisdk.SdkMobileLink;
import com.netease.ntunisdk.SdkNCMAudioPlayer;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkMgr;

/**
 * The game's bridge to UniSDK: it starts the SDK manager for the activity, registers and
 * initialises this project's plugins, hands their replies to the engine and the activity's events
 * to the SDK.
 */
public class Channel {
    private final Activity activity;
    /**
     * Null until preinitialize runs.
     */
    private SdkMgr sdk;

    public Channel(Activity activity) {
        this.activity = activity;
    }

    public void preinitialize() {
        sdk = SdkMgr.init();
        // Plugins are only added here; initPlugins in initialize is what starts them, so any
        // plugin must be added before initialize.
        sdk.addPlugin(new SdkNCMAudioPlayer(activity));
        sdk.addPlugin(new SdkMobileLink(activity));
    }

    public void initialize() {
        NativeRegisterClass();
        // Each JSON string a plugin sends back goes to the engine as is, with no parsing on the
        // Java side.
        sdk.setExtendFuncListener(new SdkMgr.ExtendFuncListener() {
            @Override
            public void onExtendFuncCall(String json) {
                NativeOnExtendFuncCall(json);
            }
        });
        // The result code from plugin initialisation goes to the engine unchanged.
        sdk.initPlugins(new OnFinishInitListener() {
            @Override
            public void finishInit(int code) {
                NativeOnFinishInit(code);
            }
        });
    }

    public String getAdvertisingId() {
        // Reads the SDK's string property stored under the key ADVERTISING_ID.
        return sdk.getPropStr("ADVERTISING_ID");
    }

    public void OnPause() {
        sdk.onPause();
    }

    public void onResume() {
        sdk.onResume();
    }

    public void onStart() {
        sdk.onStart();
    }

    public void onRestart() {
        sdk.onRestart();
    }

    public void onStop() {
        sdk.onStop();
    }

    public void onDestroy() {
        sdk.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        sdk.onActivityResult(requestCode, resultCode, data);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        sdk.onWindowFocusChanged(hasFocus);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        sdk.onConfigurationChanged(newConfig);
    }

    public void onNewIntent(Intent intent) {
        sdk.onNewIntent(intent);
    }

    public void onSaveInstanceState(Bundle outState) {
        sdk.onSaveInstanceState(outState);
    }

    public void onBackPressed() {
        sdk.onBackPressed();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        sdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static native void NativeRegisterClass();

    public static native void NativeOnExtendFuncCall(String json);

    public static native void NativeOnFinishInit(int code);
}
