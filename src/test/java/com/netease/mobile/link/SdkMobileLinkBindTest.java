package com.netease.mobile.link;

import static com.netease.mobile.link.MobileLinkHost.click;
import static com.netease.mobile.link.MobileLinkHost.showing;
import static com.netease.mobile.link.MobileLinkHost.text;
import static com.netease.mobile.link.MobileLinkHost.toast;
import static com.netease.mobile.link.MobileLinkHost.type;
import static com.netease.mobile.link.MobileLinkHost.view;
import static com.netease.mobile.link.MobileLinkHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.netease.game.GameTestSupport;
import com.netease.mobile.link.core.LinkSession;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The bind flow, from the plugin's bindMobile to its reply, over the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkMobileLinkBindTest {

    /** Sends a code to the phone from the page's send button and returns it, as the phone gets it. */
    private static String sendCode(MobileLinkHost host, String phone) throws InterruptedException {
        // Waits until the server has a code for the phone and the send button has turned disabled,
        // then returns that code.
        click(R.id.btn_mobile_link__send_sms);
        waitFor(() -> host.server.lastCode(phone) != null && !view(R.id.btn_mobile_link__send_sms).isEnabled());
        return host.server.lastCode(phone);
    }

    /** Binds a new phone on PhoneSmsBindPage. */
    private static void bindNewPhone(MobileLinkHost host, String phone) throws InterruptedException {
        // Waits for the bind page, fills in the phone, gets a code through sendCode, types it and
        // taps the bind button.
        waitFor(() -> showing(R.id.btn_mobile_link__link_phone));
        type(R.id.et_mobile_link__phone, phone);
        type(R.id.et_mobile_link__sms, sendCode(host, phone));
        click(R.id.btn_mobile_link__link_phone);
    }

    @Test
    public void initConfiguresTheSdkOnlyWithAGameId() throws Exception {
        MobileLinkHost host = new MobileLinkHost("newbie", "xy3d");
        // With a game id, init returns code 0 and sets FEATURE_HAS_BIND_MOBILE; the session's
        // config takes the host, one-pass id, skin and app id from the props.
        assertEquals(0, (int) host.initCodes.get(0));
        assertEquals(1, SdkMgr.getInst().getPropInt("FEATURE_HAS_BIND_MOBILE", 0));
        LinkSession session = LinkSession.getInstance();
        assertEquals(SdkMgr.getInst().getPropStr("CHANNEL_BIND_MOBILE_HOST"), session.config.host);
        assertEquals("one-pass-app", session.config.onePassId);
        assertEquals("dark", session.config.skin);
        assertEquals("xy3d", session.config.appId);
        assertEquals(host.activity, session.activity);

        MobileLinkHost withoutGame = new MobileLinkHost("newbie", "");
        // An empty game id makes init return code 1.
        assertEquals(1, (int) withoutGame.initCodes.get(0));
        assertEquals(1, SdkMgr.getInst().getPropInt("FEATURE_HAS_BIND_MOBILE", 0));
    }

    @Test
    public void bindMobileWithoutLoginDataRepliesCodeTwoToTheGame() throws Exception {
        GameTestSupport.launch();
        // No login data is set here, so the plugin replies code 2 with bindStatus 0; the reply
        // reaches the engine as a Channel.NativeOnExtendFuncCall call.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"bindMobile\"}");
        String reply = GameTestSupport.engineCalls().stream().filter(call -> call.startsWith("Channel.NativeOnExtendFuncCall("))
                .findFirst().orElseThrow();
        // The reply JSON is the text between the first '(' and the closing ')'.
        JSONObject json = new JSONObject(reply.substring(reply.indexOf('(') + 1, reply.length() - 1));
        assertEquals(2, json.getInt("code"));
        assertEquals(0, json.getInt("bindStatus"));
    }

    @Test
    public void phoneSmsBindPageBindsANewPhone() throws Exception {
        MobileLinkHost host = new MobileLinkHost("newbie", "xy3d");
        host.send("{'methodId':'bindMobile','scene':0}");
        waitFor(() -> showing(R.id.btn_mobile_link__link_phone));
        click(R.id.btn_mobile_link__send_sms);
        toast("手机号不能为空");
        type(R.id.et_mobile_link__phone, "13900000001");
        String code = sendCode(host, "13900000001");
        click(R.id.btn_mobile_link__link_phone);
        toast("验证码不能为空");
        // Whichever of 000000 and 111111 differs from the real code is typed, so this code is
        // always wrong.
        type(R.id.et_mobile_link__sms, code.equals("000000") ? "111111" : "000000");
        click(R.id.btn_mobile_link__link_phone);
        toast("验证码错误");
        type(R.id.et_mobile_link__sms, code);
        click(R.id.btn_mobile_link__link_phone);
        JSONObject reply = host.reply();
        assertEquals("bindMobile", reply.getString("methodId"));
        assertEquals(0, reply.getInt("code"));
        assertEquals(1, reply.getInt("bindStatus"));
        // A successful bind stores the phone as the account's current_phone.
        assertEquals("13900000001", host.server.account("newbie").getString("current_phone"));
    }

    @Test
    public void statusUpdateVerifiesTheCurrentPhoneThenBindsANewOne() throws Exception {
        MobileLinkHost host = new MobileLinkHost("holder", "xy3d");
        host.send("{'methodId':'bindMobile'}");
        waitFor(() -> showing(R.id.tv_mobile_link__current_phone));
        // The mask keeps the first three and last four digits: 13800000001 shows as 138****0001.
        assertEquals("138****0001", text(R.id.tv_mobile_link__current_phone));
        // Confirm sends a code to the current phone and turns the page into a verify step with new
        // button and label text.
        click(R.id.btn_mobile_link__confirm);
        waitFor(() -> host.server.lastCode("13800000001") != null);
        assertEquals("下一步", text(R.id.btn_mobile_link__confirm));
        assertEquals("当前手机号：138****0001", text(R.id.tv_mobile_link__current_phone));
        type(R.id.et_mobile_link__sms, host.server.lastCode("13800000001"));
        // Once the current phone is verified the bind page opens; after the bind, the old number
        // moves to history_phone.
        click(R.id.btn_mobile_link__confirm);
        bindNewPhone(host, "13900000002");
        assertEquals(0, host.reply().getInt("code"));
        JSONObject account = host.server.account("holder");
        assertEquals("13900000002", account.getString("current_phone"));
        assertEquals("13800000001", account.getString("history_phone"));
    }

    @Test
    public void historyPhoneIsVerifiedAndBoundAgain() throws Exception {
        MobileLinkHost host = new MobileLinkHost("returning", "xy3d");
        host.send("{'methodId':'bindMobile'}");
        // For this account a code goes to the history phone as soon as the page opens, before any
        // tap.
        waitFor(() -> host.server.lastCode("13800000003") != null);
        assertEquals("历史手机号：138****0003", text(R.id.tv_mobile_link__current_phone));
        assertEquals("绑定手机", text(R.id.btn_mobile_link__confirm));
        type(R.id.et_mobile_link__sms, host.server.lastCode("13800000003"));
        click(R.id.btn_mobile_link__confirm);
        assertEquals(1, host.reply().getInt("bindStatus"));
        assertEquals("13800000003", host.server.account("returning").getString("current_phone"));
    }

    @Test
    public void historyPhoneHeldElsewhereIsVerifiedOrSkippedBeforeANewBind() throws Exception {
        // Verifying the history phone held elsewhere before the new bind clears history_phone; the
        // second account skips verification with cancel and keeps it.
        MobileLinkHost host = new MobileLinkHost("moved", "xy3d");
        host.send("{'methodId':'bindMobile'}");
        waitFor(() -> showing(R.id.tv_mobile_link__history_phone));
        assertEquals("请验证历史手机号 138****0004", text(R.id.tv_mobile_link__history_phone));
        type(R.id.et_mobile_link__sms, sendCode(host, "13800000004"));
        click(R.id.btn_mobile_link__confirm);
        bindNewPhone(host, "13900000005");
        assertEquals(0, host.reply().getInt("code"));
        assertEquals("", host.server.account("moved").getString("history_phone"));

        host.login("moved2");
        host.send("{'methodId':'bindMobile'}");
        waitFor(() -> showing(R.id.tv_mobile_link__history_phone));
        click(R.id.btn_mobile_link__cancel);
        bindNewPhone(host, "13900000006");
        // Waits for the second reply, since reply() alone would return the first flow's reply.
        waitFor(() -> host.replies.size() == 2);
        assertEquals("13800000004", host.server.account("moved2").getString("history_phone"));
        assertEquals("13900000006", host.server.account("moved2").getString("current_phone"));
    }

    @Test
    public void currentPhonePageGoesBackWithTheBindStatus() throws Exception {
        MobileLinkHost host = new MobileLinkHost("locked", "xy3d");
        host.send("{'methodId':'bindMobile'}");
        waitFor(() -> showing(R.id.btn_mobile_link__confirm));
        // This account's page has no cancel button; confirm replies code 1 with bindStatus 1.
        assertFalse(showing(R.id.btn_mobile_link__cancel));
        click(R.id.btn_mobile_link__confirm);
        assertEquals(1, host.reply().getInt("code"));
        assertEquals(1, host.reply().getInt("bindStatus"));

        host.login("holder");
        host.send("{'methodId':'bindMobile'}");
        waitFor(() -> showing(R.id.btn_mobile_link__cancel));
        // For an account that can leave the page, cancel also replies code 1.
        click(R.id.btn_mobile_link__cancel);
        waitFor(() -> host.replies.size() == 2);
        assertEquals(1, host.reply().getInt("code"));
    }

    @Test
    public void userCentreSwitchesRelatedLoginAndFlipsBackOnFailure() throws Exception {
        MobileLinkHost host = new MobileLinkHost("holder", "xy3d");
        // Scene 1 opens the user centre page with the related-login switch.
        host.send("{'methodId':'bindMobile','scene':1}");
        waitFor(() -> showing(R.id.tb_mobile_link__related_login_switch));
        ToggleButton toggle = view(R.id.tb_mobile_link__related_login_switch);
        assertFalse(toggle.isChecked());
        click(R.id.tb_mobile_link__related_login_switch);
        toast("更新成功");
        assertTrue(host.server.account("holder").getJSONObject("related_login").getBoolean("enabled"));
        // Cleared so the next toast() waits for a new success toast and doesn't match the earlier
        // one.
        ShadowToast.reset();
        click(R.id.tb_mobile_link__related_login_switch);
        toast("更新成功");
        assertFalse(host.server.account("holder").getJSONObject("related_login").getBoolean("enabled"));

        // With the server stopped, the request fails with a network-error toast and the switch
        // flips back to unchecked.
        host.server.stop();
        click(R.id.tb_mobile_link__related_login_switch);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("网络错误"));
        assertFalse(toggle.isChecked());
    }

    @Test
    public void disabledPhoneLinkTakesANewNumberThenBinds() throws Exception {
        MobileLinkHost host = new MobileLinkHost("holder", "xy3d");
        host.send("{'methodId':'bindMobile','scene':1}");
        waitFor(() -> showing(R.id.tb_mobile_link__related_login_switch));
        click(R.id.btn_mobile_link__confirm);
        waitFor(() -> showing(R.id.tv_mobile_link__has_mobile_disabled));
        // This link opens a dialog whose text field takes a number; after confirming it, the
        // server stores it as plan_m_link and the usual bind page follows.
        click(R.id.tv_mobile_link__has_mobile_disabled);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("13700000007");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        bindNewPhone(host, "13900000007");
        assertEquals(0, host.reply().getInt("code"));
        JSONObject account = host.server.account("holder");
        assertEquals("13900000007", account.getString("current_phone"));
        assertEquals("13700000007", account.getString("plan_m_link"));
    }
}
