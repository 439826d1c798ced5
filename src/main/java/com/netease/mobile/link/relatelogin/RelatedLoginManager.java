/*
 * Handles related login: reading the account's related-login settings from the session's phone
 * status, switching related login on the server, and asking for a contact number when the current
 * phone is disabled. The switch shows the shared loading spinner until the server replies on the
 * main thread, then stores the new value in those same settings before calling back.
 */
package com.netease.mobile.link.relatelogin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.netease.mobile.link.R;
import com.netease.mobile.link.core.LinkSession;
import com.netease.mobile.link.net.ApiRequest;
import com.netease.mobile.link.net.api.ApiResponse;
import com.netease.mobile.link.net.api.ResultCallback;
import com.netease.mobile.link.widget.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Related login: logging in to the game account with its phone number.
 */
public class RelatedLoginManager {
    public UserConfig getUserConfig() {
        return LinkSession.getInstance().getPhoneStatus().userConfig;
    }

    /** Switches related login on or off on the server; source names the page that asks. */
    public void updateRelatedLoginStatus(boolean enabled, String source, Activity activity,
                                         final RelatedLoginCallback callback) {
        // The body starts from the session config's context, with enabled and source added to it.
        JSONObject body = LinkSession.getInstance().config.createContext();
        try {
            body.put("enabled", enabled).put("source", source);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        LoadingDialog.getInstance().show(activity);
        new ApiRequest<Boolean>("/related_login", body, new ResultCallback<Boolean>() {
            @Override
            public void onResponse(ApiResponse<Boolean> response) {
                // Dismissed first, on success and on failure alike, because LoadingDialog holds
                // one shared dialog.
                LoadingDialog.getInstance().dismiss();
                if (response.success) {
                    // The server's enabled value is stored and passed on, not the one requested; a
                    // reply without it parses as false.
                    getUserConfig().mRelatedLoginEnabled = response.data;
                    callback.onSuccess(response.data);
                } else {
                    callback.onFailure(response.code, response.message);
                }
            }
        }) {
            @Override
            protected Boolean parse(JSONObject data) {
                return data.optBoolean("enabled");
            }
        }.execute();
    }

    /** Asks for a number to reach the user at, when the current phone no longer works. */
    public void openMobileDisabledPage(final RelatedLoginCallback callback) {
        // The dialog is hosted by the session's activity, not by one passed in by the caller.
        Activity activity = LinkSession.getInstance().activity;
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint(R.string.mobile_link__input_phone_hint);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.mobile_link__has_mobile_disabled)
                .setView(input)
                .setPositiveButton(R.string.mobile_link__confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes the trimmed text, which may be empty; no format check is made
                        // here.
                        callback.onSuccess(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.mobile_link__cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel reports code 1 and message cancel; closing the dialog any other
                        // way calls neither method.
                        callback.onFailure(1, "cancel");
                    }
                })
                .show();
    }
}
