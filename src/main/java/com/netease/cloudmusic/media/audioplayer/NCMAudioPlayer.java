package com.netease.cloudmusic.media.audioplayer;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.netease.cloudmusic.module.player.datasource.IBaseDataSource;

import java.io.IOException;

/**
 * Wraps a native audio player. It forwards native events to the registered listeners on a Handler
 * thread, clamps volume and speed before passing them down, and holds a wake lock between start
 * and pause, stop or release.
 */
public class NCMAudioPlayer {

    private static final String TAG = "NCMAudioPlayer";
    private NCMNativeAudioPlayer mNativeAudioPlayer = null;

    private long mNativeContext = 0;
    private PowerManager.WakeLock mWakeLock = null;
    private float mCurrentVolume;


    public static final int kAudioPlayerFlagNone = 0;
    public static final int kAudioPlayerFlagGapless = 1;
    public static final int kAudioPlayerFlagCrossFade = 2;

    // Audio format of the stream changed
    private static final int MEDIA_AUDIO_FORMAT = 6;

    // Duration of the stream updated
    private static final int MEDIA_AUDIO_DRUATION = 7;

    // Playback error
    private static final int MEDIA_PLAY_ERROR = 100;
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_FORMAT_NOTSUPPORT = -1005;
    public static final int MEDIA_HARDWARE_ERROR = -1006;
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int MEDIA_ERROR_DLNA = -1008;
    public static final int MEDIA_ERROR_AUDIOFOCUS_FAIL = -1007;
    public static final int MEDIA_PRELOAD_ERROR = -1009;

    public static final int MEDIA_PLAYER_BLOCKED_CLIENT = 505;
    public static final int MEDIA_PLAYER_BLOCKED_NATIVE_ERROR_CODE = -1163346256;

    // info/warning
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    // Notify media playback has completed
    //
    // @see OnCompletionListener
    private static final int MEDIA_PLAY_COMPLETED = 2;

    // Notify media is prepared for playback.
    //
    // @see OnPreparedListener
    public static final int MEDIA_PREPARED = 1;

    private static final int MEDIA_BUFFERING_UPDATE = 3;

    private static final int MEDIA_SEEK_COMPLETED = 4;

    private static final int MEDIA_FIRST_FRAME = 5;

    // track info changed
    private static final int MEDIA_TRACK_CHANGE = 1000;

    // playback info
    private static final int MEDIA_DATA_INFO = 200;

    // A change of playback status
    private static final int MEDIA_STATUS_CHANGED = 300;

    private static final int MEDIA_PRELOAD_STATUS_CHANGED = 400;

    private static final int MEDIA_POSITION_CHANGE = 2000;

    // status.
    public static final int MEDIA_STATUS_IDLE = 1;
    public static final int MEDIA_STATUS_INITIALIZED = 2;
    public static final int MEDIA_STATUS_PREPARING = 3;
    public static final int MEDIA_STATUS_PREPARED = 4;
    public static final int MEDIA_STATUS_PLAYING = 5;
    public static final int MEDIA_STATUS_PAUSE = 6;
    public static final int MEDIA_STATUS_EOS = 7;
    public static final int MEDIA_STATUS_STOPPED = 8;
    public static final int MEDIA_STATUS_ERROR = 9;


    private OnInfoListener mOnInfoListener = null;
    private OnPreparedListener mOnPreparedListener = null;
    private OnFirstframeListener mOnFirstframeListener = null;
    private OnCompletionListener mOnCompletionListener = null;
    private OnSeekCompleteListener mOnSeekCompleteListener = null;
    private OnMsgInfoStatusListener mOnMsgInfoListener = null;
    private OnErrorListener mOnErrorListener = null;
    private OnErrorListener mOnPreLoadErrorListener = null;
    private OnTrackChangedListener mOnTrackChangedListener = null;
    private OnAudioFrameChangedListener mOnAudioFormatListener = null;
    private OnDurationUpdateListener mOnDurationUpdateListener = null;
    private OnPostionUpdateListener mOnPostionUpdateListener = null;

    private IBaseDataSource mDataSource;
    private IBaseDataSource mPreloadDataSource;
    private boolean isMute;


    private EventHandler mEventHandler;
    private long abFlag = -1;

    public NCMAudioPlayer(Context context) {
        this(context, -1);
    }

