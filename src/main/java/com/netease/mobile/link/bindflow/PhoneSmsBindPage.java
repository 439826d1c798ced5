/*
 * Binds a phone number typed by the user, confirmed with an SMS code. The phone box can suggest
 * recorded numbers, and its keyboard submit requests a code. The SMS box's send button also
 * requests a code, and a countdown starts only after the server accepts. The SMS box's keyboard
 * action and the link button run the same validation and bind request. A successful bind is handed
 * to ResultHandler; any failure is shown as a toast. Each request shows the shared LoadingDialog
 * first and dismisses it as the first step of its callback.
 */
package com.netease.mobile.link.bindflow;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.netease.mobile.link.R;
import com.netease.mobile.link.core.LinkConfig;
import com.netease.mobile.link.core.LinkSession;
import com.netease.mobile.link.core.PhoneRecord;
import com.netease.mobile.link.net.BindRequest;
import com.netease.mobile.link.net.SmsRequestTask;
import com.netease.mobile.link.net.api.ApiResponse;
import com.netease.mobile.link.net.api.ResultCallback;
import com.netease.mobile.link.net.model.BindParams;
import com.netease.mobile.link.net.model.BindResult;
import com.netease.mobile.link.net.model.PhoneStatus;
import com.netease.mobile.link.net.model.VerifyResult;
import com.netease.mobile.link.page.BasePage;
import com.netease.mobile.link.util.input.SendListener;
import com.netease.mobile.link.widget.DebouncedClickListener;
import com.netease.mobile.link.widget.LoadingDialog;
import com.netease.mobile.link.widget.PhoneInputBox;
import com.netease.mobile.link.widget.SmsInputBox;
import com.netease.mobile.link.widget.StatisticsTracker;
import com.netease.mobile.link.widget.ToastUtil;

import java.util.ArrayList;

public class PhoneSmsBindPage extends BasePage {
    /**
     * Created first in bindView; smsInput is built afterwards, so the callbacks here check both
     * fields before use.
     */
    private PhoneInputBox phoneInput;
    /**
     * Assigned after phoneInput in bindView, so the phone box's onPhoneSubmit checks it for null in
     * case it fires before this box exists.
     */
    SmsInputBox smsInput;

    @Override
    public final int getLayoutId() {
        return R.layout.mobile_link__input_phone_sms;
    }

    @Override
    public final String getPageName() {
        return "bm_other_mobile";
    }

