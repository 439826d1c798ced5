package com.netease.mobile.link.page;

import com.netease.mobile.link.BindType;

/**
 * One step of a flow: the page to show and what it works with.
 */
public class FlowState {
    /** Where the flow came from: back() leaves it without a bind, finish() ends it after one. */
    public interface Origin {
        void back();

        void finish(int bindStatus);
    }

    /** The login check waiting on the guide: dismiss() ends the guide, passed. */
    public interface Loading {
        void dismiss();
    }

    public BindType bindType;
    public Origin origin;
    public Loading loading;
    /** The page to show; none ends a login guide. */
    public BasePage page;
    /** The account's current phone, as shown when the flow began. */
    public String statusPhone;
    /** A phone the page sends a code to at once. */
    public String presetPhone;
    /** The proof that the user holds the history phone. */
    public String verifiedToken;
    /** The flow's own title, shown instead of the page's. */
    public String title;

    public FlowState(BindType bindType, BasePage page) {
        this.bindType = bindType;
        this.page = page;
    }
}
