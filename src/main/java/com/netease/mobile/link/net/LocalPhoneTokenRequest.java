package com.netease.mobile.link.net;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.netease.mobile.link.core.LinkSession;
import com.netease.mobile.link.net.api.ApiResponse;
import com.netease.mobile.link.net.api.ResultCallback;

import onepass.OnePassService;

/**
 * Asks the operators' one-pass service for a token for this device's own number, off the main
 * thread; the reply comes back on it. The bind-mobile server turns the token into the number.
 */
public class LocalPhoneTokenRequest {
    private final Activity activity;
    private final ResultCallback<TokenResult> callback;

    /** The service's token, and the code of the operator that issued it. */
    public static class TokenResult {
        public String token;
        public String code;
    }

    public LocalPhoneTokenRequest(Activity activity, ResultCallback<TokenResult> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void execute() {
        final String onePassId = LinkSession.getInstance().config.onePassId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] token = OnePassService.requestToken(activity, onePassId);
                final ApiResponse<TokenResult> response;
                if (token == null) {
                    response = new ApiResponse<TokenResult>(1, "本机号码认证失败", null);
                } else {
                    TokenResult result = new TokenResult();
                    result.token = token[0];
                    result.code = token[1];
                    response = new ApiResponse<TokenResult>(0, "", result);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(response);
                    }
                });
            }
        }).start();
    }
}
