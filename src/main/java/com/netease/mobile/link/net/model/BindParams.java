package com.netease.mobile.link.net.model;

import com.netease.mobile.link.BindType;
import com.netease.mobile.link.core.PhoneRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bind request. bindMode: 1 a phone with its SMS code, 3 the device's own phone with an operator
 * token, 4 the history phone again, 5 the current phone verified, 7 the current phone reported
 * disabled (planMLink is the number to reach the user at). A prepared request only verifies, for a
 * bind that follows in the same flow.
 */
public class BindParams {
    private final JSONObject context;
    private final BindType bindType;
    public int bindMode = 1;
    public String mobile;
    public String smsCode;
    public String planMLink;
    public PhoneRecord phoneRecord;
    public JSONObject extras;
    private String operatorToken;
    private String operatorCode;
    private boolean prepared;

    public BindParams(JSONObject context, BindType bindType) {
        this.context = context;
        this.bindType = bindType;
    }

    public void prepare() {
        prepared = true;
    }

    public BindParams withSmsCode(String phone, String code) {
        mobile = phone;
        smsCode = code;
        return this;
    }

    public BindParams withOperatorToken(String phone, String token, String code) {
        bindMode = 3;
        mobile = phone;
        operatorToken = token;
        operatorCode = code;
        return this;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = context.put("session_id", bindType.sessionId).put("bind_mode", bindMode)
                    .put("mobile", mobile).put("sms_code", smsCode).put("plan_m_link", planMLink)
                    .put("operator_token", operatorToken).put("operator_code", operatorCode)
                    .put("prepare", prepared).put("extras", extras);
            if (phoneRecord != null) {
                json.put("phone_record", new JSONObject().put("phone", phoneRecord.phone).put("token", phoneRecord.token));
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
