package com.netease.ntunisdk.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for UniSDK's manager (outside code), the host that loads the plugins: it keeps its props
 * (which also serve as the plugins' config), routes the game's JSON commands to the registered
 * plugins, delivers their replies to the game's listener, and keeps the client logs.
 */
public class SdkMgr {
    /** The game's side: every reply and event a plugin sends, as JSON. */
    public interface ExtendFuncListener {
        void onExtendFuncCall(String json);
    }

    private static SdkMgr inst;

    private final Map<String, String> props = new HashMap<String, String>();
    private final List<SdkBase> plugins = new ArrayList<SdkBase>();
    private ExtendFuncListener listener;
    public final List<String> clientLogs = new ArrayList<String>();

    /** Starts a new manager, with no plugins yet; getInst() returns it from then on. */
    public static SdkMgr init() {
        inst = new SdkMgr();
        return inst;
    }

    public static SdkMgr getInst() {
        return inst;
    }

    public void setExtendFuncListener(ExtendFuncListener listener) {
        this.listener = listener;
    }

    public void addPlugin(SdkBase plugin) {
        plugins.add(plugin);
    }

    /** Hands each plugin its config values, then runs its init. */
    public void initPlugins(OnFinishInitListener onFinish) {
        JSONObject config = new JSONObject(props);
        for (SdkBase plugin : plugins) {
            plugin.doSepcialConfigVal(config);
            plugin.init(onFinish);
        }
    }

    /**
     * A JSON command for the plugins. "loginPluginCallback" is the host's own: a login plugin has
     * finished, and the result goes on to the game.
     */
    public void ntExtendFunc(String json) {
        if ("loginPluginCallback".equals(methodId(json))) {
            deliver(json);
            return;
        }
        for (SdkBase plugin : new ArrayList<SdkBase>(plugins)) {
            plugin.extendFunc(json);
        }
    }

    void deliver(String json) {
        if (listener != null) {
            listener.onExtendFuncCall(json);
        }
    }

    private static String methodId(String json) {
        try {
            return new JSONObject(json).optString("methodId");
        } catch (Exception e) {
            return "";
        }
    }

    public String getPropStr(String key) {
        String value = props.get(key);
        return value == null ? "" : value;
    }

    public int getPropInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(props.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    /** The login channel. */
    public String getChannel() {
        return getPropStr("CHANNEL");
    }

    /** The channel the app is distributed through. */
    public String getAppChannel() {
        return getPropStr("APP_CHANNEL");
    }

    private interface PluginCall {
        void on(SdkBase plugin);
    }

    private void each(PluginCall call) {
        for (SdkBase plugin : plugins) {
            call.on(plugin);
        }
    }

    // The game activity's events, handed on to every plugin.

    public void onPause() {
        each(p -> p.onPause());
    }

    public void onResume() {
        each(p -> p.onResume());
    }

    public void onStart() {
        each(p -> p.onStart());
    }

    public void onRestart() {
        each(p -> p.onRestart());
    }

    public void onStop() {
        each(p -> p.onStop());
    }

    public void onDestroy() {
        each(p -> p.onDestroy());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        each(p -> p.onActivityResult(requestCode, resultCode, data));
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        each(p -> p.onWindowFocusChanged(hasFocus));
    }

    public void onConfigurationChanged(Configuration newConfig) {
        each(p -> p.onConfigurationChanged(newConfig));
    }

    public void onNewIntent(Intent intent) {
        each(p -> p.onNewIntent(intent));
    }

    public void onSaveInstanceState(Bundle outState) {
        each(p -> p.onSaveInstanceState(outState));
    }

    public void onBackPressed() {
        each(p -> p.onBackPressed());
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        each(p -> p.onRequestPermissionsResult(requestCode, permissions, grantResults));
    }
}