    @Override
    public final void bindView(View view) {
        // The anonymous subclass supplies suggestions, a hint and submit handling; the empty
        // string is the third constructor argument.
        phoneInput = new PhoneInputBox(activity, view.findViewById(R.id.ll_mobile_link__phone_box), "") {

            @Override
            public final ArrayList<PhoneRecord> getPhoneRecords() {
                PhoneStatus status = LinkSession.getInstance().getPhoneStatus();
                // Recorded phones are offered only when the session's phone status is marked
                // available; otherwise the method returns null.
                if (status.available) {
                    return status.records;
                }
                return null;
            }

            @Override
            public final String getHint() {
                return activity.getString(R.string.mobile_link__input_phone_hint);
            }

            @Override
            public final void onPhoneSubmit(String phone) {
                StatisticsTracker.getInstance().track(activity, "get_sms_kb");
                // An empty submission is rejected locally with a toast and sends no network
                // request.
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.show(activity, activity.getString(R.string.mobile_link__error_phone_null));
                    return;
                }
                // When the SMS box does not exist yet, a submit does nothing beyond the statistics
                // event above.
                if (smsInput != null) {
                    LinkConfig config = LinkSession.getInstance().config;
                    LoadingDialog.getInstance().show(activity);
                    // The number is read back through phoneInput.getPhone() rather than the raw
                    // text, and the two trailing integers are both 1, matching the send-button
                    // request below.
                    new SmsRequestTask(config.createContext(), flowState.bindType.sessionId, phoneInput.getPhone(), 1, 1, new ResultCallback<VerifyResult>() {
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
            }
        };
        // Keyboard send action of the SMS box. It validates in order: phone text first, then code,
        // so with both empty only the phone error is shown.
        SendListener actionListener = new SendListener() {
            @Override
            public void onSend() {
                if (phoneInput != null && smsInput != null) {
                    // Emptiness is tested on the raw phoneField text, while the request itself
                    // uses getPhone().
                    if (TextUtils.isEmpty(phoneInput.phoneField.getText())) {
                        ToastUtil.show(activity, activity.getString(R.string.mobile_link__error_phone_null));
                    } else if (TextUtils.isEmpty(smsInput.getCode())) {
                        ToastUtil.show(activity, activity.getString(R.string.mobile_link__error_sms_null));
                    } else {
                        LinkConfig config = LinkSession.getInstance().config;
                        LoadingDialog.getInstance().show(activity);
                        String phoneStr = phoneInput.getPhone();
                        String codeStr = smsInput.getCode();
                        BindParams params = new BindParams(config.createContext(), flowState.bindType);
                        // The phone record stored in the config is attached before withSmsCode
                        // adds the typed phone and code.
                        params.phoneRecord = config.phoneRecord;
                        new BindRequest(params.withSmsCode(phoneStr, codeStr), new ResultCallback<BindResult>() {
                            @Override
                            public void onResponse(ApiResponse<BindResult> result) {
                                LoadingDialog.getInstance().dismiss();
                                if (result.success) {
                                    // ResultHandler decides the next step from the successful
                                    // result, flowState and navigator; this page only handles
                                    // failures itself.
                                    ResultHandler.handle(result, flowState, navigator);
                                } else {
                                    ToastUtil.show(activity, result.message);
                                }
                            }
                        }).execute();
                    }
                }
                // Tracked on every keyboard send, even when validation fails or a box is missing.
                StatisticsTracker.getInstance().track(activity, "bind_mobile_kb");
            }
        };
        // The send-code button has no keyboard-submit counterpart guard for smsInput, because it
        // belongs to smsInput itself and cannot fire before that box exists.
        smsInput = new SmsInputBox(activity, view.findViewById(R.id.ll_mobile_link__sms_box), new DebouncedClickListener() {
            @Override
            public void onDebouncedClick() {
                if (phoneInput == null) {
                    return;
                }
                if (TextUtils.isEmpty(phoneInput.phoneField.getText())) {
                    ToastUtil.show(activity, activity.getString(R.string.mobile_link__error_phone_null));
                } else {
                    LinkConfig config = LinkSession.getInstance().config;
                    LoadingDialog.getInstance().show(activity);
                    new SmsRequestTask(config.createContext(), flowState.bindType.sessionId, phoneInput.getPhone(), 1, 1, new ResultCallback<VerifyResult>() {
                        @Override
                        public void onResponse(ApiResponse<VerifyResult> result) {
                            LoadingDialog.getInstance().dismiss();
                            if (result.success) {
                                // The countdown starts only on a successful response; a failure
                                // leaves the box as it was and shows the server message.
                                smsInput.startCountdown(activity);
                            } else {
                                ToastUtil.show(activity, result.message);
                            }
                        }
                    }).execute();
                }
            }
        }.toListener(), actionListener);
        // Hint text is set after construction, because the constructor takes only the container
        // and the two listeners.
        smsInput.setHint(activity.getString(R.string.mobile_link__input_sms_hint));
        Button button = (Button) view.findViewById(R.id.btn_mobile_link__link_phone);
        if (button != null) {
            button.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick() {
                    // Same checks and request as the keyboard action, except no statistics event
                    // is tracked for this button.
                    if (phoneInput == null || smsInput == null) {
                        return;
                    }
                    if (TextUtils.isEmpty(phoneInput.phoneField.getText())) {
                        ToastUtil.show(activity, activity.getString(R.string.mobile_link__error_phone_null));
                    } else if (TextUtils.isEmpty(smsInput.getCode())) {
                        ToastUtil.show(activity, activity.getString(R.string.mobile_link__error_sms_null));
                    } else {
                        LinkConfig config = LinkSession.getInstance().config;
                        LoadingDialog.getInstance().show(activity);
                        String phoneStr = phoneInput.getPhone();
                        String codeStr = smsInput.getCode();
                        BindParams params = new BindParams(config.createContext(), flowState.bindType);
                        params.phoneRecord = config.phoneRecord;
                        new BindRequest(params.withSmsCode(phoneStr, codeStr), new ResultCallback<BindResult>() {
                            @Override
                            public void onResponse(ApiResponse<BindResult> result) {
                                LoadingDialog.getInstance().dismiss();
                                if (result.success) {
                                    ResultHandler.handle(result, flowState, navigator);
                                } else {
                                    ToastUtil.show(activity, result.message);
                                }
                            }
                        }).execute();
                    }
                }
            }.toListener());
        }
    }

}
