package com.netease.mobile.link.net;

import com.netease.mobile.link.net.api.ResultCallback;
import com.netease.mobile.link.net.model.VerifyResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to send an SMS code to a phone. scene says what the code is for (1 bind a new
 * phone, 2 verify the current phone, 3 rebind the history phone, 4 verify the history phone);
 * check 2 makes the server send only to the account's own phone for that scene.
 */
public class SmsRequestTask extends ApiRequest<VerifyResult> {
    public SmsRequestTask(JSONObject context, int sessionId, String phone, int scene, int check,
                          ResultCallback<VerifyResult> callback) {
        super("/sms", with(context, sessionId, phone, scene, check), callback);
    }

    private static JSONObject with(JSONObject context, int sessionId, String phone, int scene, int check) {
        try {
            return context.put("session_id", sessionId).put("mobile", phone).put("scene", scene).put("check", check);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    protected VerifyResult parse(JSONObject data) {
        return VerifyResult.parse(data);
    }
}
