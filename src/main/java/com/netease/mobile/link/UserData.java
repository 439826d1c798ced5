/*
 * An immutable value holding the five account fields that LinkConfig.createContext copies into
 * every request as username, chl_sdk_json, role_id, host_id and force_update_ticket.
 */
package com.netease.mobile.link;

/**
 * The logged-in game account a flow works for.
 */
public class UserData {
    public final String username;
    public final String chlSdkJson;
    public final String roleId;
    public final String hostId;
    public final String forceUpdateTicket;

    public UserData(String username, String chlSdkJson, String roleId, String hostId, String forceUpdateTicket) {
        this.username = username;
        this.chlSdkJson = chlSdkJson;
        this.roleId = roleId;
        this.hostId = hostId;
        this.forceUpdateTicket = forceUpdateTicket;
    }
}
