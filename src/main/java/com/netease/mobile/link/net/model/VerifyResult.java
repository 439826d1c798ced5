package com.netease.mobile.link.net.model;

import org.json.JSONObject;

/**
 * The reply to a code request or check; token is set when a check proved a phone.
 */
public class VerifyResult {
    public String token;

    public static VerifyResult parse(JSONObject data) {
        VerifyResult result = new VerifyResult();
        result.token = data.optString("token", null);
        return result;
    }
}
