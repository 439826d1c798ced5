package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for UniSDK's plugin base class (outside code). A plugin keeps its own props (over the
 * host's) and features; its replies (extendFuncCall) and client logs go to the host, SdkMgr.
 */
public abstract class SdkBase {
    protected Context myCtx;
    private final Map<String, String> props = new HashMap<String, String>();
    private final Map<String, Boolean> features = new HashMap<String, Boolean>();

    public SdkBase(Context context) {
        myCtx = context;
    }

    public abstract void init(OnFinishInitListener listener);

    protected abstract String getUniSDKVersion();

    public abstract String getChannel();

    public abstract String getSDKVersion();

    public abstract void login();

    public abstract void logout();

    public abstract void checkOrder(OrderInfo orderInfo);

    public abstract void upLoadUserInfo();

    public abstract String getLoginUid();

    public abstract String getLoginSession();

    public abstract void openManager();

    /** A JSON command from the game; a plugin that takes none leaves it unhandled. */
    public void extendFunc(String data) {
    }

    /** Takes the config values this plugin reads; the host calls it before init. */
    protected void doSepcialConfigVal(JSONObject data) {
    }

    /** Copies one config value, when the config holds it, into this plugin's props. */
    protected void doConfigVal(JSONObject data, String key) {
        if (data != null && data.has(key)) {
            props.put(key, data.optString(key));
        }
    }

    public void setFeature(String name, boolean on) {
        features.put(name, on);
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    /** This plugin's prop, or else the host's. */
    public String getPropStr(String key) {
        String value = props.get(key);
        return value == null ? SdkMgr.getInst().getPropStr(key) : value;
    }

    /** A reply or event for the game: the host delivers it to the game's listener. */
    public void extendFuncCall(String json) {
        SdkMgr.getInst().deliver(json);
    }

    public void saveClientLog(String type, String log) {
        SdkMgr.getInst().clientLogs.add(log);
    }

    // The game activity's events, handed on by the host; a plugin overrides those it needs.

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onBackPressed() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
