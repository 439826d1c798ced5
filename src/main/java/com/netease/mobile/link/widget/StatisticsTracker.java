package com.netease.mobile.link.widget;

import android.app.Activity;

import com.netease.mobile.link.log.Logger;

/**
 * Records what the user does on the pages (page shown, buttons used) in the SDK's log.
 */
public class StatisticsTracker {
    private static final StatisticsTracker INSTANCE = new StatisticsTracker();

    public static StatisticsTracker getInstance() {
        return INSTANCE;
    }

    public void track(Activity activity, String event) {
        Logger.log("track " + event + " on " + activity.getLocalClassName());
    }
}
