package com.netease.mobile.link.core;

import android.app.Activity;

import com.netease.mobile.link.UserData;
import com.netease.mobile.link.net.model.PhoneStatus;
import com.netease.mobile.link.relatelogin.RelatedLoginManager;
import com.netease.mobile.link.util.PhoneFormatter;

/**
 * The SDK's state: its settings, the game's activity, the account a flow works for and its phone
 * status as last fetched.
 */
public class LinkSession {
    private static final LinkSession INSTANCE = new LinkSession();

    /** Told when the user switched related login off; true closes the page. */
    public interface Listener {
        boolean onRelatedLoginDisabled();
    }

    public final LinkConfig config = new LinkConfig();
    public final RelatedLoginManager relatedLogin = new RelatedLoginManager();
    public Activity activity;
    public UserData user;
    public PhoneStatus status = new PhoneStatus();
    /** The flow was opened from the user centre. */
    public boolean userCenter;
    public Listener listener;
    /** The login guide the server chose for the account. */
    public PhoneStatus.LoginGuide loginGuide = new PhoneStatus.LoginGuide();
    /** This device's own number (hidden in part), as the one-pass service gives it. */
    public String phone;

    public static LinkSession getInstance() {
        return INSTANCE;
    }

    public boolean isFixed() {
        return status.fixed;
    }

    public String getCurrentPhone() {
        return status.currentPhone;
    }

    public String historyPhone() {
        return status.historyPhone;
    }

    public PhoneStatus getPhoneStatus() {
        return status;
    }

    public String getHintText() {
        return loginGuide.hintText;
    }

    public String getCurrentPhoneText() {
        return PhoneFormatter.format(phone);
    }

    public int bindStatus() {
        return status.currentPhone.isEmpty() ? 0 : 1;
    }
}
