package com.netease.unisdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply codes of the audio player plugin.
 */
public class NCMConstant {

    public enum NCMExtendCode {
        SUCCESS(0),
        PARAM_ERROR(1),
        NO_EXIST_METHOD(2),
        UNKNOWN_ERROR(3);

        public final int code;

        NCMExtendCode(int code) {
            this.code = code;
        }

        /**
         * Writes the code into the reply under "code"; its other keys (result, errorCode,
         * errorMsg, the request's own) stay as they are.
         */
        public static void formatResult(JSONObject result, NCMExtendCode extendCode) {
            try {
                result.put("code", extendCode.code);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
