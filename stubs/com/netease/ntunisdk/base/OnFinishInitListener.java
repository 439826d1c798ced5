package com.netease.ntunisdk.base;

/**
 * Stand-in for UniSDK (outside code): told when a plugin has finished its init, 0 for success.
 */
public interface OnFinishInitListener {
    void finishInit(int code);
}
