package com.netease.mobile.link.page;

import android.app.Activity;
import android.view.View;

/**
 * A page of a flow. The navigator inflates its layout, sets the fields below and calls bindView.
 */
public abstract class BasePage {
    public Activity activity;
    public FlowState flowState;
    public PageNavigator navigator;
    /** The page's hint line (tv_mobile_link__hint), when its layout has one. */
    public View hintView;

    public abstract int getLayoutId();

    public abstract void bindView(View view);

    /** The page's name in the statistics. */
    public abstract String getPageName();

    /** A required page fails the login check when it is closed without a bind. */
    public boolean isPhoneRequired() {
        return false;
    }
}
