/*
 * Shows a page where the user types a phone number, requests an SMS code and binds with it. An SMS
 * request can start from the phone keyboard's submit or from the SMS box's send control. Both
 * paths run the same SmsRequestTask and start the countdown only after a successful response.
 * Binding can start from the SMS keyboard's send action or from the link button. Both check the
 * phone and code, send BindRequest with the SMS code, and navigate to FlowFactory.create's state
 * on success. The two input boxes are held in fields because each one's callbacks read the other.
 * Each request shows the shared loading dialog first and dismisses it in its callback.
 */
package com.netease.mobile.link.login.guide;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.mobile.link.FlowFactory;
import com.netease.mobile.link.R;
import com.netease.mobile.link.core.LinkConfig;
import com.netease.mobile.link.core.LinkSession;
import com.netease.mobile.link.core.PhoneRecord;
import com.netease.mobile.link.page.BasePage;
import com.netease.mobile.link.page.FlowState;
import com.netease.mobile.link.net.BindRequest;
import com.netease.mobile.link.net.SmsRequestTask;
import com.netease.mobile.link.net.api.ApiResponse;
import com.netease.mobile.link.net.api.ResultCallback;
import com.netease.mobile.link.net.model.BindParams;
import com.netease.mobile.link.net.model.BindResult;
import com.netease.mobile.link.net.model.PhoneStatus;
import com.netease.mobile.link.net.model.VerifyResult;
import com.netease.mobile.link.util.input.SendListener;
import com.netease.mobile.link.widget.DebouncedClickListener;
import com.netease.mobile.link.widget.LoadingDialog;
import com.netease.mobile.link.widget.PhoneInputBox;
import com.netease.mobile.link.widget.SmsInputBox;
import com.netease.mobile.link.widget.StatisticsTracker;
import com.netease.mobile.link.widget.ToastUtil;

import java.util.ArrayList;

public class SmsLoginGuide extends BasePage {
    /**
     * Assigned before smsInput; its submit callback reaches smsInput through the field below.
     */
    private PhoneInputBox phoneInput;
    /**
     * Created after phoneInput, so phoneInput's submit handler checks it for null before
     * requesting a code.
     */
    SmsInputBox smsInput;

    @Override
    public final int getLayoutId() {
        return R.layout.mobile_link__input_phone_sms_related_login;
    }

    @Override
    public final boolean isPhoneRequired() {
        return true;
    }

