package com.netease.mobile.link.widget;

import android.os.SystemClock;
import android.view.View;

/**
 * A click action that ignores taps coming within half a second of the last one it took.
 */
public abstract class DebouncedClickListener {
    private static final long INTERVAL_MS = 500;
    private long lastClick;

    public abstract void onDebouncedClick();

    public View.OnClickListener toListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long now = SystemClock.uptimeMillis();
                if (lastClick != 0 && now - lastClick < INTERVAL_MS) {
                    return;
                }
                lastClick = now;
                onDebouncedClick();
            }
        };
    }
}
