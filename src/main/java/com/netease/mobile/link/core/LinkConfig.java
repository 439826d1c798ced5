package com.netease.mobile.link.core;

import com.netease.mobile.link.UserData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's settings (from MobileLink) and the request context built from them.
 */
public class LinkConfig {
    public String host = "";
    public String[] mcountHosts = new String[0];
    public String onePassId = "";
    public String skin = "";
    public String appId = "";
    public String appChannel = "";
    public String loginChannel = "";
    /** The history phone, with its token once the user proved holding it. */
    public PhoneRecord phoneRecord;
    /** Extra fields the login guide sends with its binds. */
    public JSONObject extras = new JSONObject();
    /** The protocol shown on the one-pass guide. */
    public String protocolKey = "one_pass";

    /** The fields every request carries: the game, its channels and the account. */
    public JSONObject createContext() {
        UserData user = LinkSession.getInstance().user;
        try {
            JSONObject context = new JSONObject().put("game_id", appId).put("app_channel", appChannel)
                    .put("login_channel", loginChannel);
            if (user != null) {
                context.put("username", user.username).put("chl_sdk_json", user.chlSdkJson)
                        .put("role_id", user.roleId).put("host_id", user.hostId)
                        .put("force_update_ticket", user.forceUpdateTicket);
            }
            return context;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
