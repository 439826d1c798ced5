/*
 * Builds the body for checking the SMS code sent to the history phone, adding app id, session id
 * and smsCode to the given context.
 */
package com.netease.mobile.link.net.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A check of the SMS code sent to the history phone.
 */
public class UpdateParams {
    private final JSONObject context;
    private final String appId;
    private final int sessionId;
    public String smsCode;

    public UpdateParams(JSONObject context, String appId, int sessionId) {
        this.context = context;
        this.appId = appId;
        this.sessionId = sessionId;
    }

    public JSONObject toJson() {
        try {
            // put writes into the context object passed in and returns it, so that object itself
            // is changed.
            return context.put("app_id", appId).put("session_id", sessionId).put("sms_code", smsCode);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
