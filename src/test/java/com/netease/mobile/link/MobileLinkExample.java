package com.netease.mobile.link;

import static com.netease.mobile.link.MobileLinkHost.click;
import static com.netease.mobile.link.MobileLinkHost.showing;
import static com.netease.mobile.link.MobileLinkHost.type;
import static com.netease.mobile.link.MobileLinkHost.waitFor;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Start example for the bind-mobile plugin, doing UniSDK's part under Robolectric: it starts the
 * server stand-in with an accounts file (-Daccounts, the tests' file by default), sets the props the
 * plugin reads (JF_GAMEID, CHANNEL, CHANNEL_BIND_MOBILE_HOST, UNISDK_LOGIN_JSON for -Duser, ...),
 * inits SdkMobileLink and sends -Dcommand (bindMobile, or loginPlugin for the login guide). It
 * prints the page shown; with -Dphone, on a page that takes a phone, it binds that phone with the
 * code the server sent it, otherwise it closes the page; then it prints the plugin's reply.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileLinkExample {
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            System.out.println("   | " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void run() throws Exception {
        String command = System.getProperty("command", "bindMobile");
        String phone = System.getProperty("phone");
        MobileLinkHost host = new MobileLinkHost(new File(System.getProperty("accounts", MobileLinkHost.ACCOUNTS.getPath())),
                System.getProperty("user", "newbie"), "xy3d");
        host.send("bindMobile".equals(command)
                ? "{'methodId':'bindMobile','scene':" + Integer.getInteger("scene", 0) + "}"
                : "{'methodId':'loginPlugin','loginDoneCode':0}");
        waitFor(() -> !host.replies.isEmpty() || showing(android.R.id.content));
        if (host.replies.isEmpty()) {
            Dialog page = ShadowDialog.getLatestDialog();
            System.out.println("page shown:");
            print(page.findViewById(android.R.id.content));
            if (phone != null && showing(R.id.ll_mobile_link__phone_box)) {
                type(R.id.et_mobile_link__phone, phone);
                click(R.id.btn_mobile_link__send_sms);
                waitFor(() -> host.server.lastCode(phone) != null);
                System.out.println("SMS to " + phone + ": " + host.server.lastCode(phone));
                type(R.id.et_mobile_link__sms, host.server.lastCode(phone));
                click(R.id.btn_mobile_link__link_phone);
            } else {
                System.out.println("closing the page");
                page.cancel();
            }
        }
        System.out.println("reply: " + host.reply());
    }
}
