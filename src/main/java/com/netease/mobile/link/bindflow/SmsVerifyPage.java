/*
 * Verifies an SMS code for the session's phone. It uses the current phone when one exists,
 * otherwise the history phone, and that choice also changes the SMS request parameters and the
 * bind mode. For a binding flow, a successful bind completes the flow through FlowNavigator;
 * otherwise the result goes to ResultHandler. A code is requested automatically when a preset
 * phone is present. In user-center mode with a current phone, a link can also open the
 * mobile-disabled page and bind the number it returns.
 */
package com.netease.mobile.link.bindflow;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.netease.mobile.link.R;
import com.netease.mobile.link.core.LinkConfig;
import com.netease.mobile.link.core.LinkSession;
import com.netease.mobile.link.log.Logger;
import com.netease.mobile.link.net.BindRequest;
import com.netease.mobile.link.net.SmsRequestTask;
import com.netease.mobile.link.net.api.ApiResponse;
import com.netease.mobile.link.net.api.ResultCallback;
import com.netease.mobile.link.net.model.BindParams;
import com.netease.mobile.link.net.model.BindResult;
import com.netease.mobile.link.net.model.VerifyResult;
import com.netease.mobile.link.page.BasePage;
import com.netease.mobile.link.relatelogin.RelatedLoginCallback;
import com.netease.mobile.link.util.PhoneFormatter;
import com.netease.mobile.link.util.ViewUtils;
import com.netease.mobile.link.util.input.SendListener;
import com.netease.mobile.link.widget.DebouncedClickListener;
import com.netease.mobile.link.widget.LoadingDialog;
import com.netease.mobile.link.widget.SmsInputBox;
import com.netease.mobile.link.widget.StatisticsTracker;
import com.netease.mobile.link.widget.ToastUtil;

public class SmsVerifyPage extends BasePage {

    /**
     * Set in bindView before any listener can fire; verifyCode still guards against null.
     */
    private SmsInputBox smsInput;

    @Override
    public final int getLayoutId() {
        return R.layout.mobile_link__input_sms;
    }

    @Override
    public final String getPageName() {
        if (hasHistoryPhone()) {
            return "bm_verify_sms_used";
        } else {
            return "bm_verify_sms_current";
        }
    }

