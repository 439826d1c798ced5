package com.netease.mobile.link.relatelogin;

/**
 * The account's related-login settings: offered for its phone, switched on, and whether the user
 * may switch it.
 */
public class UserConfig {
    public boolean mMobileRelatedLogin;
    public boolean mRelatedLoginEnabled;
    public boolean mAllowUpdateRlStatus;
}
