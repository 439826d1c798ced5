/*
 * Shows the phone number currently linked in the session and lets the user confirm it or move on
 * to updating it. The layout and statistics page name are both chosen from two session flags,
 * checked in the same order: isFixed first, then userCenter. In a fixed session, Confirm only goes
 * back to the flow's origin; otherwise it opens a status-update flow. In user-center mode, with
 * both config flags set, a related-login toggle is shown. Each tap sends the new state to the
 * server through the session's relatedLogin, and a failure flips the toggle back.
 */
package com.netease.mobile.link.bindflow;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.netease.mobile.link.BindType;
import com.netease.mobile.link.FlowFactory;
import com.netease.mobile.link.R;
import com.netease.mobile.link.core.LinkSession;
import com.netease.mobile.link.page.BasePage;
import com.netease.mobile.link.page.FlowState;
import com.netease.mobile.link.relatelogin.RelatedLoginCallback;
import com.netease.mobile.link.relatelogin.UserConfig;
import com.netease.mobile.link.util.PhoneFormatter;
import com.netease.mobile.link.util.ViewUtils;
import com.netease.mobile.link.widget.DebouncedClickListener;
import com.netease.mobile.link.widget.PopupManager;
import com.netease.mobile.link.widget.StatisticsTracker;
import com.netease.mobile.link.widget.ToastUtil;

public class CurrentPhonePage extends BasePage {
    /**
     * Assigned only when the related-login switch is shown; in any other configuration it stays
     * null and no listener is attached to the layout's toggle.
     */
    ToggleButton relatedLoginSwitch;

    @Override
    public final int getLayoutId() {
        // isFixed wins over userCenter, so a fixed session in user-center mode still gets the
        // plain layout without the related-login row.
        if (LinkSession.getInstance().isFixed()) {
            return R.layout.mobile_link__current_phone;
        }
        if (LinkSession.getInstance().userCenter) {
            return R.layout.mobile_link__current_phone_update_related_login;
        }
        return R.layout.mobile_link__current_phone_update;
    }

    @Override
    public final String getPageName() {
        // Uses the same branch order as getLayoutId, so the tracked page name always matches the
        // layout that was inflated.
        if (LinkSession.getInstance().isFixed()) {
            return "bm_status_fixed";
        }
        if (LinkSession.getInstance().userCenter) {
            return "user_center_bm";
        }
        return "bm_status";
    }

    @Override
    public final void bindView(View view) {
        // The cancel button and, in a fixed session, the confirm button both return to
        // flowState.origin.
        View.OnClickListener back = new DebouncedClickListener() {
            @Override
            public void onDebouncedClick() {
                flowState.origin.back();
            }
        }.toListener();
        Button cancel = (Button) view.findViewById(R.id.btn_mobile_link__cancel);
        Button confirm = (Button) view.findViewById(R.id.btn_mobile_link__confirm);

        // findViewById returns null when the inflated layout lacks that id, so every view lookup
        // on this page is treated as optional.
        if (cancel != null) {
            cancel.setOnClickListener(back);
        }
        if (confirm != null) {
            confirm.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick() {
                    LinkSession session = LinkSession.getInstance();
                    // The session is read again at click time rather than at bind time, so the
                    // branch follows the session's current state.
                    if (session.isFixed()) {
                        flowState.origin.back();
                    } else {
                        // Passes statusPhone and the same origin, so the update flow can finish
                        // back where this page was opened from.
                        FlowState nextState = FlowFactory.createStatusUpdate(BindType.Status_Update, flowState.statusPhone, flowState.origin);
                        navigator.navigate(nextState);
                    }
                }
            }.toListener());
        }
        TextView currentPhone = (TextView) view.findViewById(R.id.tv_mobile_link__current_phone);
        if (currentPhone != null) {
            currentPhone.setText(PhoneFormatter.format(LinkSession.getInstance().getCurrentPhone()));
        }


        boolean showRelatedLogin;
        LinkSession session = LinkSession.getInstance();
        // The switch is offered only when all three conditions hold. For example, userCenter true
        // with mMobileRelatedLogin true but mAllowUpdateRlStatus false hides it.
        if (session.userCenter) {
            UserConfig config = session.relatedLogin.getUserConfig();
            showRelatedLogin = config.mMobileRelatedLogin && config.mAllowUpdateRlStatus;
        } else {
            showRelatedLogin = false;
        }

        if (showRelatedLogin) {
            relatedLoginSwitch = (ToggleButton) view.findViewById(R.id.tb_mobile_link__related_login_switch);
            if (relatedLoginSwitch != null) {
                // The initial position comes from the server-side user config, not from any
                // earlier tap on this page.
                relatedLoginSwitch.setChecked(LinkSession.getInstance().relatedLogin.getUserConfig().mRelatedLoginEnabled);
                ViewUtils.prepare(relatedLoginSwitch);
                relatedLoginSwitch.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick() {
                        PopupManager.getInstance().dismissAll();
                        // A ToggleButton changes its checked state before its click listener runs,
                        // so isChecked here already reflects the state the user asked for.
                        StatisticsTracker.getInstance().track(activity, relatedLoginSwitch.isChecked() ? "switch_on" : "switch_off");
                        // Captured as final so the asynchronous callback acts on the requested
                        // state, even if the switch is touched again before the reply.
                        final boolean enabled = relatedLoginSwitch.isChecked();
                        updateRelatedLoginStatus(enabled, "user_center", new RelatedLoginCallback() {
                            @Override
                            public void onSuccess(Object o) {
                                ToastUtil.show(activity, "更新成功");
                                // The page backs out only when the user turned the feature off, a
                                // session listener exists, and that listener returns true;
                                // enabling never leaves the page.
                                if (!enabled && LinkSession.getInstance().listener != null && LinkSession.getInstance().listener.onRelatedLoginDisabled()) {
                                    flowState.origin.back();
                                }
                            }

                            @Override
                            public void onFailure(int code, String message) {
                                ToastUtil.show(activity, message);
                                if (relatedLoginSwitch != null) {
                                    // Inverts the current state to undo the user's tap, restoring
                                    // the position that still matches the server.
                                    relatedLoginSwitch.setChecked(!relatedLoginSwitch.isChecked());
                                }
                            }
                        });
                    }

                }.toListener());
            }
        } else {
            View tip = view.findViewById(R.id.ll_mobile_link__related_login);
            if (tip != null) {
                // INVISIBLE rather than GONE keeps the row's space, so the rest of the layout does
                // not shift.
                tip.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Thin wrapper that supplies this page's activity to the session's relatedLogin call; the
     * result arrives only through the callback.
     */
    private void updateRelatedLoginStatus(final boolean onOff, String source, final RelatedLoginCallback callback) {
        LinkSession.getInstance().relatedLogin.updateRelatedLoginStatus(onOff, source, activity, callback);
    }

}
