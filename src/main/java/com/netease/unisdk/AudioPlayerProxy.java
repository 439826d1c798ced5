/*
 * Wraps one NCMAudioPlayer behind JSON-driven commands and turns its playback events into JSON
 * status messages sent through base.onCallback. prepare builds a fresh player, attaches every
 * listener through setListener, applies options with playSettings and starts asynchronous
 * preparation, while skip reuses or creates the player to switch to a new URL with a chosen
 * transition. The player and the mAutoPlay flag are shared state: onPrepared calls play only while
 * mAutoPlay is set, and release clears both. Command replies echo the request object with
 * errorCode/errorMsg or a result key, while events are new objects tagged with methodId
 * audioPlayerStatus and a status name.
 */
package com.netease.unisdk;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.SeekBar;

import com.netease.cloudmusic.media.audioplayer.NCMAudioPlayer;
import com.netease.ntunisdk.SdkNCMAudioPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioPlayerProxy {

    private static final String TAG = AudioPlayerProxy.class.getSimpleName();

    /**
     * Null until prepare or skip creates it, and null again after release; most other commands do
     * nothing while it is null, and getStatus reports PARAM_ERROR.
     */
    private NCMAudioPlayer audioPlayer;
    private Context context;
    /**
     * When true, the onPrepared listener starts playback right after preparation. It is set from
     * the autoPlay key in playSettings, forced to true by skip before that key is read, and
     * cleared by release.
     */
    private boolean mAutoPlay = false;

    /**
     * Receives every command reply and player event. Each use sits behind a null check, so with a
     * null base nothing is reported.
     */
    private SdkNCMAudioPlayer base;

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Only stores the context and callback target; no player exists until prepare or skip is
     * called.
     */
    public AudioPlayerProxy(Context ctx, SdkNCMAudioPlayer base) {
        this.base = base;
        context = ctx;
    }


    /**
     * Starts a fresh load: any existing player is stopped and released first, so mAutoPlay drops
     * back to false unless this request's autoPlay key sets it again. The SUCCESS reply is sent
     * right after prepareAsync is issued, before preparation finishes; readiness arrives later as
     * the onPrepared event.
     */
    public void prepare(JSONObject object) throws Exception {

        if (context != null) {
            //创建player
            release();
            // Listeners are attached before prepareAsync so the prepared and first-frame events
            // from this load reach this proxy.
            audioPlayer = new NCMAudioPlayer(context);
            setListener();
            audioPlayer.reset();
            // optString gives an empty string for a missing url, so a missing key and an empty
            // value both fail the isEmpty check.
            String url = object.optString("url");
            // The URL is checked only after the new player is built, so a rejected request still
            // leaves a new, unprepared player in the field.
            if (TextUtils.isEmpty(url) && base != null) {
                object.put("errorCode", 1);
                object.put("errorMsg", "play url is null");
                base.onCallback(object, NCMConstant.NCMExtendCode.PARAM_ERROR);
                return;
            }

            //设置音频URL
            audioPlayer.setContentWithUrl(url, NCMAudioPlayer.kAudioPlayerFlagNone);
            // The same URL is also stored as the song URL, which every status event reads back
            // through getSongUrl.
            audioPlayer.setSongUrl(url);
            //音频播放的一些设置
            playSettings(object);
            //异步准备
            //firstframe 和 prepared都在prepareAsync后回调
            audioPlayer.prepareAsync();

            if (base != null) {
                base.onCallback(object, NCMConstant.NCMExtendCode.SUCCESS);
            }
        } else {
            // Without a context no player can be built; the error is reported only when base
            // exists.
            if (base != null) {
                object.put("errorCode", 1);
                object.put("errorMsg", "context is null");
                base.onCallback(object, NCMConstant.NCMExtendCode.PARAM_ERROR);
            }
        }
    }


    //启动播放，这边才真正调用到底层的start方法
    public void play() {
        // The onStart event is sent right after start is called, on the caller's thread, whether
        // or not preparation has finished.
        if (audioPlayer != null) {
            audioPlayer.start();
            // JSON building and the callback are wrapped so that a failure there is printed and
            // not thrown to the caller; every event sender below uses the same pattern.
            try {
                if (base != null) {
                    JSONObject result = new JSONObject();
                    result.put("methodId", "audioPlayerStatus");
                    result.put("channel", "cloudmusic_audioplayer");
                    result.put("status", "onStart");
                    result.put("songUrl", audioPlayer.getSongUrl());
                    result.put("songId", audioPlayer.getSongId());
                    base.onCallback(result, NCMConstant.NCMExtendCode.SUCCESS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Switches to a new URL without releasing the player, so listeners and earlier settings stay
     * and only keys present in this request are re-applied. type picks how the content is loaded:
     * 0 loads it plainly and calls prepareAsync, 1 and 2 pass the gapless or cross-fade flag
     * without calling prepareAsync here, and any other value sets no content.
     */
    public void skip(JSONObject object) throws Exception  {

        // optInt returns 0 when type is missing, so a request without it takes the plain
        // prepareAsync path.
        int type = object.optInt("type");
        String url = object.optString("url");

        if (TextUtils.isEmpty(url) && base != null) {
            object.put("errorCode", 1);
            object.put("errorMsg", "play url is null");
            base.onCallback(object, NCMConstant.NCMExtendCode.PARAM_ERROR);
            return;
        }

        // Checked after the URL, so a request missing both gets the URL error.
        if (context == null && base != null) {
            object.put("errorCode", 1);
            object.put("errorMsg", "context is null");
            base.onCallback(object, NCMConstant.NCMExtendCode.PARAM_ERROR);
            return;
        }

        // The player is created here only when none exists, for example when skip comes before
        // prepare or after release; setListener attaches the same listeners prepare would.
        if (audioPlayer == null) {
            audioPlayer = new NCMAudioPlayer(context);
            setListener();
        }

        //切歌时候，因为是切歌，触发不到初始化，所以音效设定变动的话，需要重新设置
        audioPlayer.setSongUrl(url);
        // Set before playSettings so an explicit autoPlay key can still override it: {url, type:0,
        // autoPlay:false} prepares the track without starting it.
        mAutoPlay = true;
        playSettings(object);
        if (type == 0) {
            //异步准备
            audioPlayer.setContentWithUrl(url, NCMAudioPlayer.kAudioPlayerFlagNone);
            audioPlayer.prepareAsync();
        } else if (type == 1) {
            audioPlayer.setContentWithUrl(url, NCMAudioPlayer.kAudioPlayerFlagGapless);
        } else if (type == 2) {
            audioPlayer.setContentWithUrl(url, NCMAudioPlayer.kAudioPlayerFlagCrossFade);
        }

        // SUCCESS means the switch was requested; the reply echoes the request object, not player
        // state.
        if (base != null) {
            base.onCallback(object, NCMConstant.NCMExtendCode.SUCCESS);
        }
    }

    //跳到N毫秒
    public void seekTo(int mTime) {
        // The position is passed through unchanged in milliseconds; completion is reported later
        // by the onSeekComplete event.
        if (audioPlayer != null) {
            audioPlayer.seekTo(mTime);
        }
    }

    //true是平滑暂停，false是快速暂停
    public void pause(boolean isSmooth) {
        // Even for a smooth pause, the onPause event is sent as soon as pause returns.
        if (audioPlayer != null) {
            audioPlayer.pause(isSmooth);

            try {
                if (base != null) {
                    JSONObject result = new JSONObject();
                    result.put("methodId", "audioPlayerStatus");
                    result.put("channel", "cloudmusic_audioplayer");
                    result.put("status", "onPause");
                    result.put("songUrl", audioPlayer.getSongUrl());
                    result.put("songId", audioPlayer.getSongId());
                    base.onCallback(result, NCMConstant.NCMExtendCode.SUCCESS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    //停止
    public void stop() {
        // Stops but keeps the player instance, unlike release; an onStop event follows the call.
        if (audioPlayer != null) {
            audioPlayer.stop();


            try {
                if (base != null) {
                    JSONObject result = new JSONObject();
                    result.put("methodId", "audioPlayerStatus");
                    result.put("channel", "cloudmusic_audioplayer");
                    result.put("status", "onStop");
                    result.put("songUrl", audioPlayer.getSongUrl());
                    result.put("songId", audioPlayer.getSongId());
                    base.onCallback(result, NCMConstant.NCMExtendCode.SUCCESS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    //重置
    public void reset() {
        // Only calls the player's reset; the instance, its listeners and mAutoPlay are kept, and
        // no event is sent.
        if (audioPlayer != null) {
            audioPlayer.reset();
        }
    }

    //释放NCMAudioPlayer的资源，释放之后如果需要使用NCMAudioPlayer，需要重新创建一个NCMAudioPlayer
    public void release() {
        // Stops before releasing and nulls the field so later commands see no player; mAutoPlay is
        // cleared only when a player existed.
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
            mAutoPlay = false;
        }
    }

    /**
     * Answers a query named by subMethodId by writing a result key into the request object and
     * echoing it with SUCCESS. Names match ignoring case, so getduration and GETDURATION both hit
     * the duration branch. An unknown name still gets SUCCESS, with no result key added.
     */
    public void getStatus(JSONObject object) throws  Exception {

        // optString gives an empty string when subMethodId is absent, and that matches no branch.
        String subMethodId = object.optString("subMethodId");
        // With a player present, getProgress computes position*100/duration: position 50000 of
        // duration 200000 gives 25. A duration that is not positive yields 0 instead of dividing
        // by it.
        if (subMethodId != null && audioPlayer != null) {
            JSONArray args = object.optJSONArray("args");
            if (subMethodId.equalsIgnoreCase("getPlayingTime")) {

                // getPlayingTime needs a first argument, read as a string; without args it reports
                // PARAM_ERROR and returns before the SUCCESS reply.
                if (args != null && args.length() > 0) {
                    object.put("result", audioPlayer.getPlayedTime(args.getString(0)));
                } else {
                    if (base != null) {
                        object.put("errorCode", 1);
                        object.put("errorMsg", "subMethodId is null");
                        base.onCallback(object, NCMConstant.NCMExtendCode.PARAM_ERROR);
                    }
                    return;
                }
            } else if (subMethodId.equalsIgnoreCase("getDuration")) {
                //获取音频时长
                object.put("result", audioPlayer.getDuration());

            } else if (subMethodId.equalsIgnoreCase("getCurrentPosition")) {
                //获取音频当前播放的时间
                object.put("result", audioPlayer.getCurrentPosition());

            } else if (subMethodId.equalsIgnoreCase("getProgress")) {
                //获取当前的音频播放进度
                object.put("result", audioPlayer.getDuration() > 0 ? audioPlayer.getCurrentPosition() * 100 / audioPlayer.getDuration() : 0);
            } else if (subMethodId.equalsIgnoreCase("isPlaying")) {
                //判断是否在播放
                object.put("result", audioPlayer.isPlaying());

            } else if (subMethodId.equalsIgnoreCase("isPreparing")) {
                //判断是否在准备中
                object.put("result", audioPlayer.isPreparing());

            } else if (subMethodId.equalsIgnoreCase("getAudioSessionId")) {
                //获取底层audiotrack的id
                object.put("result", audioPlayer.getAudioSessionId());

            } else if (subMethodId.equalsIgnoreCase("isMute")) {
                //判断是否是静音的状态
                object.put("result", audioPlayer.isMute());

            } else if (subMethodId.equalsIgnoreCase("getVolume")) {
                //获取设置的音量值
                object.put("result", audioPlayer.getVolume());

            }

            // Reached by every branch except a getPlayingTime request with no args.
            if (base != null) {
                base.onCallback(object, NCMConstant.NCMExtendCode.SUCCESS);
            }
            return;
        }

        // Reached when there is no player; the error fields are added to the request before it is
        // echoed.
        if (base != null) {
            object.put("errorCode", 1);
            object.put("errorMsg", "subMethodId/audioPlayer is null");
            base.onCallback(object, NCMConstant.NCMExtendCode.PARAM_ERROR);
        }
    }

    /**
     * Applies only keys present in the request, so absent keys leave earlier player settings as
     * they were. autoPlay is stored even with no player, but every other key is dropped when the
     * player is null. Values are narrowed: volume and speed become float; songId, buffer length,
     * fade times, effect and listener values become long, and optLong yields 0 for a value that
     * cannot be read as a number.
     */
    public void playSettings(JSONObject object) throws Exception {


        // Gating on has() keeps optLong's default of 0 from being applied when songId is missing.
        if (object.has("songId")) {
            if (audioPlayer != null) {
                //设置歌曲ID
                audioPlayer.setSongId(object.optLong("songId"));
            }
        }

        if (object.has("autoPlay")) {
            mAutoPlay = object.optBoolean("autoPlay");
        }

        if (object.has("setVolume")) {
            if (audioPlayer != null) {
                //设置音量
                audioPlayer.setVolume((float) object.optDouble("setVolume"));
            }
        }

        if (object.has("mute")) {
            if (audioPlayer != null) {
                //设置是否是静音的状态
                audioPlayer.mute(object.optBoolean("mute"));
            }
        }

        if (object.has("setPlaySpeed")) {
            if (audioPlayer != null) {
                //设置播放的变速比
                audioPlayer.setPlaySpeed((float) object.optDouble("setPlaySpeed"));
            }
        }

        if (object.has("setAudioBufferLength")) {
            if (audioPlayer != null) {
                //设置底层的播放缓存
                audioPlayer.setAudioBufferLength(object.optLong("setAudioBufferLength"));
            }
        }
        if (object.has("setAudioFadeTime")) {
            if (audioPlayer != null) {
                //设置播放时的淡入时间
                audioPlayer.setAudioFadeTime(object.optLong("setAudioFadeTime"));
            }
        }
        if (object.has("setAudioPauseFadeTime")) {
            if (audioPlayer != null) {
                //设置暂停时的淡出时间
                audioPlayer.setAudioPauseFadeTime(object.optLong("setAudioPauseFadeTime"));
            }
        }
        if (object.has("enableFloatPCM")) {
            if (audioPlayer != null) {
                //是否启用浮点PCM
                audioPlayer.enableFloatPCM(object.optBoolean("enableFloatPCM"));
            }
        }
        if (object.has("setAudioEffect")) {
            if (audioPlayer != null) {
                //设置生效的音效
                audioPlayer.setAudioEffect(object.optLong("setAudioEffect"));
            }
        }
        if (object.has("setAudioListener")) {
            if (audioPlayer != null) {
                audioPlayer.setAudioListener(object.optLong("setAudioListener"));
            }
        }
    }

    //设置AudioPlayer的监听
    private void setListener() {
        // Attaches each listener field to the current player, then selects the music stream type.
        // The listener fields are declared below but are set during construction, so they are
        // already non-null when this runs. It is called only right after a new player is built, so
        // no player gets these registrations twice from here.
        if (audioPlayer != null) {
            audioPlayer.setAudioFrameChangedListener(mAudioFrameChangedListener);
            audioPlayer.setOnMsgInfoListener(mOnMsgInfoListener);
            audioPlayer.setOnCompletionListener(mOnCompletionListener);
            audioPlayer.setOnDurationUpdateListener(mOnDurationUpdateListener);
            audioPlayer.setOnFirstFrameListener(mOnFirstframeListener);
            audioPlayer.setOnErrorListener(mOnErrorListener);
            audioPlayer.setOnPreparedListener(mOnPreparedListener);
            audioPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
            audioPlayer.setOnInfoListener(mOnInfoListener);
            audioPlayer.setOnTrackChangedListener(mOnTrackChangedListener);
            audioPlayer.setOnPostionUpdateListener(mOnPostionUpdateListener);
            //设置音频输出流的输出类型
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        }
    }

    /**
     * Reports onPrepared and then, if mAutoPlay is set, calls play, so with autoPlay the receiver
     * gets onPrepared followed by onStart.
     */
    private NCMAudioPlayer.OnPreparedListener mOnPreparedListener = new NCMAudioPlayer.OnPreparedListener() {
        // 异步准备时候prepareAsync，准备完成之后这边会回调
        @Override
        public void onPrepared(NCMAudioPlayer mp) {
            try {
                if (base != null) {
                    JSONObject result = new JSONObject();
                    result.put("methodId", "audioPlayerStatus");
                    result.put("channel", "cloudmusic_audioplayer");
                    result.put("status", "onPrepared");
                    result.put("songUrl", mp.getSongUrl());
                    result.put("songId", mp.getSongId());
                    base.onCallback(result, NCMConstant.NCMExtendCode.SUCCESS);
                }

                // mAutoPlay is read when preparation completes, not when the load was requested,
                // so a playSettings call in between can still change whether this load starts.
                if (mAutoPlay) {
                    play();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Sends onFirstFrame with the track's URL and id; like every other event, it uses the SUCCESS
     * code.
     */
    private NCMAudioPlayer.OnFirstframeListener mOnFirstframeListener = new NCMAudioPlayer.OnFirstframeListener() {
        @Override
        public void onFirstFrame(NCMAudioPlayer mp) {
            Log.i(TAG, "firstframe is avaialbe");
            try {
                if (base != null) {
                    JSONObject result = new JSONObject();
                    result.put("methodId", "audioPlayerStatus");
                    result.put("channel", "cloudmusic_audioplayer");
                    result.put("status", "onFirstFrame");
                    result.put("songUrl", mp.getSongUrl());
                    result.put("songId", mp.getSongId());
                    base.onCallback(result, NCMConstant.NCMExtendCode.SUCCESS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Forwards what and extra unchanged under status onInfo and returns true every time, even when
     * base is null or building the event fails.
     */
    private NCMAudioPlayer.OnInfoListener mOnInfoListener = new NCMAudioPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(NCMAudioPlayer ncmAudioPlayer, int whatCls, int extra) {
            Log.i(TAG, "OnInfo is what:" + whatCls + " extra:" + extra);

            try {
                if (base != null) {
                    JSONObject result = new JSONObject();
                    result.put("methodId", "audioPlayerStatus");
                    result.put("channel", "cloudmusic_audioplayer");
                    result.put("status", "onInfo");
                    result.put("songUrl", ncmAudioPlayer.getSongUrl());
                    result.put("songId", ncmAudioPlayer.getSongId());
                    result.put("what", whatCls);
                    result.put("extra", extra);
                    base.onCallback(result, NCMConstant.NCMExtendCode.SUCCESS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }
    };

    /**
     * Same shape as onInfo, sent under status onMsgInfo; it also always returns true.
     */
    private NCMAudioPlayer.OnMsgInfoStatusListener mOnMsgInfoListener = new NCMAudioPlayer.OnMsgInfoStatusListener() {
        @Override
        public boolean onMsgInfo(NCMAudioPlayer ncmAudioPlayer, int what, int extra) {
            Log.i(TAG, "onMsgInbfo what:" + what);
            try {
                if (base != null) {
                    JSONObject result = new JSONObject();
                    result.put("methodId", "audioPlayerStatus");
                    result.put("channel", "cloudmusic_audioplayer");
                    result.put("status", "onMsgInfo");
                    result.put("songUrl", ncmAudioPlayer.getSongUrl());
                    result.put("songId", ncmAudioPlayer.getSongId());
                    result.put("what", what);
                    result.put("extra", extra);
                    base.onCallback(result, NCMConstant.NCMExtendCode.SUCCESS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    };


    /**
     * Player errors are forwarded with status onError under the SUCCESS code, so receivers must
     * read the status field, not the code, to tell them apart from normal events.
     */
    private NCMAudioPlayer.OnErrorListener mOnErrorListener = new NCMAudioPlayer.OnErrorListener() {
        @Override
        public boolean onError(NCMAudioPlayer ncmAudioPlayer, int whatCls, int extra) {
            Log.i(TAG, "mOnErrorListener is what:" + whatCls + " extra:" + extra);
            try {
                if (base != null) {
                    JSONObject result = new JSONObject();
                    result.put("methodId", "audioPlayerStatus");
                    result.put("channel", "cloudmusic_audioplayer");
                    result.put("status", "onError");
                    result.put("songUrl", ncmAudioPlayer.getSongUrl());
                    result.put("songId", ncmAudioPlayer.getSongId());
                    result.put("what", whatCls);
                    result.put("extra", extra);
                    base.onCallback(result, NCMConstant.NCMExtendCode.SUCCESS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;

        }
    };

    /**
     * Besides URL and id, includes currentPosition and duration read from the player at the moment
     * the event is built.
     */
    private NCMAudioPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new NCMAudioPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(NCMAudioPlayer ncmAudioPlayer) {
            //seek往前或往后，拖动进度条的时候会回调
            Log.i(TAG, "onSeekComplete++++");
            try {
                if (base != null) {
                    JSONObject result = new JSONObject();
                    result.put("methodId", "audioPlayerStatus");
                    result.put("channel", "cloudmusic_audioplayer");
                    result.put("status", "onSeekComplete");
                    result.put("songUrl", ncmAudioPlayer.getSongUrl());
                    result.put("songId", ncmAudioPlayer.getSongId());
                    result.put("currentPosition", ncmAudioPlayer.getCurrentPosition());
                    result.put("duration", ncmAudioPlayer.getDuration());
                    base.onCallback(result, NCMConstant.NCMExtendCode.SUCCESS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Sends onCompletion only; mAutoPlay and the player are left as they are, and nothing here
     * loads the next track.
     */
    private NCMAudioPlayer.OnCompletionListener mOnCompletionListener = new NCMAudioPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(NCMAudioPlayer ncmAudioPlayer) {
            //正常播放完成时回调
            Log.i(TAG, "onCompletion");

            try {
                if (base != null) {
                    JSONObject result = new JSONObject();
                    result.put("methodId", "audioPlayerStatus");
                    result.put("channel", "cloudmusic_audioplayer");
                    result.put("status", "onCompletion");
                    result.put("songUrl", ncmAudioPlayer.getSongUrl());
                    result.put("songId", ncmAudioPlayer.getSongId());
                    base.onCallback(result, NCMConstant.NCMExtendCode.SUCCESS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Carries two ids: nativeSongId is the string passed into this callback, while songId is read
     * from getSongId; both are sent so a receiver can compare them.
     */
    private NCMAudioPlayer.OnTrackChangedListener mOnTrackChangedListener = new NCMAudioPlayer.OnTrackChangedListener() {
        @Override
        public void onTrackChanged(NCMAudioPlayer ncmAudioPlayer, String songId) {
            //real play id
            Log.i(TAG, "onTrackChanged native songId:" + songId);
            Log.i(TAG, "onTrackChanged NCMAudioPlayer songUrl:" + ncmAudioPlayer.getSongUrl());
            Log.i(TAG, "onTrackChanged NCMAudioPlayer songId:" + ncmAudioPlayer.getSongId());

            try {
                if (base != null) {
                    JSONObject result = new JSONObject();
                    result.put("methodId", "audioPlayerStatus");
                    result.put("channel", "cloudmusic_audioplayer");
                    result.put("status", "onTrackChanged");
                    result.put("nativeSongId", songId);
                    result.put("songUrl", ncmAudioPlayer.getSongUrl());
                    result.put("songId", ncmAudioPlayer.getSongId());
                    base.onCallback(result, NCMConstant.NCMExtendCode.SUCCESS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Forwards the new sampleRate and channels values under status onAudioFrameChanged.
     */
    private NCMAudioPlayer.OnAudioFrameChangedListener mAudioFrameChangedListener = new NCMAudioPlayer.OnAudioFrameChangedListener() {
        //音频的采样率或声道数变化时回调
        @Override
        public void onAudioFrameChanged(NCMAudioPlayer ncmAudioPlayer, int sampleRate, int channels) {
            Log.i(TAG, "onAudioFrameChanged sampleRate：" + sampleRate + " channels：" + channels);
            try {
                if (base != null) {
                    JSONObject result = new JSONObject();
                    result.put("methodId", "audioPlayerStatus");
                    result.put("channel", "cloudmusic_audioplayer");
                    result.put("status", "onAudioFrameChanged");
                    result.put("songUrl", ncmAudioPlayer.getSongUrl());
                    result.put("songId", ncmAudioPlayer.getSongId());
                    result.put("sampleRate", sampleRate);
                    result.put("channels", channels);
                    base.onCallback(result, NCMConstant.NCMExtendCode.SUCCESS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * The duration sent here is the callback argument, not a fresh getDuration read.
     */
    private NCMAudioPlayer.OnDurationUpdateListener mOnDurationUpdateListener = new NCMAudioPlayer.OnDurationUpdateListener() {
        @Override
        public void onDurationUpdate(NCMAudioPlayer ncmAudioPlayer, int nDuration) {
            Log.i(TAG, "OnDurationUpdate nDuration:" + nDuration);

            try {
                if (base != null) {
                    JSONObject result = new JSONObject();
                    result.put("methodId", "audioPlayerStatus");
                    result.put("channel", "cloudmusic_audioplayer");
                    result.put("status", "onDurationUpdate");
                    result.put("songUrl", ncmAudioPlayer.getSongUrl());
                    result.put("songId", ncmAudioPlayer.getSongId());
                    result.put("duration", nDuration);
                    base.onCallback(result, NCMConstant.NCMExtendCode.SUCCESS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Logs and forwards every position update as its own event, so the number of callbacks follows
     * how often the player reports positions.
     */
    private NCMAudioPlayer.OnPostionUpdateListener mOnPostionUpdateListener = new NCMAudioPlayer.OnPostionUpdateListener() {
        @Override
        public void onPostionUpdate(NCMAudioPlayer ncmAudioPlayer, int nPosition) {
            Log.i(TAG, "onPostionUpdate nPosition:" + nPosition);

            try {
                if (base != null) {
                    JSONObject result = new JSONObject();
                    result.put("methodId", "audioPlayerStatus");
                    result.put("channel", "cloudmusic_audioplayer");
                    result.put("status", "onPostionUpdate");
                    result.put("songUrl", ncmAudioPlayer.getSongUrl());
                    result.put("songId", ncmAudioPlayer.getSongId());
                    result.put("position", nPosition);
                    base.onCallback(result, NCMConstant.NCMExtendCode.SUCCESS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
