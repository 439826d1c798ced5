/*
 * Connects a phone-binding SDK (MobileLink) to the UniSDK framework, both as a login plugin and as
 * an extend-function handler. init reads the game ID and host settings from SdkMgr, sets up
 * MobileLink, and reports 0 or 1 to the init listener. extendFunc sends "bindMobile" requests to
 * MobileLink.linkMobile and "loginPlugin" requests to a guide check. Both paths build user data
 * from the Base64-encoded UNISDK_LOGIN_JSON property. Results go back either through
 * extendFuncCall, as the request JSON plus result fields, or through ntExtendFunc, as a
 * "loginPluginCallback" message that carries loginDoneCode.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.netease.mobile.link.Callback;
import com.netease.mobile.link.MobileLink;
import com.netease.mobile.link.UserData;
import com.netease.mobile.link.relatelogin.CheckGuideCallback;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.netease_bind_mobile.StubSdkBase;
import com.netease.ntunisdk.utils.MobileLinkUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网易绑定手机插件类
 */
public class SdkMobileLink extends StubSdkBase {

    private static final String VER = "1.7.1";
    private static final String CHANNEL = "netease_bind_mobile";
    private static final String TAG = "UniSDK bindMobile";
    private static final String FEATURE_HAS_BIND_MOBILE = "FEATURE_HAS_BIND_MOBILE";

  public SdkMobileLink(Context ctx) {
    super(ctx);

    setPropInt("LOGIN_PLUGIN_PRIORITY", 5);
    setFeature("INNER_MODE_SECOND_CHANNEL", true);
    setFeature("INNER_MODE_NO_PAY", true);
  }

  @Override
  public void init(final OnFinishInitListener _listener) {
    UniSdkUtils.i(TAG, "init");

    // The flag is set on the shared SdkMgr before any check, so it stays 1 even when init then
    // fails because the game ID is missing.
    SdkMgr.getInst().setPropInt(FEATURE_HAS_BIND_MOBILE, 1);

    // 游戏编号
    String gameId = SdkMgr.getInst().getPropStr("JF_GAMEID");
    // With an empty JF_GAMEID, init ends with code 1 and skips all MobileLink setup, so
    // MobileLink.getInst().init is not called on this path.
    if (TextUtils.isEmpty(gameId)) {
      UniSdkUtils.d(TAG, "bindMobile.onInitFinish: gameId is empty");
      _listener.finishInit(1);
      return;
    }

    // 域名配置
    configMobileLinkHosts();

    // 一键登录ID
    String onePassId = getPropStr("ONE_PASSID");
    if (!TextUtils.isEmpty(onePassId)) {
      UniSdkUtils.d(TAG, "ONE_PASSID:" + onePassId);
      MobileLink.enableOnePass(onePassId);
    }

    // 皮肤设置
    String skinType = getPropStr("SKIN_TYPE");
    if (!TextUtils.isEmpty(skinType)) {
      UniSdkUtils.d(TAG, "SKIN_TYPE:" + skinType);
      MobileLink.setSkin(skinType);
    }

    String appChannel = SdkMgr.getInst().getAppChannel();
    // loginChannel 使用登录渠道
    String loginChannel = SdkMgr.getInst().getChannel();

    UniSdkUtils.i(TAG, "bindMobile：" +
        "gameId:" + gameId + ",appChannel:" + appChannel + ",loginChannel:" + loginChannel +
        ",dm:" + SdkMgr.getInst().getPropInt("DEBUG_MODE", 0));

    // The context is cast to Activity, so a plugin built with any other Context throws
    // ClassCastException here, and finishInit(0) is never reached.
    MobileLink.getInst().init((Activity) myCtx, gameId, appChannel, loginChannel);
    UniSdkUtils.d(TAG, "bindMobile.onInitFinish: OK");
    _listener.finishInit(0);
  }

