package com.netease.mobile.link;

/**
 * The end of a bind flow: code (MobileLink.CODE_*) and bindStatus (1 when the account has a phone,
 * else 0).
 */
public interface Callback {
    void onFinish(int code, int bindStatus);
}
