/*
 * Shows the bind-success toast, then passes result.data.bindStatus to the flow's origin. In
 * MobileLink, the origin's finish closes the navigator and reports the status, so result.data and
 * flowState.origin must be non-null.
 */
package com.netease.mobile.link.bindflow;

import com.netease.mobile.link.R;
import com.netease.mobile.link.net.api.ApiResponse;
import com.netease.mobile.link.net.model.BindResult;
import com.netease.mobile.link.page.FlowState;
import com.netease.mobile.link.page.PageNavigator;
import com.netease.mobile.link.widget.ToastUtil;

/**
 * Ends a flow after a successful bind, with the account's new bind status.
 */
public final class ResultHandler {
    private ResultHandler() {
    }

    public static void handle(ApiResponse<BindResult> result, FlowState flowState, PageNavigator navigator) {
        ToastUtil.show(navigator.activity, navigator.activity.getString(R.string.mobile_link__bind_success));
        flowState.origin.finish(result.data.bindStatus);
    }
}
