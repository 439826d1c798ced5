package com.netease.mobile.link;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mobile.link.bindflow.UnifiedSmsUpdatePage;
import com.netease.mobile.link.core.LinkConfig;
import com.netease.mobile.link.core.LinkSession;
import com.netease.mobile.link.log.Logger;
import com.netease.mobile.link.login.guide.LocalPhoneLoginGuide;
import com.netease.mobile.link.login.guide.RelatedLoginSwitchGuide;
import com.netease.mobile.link.login.guide.SmsLoginGuide;
import com.netease.mobile.link.net.ApiRequest;
import com.netease.mobile.link.net.api.ApiResponse;
import com.netease.mobile.link.net.api.ResultCallback;
import com.netease.mobile.link.net.model.PhoneStatus;
import com.netease.mobile.link.page.FlowState;
import com.netease.mobile.link.page.PageNavigator;
import com.netease.mobile.link.relatelogin.CheckGuideCallback;
import com.netease.mobile.link.widget.ToastUtil;

import onepass.OnePassService;

import org.json.JSONObject;

/**
 * The bind-mobile SDK: binds a phone to the game account, and guides the user to it at login. Its
 * pages show over the activity given to init.
 */
public class MobileLink {
    /** linkMobile's scene: the game asks for a bind. */
    public static final int SCENE_BIND = 0;
    /** linkMobile's scene: the user centre, with the related-login switch and the disabled-phone link. */
    public static final int SCENE_USER_CENTER = 1;

    /** Callback codes: a phone was bound; the user left the flow; the phone status could not be had. */
    public static final int CODE_BOUND = 0;
    public static final int CODE_CLOSED = 1;
    public static final int CODE_STATUS_FAILED = 3;

    private static final MobileLink INSTANCE = new MobileLink();

    public static MobileLink getInst() {
        return INSTANCE;
    }

    private static LinkConfig config() {
        return LinkSession.getInstance().config;
    }

    public static void enableOnePass(String onePassId) {
        config().onePassId = onePassId;
    }

    public static void setSkin(String skin) {
        config().skin = skin;
    }

    public static void setMobileLinkHost(String host) {
        config().host = host;
    }

    public static void setMCountHost(String analysisHost, String analysisHostBackup, String httpDnsEntryHost,
                                     String httpDnsAnycastIp, String httpDnsAnycastHostName) {
        config().mcountHosts = new String[]{analysisHost, analysisHostBackup, httpDnsEntryHost, httpDnsAnycastIp,
                httpDnsAnycastHostName};
    }

    public void init(Activity activity, String gameId, String appChannel, String loginChannel) {
        LinkSession.getInstance().activity = activity;
        config().appId = gameId;
        config().appChannel = appChannel;
        config().loginChannel = loginChannel;
    }

    public void setDebug(boolean debug) {
        Logger.debug = debug;
    }

    /** Fetches the account's phone status into the session. */
    private static void fetchStatus(UserData userData, final ResultCallback<PhoneStatus> callback) {
        final LinkSession session = LinkSession.getInstance();
        session.user = userData;
        config().phoneRecord = null;
        new ApiRequest<PhoneStatus>("/status", config().createContext(), new ResultCallback<PhoneStatus>() {
            @Override
            public void onResponse(ApiResponse<PhoneStatus> response) {
                if (response.success) {
                    session.status = response.data;
                    session.loginGuide = response.data.guide;
                }
                callback.onResponse(response);
            }
        }) {
            @Override
            protected PhoneStatus parse(JSONObject data) {
                return PhoneStatus.parse(data);
            }
        }.execute();
    }

    /**
     * Opens the bind flow on the page that fits the account's phones. An account whose history phone
     * another account now holds first verifies that phone (or skips it), then binds a new one.
     */
    public void linkMobile(int scene, UserData userData, final Callback callback) {
        final LinkSession session = LinkSession.getInstance();
        session.userCenter = scene == SCENE_USER_CENTER;
        fetchStatus(userData, new ResultCallback<PhoneStatus>() {
            @Override
            public void onResponse(ApiResponse<PhoneStatus> response) {
                if (!response.success) {
                    ToastUtil.show(session.activity, response.message);
                    callback.onFinish(CODE_STATUS_FAILED, 0);
                    return;
                }
                final PageNavigator navigator = new PageNavigator(session.activity);
                FlowState.Origin origin = new FlowState.Origin() {
                    @Override
                    public void back() {
                        navigator.close();
                        callback.onFinish(CODE_CLOSED, session.bindStatus());
                    }

                    @Override
                    public void finish(int bindStatus) {
                        navigator.close();
                        callback.onFinish(CODE_BOUND, bindStatus);
                    }
                };
                FlowState start;
                if (TextUtils.isEmpty(session.getCurrentPhone()) && !TextUtils.isEmpty(session.historyPhone())
                        && session.getPhoneStatus().historyPhoneInUse) {
                    start = new FlowState(BindType.Bind, new UnifiedSmsUpdatePage());
                    start.origin = origin;
                } else {
                    start = FlowFactory.create(BindType.Bind, origin);
                }
                navigator.navigate(start);
            }
        });
    }

    /**
     * Asks the server whether a guide shows at login, and shows it: for an account without a phone,
     * the one-pass page when this device's number is known, else the SMS page; for an account whose
     * related login is offered but off, the switch page. No guide, or no answer, passes.
     */
    public void checkGuideInLogin(UserData userData, final CheckGuideCallback callback) {
        final LinkSession session = LinkSession.getInstance();
        session.userCenter = false;
        fetchStatus(userData, new ResultCallback<PhoneStatus>() {
            @Override
            public void onResponse(ApiResponse<PhoneStatus> response) {
                String guide = response.success ? response.data.guide.type : "none";
                if ("none".equals(guide)) {
                    callback.onResult(true);
                    return;
                }
                final PageNavigator navigator = new PageNavigator(session.activity);
                FlowState state;
                if ("switch".equals(guide)) {
                    state = new FlowState(BindType.Login_Guide, new RelatedLoginSwitchGuide());
                } else {
                    session.phone = TextUtils.isEmpty(config().onePassId) ? null
                            : OnePassService.prefetchNumber(session.activity, config().onePassId);
                    state = new FlowState(BindType.Login_Guide,
                            session.phone != null ? new LocalPhoneLoginGuide() : new SmsLoginGuide());
                }
                final boolean phoneRequired = state.page.isPhoneRequired();
                state.loading = new FlowState.Loading() {
                    @Override
                    public void dismiss() {
                        navigator.close();
                        callback.onResult(true);
                    }
                };
                state.origin = new FlowState.Origin() {
                    @Override
                    public void back() {
                        navigator.close();
                        callback.onResult(!phoneRequired);
                    }

                    @Override
                    public void finish(int bindStatus) {
                        navigator.close();
                        callback.onResult(true);
                    }
                };
                navigator.navigate(state);
            }
        });
    }
}
