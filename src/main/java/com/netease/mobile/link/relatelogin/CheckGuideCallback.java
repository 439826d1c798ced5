package com.netease.mobile.link.relatelogin;

/**
 * The login guide's result: passed, or not (a required bind was left undone).
 */
public interface CheckGuideCallback {
    void onResult(boolean passed);
}
