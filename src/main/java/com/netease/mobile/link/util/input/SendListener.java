package com.netease.mobile.link.util.input;

/**
 * The keyboard's send action on an input box.
 */
public interface SendListener {
    void onSend();
}
