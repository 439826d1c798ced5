package com.netease.mobile.link;

/**
 * What a flow does; sessionId tells the server which kind of flow a request belongs to.
 */
public enum BindType {
    /** Bind a phone to an account that has none. */
    Bind(1),
    /** Replace the current phone: verify it (or report it disabled), then bind a new one. */
    Status_Update(2),
    /** Bind a phone from the login guide. */
    Login_Guide(3);

    public final int sessionId;

    BindType(int sessionId) {
        this.sessionId = sessionId;
    }

    /** True when this flow binds in a second step, after a verification. */
    public boolean isBinding() {
        return this == Status_Update;
    }
}
