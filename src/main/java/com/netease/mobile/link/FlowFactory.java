package com.netease.mobile.link;

import android.text.TextUtils;

import com.netease.mobile.link.bindflow.CurrentPhonePage;
import com.netease.mobile.link.bindflow.PhoneSmsBindPage;
import com.netease.mobile.link.bindflow.SmsVerifyPage;
import com.netease.mobile.link.core.LinkSession;
import com.netease.mobile.link.login.RulePage;
import com.netease.mobile.link.login.guide.SmsLoginGuide;
import com.netease.mobile.link.page.FlowState;

/**
 * Makes a flow's next step from the account's phone status.
 */
public final class FlowFactory {
    private FlowFactory() {
    }

    /**
     * The page for the account's phones: its current phone when it has one; else its history phone
     * to bind again, unless another account holds that number now; else a new phone to bind.
     */
    public static FlowState create(BindType bindType, FlowState.Origin origin) {
        LinkSession session = LinkSession.getInstance();
        FlowState state;
        if (!TextUtils.isEmpty(session.getCurrentPhone())) {
            state = new FlowState(bindType, new CurrentPhonePage());
            state.statusPhone = session.getCurrentPhone();
        } else if (!TextUtils.isEmpty(session.historyPhone()) && !session.getPhoneStatus().historyPhoneInUse) {
            state = new FlowState(bindType, new SmsVerifyPage());
            state.presetPhone = session.historyPhone();
        } else {
            state = new FlowState(bindType, new PhoneSmsBindPage());
        }
        state.origin = origin;
        return state;
    }

    /** Verifies the current phone (statusPhone, sent a code at once) before a new one is bound. */
    public static FlowState createStatusUpdate(BindType bindType, String statusPhone, FlowState.Origin origin) {
        FlowState state = new FlowState(bindType, new SmsVerifyPage());
        state.presetPhone = statusPhone;
        state.origin = origin;
        return state;
    }

    /** The login guide's end after a bind: no page, so the guide closes, passed. */
    public static FlowState create(BindType bindType, FlowState.Loading loading) {
        FlowState state = new FlowState(bindType, null);
        state.loading = loading;
        return state;
    }

    /** The login guide's SMS page, for a phone other than this device's, under its own title. */
    public static FlowState createOther(BindType bindType, FlowState.Origin origin, FlowState.Loading loading) {
        FlowState state = new FlowState(bindType, new SmsLoginGuide());
        state.title = LinkSession.getInstance().activity.getString(R.string.mobile_link__link_other_phone);
        state.origin = origin;
        state.loading = loading;
        return state;
    }

    /** A protocol's page, at its URL. */
    public static FlowState createRule(BindType bindType, String url, FlowState.Origin origin, FlowState.Loading loading) {
        FlowState state = new FlowState(bindType, new RulePage(url));
        state.origin = origin;
        state.loading = loading;
        return state;
    }
}
