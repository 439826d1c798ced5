package com.netease.mobile.link.bindflow;

import android.app.Activity;

import com.netease.mobile.link.R;
import com.netease.mobile.link.page.FlowState;
import com.netease.mobile.link.page.PageNavigator;
import com.netease.mobile.link.widget.ToastUtil;

/**
 * Moves a flow on once its verification step is done: the next page binds the new phone.
 */
public final class FlowNavigator {
    private FlowNavigator() {
    }

    public static void complete(Activity activity, FlowState flowState, PageNavigator navigator) {
        ToastUtil.show(activity, activity.getString(R.string.mobile_link__verified));
        FlowState next = new FlowState(flowState.bindType, new PhoneSmsBindPage());
        next.origin = flowState.origin;
        navigator.navigate(next);
    }
}
