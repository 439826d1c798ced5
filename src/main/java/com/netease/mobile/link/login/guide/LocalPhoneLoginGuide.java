/*
 * Shows a page that binds the phone number already held by the session, using an operator token,
 * once the user has accepted a protocol checkbox. The confirm button first runs
 * LocalPhoneTokenRequest. Its token and code, together with the session phone, go into a
 * BindRequest built from the session config and the current flowState's bind type. A successful
 * bind navigates to the state FlowFactory.create returns, and any failure shows the server
 * message. The other controls open the other-phone flow, toggle the checkbox, or open the protocol
 * page through the navigator.
 */
package com.netease.mobile.link.login.guide;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.netease.mobile.link.FlowFactory;
import com.netease.mobile.link.R;
import com.netease.mobile.link.core.LinkConfig;
import com.netease.mobile.link.core.LinkSession;
import com.netease.mobile.link.page.BasePage;
import com.netease.mobile.link.page.FlowState;
import com.netease.mobile.link.net.BindRequest;
import com.netease.mobile.link.net.LocalPhoneTokenRequest;
import com.netease.mobile.link.net.api.ApiResponse;
import com.netease.mobile.link.net.api.ResultCallback;
import com.netease.mobile.link.net.model.BindParams;
import com.netease.mobile.link.net.model.BindResult;
import com.netease.mobile.link.net.model.PhoneStatus;
import com.netease.mobile.link.widget.ColorUtils;
import com.netease.mobile.link.widget.DebouncedClickListener;
import com.netease.mobile.link.widget.LoadingDialog;
import com.netease.mobile.link.widget.PopupManager;
import com.netease.mobile.link.widget.SpannableHelper;
import com.netease.mobile.link.widget.StatisticsTracker;
import com.netease.mobile.link.widget.ToastUtil;

public class LocalPhoneLoginGuide extends BasePage {

    @Override
    public final int getLayoutId() {
        return R.layout.mobile_link__yd_phone_related_login;
    }

    @Override
    public final boolean isPhoneRequired() {
        return true;
    }

