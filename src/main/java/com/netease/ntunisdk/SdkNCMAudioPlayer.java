/*
 * Exposes an audio player to the game through UniSDK extend functions. init reports success at
 * once and then creates the AudioPlayerProxy that every later command uses. extendFunc parses the
 * JSON request, ignores requests addressed to another channel, and maps methodId to a proxy call.
 * For most commands it then replies at once with a success code through onCallback, while prepare,
 * skip and getStatus send no reply here. Login, payment and user-info methods do nothing or return
 * null.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.unisdk.AudioPlayerProxy;
import com.netease.unisdk.NCMConstant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 音频播放Sdk
 *
 */
public class SdkNCMAudioPlayer extends SdkBase {
    private static final String TAG = "UniSDK SdkNCMAudioPlayer";
    /**
     * Stays null until init, so a command that arrives earlier throws NullPointerException; the
     * catch in extendFunc then replies with UNKNOWN_ERROR only if the request named a channel.
     */
    private AudioPlayerProxy audioPlayerProxy;

    public SdkNCMAudioPlayer(Context context) {
        super(context);
        // 支持二次渠道
        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }

    @Override
    public void init(OnFinishInitListener onFinishInitListener) {
        // 直接回调成功
        if (onFinishInitListener != null) {
            // Success is reported before the proxy is created, so the listener sees 0 even if the
            // AudioPlayerProxy constructor then throws.
            onFinishInitListener.finishInit(0);
        }

        audioPlayerProxy = new AudioPlayerProxy(myCtx, this);
        UniSdkUtils.d(TAG, "SdkPersonalInfoList.init: OK");
    }

    @Override
    protected String getUniSDKVersion() {
        return "" + getSDKVersion();
    }

    @Override
    public String getChannel() {
        return "cloudmusic_audioplayer";
    }

    @Override
    public String getSDKVersion() {
        return "1.0.0";
    }

    @Override
    public void login() {

    }

    @Override
    public void logout() {

    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public void openManager() {

    }

    /**
     * The request object itself is passed with the code to NCMExtendCode.formatResult and then
     * serialised for extendFuncCall, so the reply carries the caller's own methodId and fields.
     */
    public void onCallback(JSONObject arg, NCMConstant.NCMExtendCode error) {
        NCMConstant.NCMExtendCode.formatResult(arg, error);
        this.extendFuncCall(arg.toString());
    }

    @Override
    public void extendFunc(String data) {
        UniSdkUtils.i(TAG, "extendFunc: " + data);
        // Declared outside the try so that the catch block can tell whether the request named a
        // channel.
        String channel = "";
        try {
            JSONObject obj = new JSONObject(data);
            // methodId is matched without regard to case; an unknown methodId gets NO_EXIST_METHOD
            // only when a channel was given, and is otherwise ignored with no reply.
            String methodId = obj.optString("methodId");
            channel = obj.optString("channel");
            // A request with no channel is accepted, while one naming any other channel returns
            // silently with no callback; the comparison ignores case.
            if (!TextUtils.isEmpty(channel) && !getChannel().equalsIgnoreCase(channel)) {
                return;
            }

            // 设置媒体源
            if ("prepare".equalsIgnoreCase(methodId)) {
                audioPlayerProxy.prepare(obj);
            } else if ("play".equalsIgnoreCase(methodId)) {
                // 播放
                audioPlayerProxy.play();
                onCallback(obj, NCMConstant.NCMExtendCode.SUCCESS);
            } else if ("skip".equalsIgnoreCase(methodId)) {
                // 下一首
                audioPlayerProxy.skip(obj);
            } else if ("seekTo".equalsIgnoreCase(methodId)) {
                // A missing "moment" seeks to 0.
                audioPlayerProxy.seekTo(obj.optInt("moment"));
                onCallback(obj, NCMConstant.NCMExtendCode.SUCCESS);
            } else if ("pause".equalsIgnoreCase(methodId)) {
                // 暂停
                audioPlayerProxy.pause(obj.optBoolean("fadeout"));
                onCallback(obj, NCMConstant.NCMExtendCode.SUCCESS);
            } else if ("stop".equalsIgnoreCase(methodId)) {
                // 停止
                audioPlayerProxy.stop();
                onCallback(obj, NCMConstant.NCMExtendCode.SUCCESS);
            } else if ("reset".equalsIgnoreCase(methodId)) {
                // 重置
                audioPlayerProxy.reset();
                onCallback(obj, NCMConstant.NCMExtendCode.SUCCESS);
            } else if ("release".equalsIgnoreCase(methodId)) {
                // 释放
                audioPlayerProxy.release();
                onCallback(obj, NCMConstant.NCMExtendCode.SUCCESS);
            } else if ("getStatus".equalsIgnoreCase(methodId)) {
                // 获取状态
                audioPlayerProxy.getStatus(obj);
            } else if ("playSettings".equalsIgnoreCase(methodId)) {
                // 播放设置
                audioPlayerProxy.playSettings(obj);
                onCallback(obj, NCMConstant.NCMExtendCode.SUCCESS);
            } else if (!TextUtils.isEmpty(channel)) {
                // 存在二次渠道，处理合法的二次渠道，返回非法的方法
                onCallback(obj, NCMConstant.NCMExtendCode.NO_EXIST_METHOD);
            }
        } catch (Exception e) {
            e.printStackTrace();
            UniSdkUtils.d(TAG, "extendFunc exception:" + e.getMessage());

            // The original text is parsed again because obj was scoped inside the try; if data was
            // not valid JSON to begin with, this parse fails too and the JSONException is
            // swallowed, so no error reply is sent.
            if (!TextUtils.isEmpty(channel)) {
                try {
                    JSONObject obj = new JSONObject(data);
                    // Error replies carry errorCode 1 and the exception message alongside the
                    // UNKNOWN_ERROR code.
                    obj.put("errorCode", 1);
                    obj.put("errorMsg", e.getMessage());
                    onCallback(obj, NCMConstant.NCMExtendCode.UNKNOWN_ERROR);
                } catch (JSONException exception) {
                }
            }
        }
    }

}
