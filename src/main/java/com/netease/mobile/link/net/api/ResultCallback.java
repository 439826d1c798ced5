package com.netease.mobile.link.net.api;

/**
 * Gets a request's reply, on the main thread.
 */
public interface ResultCallback<T> {
    void onResponse(ApiResponse<T> response);
}
