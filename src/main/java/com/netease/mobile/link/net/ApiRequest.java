/*
 * Sends one POST with a JSON body to the configured host plus the request's path on a new thread,
 * then posts the outcome to the main looper so the callback runs there. Subclasses supply parse,
 * which turns the reply's data object into the result type. Any I/O or JSON failure, including a
 * reply that is not JSON, becomes a response with code -1 and no data.
 */
package com.netease.mobile.link.net;

import android.os.Handler;
import android.os.Looper;

import com.netease.mobile.link.core.LinkSession;
import com.netease.mobile.link.log.Logger;
import com.netease.mobile.link.net.api.ApiResponse;
import com.netease.mobile.link.net.api.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One JSON request to the bind-mobile server (the host set by MobileLink.setMobileLinkHost, https
 * unless the setting carries its own scheme). It is sent off the main thread, and its reply
 * ({"code", "message", "data"}) is handed back on the main thread.
 */
public abstract class ApiRequest<T> {
    /**
     * Used for transport and parse failures and for a reply without a code field; being non-zero,
     * it makes those responses count as failures.
     */
    private static final int NETWORK_ERROR = -1;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String path;
    private final JSONObject body;
    private final ResultCallback<T> callback;

    protected ApiRequest(String path, JSONObject body, ResultCallback<T> callback) {
        this.path = path;
        this.body = body;
        this.callback = callback;
    }

    /** The reply's data, read into its model. */
    protected abstract T parse(JSONObject data) throws JSONException;

    public void execute() {
        final String host = LinkSession.getInstance().config.host;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ApiResponse<T> response = send(host.contains("://") ? host : "https://" + host);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(response);
                    }
                });
            }
        }).start();
    }

    private ApiResponse<T> send(String base) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // A status of 400 or above reads the error stream, so a server error body with its own
            // code and message can still reach the callback.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            JSONObject reply = new JSONObject(bytes.toString("UTF-8"));
            int code = reply.optInt("code", NETWORK_ERROR);
            JSONObject data = reply.optJSONObject("data");
            // parse runs only on code 0, and a missing data object becomes an empty one, so parse
            // never gets null; on any other code, only code and message are passed on.
            return new ApiResponse<T>(code, reply.optString("message"),
                    code == 0 ? parse(data == null ? new JSONObject() : data) : null);
        } catch (IOException | JSONException e) {
            Logger.log(path + " failed: " + e);
            return new ApiResponse<T>(NETWORK_ERROR, "网络错误：" + e.getMessage(), null);
        }
    }
}