    /**
     * abFlag is stored after the native player is built. Only a value of 0 makes stop, reset and
     * seekTo abort pending data-source reads. The default of -1 leaves reads alone.
     */
    public NCMAudioPlayer(Context context, long abFlag) {
        mNativeAudioPlayer = new NCMNativeAudioPlayer(context, abFlag);
        mNativeAudioPlayer.SetOnAudioPlayerEventLisenter(mOnAudioPlayerEventLisenter);

        Looper looper;
        // Callbacks run on the constructing thread's looper if that thread has one, otherwise on
        // the main looper. A player built on a worker thread without a looper therefore delivers
        // events on the main thread.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);

        // Float PCM output is switched on for API 23 and above. Callers can still turn it off
        // afterwards through enableFloatPCM.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            enableFloatPCM(true);
        }
        this.abFlag = abFlag;
    }

    /**
     * Replacing the lock keeps its held state: if the old lock was held, it is released and the
     * new one is acquired. The lock is not reference counted, so one release frees it no matter
     * how many acquires preceded it.
     */
    public void setWakeMode(Context context, int mode) {
        boolean washeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, NCMAudioPlayer.class.getName());
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    /**
     * Requires mWakeLock to be set, which the constructor does through setWakeMode. The isHeld
     * checks make repeated start or pause calls harmless.
     */
    private void stayAwake(boolean awake) {
        if (awake && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        } else if ((!awake) && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /* do not need to use */
    @Deprecated
    public void setVolume(float leftVolume, float rightVolume) {
        setVolume(leftVolume);
    }

    /**
     * While muted, the call is ignored entirely and mCurrentVolume is not updated, so unmuting
     * restores the volume from before the mute. Values are clamped to 0..1, for example 1.5
     * becomes 1 and -0.2 becomes 0.
     */
    public void setVolume(float volume) {
        if (isMute) {
            return;
        }
        if (volume < 0) {
            volume = 0;
        } else if (volume > 1) {
            volume = 1;
        }
        mNativeAudioPlayer._setVolume(volume);
        mCurrentVolume = volume;
    }

    /* 设置静音参数 */
    public void mute(boolean ismute) {
        log(TAG, "ismute：" + ismute + ";volume：" + mCurrentVolume);
        isMute = ismute;
        // Muting sets the native volume to 0 but leaves mCurrentVolume as it was, so getVolume
        // still reports the unmuted level.
        if (ismute) {
            mNativeAudioPlayer._setVolume(0);
        } else {
            // A stored volume of 0 is restored as 1.0 rather than left silent. mCurrentVolume
            // itself stays 0 until setVolume is called.
            float volume = mCurrentVolume;
            if (volume == 0) {
                volume = 1.0f;
            }
            mNativeAudioPlayer._setVolume(volume);
        }
    }

    public boolean isMute() {
        return isMute;
    }

    /**
     * 设置播放速度
     *
     * @param playSpeed 播放速度(0.5-2之间)
     */
    public void setPlaySpeed(float playSpeed) {
        // Clamped to 0.5..2.0, for example 3.0 becomes 2.0 and 0.1 becomes 0.5.
        if (playSpeed < 0.5f) {
            playSpeed = 0.5f;
        }
        if (playSpeed > 2.0f) {
            playSpeed = 2.0f;
        }
        mNativeAudioPlayer._setPlaySpeed(playSpeed);
    }

    public void setAudioBufferLength(long buflength) {
        mNativeAudioPlayer._setAudioBufferLength(buflength);
    }

    public void setAudioFadeTime(long fadelength) {
        mNativeAudioPlayer._setAudioFadeTime(fadelength);
    }

    public void setAudioPauseFadeTime(long fadelength) {
        mNativeAudioPlayer._setAudioPauseFadeTime(fadelength);
    }

    /**
     * 浮点PCM输出开关，Android 6.0 及以上在构造时默认开启
     *
     * @param enable 是否开启
     */
    public void enableFloatPCM(boolean enable) {
        mNativeAudioPlayer._enableFloatPCM(enable);
    }

    public float getVolume() {
        return mCurrentVolume;
    }

    public void resetVolume() {
        // This goes through setVolume, so it has no effect while muted, like setMinVolume.
        setVolume(1.0f, 1.0f);
    }

    public void setMinVolume() {
        setVolume(0.1f, 0.1f);
    }

    public void setAudioStreamType(int type) {
        mNativeAudioPlayer._setAudioStreamType(type);
    }

    public void setAudioEffect(long effect) {
        mNativeAudioPlayer._setAudioEffect(effect);
    }

    public void setAudioListener(long param) {
        mNativeAudioPlayer._setAudioListener(param);
    }

    /**
     * Unlike setDataSource, this does not update mDataSource, so getDataSource can still return an
     * earlier source.
     */
    public void setDataSourceWithUrl(String path) throws IOException {
        mNativeAudioPlayer._setDataSourceWithUrl(path);
    }

    public void setDataSource(IBaseDataSource dataSource) throws IOException {
        mDataSource = dataSource;
        mNativeAudioPlayer._setDataSource(dataSource);
    }

    public void setContentWithUrl(String path, int flag) throws IOException {
        mNativeAudioPlayer._setContentWithUrl(path, flag);
    }

    /**
     * This shares mPreloadDataSource with setPreloadDataSource. getPreloadDataSource returns
     * whichever of the two ran last.
     */
    public void setContentWithSourceCustom(IBaseDataSource dataSource, int flag) throws IOException {
        mPreloadDataSource = dataSource;
        mNativeAudioPlayer._setContentWithSourceCustom(dataSource, flag);
    }

    public void setPreloadDataSource(IBaseDataSource dataSource) throws IOException {
        mPreloadDataSource = dataSource;
        // Equivalent to setContentWithSourceCustom with kAudioPlayerFlagGapless.
        mNativeAudioPlayer._setContentWithSourceCustom(dataSource, kAudioPlayerFlagGapless);
    }

    public IBaseDataSource getDataSource() {
        return mDataSource;
    }

    public IBaseDataSource getPreloadDataSource() {
        return mPreloadDataSource;
    }

    /**
     * Prepares the player for playback, asynchronously. Call it after setting the data source.
     * <p/>
     * And when the player is ready for playback, onPrepared() will be called.
     *
     * @throws IllegalStateException if it is called in an invalid state
     */
    public void prepareAsync() throws IllegalStateException {
        mNativeAudioPlayer._prepareAsync();
    }

    /**
     * Start or resume playback. If playback had previously been paused, playback will continue from where it was paused. If playback had been stopped,
     * or never started before, playback will start at the beginning.
     *
     * @throws IllegalStateException if it is called in an invalid state
     */
    public void start() throws IllegalStateException {
        // The wake lock is taken before the native start, and stays held if _start throws.
        stayAwake(true);
        mNativeAudioPlayer._start();
    }

    /**
     * Pauses playback. Call start() to resume.
     */
    public void pause() {
        pause(false);
    }

    public void pause(boolean headphone) throws IllegalStateException {
        // The wake lock is released before the native pause, even if _pause then throws.
        stayAwake(false);
        mNativeAudioPlayer._pause(headphone);
    }

    /**
     * Stops playback.
     *
     * @throws IllegalStateException if the internal player engine has not been initialized.
     */
    public void stop() throws IllegalStateException {
        abortReadByClient("stop");
        stayAwake(false);
        mNativeAudioPlayer._stop();
    }

    /**
     * When abFlag is 0, reads on both the current and the preload source are aborted. Callers run
     * this before their native call, so the abort comes first. A null source is skipped.
     */
    private void abortReadByClient(String from) {
        if (abFlag == 0) {
            if (mDataSource != null) {
                mDataSource.abortRead();
            }
            if (mPreloadDataSource != null) {
                mPreloadDataSource.abortRead();
            }
        }
    }

    /**
     * Resets the player to its uninitialized state. After calling this method, you will have to initialize it again by setting the data source and
     * calling prepareAsync().
     */
    public void reset() {
        // Only seek-complete messages are removed from the queue after the native reset. Other
        // events already queued are still delivered.
        abortReadByClient("reset");
        mNativeAudioPlayer._reset();
        // drop pending seek-complete callbacks
        mEventHandler.removeMessages(MEDIA_SEEK_COMPLETED);
    }


    /**
     * Seeks to specified time position.
     *
     * @param msec the offset in milliseconds from the start to seek to
     * @throws IllegalStateException if the internal player engine has not been initialized
     */
    public void seekTo(int msec) throws IllegalStateException {
        abortReadByClient("seek");
        mNativeAudioPlayer._seekTo(msec);
    }

    /**
     * Checks whether the MediaPlayer is playing.
     *
     * @return true if currently playing, false otherwise
     * @throws IllegalStateException if the internal player engine has not been initialized or has been released.
     */
    public boolean isPlaying() throws IllegalStateException {
        return mNativeAudioPlayer._isPlaying();
    }

    /**
     * Checks whether the MediaPlayer is preparing.
     *
     * @return true if currently preparing
     * @throws IllegalStateException if the internal player engine has not been initialized or has been released.
     */
    public boolean isPreparing() throws IllegalStateException {
        // Compares the native play state with MEDIA_STATUS_PREPARING (3) rather than using the
        // cached mStatus.
        return mNativeAudioPlayer._getPlayState() == MEDIA_STATUS_PREPARING;
    }

    public int getAudioSessionId() {
        return mNativeAudioPlayer._getAudioSessionId();
    }

    public boolean isBuffering() {
        return mNativeAudioPlayer._isBuffering();
    }

    public int getDuration() {
        return mNativeAudioPlayer._getDuration();
    }

    public int getCurrentPosition() {
        return mNativeAudioPlayer._getCurrentPosition();
    }

    public void setGetPlayedTimeType(int type) {
        mNativeAudioPlayer._setGetPlayedTimeType(type);
    }

    public int getPlayedTime(String countname) {
        return mNativeAudioPlayer._getPlayedTime(countname);
    }

    public int getPlayedTimeWithSpeed(String countname) {
        return mNativeAudioPlayer._getPlayedTimeWithSpeed(countname);
    }

    public void setBlackCodecIds(int[] blackCodecIds) {
        mNativeAudioPlayer._setBlackCodecIds(blackCodecIds);
    }

    public static final int AV_CODEC_ID_AC4 = 88091;
    public static final int AV_CODEC_ID_EAC3 = 86056;

    public void setPositionNotification(int sec) {
        mNativeAudioPlayer._setPositionNotification(sec);
    }

    /*---------------缓存相关参数---------------*/
    public void setPlaybackCacheParams(double preSpreadScale, double readySpreadScale,
            double newparam1, double newparam2) {
        mNativeAudioPlayer._setPlaybackCacheParams(preSpreadScale, readySpreadScale, newparam1, newparam2);
    }

    public void addCodecParams(int codecId, String key, long value) {
        mNativeAudioPlayer._addCodecParams(codecId, key, value);
    }

    public void delCodecParams(int codecId, String key) {
        mNativeAudioPlayer._delCodecParams(codecId, key);
    }

    /* 释放音频播放器 */
    public void release() {
        // The wake lock is released before the native release, so it cannot stay held if _release
        // throws.
        stayAwake(false);
        mNativeAudioPlayer._release();
    }

    @Override
    protected void finalize() throws Throwable {
        // The native finalize runs after the superclass finalize, whether or not release was
        // called.
        super.finalize();
        mNativeAudioPlayer._native_finalize();
    }


    /*
	 * Interface definition for a callback to be invoked when the player is prepared.
	 */
    public interface OnPreparedListener {
        /**
         * Called when the player is prepared.
         *
         * @param mp the player that is prepared
         */
        void onPrepared(NCMAudioPlayer mp);
    }

    /*
	 * Interface definition for a callback to be invoked when the first frame is reached.
	 */
    public interface OnFirstframeListener {
        void onFirstFrame(NCMAudioPlayer mp);
    }

    /*
	 * Interface definition for a callback to be invoked when playback has completed.
	 */
    public interface OnCompletionListener {
        /**
         * Called when the end of a media source has been reached during playback.
         *
         * @param mp the player that reached the end of the file
         */
        void onCompletion(NCMAudioPlayer mp);
    }

	/*
	 * Interface definition for a callback to be invoked when seek completed.
	 */
    public interface OnSeekCompleteListener {
        /**
         * Called when a seek operation has completed.
         *
         * @param mp the player that completed the seek
         */
        void onSeekComplete(NCMAudioPlayer mp);
    }

    public interface OnTrackChangedListener {
        void onTrackChanged(NCMAudioPlayer mp, String jsonObj);
    }

    public interface OnAudioFrameChangedListener {
        /**
         * Called to update the audio format.
         *
         * @param mp        the NCMAudioPlayer associated with this callback
         * @param channels  the number of audio track
         * @param frequence the audio sample rate
         */
        void onAudioFrameChanged(NCMAudioPlayer mp, int channels, int frequence);
    }

    /*
	 * Interface definition for a callback to be invoked when the errors.
	 */
    public interface OnErrorListener {
        /**
         * Called to indicate an error.
         *
         * @param mp    the NCMAudioPlayer associated with this callback
         * @param what  the type of error that has occurred:
         * @param extra an extra code, specific to the error. Typically implementation dependent.
         * @return True if the method handled the error, false if it didn't.
         */
        boolean onError(NCMAudioPlayer mp, int what, int extra);
    }

    public interface OnMsgInfoStatusListener {
        /**
         * Called to indicate an info.
         *
         * @param mp    the NCMAudioPlayer associated with this callback
         * @param what  the type of info that has occurred:
         * @param extra an extra code, specific to the info. Typically implementation dependent.
         * @return True if the method handled the info, false if it didn't.
         */
        boolean onMsgInfo(NCMAudioPlayer mp, int what, int extra);
    }

    public interface OnDurationUpdateListener {
        /**
         * Invoked when the audio duration updated
         *
         * @param mp       the audio player the media info is associated with
         * @param duration 更新后的时长
         */
        void onDurationUpdate(NCMAudioPlayer mp, int duration);
    }

    public interface OnPostionUpdateListener {
        /**
         * Invoked when the playback position updated
         *
         * @param mp       the audio player the media info is associated with
         * @param position 更新后的播放位置
         */
        void onPostionUpdate(NCMAudioPlayer mp, int position);
    }


    public interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         *
         * @param mp    the NCMAudioPlayer associated with this callback
         * @param what  the type of info or warning.
         *              <ul>
         *              <li>{@link #MEDIA_INFO_BUFFERING_START}
         *              </ul>
         * @param extra an extra code, specific to the info. Typically implementation dependent.
         * @return True if the method handled the info, false if it didn't.
         */
        boolean onInfo(NCMAudioPlayer mp, int what, int extra);
    }


    public void setSongId(long songId) {
        this.songId = songId;
    }

    public long getSongId() {
        return this.songId;
    }

    private long songId;//歌曲id
    private String songUrl;//歌曲url

    public void setSongUrl(String songUrl) {
        this.songUrl = songUrl;
    }

    public String getSongUrl() {
        return this.songUrl;
    }

    /**
     * Register a callback to be invoked when the media source is ready
     * for playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }


    /**
     * Register a callback to be invoked when preloading fails.
     *
     * @param listener the callback that will be run
     */
    public void setOnPreLoadErrorListener(OnErrorListener listener) {
        mOnPreLoadErrorListener = listener;
    }


    /**
     * Register a callback to be invoked when the 1st frame is reached during playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnFirstFrameListener(OnFirstframeListener listener) {
        mOnFirstframeListener = listener;
    }

    /**
     * Register a callback to be invoked when the media info is updated
     *
     * @param listener the callback that will be run
     */
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * Register a callback to be invoked when the end of a media source has
     * been reached during playback.
     *
     * @param listener the callback that will be run
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }


    /**
     * Register a callback to be invoked when the seek completed during playback
     *
     * @param listener the callback that will be run
     */
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnMsgInfoListener(OnMsgInfoStatusListener l) {
        mOnMsgInfoListener = l;
    }

    public void setOnTrackChangedListener(OnTrackChangedListener listener) {
        mOnTrackChangedListener = listener;
    }

    public void setAudioFrameChangedListener(OnAudioFrameChangedListener listener) {
        mOnAudioFormatListener = listener;
    }

    /**
     * Register a callback to be invoked when the duration info is updated
     *
     * @param listener the callback that will be run
     */
    public void setOnDurationUpdateListener(OnDurationUpdateListener listener) {
        mOnDurationUpdateListener = listener;
    }

	/**
	 * Register a callback to be invoked when the position info is updated
	 * 
	 * @param listener
	 *            the callback that will be run
	 */
    public void setOnPostionUpdateListener(OnPostionUpdateListener listener) {
        mOnPostionUpdateListener = listener;
    }


    /**
     * Register a callback to be invoked when an error has happened during an asynchronous operation.
     *
     * @param listener the callback that will be run
     */
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }


    /**
     * These are native error codes carried in arg1 of MEDIA_PLAY_ERROR. The handler translates
     * them into the public MEDIA_* error values.
     */
    private static final int kAudioPlayerIOError = 1;
    private static final int kAudioPlayerUnSupportStreamFormat = 2;
    private static final int kAudioPlayerUnkownOpenStreamError = 3;
    private static final int kAudioPlayerNoAudioStreamInfo = 4;
    private static final int kAudioPlayerUnSupportAuidoCodec = 5;
    private static final int kAudioPlayerOpenAudioCodecError = 6;
    private static final int kAudioPlayerSeekUnkownError = 7;
    private static final int kAudioPlayerAudioDeviceError = 9;
    private static final int kAudioPlayerAudioDecodeUnkown = 10;
    private static final int kAudioPlayerUnkown = 11;
    private static final int kAudioPlayerErrorState = 12;
    private static final int kAudioPlayerErrorDuration = 13;
    private static final int kAudioPlayerErrorSwr = 14;
    private static final int kAudioPlayerErrorIORead = 15;
    private static final int kAudioPlayerErrorNoMemory = 16;
    private static final int kAudioPlayerErrorFilePath = 17;
    private static final int kAudioPlayerEOS = 18;
    private static final int kAudioPlayerBufferEmpty = 19;
    private static final int kAudioPlayerAudioFormatChanged = 20;
    private static final int kAudioPlayerPreLoadErrorState = 21;
    private static final int kAudioPlayerPreLoadCancel = 22;


    /**
     * mStatus changes only on prepared or status-changed events, and mPreLoadStatus only on
     * preload status events. Both start at MEDIA_STATUS_IDLE (1).
     */
    private int mStatus = MEDIA_STATUS_IDLE;
    private int mPreLoadStatus = MEDIA_STATUS_IDLE;


    /**
     * Listener fields are read when a message is handled, not when it is posted. A listener that
     * is set or cleared in between sees the event, or misses it, accordingly.
     */
    private class EventHandler extends Handler {
        private NCMAudioPlayer mMediaPlayer;

        public EventHandler(NCMAudioPlayer mp, Looper looper) {
            super(looper);
            mMediaPlayer = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only these three exception types are caught and printed, so a listener throwing one
            // of them does not stop the looper. Any other runtime exception from a listener still
            // propagates.
            try {
                handleMessageInner(msg);
            } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
                e.printStackTrace();
            }
        }

        private void handleMessageInner(Message msg) {
            // Once the native player's context reads zero, any messages still in the queue are
            // discarded without reaching listeners.
            if (mMediaPlayer.mNativeAudioPlayer.mNativeContext == 0) {
                Log.w(TAG, "mediaPlayer went away with unhandled events");
                return;
            }

            switch (msg.what) {
                // Only MEDIA_PREPARED and MEDIA_STATUS_CHANGED leave the switch with break, so
                // only they update mStatus from arg1. Every other case returns.
                case MEDIA_PREPARED:
                    if (mOnPreparedListener != null) {
                        mOnPreparedListener.onPrepared(mMediaPlayer);
                    }
                    break;
                case MEDIA_STATUS_CHANGED:
                    break;
                case MEDIA_PRELOAD_STATUS_CHANGED:
                    // The preload status is tracked separately from mStatus. Only the error state
                    // is reported, as MEDIA_PRELOAD_ERROR with arg2 passed through as the extra
                    // code.
                    mPreLoadStatus = msg.arg1;
                    if ((mPreLoadStatus == MEDIA_STATUS_ERROR) && (mOnPreLoadErrorListener != null)) {
                        mOnPreLoadErrorListener.onError(mMediaPlayer, MEDIA_PRELOAD_ERROR, msg.arg2);
                    }
                    return;
                case MEDIA_DATA_INFO:
                    int info = msg.arg1;
                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(mMediaPlayer, info, msg.arg2);
                    }
                    return;
                case MEDIA_TRACK_CHANGE:
                    if (mOnTrackChangedListener != null) {
                        // The listener always receives a non-null string, which is empty when the
                        // event carries no object.
                        String map = "";

                        if (msg.obj != null) {
                            try {
                                map = msg.obj.toString();
                            } catch (ClassCastException e) {
                                e.printStackTrace();
                            }
                        }
                        mOnTrackChangedListener.onTrackChanged(mMediaPlayer, map);
                    }
                    return;

                case MEDIA_AUDIO_FORMAT:
                    if (mOnAudioFormatListener != null) {
                        mOnAudioFormatListener.onAudioFrameChanged(mMediaPlayer, msg.arg1, msg.arg2);
                    }
                    return;
                case MEDIA_AUDIO_DRUATION:
                    if (mOnDurationUpdateListener != null) {
                        mOnDurationUpdateListener.onDurationUpdate(mMediaPlayer, msg.arg1);
                    }
                    return;

                case MEDIA_PLAY_COMPLETED:
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(mMediaPlayer);
                    }
                    return;
                case MEDIA_SEEK_COMPLETED:
                    if (mOnSeekCompleteListener != null) {
                        mOnSeekCompleteListener.onSeekComplete(mMediaPlayer);
                    }
                    return;
                case MEDIA_FIRST_FRAME:
                    if (mOnFirstframeListener != null) {
                        mOnFirstframeListener.onFirstFrame(mMediaPlayer);
                    }
                    return;
                case MEDIA_POSITION_CHANGE:
                    if (mOnPostionUpdateListener != null) {
                        mOnPostionUpdateListener.onPostionUpdate(mMediaPlayer, msg.arg1);
                    }
                    return;
                case MEDIA_PLAY_ERROR: {
                    if (mOnErrorListener != null) {
                        // Native codes are mapped as follows. 1 becomes MEDIA_ERROR_IO (-1004), 9
                        // becomes MEDIA_HARDWARE_ERROR (-1006), and 2 to 7 become
                        // MEDIA_FORMAT_NOTSUPPORT (-1005). Anything else, including 10, becomes
                        // MEDIA_ERROR_UNKNOWN. arg2 is always forwarded unchanged as the extra
                        // code.
                        int what = MEDIA_ERROR_UNKNOWN;
                        if (msg.arg1 == kAudioPlayerIOError) {
                            what = MEDIA_ERROR_IO;
                        } else if (msg.arg1 == kAudioPlayerAudioDeviceError) {
                            what = MEDIA_HARDWARE_ERROR;
                        } else if (msg.arg1 == kAudioPlayerUnSupportStreamFormat ||
                                msg.arg1 == kAudioPlayerUnkownOpenStreamError ||
                                msg.arg1 == kAudioPlayerNoAudioStreamInfo ||
                                msg.arg1 == kAudioPlayerUnSupportAuidoCodec ||
                                msg.arg1 == kAudioPlayerOpenAudioCodecError ||
                                msg.arg1 == kAudioPlayerSeekUnkownError) {
                            what = MEDIA_FORMAT_NOTSUPPORT;
                        } else if (msg.arg1 == kAudioPlayerAudioDecodeUnkown) {
                            log(TAG, "audio decode fail:" + msg.arg2);
                        }
                        mOnErrorListener.onError(mMediaPlayer, what, msg.arg2);
                    }
                    return;
                }

                // Every event code not listed above, including buffering start and end (701, 702),
                // reaches only the msg-info listener, with the raw arg1 and arg2.
                default:
                    if (mOnMsgInfoListener != null) {
                        mOnMsgInfoListener.onMsgInfo(mMediaPlayer, msg.arg1, msg.arg2);
                    }
                    return;
            }

            // only prepared and status-changed messages reach here
            mStatus = msg.arg1;
        }
    }

    /**
     * Native events can arrive on any thread. They are reposted as Messages so that every listener
     * runs on the EventHandler's looper. When there is no handler, the event is dropped.
     */
    private NCMNativeAudioPlayer.OnAudioPlayerEventLisenter mOnAudioPlayerEventLisenter
            = new NCMNativeAudioPlayer.OnAudioPlayerEventLisenter() {

        @Override
        public void onAudioPlayerEvent(int what, int arg1, int arg2, Object obj) {
            if (mEventHandler != null) {
                // The what, arg1, arg2 and obj values are copied into the Message unchanged.
                // EventHandler switches on what, using the MEDIA_* codes.
                Message m = mEventHandler.obtainMessage(what, arg1, arg2, obj);
                mEventHandler.sendMessage(m);
            }
        }
    };


    private void log(String tag, String content) {
        String.valueOf(hashCode());
    }
}
