package com.netease.mobile.link.widget;

import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the pages' open popups, so that a tap elsewhere can close them.
 */
public class PopupManager {
    private static final PopupManager INSTANCE = new PopupManager();
    private final List<PopupMenu> popups = new ArrayList<PopupMenu>();

    public static PopupManager getInstance() {
        return INSTANCE;
    }

    public void show(PopupMenu popup) {
        popups.add(popup);
        popup.show();
    }

    public void dismissAll() {
        for (PopupMenu popup : popups) {
            popup.dismiss();
        }
        popups.clear();
    }
}
