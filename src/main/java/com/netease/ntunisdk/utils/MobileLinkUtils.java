package com.netease.ntunisdk.utils;

import android.content.Context;

import com.netease.ntunisdk.base.SdkMgr;

import java.util.Map;

/**
 * Helpers of the bind-mobile plugin.
 */
public final class MobileLinkUtils {
    /** The analytics SDK that takes client logs directly. */
    private static final String MCOUNT_CLASS = "com.netease.mcount.MCount";

    /** Whether the analytics SDK is on the class path. */
    public static final boolean IS_MCOUNT_EXIST = exists(MCOUNT_CLASS);

    private MobileLinkUtils() {
    }

    private static boolean exists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Whether the game logs in through the maker's own channel. */
    public static boolean isNeteaseChannel() {
        return "netease".equals(SdkMgr.getInst().getChannel());
    }

    /** Hands a client log to the analytics SDK. */
    public static void saveClientLog(Context context, Map<String, Object> log) {
        try {
            Class.forName(MCOUNT_CLASS).getMethod("saveClientLog", Context.class, Map.class).invoke(null, context, log);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("analytics SDK unavailable", e);
        }
    }
}
