/*
 * Receives a related-login action's data, or its failure code and message.
 */
package com.netease.mobile.link.relatelogin;

public interface RelatedLoginCallback {
    void onSuccess(Object data);

    void onFailure(int code, String message);
}
