/*
 * Sets up the host side of the bind-mobile plugin: it starts the BindMobileServer over an accounts
 * file, sets SdkMgr props and login data, adds SdkMobileLink over a Robolectric activity, and
 * records init codes and extend-func replies. The static helpers drive the dialogs the plugin
 * shows. waitFor idles the main looper while polling, and view, showing, click, type and text
 * always act on the topmost dialog that holds the id.
 */
package com.netease.mobile.link;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import bindmobile.BindMobileServer;

import com.netease.ntunisdk.SdkMobileLink;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does UniSDK's part for the bind-mobile plugin: the server stand-in with the test accounts, the
 * host's props, SdkMobileLink inited over an activity; and drives the pages the SDK shows.
 */
public class MobileLinkHost {
    /** The accounts the tests and the start example use. */
    static final File ACCOUNTS = new File("src/test/resources/bind-mobile-accounts.json");

    /**
     * Started in the constructor; the value start(0) returns becomes CHANNEL_BIND_MOBILE_HOST,
     * where the plugin sends its requests.
     */
    public final BindMobileServer server;
    /**
     * Field initializers run before the constructor body, so the plugin is always added over an
     * activity that setup has already resumed.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Every extend-func reply, parsed and kept in arrival order.
     */
    public final List<JSONObject> replies = new ArrayList<>();
    /**
     * Codes passed to the initPlugins callback; tests read the first one.
     */
    public final List<Integer> initCodes = new ArrayList<>();

    public MobileLinkHost(String username, String gameId) throws Exception {
        this(ACCOUNTS, username, gameId);
    }

    /**
     * All props and login data are set before initPlugins, so init sees the game id and host.
     */
    public MobileLinkHost(File accounts, String username, String gameId) throws Exception {
        server = new BindMobileServer(accounts);
        SdkMgr mgr = SdkMgr.init();
        mgr.setPropStr("JF_GAMEID", gameId);
        mgr.setPropStr("CHANNEL", "netease");
        mgr.setPropStr("APP_CHANNEL", "netease_store");
        mgr.setPropStr("CHANNEL_BIND_MOBILE_HOST", server.start(0));
        mgr.setPropStr("ONE_PASSID", "one-pass-app");
        mgr.setPropStr("SKIN_TYPE", "dark");
        login(username);
        mgr.addPlugin(new SdkMobileLink(activity));
        mgr.setExtendFuncListener(json -> {
            try {
                replies.add(new JSONObject(json));
            } catch (JSONException e) {
                // A reply that isn't JSON fails the test.
                throw new AssertionError(e);
            }
        });
        mgr.initPlugins(initCodes::add);
    }

    /** Logs the given account in, as UniSDK's login data. */
    public void login(String username) {
        String json = "{\"username\":\"" + username + "\",\"chl_sdk_json\":\"{}\"}";
        // Stored as Base64 without line breaks so the login JSON fits in one prop value.
        SdkMgr.getInst().setPropStr("UNISDK_LOGIN_JSON", Base64.encodeToString(json.getBytes(), Base64.NO_WRAP));
    }

    public void send(String json) {
        // Tests write JSON with single quotes; every ' becomes ", so no value sent this way can
        // contain an apostrophe.
        SdkMgr.getInst().ntExtendFunc(json.replace('\'', '"'));
    }

    /** Runs the main thread until the condition holds (requests answer on other threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for ten seconds: each pass runs pending main-thread work, checks the condition,
        // fails once the deadline passes, then sleeps 5 ms so background threads can answer.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    public static void toast(String expected) throws InterruptedException {
        // Matches only the latest toast, so a toast of the same text shown earlier still satisfies
        // it unless ShadowToast is reset.
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    public JSONObject reply() throws InterruptedException {
        // Returns the newest reply, not the first; callers wait for a count when an earlier reply
        // is already there.
        waitFor(() -> !replies.isEmpty());
        return replies.get(replies.size() - 1);
    }

    /** The view with this id on the page showing, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T view(int id) {
        // Searches shown dialogs from newest to oldest and skips closed ones, so when several
        // pages hold the same id, the one on top wins.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            View found = dialogs.get(i).isShowing() ? dialogs.get(i).findViewById(id) : null;
            if (found != null) {
                return (T) found;
            }
        }
        return null;
    }

    public static boolean showing(int id) {
        return view(id) != null;
    }

    /** Taps a view, past the pages' half-second guard against double taps. */
    public static void click(int id) {
        // Advances the main clock by 600 ms so the 500 ms double-tap guard has passed before the
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view(id).performClick();
    }

    public static void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    public static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