    /**
     * The two integer arguments depend on the phone source: no current phone gives 3 and 1, a
     * current phone gives 2 and 2.
     */
    private void sendSms(final String phone) {
        LinkConfig config = LinkSession.getInstance().config;
        LoadingDialog.getInstance().show(activity);
        new SmsRequestTask(config.createContext(), flowState.bindType.sessionId, phone,
                hasHistoryPhone() ? 3 : 2,
                hasHistoryPhone() ? 1 : 2, new ResultCallback<VerifyResult>() {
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

    private void verifyCode(String phone) {
        // Guards against a call before bindView has created the SMS box.
        if (smsInput == null) {
            return;
        }
        if (TextUtils.isEmpty(smsInput.getCode())) {
            ToastUtil.show(activity, activity.getString(R.string.mobile_link__error_sms_null));
            return;
        }
        LinkConfig config = LinkSession.getInstance().config;
        LoadingDialog.getInstance().show(activity);
        String smsCode = smsInput.getCode();
        BindParams params = new BindParams(config.createContext(), flowState.bindType);
        params.phoneRecord = config.phoneRecord;
        // Only the history-phone case sends the number explicitly, as mobile with bindMode 4. The
        // current-phone case uses bindMode 5 and leaves mobile unset.
        if (hasHistoryPhone()) {
            params.bindMode = 4;
            params.mobile = phone;
        } else {
            params.bindMode = 5;
        }
        params.smsCode = smsCode;
        // prepare() runs only for binding flows, after all fields are set; needsNextStep is
        // evaluated again in the callback.
        if (needsNextStep()) {
            params.prepare();
        }
        new BindRequest(params, new ResultCallback<BindResult>() {
            @Override
            public void onResponse(ApiResponse<BindResult> result) {
                LoadingDialog.getInstance().dismiss();
                if (result.success) {
                    // A binding flow skips ResultHandler and finishes through
                    // FlowNavigator.complete.
                    if (needsNextStep()) {
                        FlowNavigator.complete(activity, flowState, navigator);
                        return;
                    }
                    ResultHandler.handle(result, flowState, navigator);
                } else {
                    ToastUtil.show(activity, result.message);
                }
            }
        }).execute();
    }

    /**
     * True when the session has no current phone. It reads the session on every call, so
     * successive calls agree only while that phone is unchanged.
     */
    private static boolean hasHistoryPhone() {
        return TextUtils.isEmpty(LinkSession.getInstance().getCurrentPhone());
    }

    /**
     * Decides both the request preparation and the confirm label, so the two always agree.
     */
    final boolean needsNextStep(){
        return  flowState.bindType.isBinding();
    }

    @Override
    public final void bindView(final View view) {
        String smsPhone = LinkSession.getInstance().getCurrentPhone();
        String historyPhone = LinkSession.getInstance().historyPhone();
        // Fixed once per bind. For example, if getCurrentPhone() is empty, both sending and
        // verifying use historyPhone for the life of this page.
        final String codePhone = hasHistoryPhone() ? historyPhone : smsPhone;
        smsInput = new SmsInputBox(activity, view.findViewById(R.id.ll_mobile_link__sms_box), new DebouncedClickListener() {
            @Override
            public void onDebouncedClick() {
                sendSms(codePhone);
            }
        }.toListener(), new SendListener() {
            @Override
            public void onSend() {
                verifyCode(codePhone);
                StatisticsTracker.getInstance().track(activity, "verify_sms_kb");
            }
        });
        smsInput.setHint(activity.getString(R.string.mobile_link__input_sms_hint));
        // A non-empty presetPhone triggers an immediate code request without a tap; the request
        // still goes to codePhone, not to presetPhone.
        if (!TextUtils.isEmpty(flowState.presetPhone)) {
            sendSms(codePhone);
        }
        TextView phone = (TextView) view.findViewById(R.id.tv_mobile_link__current_phone);
        if (phone != null) {
            // The label uses a different string resource for each source, each filled with the
            // formatted number.
            phone.setText(hasHistoryPhone() ? activity.getString(R.string.mobile_link__history_phone_is, PhoneFormatter.format(historyPhone)) : activity.getString(R.string.mobile_link__current_phone_is, PhoneFormatter.format(smsPhone)));
        }
        TextView gotoMobileDisabled = (TextView) view.findViewById(R.id.tv_mobile_link__has_mobile_disabled);
        // Offered only when a current phone exists and the session is in user-center mode; in
        // every other case the view is hidden with GONE.
        if (!hasHistoryPhone() && LinkSession.getInstance().userCenter) {
            gotoMobileDisabled.setVisibility(View.VISIBLE);
            ViewUtils.prepare(gotoMobileDisabled);
            gotoMobileDisabled.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick() {
                    LinkSession.getInstance().relatedLogin.openMobileDisabledPage(new RelatedLoginCallback() {
                        @Override
                        public void onSuccess(Object o) {
                            // The success payload is cast to String and used as the number to
                            // bind.
                            final String mobile = (String) o;
                            Logger.log("openMobileDisabledPage: onSuccess: " + mobile);
                            LinkConfig config = LinkSession.getInstance().config;
                            LoadingDialog.getInstance().show(activity);
                            BindParams params = new BindParams(config.createContext(), flowState.bindType);
                            // bindMode 7 always calls prepare() and always completes through
                            // FlowNavigator on success, whatever needsNextStep returns.
                            params.bindMode = 7;
                            params.planMLink = mobile;
                            params.prepare();
                            new BindRequest(params, new ResultCallback<BindResult>() {
                                @Override
                                public void onResponse(ApiResponse<BindResult> result) {
                                    LoadingDialog.getInstance().dismiss();
                                    if (result.success) {
                                        FlowNavigator.complete(activity, flowState, navigator);
                                    }else {
                                        ToastUtil.show(activity, result.message);
                                    }
                                }
                            }).execute();
                        }

                        // Failure from the mobile-disabled page shows nothing and sends no
                        // request.
                        @Override
                        public void onFailure(int code, String message) {

                        }
                    });
                }
            }.toListener());
        } else {
            gotoMobileDisabled.setVisibility(View.GONE);
        }
        Button confirm = (Button) view.findViewById(R.id.btn_mobile_link__confirm);
        if (confirm != null) {
            confirm.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick() {
                    verifyCode(codePhone);
                }
            }.toListener());
            // Shows "next" for binding flows and "link phone" otherwise, matching the two success
            // paths in verifyCode.
            confirm.setText(needsNextStep()?R.string.mobile_link__next:R.string.mobile_link__link_phone);
        }
    }


}
