package com.netease.mobile.link.net.api;

/**
 * A reply from the bind-mobile server: code 0 is success; otherwise message says what failed.
 */
public class ApiResponse<T> {
    public final boolean success;
    public final int code;
    public final String message;
    public final T data;

    public ApiResponse(int code, String message, T data) {
        this.success = code == 0;
        this.code = code;
        this.message = message;
        this.data = data;
    }
}
