/*
 * Verifies an SMS code sent to the session's history phone as a check step before the update flow
 * continues. Sending a code starts a countdown on success. Verification goes through CheckRequest,
 * and on success a fresh FlowState for the same bindType and origin is built, carrying the
 * returned token. The keyboard send action and the confirm button run identical logic. Cancel
 * builds the same next state without a token.
 */
package com.netease.mobile.link.bindflow;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.netease.mobile.link.FlowFactory;
import com.netease.mobile.link.R;
import com.netease.mobile.link.core.LinkConfig;
import com.netease.mobile.link.core.LinkSession;
import com.netease.mobile.link.net.CheckRequest;
import com.netease.mobile.link.net.SmsRequestTask;
import com.netease.mobile.link.net.api.ApiResponse;
import com.netease.mobile.link.net.api.ResultCallback;
import com.netease.mobile.link.net.model.UpdateParams;
import com.netease.mobile.link.net.model.VerifyResult;
import com.netease.mobile.link.page.BasePage;
import com.netease.mobile.link.page.FlowState;
import com.netease.mobile.link.util.PhoneFormatter;
import com.netease.mobile.link.util.input.SendListener;
import com.netease.mobile.link.widget.DebouncedClickListener;
import com.netease.mobile.link.widget.LoadingDialog;
import com.netease.mobile.link.widget.SmsInputBox;
import com.netease.mobile.link.widget.ToastUtil;

public class UnifiedSmsUpdatePage extends BasePage {

    /**
     * Created in bindView; both verification paths check it for null before reading the code.
     */
    SmsInputBox smsInput;

    @Override
    public final int getLayoutId() {
        return R.layout.mobile_link__input_sms_update_all;
    }

    @Override
    public final String getPageName() {
        return "bm_unify_verify";
    }

    @Override
    public final void bindView(View view) {
        // Read once per bind, so later changes to the session's history phone do not affect this
        // page.
        final String historyPhone = LinkSession.getInstance().historyPhone();
        smsInput = new SmsInputBox(activity, view.findViewById(R.id.ll_mobile_link__sms_box), new DebouncedClickListener() {
            @Override
            public void onDebouncedClick() {
                LinkConfig config = LinkSession.getInstance().config;
                LoadingDialog.getInstance().show(activity);
                // Requests a code for the history phone with 4 and 2 as the integer arguments.
                new SmsRequestTask(config.createContext(), flowState.bindType.sessionId, historyPhone, 4, 2, new ResultCallback<VerifyResult>() {
                    @Override
                    public void onResponse(ApiResponse<VerifyResult> result) {
                        LoadingDialog.getInstance().dismiss();
                        if (result.success) {
                            smsInput.startCountdown(activity);
                        } else {
                            ToastUtil.show(activity, result.message);
                        }
                    }
                }).execute();
            }
        }.toListener(), new SendListener() {
            @Override
            public void onSend() {
                // Guards against the send action running before the SMS box is assigned.
                if (smsInput == null) {
                    return;
                }
                if (TextUtils.isEmpty(smsInput.getCode())) {
                    ToastUtil.show(activity, activity.getString(R.string.mobile_link__error_sms_null));
                } else {
                    String smsCode = smsInput.getCode();
                    LinkConfig config = LinkSession.getInstance().config;
                    LoadingDialog.getInstance().show(activity);
                    // The check request carries only the code, the app id and the session id; no
                    // phone number is included.
                    UpdateParams params = new UpdateParams(config.createContext(), config.appId, flowState.bindType.sessionId);
                    params.smsCode = smsCode;
                    new CheckRequest(params, new ResultCallback<VerifyResult>() {
                        @Override
                        public void onResponse(ApiResponse<VerifyResult> result) {
                            LoadingDialog.getInstance().dismiss();
                            if (result.success) {
                                FlowState nextState = FlowFactory.create(flowState.bindType, flowState.origin);
                                // The token from the check result is what distinguishes this path
                                // from cancel, which navigates to an equivalent state without it.
                                nextState.verifiedToken = result.data.token;
                                navigator.navigate(nextState);
                            } else {
                                ToastUtil.show(activity, result.message);
                            }
                        }
                    }).execute();
                }
            }
        });
        smsInput.setHint(activity.getString(R.string.mobile_link__input_sms_hint));
        Button cancel = (Button) view.findViewById(R.id.btn_mobile_link__cancel);
        Button confirm = (Button) view.findViewById(R.id.btn_mobile_link__confirm);
        if (cancel != null) {
            cancel.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick() {
                    // Cancel does not go back; it continues the flow with verifiedToken left
                    // unset.
                    FlowState nextState = FlowFactory.create(flowState.bindType, flowState.origin);
                    navigator.navigate(nextState);
                }
            }.toListener());
        }
        if (confirm != null) {
            confirm.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick() {
                    if (smsInput == null) {
                        return;
                    }
                    // Same validation and request as the keyboard send action: an empty code shows
                    // a toast and sends nothing.
                    if (TextUtils.isEmpty(smsInput.getCode())) {
                        ToastUtil.show(activity, activity.getString(R.string.mobile_link__error_sms_null));
                    } else {
                        String smsCode = smsInput.getCode();
                        LinkConfig config = LinkSession.getInstance().config;
                        LoadingDialog.getInstance().show(activity);
                        UpdateParams params = new UpdateParams(config.createContext(), config.appId, flowState.bindType.sessionId);
                        params.smsCode = smsCode;
                        new CheckRequest(params, new ResultCallback<VerifyResult>() {
                            @Override
                            public void onResponse(ApiResponse<VerifyResult> result) {
                                LoadingDialog.getInstance().dismiss();
                                if (result.success) {
                                    FlowState nextState = FlowFactory.create(flowState.bindType, flowState.origin);
                                    nextState.verifiedToken = result.data.token;
                                    navigator.navigate(nextState);
                                } else {
                                    ToastUtil.show(activity, result.message);
                                }
                            }
                        }).execute();
                    }
                }
            }.toListener());
        }
        TextView phone = (TextView) view.findViewById(R.id.tv_mobile_link__history_phone);
        if (phone != null) {
            // The tip shows the formatted history phone, the same number the code is sent to.
            phone.setText(activity.getString(R.string.mobile_link__unified_update_phone_sms_tip, PhoneFormatter.format(historyPhone)));
        }
    }

}
