/*
 * Shows a page that asks whether to switch on related login for the current phone. Both buttons
 * call updateRelatedLoginStatus with the source "login_guide": confirm passes true and cancel
 * passes false. Each callback dismisses flowState.loading, and a failure also toasts the returned
 * message.
 */
package com.netease.mobile.link.login.guide;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.netease.mobile.link.R;
import com.netease.mobile.link.core.LinkSession;
import com.netease.mobile.link.page.BasePage;
import com.netease.mobile.link.relatelogin.RelatedLoginCallback;
import com.netease.mobile.link.util.PhoneFormatter;
import com.netease.mobile.link.util.ViewUtils;
import com.netease.mobile.link.widget.DebouncedClickListener;
import com.netease.mobile.link.widget.ToastUtil;

public class RelatedLoginSwitchGuide extends BasePage {
	@Override
	public final int getLayoutId() {
		return R.layout.mobile_link__login_guide_related_login;
	}

	@Override
	public final void bindView(View contentView) {
		// The shared hint view from the base page is hidden here.
		if (hintView != null) {
			hintView.setVisibility(View.GONE);
		}
		TextView textView = (TextView) contentView.findViewById(R.id.tv_mobile_link__current_phone);
		// The session's current phone is shown in the form PhoneFormatter produces.
		textView.setText(PhoneFormatter.format(LinkSession.getInstance().getCurrentPhone()));
		String guideSwitchText = LinkSession.getInstance().loginGuide.guideSwitchText;
		// The layout's default guide hint stays unless the session supplies non-empty text.
		// textView is reused for each view it points at.
		if (!TextUtils.isEmpty(guideSwitchText)) {
			textView = (TextView) contentView.findViewById(R.id.tv_mobile_link__related_login_guide_hint);
			textView.setText(guideSwitchText);
		}
		Button button = (Button) contentView.findViewById(R.id.btn_mobile_link__confirm);
		button.setOnClickListener(new DebouncedClickListener() {
			@Override
			public final void onDebouncedClick() {
				LinkSession.getInstance().relatedLogin.updateRelatedLoginStatus(true, "login_guide", activity, new RelatedLoginCallback() {
					@Override
					public final void onSuccess(Object data) {
						// Success only dismisses the loading indicator; this page performs no
						// navigation itself.
						flowState.loading.dismiss();
					}

					@Override
					public final void onFailure(int code, String message) {
						ToastUtil.show(activity, message);
						flowState.loading.dismiss();
					}
				});
			}
		}.toListener());
		textView = (TextView) contentView.findViewById(R.id.btn_mobile_link__cancel);
		ViewUtils.prepare(textView);
		textView.setOnClickListener(new DebouncedClickListener() {
			@Override
			public final void onDebouncedClick() {
				// Declining goes through the same call with false, so the choice is still reported
				// rather than simply closing the page.
				LinkSession.getInstance().relatedLogin.updateRelatedLoginStatus(false, "login_guide", activity, new RelatedLoginCallback() {
					@Override
					public final void onSuccess(Object data) {
						flowState.loading.dismiss();
					}

					@Override
					public final void onFailure(int code, String message) {
						ToastUtil.show(activity, message);
						flowState.loading.dismiss();
					}
				});
			}
		}.toListener());
	}
	
	@Override
	public final String getPageName() {
		return "login_bm_switch";
	}
}
