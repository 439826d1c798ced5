/*
 * Drives the login plugin through MobileLinkHost. Each test sends a loginPlugin command, waits for
 * the callback reply or a guide view, and clicks and types in the guide. It then checks the
 * callback's loginDoneCode and the account as the server now holds it. A device number set with
 * ownNumber leads to the one-pass page with its protocol checkbox. Without one, the SMS phone box
 * opens. Replies add up across sends, so each waitFor names the total count expected so far.
 */
package com.netease.mobile.link;

import static com.netease.mobile.link.MobileLinkHost.click;
import static com.netease.mobile.link.MobileLinkHost.showing;
import static com.netease.mobile.link.MobileLinkHost.text;
import static com.netease.mobile.link.MobileLinkHost.toast;
import static com.netease.mobile.link.MobileLinkHost.type;
import static com.netease.mobile.link.MobileLinkHost.view;
import static com.netease.mobile.link.MobileLinkHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.netease.ntunisdk.base.SdkMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The login plugin: the bind-mobile check at login and the guide pages, over the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkMobileLinkLoginTest {

    /**
     * Checks that the reply is the plugin's login callback and returns its code. In these tests 0
     * lets the login through, 10 follows a required guide closed without a bind, and a nonzero
     * incoming code comes back unchanged.
     */
    private static int loginDone(MobileLinkHost host) throws Exception {
        assertEquals("loginPluginCallback", host.reply().getString("methodId"));
        return host.reply().getInt("loginDoneCode");
    }

    /** Gives the device its own number, which the one-pass service reads. */
    private static void ownNumber(MobileLinkHost host, String number) {
        // Android guards the line number behind the phone-state permission, so the permission is
        // granted before the number is set.
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
    }

    @Test
    public void loginEndsAtOnceWhenThereIsNothingToCheck() throws Exception {
        MobileLinkHost host = new MobileLinkHost("newbie", "xy3d");
        // An incoming code of 3 is answered with 3 at once, with no wait for a later reply.
        host.send("{'methodId':'loginPlugin','loginDoneCode':3}");
        assertEquals(3, loginDone(host));
        SdkMgr.getInst().setPropStr("CHANNEL", "other_channel");
        host.send("{'methodId':'loginPlugin','loginDoneCode':0}");
        // The count is awaited so that loginDone reads this send's reply and not an earlier one.
        waitFor(() -> host.replies.size() == 2);
        assertEquals(0, loginDone(host));

        SdkMgr.getInst().setPropStr("CHANNEL", "netease");
        SdkMgr.getInst().setPropStr("UNISDK_LOGIN_JSON", "");
        host.send("{'methodId':'loginPlugin','loginDoneCode':0}");
        waitFor(() -> host.replies.size() == 3);
        assertEquals(0, loginDone(host));

        host.login("locked");
        host.send("{'methodId':'loginPlugin','loginDoneCode':0}");
        waitFor(() -> host.replies.size() == 4);
        assertEquals(0, loginDone(host));
        assertEquals(2, SdkMgr.getInst().clientLogs.size());
    }

    @Test
    public void localPhoneGuideBindsThisDevicesNumberOnceTheProtocolIsAccepted() throws Exception {
        MobileLinkHost host = new MobileLinkHost("newbie", "xy3d");
        // With a device number the one-pass page opens, shown by its checkbox.
        ownNumber(host, "13900000011");
        host.send("{'methodId':'loginPlugin','loginDoneCode':0}");
        waitFor(() -> showing(R.id.mobile_link__checkbox));
        assertEquals("绑定手机号，保护账号安全", text(R.id.tv_mobile_link__hint));
        // The number is masked to its first three and last four digits, so 13900000011 shows as
        // 139****0011.
        assertEquals("139****0011", text(R.id.tv_mobile_link__current_phone));
        // Confirming before the box is ticked only raises the toast; the confirm after the tick
        // binds and ends the login.
        click(R.id.btn_mobile_link__confirm);
        toast("请先阅读并同意服务条款");
        click(R.id.ll_mobile_link__checkbox_area);
        click(R.id.btn_mobile_link__confirm);
        assertEquals(0, loginDone(host));
        // The bound number is the device's own, though none was typed.
        assertEquals("13900000011", host.server.account("newbie").getString("current_phone"));
    }

    @Test
    public void protocolLinkOpensTheRuleAndOtherPhoneOpensTheSmsGuide() throws Exception {
        MobileLinkHost host = new MobileLinkHost("newbie", "xy3d");
        ownNumber(host, "13900000012");
        host.send("{'methodId':'loginPlugin','loginDoneCode':0}");
        waitFor(() -> showing(R.id.mobile_link__protocol));
        TextView protocol = view(R.id.mobile_link__protocol);
        // The title in book-title marks comes from the protocol the server lists; with no
        // protocols the text ends before it.
        assertEquals("已阅读并同意《认证服务条款》", protocol.getText().toString());
        ((Spanned) protocol.getText()).getSpans(0, protocol.length(), ClickableSpan.class)[0].onClick(protocol);
        // Tapping the span above opened the rule page, whose WebView loads the protocol's URL.
        WebView rule = view(R.id.wv_mobile_link__rule);
        assertEquals("https://terms.test/one-pass", shadowOf(rule).getLastLoadedUrl());
        click(R.id.btn_mobile_link__close);
        assertTrue(showing(R.id.mobile_link__checkbox));

        // Choosing another phone moves to the SMS phone box, where the title is hidden; when the
        // SMS guide opens directly, the title shows.
        click(R.id.btn_mobile_link__others);
        assertTrue(showing(R.id.ll_mobile_link__phone_box));
        assertEquals(View.GONE, view(R.id.tv_mobile_link__title).getVisibility());
    }

    @Test
    public void missingProtocolShowsOnlyTheAgreeText() throws Exception {
        // One empty account and no protocols key, so the server answers with an empty protocols
        // object.
        File accounts = File.createTempFile("accounts", ".json");
        Files.writeString(accounts.toPath(), "{\"accounts\": {\"newbie\": {}}}");
        MobileLinkHost host = new MobileLinkHost(accounts, "newbie", "xy3d");
        ownNumber(host, "13900000013");
        host.send("{'methodId':'loginPlugin','loginDoneCode':0}");
        waitFor(() -> showing(R.id.mobile_link__protocol));
        assertEquals("已阅读并同意", text(R.id.mobile_link__protocol));
    }

    @Test
    public void smsGuideBindsATypedPhone() throws Exception {
        MobileLinkHost host = new MobileLinkHost("newbie", "xy3d");
        host.send("{'methodId':'loginPlugin','loginDoneCode':0}");
        waitFor(() -> showing(R.id.ll_mobile_link__phone_box));
        assertEquals(View.VISIBLE, view(R.id.tv_mobile_link__title).getVisibility());
        click(R.id.btn_mobile_link__send_sms);
        toast("手机号不能为空");
        type(R.id.et_mobile_link__phone, "13900000013");
        click(R.id.btn_mobile_link__send_sms);
        // The server stores each code in its outbox under the phone, so the test reads the code
        // that phone would have received.
        waitFor(() -> host.server.lastCode("13900000013") != null);
        click(R.id.btn_mobile_link__link_phone);
        toast("验证码不能为空");
        String code = host.server.lastCode("13900000013");
        // A code that must differ from the sent one: 111111 when the sent code is 000000,
        // otherwise 000000.
        type(R.id.et_mobile_link__sms, code.equals("000000") ? "111111" : "000000");
        click(R.id.btn_mobile_link__link_phone);
        // The server keeps the stored code after a wrong guess, so the right code still binds
        // afterwards.
        toast("验证码错误");
        type(R.id.et_mobile_link__sms, code);
        click(R.id.btn_mobile_link__link_phone);
        assertEquals(0, loginDone(host));
        assertEquals("13900000013", host.server.account("newbie").getString("current_phone"));
    }

    @Test
    public void relatedLoginGuideSwitchesOnOrDeclinesAndClosesEitherWay() throws Exception {
        // The server offers this page only to an account that has a current phone and a
        // related-login offer not yet enabled.
        MobileLinkHost host = new MobileLinkHost("holder", "xy3d");
        host.send("{'methodId':'loginPlugin','loginDoneCode':0}");
        waitFor(() -> showing(R.id.tv_mobile_link__related_login_guide_hint));
        assertEquals("用手机号登录更方便", text(R.id.tv_mobile_link__related_login_guide_hint));
        assertEquals("138****0001", text(R.id.tv_mobile_link__current_phone));
        click(R.id.btn_mobile_link__confirm);
        assertEquals(0, loginDone(host));
        assertTrue(host.server.account("holder").getJSONObject("related_login").getBoolean("enabled"));

        // The server refuses to change this account's related login, so declining yields the toast
        // read below.
        host.login("switchLocked");
        host.send("{'methodId':'loginPlugin','loginDoneCode':0}");
        waitFor(() -> showing(R.id.tv_mobile_link__related_login_guide_hint));
        click(R.id.btn_mobile_link__cancel);
        // The login still ends with 0 after the refusal.
        waitFor(() -> host.replies.size() == 2);
        assertEquals("当前账号不能修改关联登录", ShadowToast.getTextOfLatestToast());
        assertEquals(0, loginDone(host));
    }

    @Test
    public void requiredGuideClosedWithoutABindFailsTheLogin() throws Exception {
        MobileLinkHost host = new MobileLinkHost("newbie", "xy3d");
        host.send("{'methodId':'loginPlugin','loginDoneCode':0}");
        // Cancelling the required bind guide's dialog without binding fails the login with 10.
        waitFor(() -> showing(R.id.ll_mobile_link__phone_box));
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(10, loginDone(host));

        ownNumber(host, "13900000014");
        host.send("{'methodId':'loginPlugin','loginDoneCode':0}");
        waitFor(() -> showing(R.id.mobile_link__protocol));
        TextView protocol = view(R.id.mobile_link__protocol);
        ((Spanned) protocol.getText()).getSpans(0, protocol.length(), ClickableSpan.class)[0].onClick(protocol);
        // Cancelling from the rule page fails the login the same way.
        assertTrue(showing(R.id.wv_mobile_link__rule));
        ShadowDialog.getLatestDialog().cancel();
        waitFor(() -> host.replies.size() == 2);
        assertEquals(10, loginDone(host));
        // optString gives an empty string for a missing key, so this asserts that no phone was
        // bound.
        assertEquals("", host.server.account("newbie").optString("current_phone"));
    }
}
