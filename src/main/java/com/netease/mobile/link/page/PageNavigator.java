/*
 * Shows a flow's steps one at a time in a single full-screen dialog, giving each page the
 * activity, its step and this navigator before binding its view. Only the current and the previous
 * step are kept. Cancelling the dialog hands control to the current step's origin, and a step with
 * no page dismisses that step's loading instead of showing anything.
 */
package com.netease.mobile.link.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.netease.mobile.link.R;
import com.netease.mobile.link.core.LinkSession;
import com.netease.mobile.link.core.PhoneRecord;
import com.netease.mobile.link.widget.PopupManager;
import com.netease.mobile.link.widget.StatisticsTracker;

/**
 * Shows a flow's pages, one at a time, in one full-screen dialog over the game's activity. Closing
 * the dialog (back) leaves the flow through the current step's origin.
 */
public class PageNavigator {
    public final Activity activity;
    private final Dialog dialog;
    private FlowState current;
    private FlowState previous;

    public PageNavigator(Activity activity) {
        this.activity = activity;
        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Needs a step to have been shown first, since navigate is what sets current.
                current.origin.back();
            }
        });
    }

    public void navigate(FlowState state) {
        if (state.page == null) {
            state.loading.dismiss();
            return;
        }
        // A step with a verified token stores the history phone and that token as the session's
        // phone record before the page is shown.
        if (state.verifiedToken != null) {
            LinkSession session = LinkSession.getInstance();
            session.config.phoneRecord = new PhoneRecord(session.historyPhone(), state.verifiedToken);
        }
        PopupManager.getInstance().dismissAll();
        // Only one step back is kept: after going back from B to A, previous is B, so another back
        // shows B again.
        previous = current;
        current = state;
        BasePage page = state.page;
        page.activity = activity;
        page.flowState = state;
        page.navigator = this;
        View view = activity.getLayoutInflater().inflate(page.getLayoutId(), null);
        page.hintView = view.findViewById(R.id.tv_mobile_link__hint);
        page.bindView(view);
        dialog.setContentView(view);
        dialog.show();
        StatisticsTracker.getInstance().track(activity, page.getPageName());
    }

    /** Shows the step before the current one again. */
    public void back() {
        navigate(previous);
    }

    public BasePage currentPage() {
        return current.page;
    }

    public void close() {
        PopupManager.getInstance().dismissAll();
        dialog.dismiss();
    }
}