  /**
   * 域名配置
   */
  private void configMobileLinkHosts() {
    String bindMobileHost = SdkMgr.getInst().getPropStr("CHANNEL_BIND_MOBILE_HOST");
    String analysisHost = SdkMgr.getInst().getPropStr("CHANNEL_ANALYSIS_HOST");
    String httpDnsEntryHost = SdkMgr.getInst().getPropStr("CHANNEL_HTTPDNS_ENTRY_HOST");
    String httpDnsAnycastIp = SdkMgr.getInst().getPropStr("CHANNEL_HTTPDNS_DEFAULT_ANYCAST_IP");
    String httpDnsAnycastHostName = SdkMgr.getInst().getPropStr("CHANNEL_HTTPDNS_DEFAULT_ANYCAST_HOST_NAME");

    UniSdkUtils.d(TAG, String.format("Enter configMobileLinkHosts : %s, %s, %s, %s, %s",
        analysisHost, bindMobileHost,
        httpDnsEntryHost, httpDnsAnycastIp, httpDnsAnycastHostName));

    MobileLink.setMobileLinkHost(stripHttps(bindMobileHost));
    MobileLink.setMCountHost(
        analysisHost,
        analysisHost,
        httpDnsEntryHost,
        httpDnsAnycastIp,
        httpDnsAnycastHostName
    );
  }

  private String stripHttps(String url) {
    if (!TextUtils.isEmpty(url)) {
      return url.replace("https://", "");
    }
    return url;
  }

  /**
   * 绑定手机
   */
  private void bindMobile(final JSONObject obj) {
    UniSdkUtils.d(TAG, "bindMobile-onStart");

    // The callback writes code and bindStatus twice, once under "result" and once at the top level
    // of the original request object, then sends that whole object back, so the caller also gets
    // its own methodId and fields. A JSONException is only logged, so in that case no reply is
    // sent.
    Callback callback = new Callback() {
      public void onFinish(int code, int bindStatus) {
        UniSdkUtils.d(TAG, "bindMobile-onFinish:" + code + " " + bindStatus);
        try {
          JSONObject result = new JSONObject();
          result.put("code", code);
          result.put("bindStatus", bindStatus);
          obj.put("result", result);

          obj.put("code", code);
          obj.put("bindStatus", bindStatus);
          extendFuncCall(obj.toString());
        } catch (JSONException e) {
          UniSdkUtils.d(TAG, "bindMobile-onFinish JSONException:" + e.getMessage());
        }
      }
    };

    // optInt gives 0 when "scene" is absent, and optString gives "" when "forceUpdateTicket" is
    // absent.
    int scene = obj.optInt("scene");
    String forceUpdateTicket = obj.optString("forceUpdateTicket");
    UserData userData = getUserData(forceUpdateTicket);
    // Missing or unusable login data is reported as code 2 with bindStatus 0, and MobileLink is
    // not called.
    if (userData == null) {
      callback.onFinish(2, 0);
      return;
    }

    MobileLink.getInst().linkMobile(scene, userData, callback);
  }

