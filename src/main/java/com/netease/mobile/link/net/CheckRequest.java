package com.netease.mobile.link.net;

import com.netease.mobile.link.net.api.ResultCallback;
import com.netease.mobile.link.net.model.UpdateParams;
import com.netease.mobile.link.net.model.VerifyResult;

import org.json.JSONObject;

/**
 * Checks the SMS code sent to the history phone; the reply's token proves the user holds it.
 */
public class CheckRequest extends ApiRequest<VerifyResult> {
    public CheckRequest(UpdateParams params, ResultCallback<VerifyResult> callback) {
        super("/check", params.toJson(), callback);
    }

    @Override
    protected VerifyResult parse(JSONObject data) {
        return VerifyResult.parse(data);
    }
}
