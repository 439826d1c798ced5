/*
 * Holds one lazily created instance, whose map getDeviceInfoStr fills on first use and turns into
 * a JSON string on each call. collectDeviceInfo reads display metrics and the activity service
 * from the context, so setCtx must supply a context first. The map keeps entries in insertion
 * order.
 */
package com.netease.messiah;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's facts for crash reports, collected once into a map.
 */
public class DeviceInfo {
    private static DeviceInfo instance;

    private Context ctx;
    private final Map<String, String> deviceInfo = new LinkedHashMap<String, String>();

    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    public void setCtx(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Needs ctx to be set, or getResources throws. A second call overwrites the same eight keys
     * rather than adding entries.
     */
    public void collectDeviceInfo() {
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("brand", Build.BRAND);
        deviceInfo.put("manufacturer", Build.MANUFACTURER);
        deviceInfo.put("os_version", Build.VERSION.RELEASE);
        deviceInfo.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
        // On an empty ABI list this stores an empty string instead of indexing past the end.
        deviceInfo.put("abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        // Stored as width x height in pixels, for example 1080x2340.
        deviceInfo.put("screen", metrics.widthPixels + "x" + metrics.heightPixels);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        deviceInfo.put("total_memory", String.valueOf(memoryInfo.totalMem));
    }

    /** The facts as one JSON string; they are collected first when that has not happened yet. */
    public String getDeviceInfoStr(Context context) {
        // The empty-map test is the only guard: once the map is filled, later contexts passed here
        // are ignored.
        if (deviceInfo.isEmpty()) {
            setCtx(context);
            collectDeviceInfo();
        }
        return new JSONObject(deviceInfo).toString();
    }

    public Map<String, String> getDeviceInfo() {
        // Returns the live map, not a copy, so a caller's changes show up in later JSON strings.
        return deviceInfo;
    }
}