    @Override
    public final void bindView(View contentView) {
        // When the flow supplies a title, the layout's own title is hidden and the hint is pushed
        // down by the space_40 dimension.
        if (!TextUtils.isEmpty(flowState.title)) {
            View title = contentView.findViewById(R.id.tv_mobile_link__title);
            title.setVisibility(View.GONE);
            View hint = contentView.findViewById(R.id.tv_mobile_link__hint);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) hint.getLayoutParams();
            lp.topMargin = activity.getResources().getDimensionPixelSize(R.dimen.mobile_link__space_40);
            hint.setLayoutParams(lp);
        }
        TextView textView = (TextView) contentView.findViewById(R.id.tv_mobile_link__hint);
        textView.setText(LinkSession.getInstance().getHintText());
        phoneInput = new PhoneInputBox(activity, contentView.findViewById(R.id.ll_mobile_link__phone_box), "") {
            @Override
            public final ArrayList<PhoneRecord> getPhoneRecords() {
                PhoneStatus phoneStatus = LinkSession.getInstance().getPhoneStatus();
                ArrayList<PhoneRecord> records = null;
                // Saved records are offered only when the phone status is marked available;
                // otherwise null is returned.
                if (phoneStatus.available) {
                    records = phoneStatus.records;
                }
                return records;
            }

            @Override
            public final void onPhoneSubmit(String value) {
                // The event is recorded before validation, so empty submissions are counted too.
                StatisticsTracker.getInstance().track(activity, "get_sms_kb");
                // Emptiness is checked on the submitted value, but the request below reads
                // phoneInput.getPhone().
                if (TextUtils.isEmpty(value)) {
                    ToastUtil.show(activity, activity.getString(R.string.mobile_link__error_phone_null));
                } else {
                    if (smsInput != null) {
                        LinkConfig config = LinkSession.getInstance().config;
                        LoadingDialog.getInstance().show(activity);
                        // This uses the same session id, phone and numeric arguments as the SMS
                        // box's request below, so both entry points send an identical request.
                        new SmsRequestTask(config.createContext(), flowState.bindType.sessionId, phoneInput.getPhone(), 1, 1, new ResultCallback<VerifyResult>() {
                            @Override
                            public final void onResponse(ApiResponse<VerifyResult> response) {
                                LoadingDialog.getInstance().dismiss();
                                if (response.success) {
                                    // The resend countdown begins only after the server accepts
                                    // the send; a failure just shows the message.
                                    smsInput.startCountdown(activity);
                                } else {
                                    ToastUtil.show(activity, response.message);
                                }
                            }
                        }).execute();
                    }
                }
            }

            @Override
            public final String getHint() {
                return activity.getString(R.string.mobile_link__input_phone_hint);
            }
        };
        smsInput = new SmsInputBox(activity, contentView.findViewById(R.id.ll_mobile_link__sms_box), new DebouncedClickListener() {
                    @Override
                    public final void onDebouncedClick() {
                        if (phoneInput != null) {
                            // This checks the raw field text rather than getPhone(), so whatever
                            // the field contains decides whether a request is sent.
                            if (TextUtils.isEmpty(phoneInput.phoneField.getText())) {
                                ToastUtil.show(activity, activity.getString(R.string.mobile_link__error_phone_null));
                            } else {
                                LinkConfig config = LinkSession.getInstance().config;
                                LoadingDialog.getInstance().show(activity);
                                new SmsRequestTask(config.createContext(), flowState.bindType.sessionId, phoneInput.getPhone(), 1, 1, new ResultCallback<VerifyResult>() {
                                    @Override
                                    public final void onResponse(ApiResponse<VerifyResult> response) {
                                        LoadingDialog.getInstance().dismiss();
                                        if (response.success) {
                                            smsInput.startCountdown(activity);
                                        } else {
                                            ToastUtil.show(activity, response.message);
                                        }
                                    }
                                }).execute();
                            }
                        }
                    }
                }.toListener(), new SendListener() {
                    @Override
                    public final void onSend() {
                        // Both boxes must exist. The phone is checked before the code, so at most
                        // one error toast shows per attempt.
                        if (phoneInput != null && smsInput != null) {
                            if (TextUtils.isEmpty(phoneInput.phoneField.getText())) {
                                ToastUtil.show(activity, activity.getString(R.string.mobile_link__error_phone_null));
                            } else {
                                if (TextUtils.isEmpty(smsInput.getCode())) {
                                    ToastUtil.show(activity, activity.getString(R.string.mobile_link__error_sms_null));
                                } else {
                                    LinkConfig config = LinkSession.getInstance().config;
                                    LoadingDialog.getInstance().show(activity);
                                    // Params are built as on the local-phone page, but withSmsCode
                                    // attaches the typed phone and the entered code instead of an
                                    // operator token.
                                    BindParams params = new BindParams(config.createContext(), flowState.bindType);
                                    params.extras = config.extras;
                                    new BindRequest(params.withSmsCode(phoneInput.getPhone(), smsInput.getCode()), new ResultCallback<BindResult>() {
                                        @Override
                                        public final void onResponse(ApiResponse<BindResult> response) {
                                            LoadingDialog.getInstance().dismiss();
                                            if (response.success) {
                                                FlowState state = FlowFactory.create(flowState.bindType, flowState.loading);
                                                navigator.navigate(state);
                                            } else {
                                                ToastUtil.show(activity, response.message);
                                            }
                                        }
                                    }).execute();
                                }
                            }
                        }
                        // This runs on every send action, valid or not, and before the
                        // asynchronous bind response arrives.
                        StatisticsTracker.getInstance().track(activity, "bind_mobile_kb");
                    }
                }
        );
        // The SMS hint is set after construction, while the phone box gets its hint through
        // getHint.
        smsInput.setHint(activity.getString(R.string.mobile_link__input_sms_hint));
        Button button = (Button) contentView.findViewById(R.id.btn_mobile_link__link_phone);
        // The button is optional in the layout. Without it, binding is reached only through the
        // keyboard send action.
        if (button != null) {
            button.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public final void onDebouncedClick() {
                            // The same checks and bind request as onSend, but without the
                            // "bind_mobile_kb" tracking event.
                            if (phoneInput != null && smsInput != null) {
                                if (TextUtils.isEmpty(phoneInput.phoneField.getText())) {
                                    ToastUtil.show(activity, activity.getString(R.string.mobile_link__error_phone_null));
                                } else {
                                    if (TextUtils.isEmpty(smsInput.getCode())) {
                                        ToastUtil.show(activity, activity.getString(R.string.mobile_link__error_sms_null));
                                    } else {
                                        LinkConfig config = LinkSession.getInstance().config;
                                        LoadingDialog.getInstance().show(activity);
                                        BindParams params = new BindParams(config.createContext(), flowState.bindType);
                                        params.extras = config.extras;
                                        new BindRequest(params.withSmsCode(phoneInput.getPhone(), smsInput.getCode()), new ResultCallback<BindResult>() {
                                            @Override
                                            public final void onResponse(ApiResponse<BindResult> response) {
                                                LoadingDialog.getInstance().dismiss();
                                                if (response.success) {
                                                    FlowState state = FlowFactory.create(flowState.bindType, flowState.loading);
                                                    navigator.navigate(state);
                                                } else {
                                                    ToastUtil.show(activity, response.message);
                                                }
                                            }
                                        }).execute();
                                    }
                                }
                            }
                        }
                    }.toListener());
        }
    }

	@Override
	public final String getPageName() {
		return "login_bm_mobile";
	}
}
