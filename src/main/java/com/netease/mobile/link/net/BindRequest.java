package com.netease.mobile.link.net;

import com.netease.mobile.link.net.api.ResultCallback;
import com.netease.mobile.link.net.model.BindParams;
import com.netease.mobile.link.net.model.BindResult;

import org.json.JSONObject;

/**
 * Binds a phone to the account, or, for a prepared request, verifies before a bind.
 */
public class BindRequest extends ApiRequest<BindResult> {
    public BindRequest(BindParams params, ResultCallback<BindResult> callback) {
        super("/bind", params.toJson(), callback);
    }

    @Override
    protected BindResult parse(JSONObject data) {
        BindResult result = new BindResult();
        result.mobile = data.optString("mobile");
        result.bindStatus = data.optInt("bind_status");
        return result;
    }
}