    @Override
    public final void bindView(View contentView) {
        TextView textView = (TextView) contentView.findViewById(R.id.tv_mobile_link__hint);
        textView.setText(LinkSession.getInstance().getHintText());
        TextView currentPhoneTextView = (TextView) contentView.findViewById(R.id.tv_mobile_link__current_phone);
        Button buttonConfirm = (Button) contentView.findViewById(R.id.btn_mobile_link__confirm);
        TextView buttonOthers = (TextView) contentView.findViewById(R.id.btn_mobile_link__others);
        //复选框相关
        TextView protocolView = (TextView) contentView.findViewById(R.id.mobile_link__protocol);
        // Declared final so the anonymous listeners below can read it. The confirm handler
        // dereferences it without the null check the later blocks use.
        final ToggleButton checkBox = (ToggleButton) contentView.findViewById(R.id.mobile_link__checkbox);
        View checkboxArea = contentView.findViewById(R.id.ll_mobile_link__checkbox_area);
        if (buttonConfirm != null) {
            buttonConfirm.setOnClickListener(new DebouncedClickListener() {
                @Override
                public final void onDebouncedClick() {
                    // Nothing is sent unless the protocol box is ticked; otherwise only the
                    // protocol-unchecked toast appears.
                    if (checkBox.isChecked()) {
                        new LocalPhoneTokenRequest(activity, new ResultCallback<LocalPhoneTokenRequest.TokenResult>() {
                            @Override
                            public final void onResponse(ApiResponse<LocalPhoneTokenRequest.TokenResult> response) {
                                if (response.success) {
                                    LocalPhoneTokenRequest.TokenResult data = response.data;
                                    LinkConfig config = LinkSession.getInstance().config;
                                    // The loading dialog appears only after the token step
                                    // succeeds, so the token fetch runs without it. The bind
                                    // callback dismisses it on both outcomes.
                                    LoadingDialog.getInstance().show(activity);
                                    // Params take the bind type from the flow state and the extras
                                    // from the shared config, then withOperatorToken adds the
                                    // session phone plus the token and code returned by the first
                                    // request.
                                    BindParams params = new BindParams(config.createContext(), flowState.bindType);
                                    params.extras = config.extras;
                                    new BindRequest(params.withOperatorToken(LinkSession.getInstance().phone, data.token, data.code), new ResultCallback<BindResult>() {
                                        @Override
                                        public final void onResponse(ApiResponse<BindResult> response) {
                                            LoadingDialog.getInstance().dismiss();
                                            if (response.success) {
                                                // The next state reuses the same bind type and
                                                // loading object, so the flow carries on with the
                                                // same context after binding.
                                                FlowState state = FlowFactory.create(flowState.bindType, flowState.loading);
                                                navigator.navigate(state);
                                            } else {
                                                ToastUtil.show(activity, response.message);
                                            }
                                        }
                                    }).execute();
                                } else {
                                    ToastUtil.show(activity, response.message);
                                }
                            }
                        }).execute();
                    } else {
                        ToastUtil.show(activity, activity.getString(R.string.mobile_link__error_protocol_unchecked));
                    }
                }
            }.toListener());
        }

        if (buttonOthers != null) {
            buttonOthers.setText(R.string.mobile_link__link_other_phone);
            buttonOthers.setOnClickListener(new DebouncedClickListener() {
                @Override
                public final void onDebouncedClick() {
                    // Unlike the success path, the other-phone flow also receives the origin.
                    navigator.navigate(FlowFactory.createOther(flowState.bindType, flowState.origin, flowState.loading));
                }
            }.toListener());
        }
        if (currentPhoneTextView != null) {
            currentPhoneTextView.setText(LinkSession.getInstance().getCurrentPhoneText());
        }

        //设置选中监听
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Every change of the box, whether tapped directly or toggled from the views
                    // below, closes open popups and records "agree" or "disagree".
                    PopupManager.getInstance().dismissAll();
                    StatisticsTracker.getInstance().track(activity, checked ? "agree" : "disagree");
                }
            });
        }
        // The whole area acts as a larger tap target. setChecked fires the listener above, so
        // these toggles are tracked too.
        if (checkBox != null && checkboxArea != null) {
            checkboxArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
        }
        if (checkBox != null && protocolView != null) {
            protocolView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            // A transparent highlight keeps a tap on the clickable span from painting a coloured
            // background.
            protocolView.setHighlightColor(activity.getResources().getColor(android.R.color.transparent));
            LinkConfig config = LinkSession.getInstance().config;
            // The protocol is looked up by the configured key and may be null. In that case an
            // empty string is appended, and the coloured span covers zero characters.
            final PhoneStatus.Protocol protocol = LinkSession.getInstance().getPhoneStatus().protocols.get(config.protocolKey);
            StringBuilder protocolBuilder = new StringBuilder(activity.getString(R.string.mobile_link__read_and_agree));
            // start marks where the protocol text begins, so only that part is coloured and
            // clickable. For example, a 6-character prefix followed by 10 characters of protocol
            // text gives a span of 6 to 16.
            int start = protocolBuilder.length();
            protocolBuilder.append(protocol != null ? protocol.text : "");
            SpannableHelper.apply(protocolView, protocolBuilder.toString(), new SpannableHelper.ColorSpanRange(start, protocolBuilder.length(), ColorUtils.getColor(activity, R.color.mobile_link__font_h4), new DebouncedClickListener() {
                @Override
                public final void onDebouncedClick() {
                    // Without a protocol or URL the tap does nothing, so there is no navigation
                    // and no "service_rule" event.
                    if (protocol != null && !TextUtils.isEmpty(protocol.url)) {
                        navigator.navigate(FlowFactory.createRule(flowState.bindType, protocol.url, flowState.origin, flowState.loading));
                        StatisticsTracker.getInstance().track(activity, "service_rule");
                    }
                }
            }.toListener()));
        }
    }

    @Override
    public final String getPageName() {
        return "login_bm_local";
    }
}