  /**
   * Returns null when the property is empty, when the decoded text is empty, when username (after
   * the USERINFO_NAME fallback) or chl_sdk_json is empty, or when decoding or parsing throws;
   * roleId may be empty, and hostId defaults to 0 and is passed as the string "0".
   */
  private UserData getUserData(String forceUpdateTicket) {
    String loginJsonStrEncoded = SdkMgr.getInst().getPropStr("UNISDK_LOGIN_JSON");
    if (TextUtils.isEmpty(loginJsonStrEncoded)) {
      UniSdkUtils.d(TAG, "UNISDK_LOGIN_JSON is empty!");
      return null;
    } else {
      try {
        // Invalid Base64 makes Base64.decode throw IllegalArgumentException, which the catch below
        // turns into a null result.
        String loginJsonStr = new String(Base64.decode(loginJsonStrEncoded, Base64.DEFAULT), "UTF-8");
        // Empty decoded text only logs here and then falls through to the final return null.
        if (TextUtils.isEmpty(loginJsonStr)) {
          // 登录解析参数，为空
          UniSdkUtils.d(TAG, "loginJsonStr is empty!");
        } else {
          JSONObject jsonObject = new JSONObject(loginJsonStr);
          String chlSdkJson= jsonObject.optString("chl_sdk_json");
          String username = jsonObject.optString("username");

          // 登录信息中没有username时，使用UniSDKManager中的值
          if (TextUtils.isEmpty(username)) {
            username = SdkMgr.getInst().getPropStr("USERINFO_NAME");
          }

          // 用户角色ID和区服ID
          String roleId = SdkMgr.getInst().getPropStr("USERINFO_UID");
          int hostId = SdkMgr.getInst().getPropInt("USERINFO_HOSTID", 0);

          UniSdkUtils.d(TAG, String.format(Locale.CHINA, "bindMobile chl_sdk_json:%s, username:%s, roleId:%s, hostId:%d",
              chlSdkJson, username, roleId, hostId));

          if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(chlSdkJson)) {
            UserData userData = new UserData(username, chlSdkJson, roleId,
                String.valueOf(hostId), forceUpdateTicket);
            return userData;
          }
          UniSdkUtils.d(TAG, "username or chlSdkJson is empty!");
          return null;
        }
      } catch (Exception e) {
        UniSdkUtils.d(TAG, "parse UNISDK_LOGIN_JSON exception:" + e.getMessage());
      }
      return null;
    }
  }

  /**
   * extend method
   */
  @Override
  public void extendFunc(String data) {
    try {
      JSONObject obj = new JSONObject(data);
      String methodId = obj.optString("methodId");
      UniSdkUtils.d(TAG, "extendFunc:" + methodId);

      // 一键绑定
      if ("bindMobile".equalsIgnoreCase(methodId)) {
        // This only ever turns debug mode on; a request without _debugMode leaves the current
        // setting unchanged.
        if (obj.optBoolean("_debugMode")) {
          MobileLink.getInst().setDebug(true);
        }
        bindMobile(obj);
      } else if ("loginPlugin".equals(methodId)) {
        // 登录插件逻辑
        int loginDoneCode = obj.getInt("loginDoneCode");
        // loginDoneCode == 0 且为网易渠道时，进行绑定手机引导检测；否则，直接结束登录
        if (loginDoneCode == 0 && MobileLinkUtils.isNeteaseChannel()) {
          // 开始检测
          onLoginPlugin();
        } else {
          // 直接登录结束
          onLoginDone(loginDoneCode);
        }
      }
    } catch (JSONException e) {
      // Also reached when a loginPlugin request lacks an integer loginDoneCode, because getInt
      // throws; in that case no loginPluginCallback is sent.
      UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
    }
  }

  // 登录插件检测
  private void onLoginPlugin() {
    UniSdkUtils.d(TAG, "onLoginPlugin...");
    // The login check always builds UserData with a null ticket.
    String forceUpdateTicket = null;
    UserData userData = getUserData(forceUpdateTicket);
    // Without usable login data the guide check is skipped, and login finishes with code 0, as if
    // it had passed.
    if (userData == null) {
      onLoginDone(0);
      return;
    }

    // Double-brace initialisation creates an anonymous HashMap subclass holding just the step
    // name.
    saveClientLog(new HashMap<String, Object>() {{
      put("step", "netease_bind_mobile_start");
    }});
    MobileLink.getInst().checkGuideInLogin(userData, new CheckGuideCallback() {
      public void onResult(boolean passed) {
        UniSdkUtils.d(TAG, "onLoginPlugin onResult: " + passed);
        saveClientLog(new HashMap<String, Object>() {{
          put("step", "netease_bind_mobile_done");
          put("raw_info", new HashMap<String, Object>() {{
            put("code", passed ? "0" : "1");
          }});
        }});
        // A passed check maps to loginDoneCode 0 and any other result to 10; the same outcome is
        // logged above as the string "0" or "1".
        onLoginDone(passed ? 0 : 10);
      }
    });
  }

  /**
   * Replies through SdkMgr.ntExtendFunc rather than extendFuncCall, with a message whose methodId
   * is "loginPluginCallback".
   */
  private void onLoginDone(int loginDoneCode) {
    UniSdkUtils.d(TAG, "onLoginDone code: " + loginDoneCode);
    try {
      JSONObject loginPluginCallback = new JSONObject();
      loginPluginCallback.put("methodId", "loginPluginCallback");
      loginPluginCallback.put("loginDoneCode", loginDoneCode);

      SdkMgr.getInst().ntExtendFunc(loginPluginCallback.toString());
    } catch (JSONException e) {
      UniSdkUtils.e(TAG, e.getMessage());
    }
  }

  @Override
  protected void doSepcialConfigVal(org.json.JSONObject _data) {
    doConfigVal(_data, "ONE_PASSID");
  }

  @Override
  protected String getUniSDKVersion() {
    return getSDKVersion();
  }

  /**
   * 上报客户端日志
   */
  private void saveClientLog(Map<String, Object> map) {
    if (map == null) {
      return;
    }

    // IS_MCOUNT_EXIST
    if (MobileLinkUtils.IS_MCOUNT_EXIST) {
      MobileLinkUtils.saveClientLog(myCtx, map);
    } else {
      // SDK直连
      super.saveClientLog(null, new JSONObject(map).toString());
    }
  }

  @Override
  public String getChannel() {
    return CHANNEL;
  }

  @Override
  public String getSDKVersion() {
    return VER;
  }

}
