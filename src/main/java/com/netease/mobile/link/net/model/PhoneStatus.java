package com.netease.mobile.link.net.model;

import com.netease.mobile.link.core.PhoneRecord;
import com.netease.mobile.link.relatelogin.UserConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The account's phones as the server knows them: the current phone (fixed when it may not be
 * changed), the phone it had before (and whether another account now holds that one), the saved
 * numbers to offer, the protocols to show, the related-login settings and the login guide.
 */
public class PhoneStatus {
    public String currentPhone = "";
    public String historyPhone = "";
    public boolean historyPhoneInUse;
    public boolean fixed;
    public boolean available;
    public ArrayList<PhoneRecord> records = new ArrayList<PhoneRecord>();
    public Map<String, Protocol> protocols = new HashMap<String, Protocol>();
    public UserConfig userConfig = new UserConfig();
    public LoginGuide guide = new LoginGuide();

    public static class Protocol {
        public String text;
        public String url;
    }

    /** The guide to show at login: "none", "bind" (a phone) or "switch" (related login on). */
    public static class LoginGuide {
        public String type = "none";
        public String hintText = "";
        public String guideSwitchText = "";
    }

    public static PhoneStatus parse(JSONObject data) {
        PhoneStatus status = new PhoneStatus();
        status.currentPhone = data.optString("current_phone");
        status.historyPhone = data.optString("history_phone");
        status.historyPhoneInUse = data.optBoolean("history_phone_in_use");
        status.fixed = data.optBoolean("fixed");
        status.available = data.optBoolean("available");
        JSONArray records = data.optJSONArray("records");
        for (int i = 0; records != null && i < records.length(); i++) {
            status.records.add(new PhoneRecord(records.optString(i), null));
        }
        JSONObject protocols = data.optJSONObject("protocols");
        for (Iterator<String> keys = protocols == null ? null : protocols.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            Protocol protocol = new Protocol();
            protocol.text = protocols.optJSONObject(key).optString("text");
            protocol.url = protocols.optJSONObject(key).optString("url");
            status.protocols.put(key, protocol);
        }
        JSONObject relatedLogin = data.optJSONObject("related_login");
        if (relatedLogin != null) {
            status.userConfig.mMobileRelatedLogin = relatedLogin.optBoolean("offered");
            status.userConfig.mRelatedLoginEnabled = relatedLogin.optBoolean("enabled");
            status.userConfig.mAllowUpdateRlStatus = relatedLogin.optBoolean("allow_update");
        }
        JSONObject guide = data.optJSONObject("guide");
        if (guide != null) {
            status.guide.type = guide.optString("type", "none");
            status.guide.hintText = guide.optString("hint");
            status.guide.guideSwitchText = guide.optString("switch_text");
        }
        return status;
    }
}
