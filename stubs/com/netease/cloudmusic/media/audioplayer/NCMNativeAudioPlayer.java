/*
 * Playback runs on one MediaPlayer, plus a second one prepared ahead when a track is queued with
 * flag 1 or 2 while another is preparing or playing; on completion the second takes over and a
 * track-change event names its source. The state field runs from idle to error, is advanced by
 * setContent, the transport calls and the callbacks, and gates duration and position reads to the
 * prepared-to-stopped range. Played time accumulates on the uptime clock whenever playback pauses,
 * stops, ends, fails or changes speed, and each count name keeps its own last reading, so every
 * read returns only the time since that name's previous read. While playing, position events
 * repeat on the main-looper handler every positionSeconds seconds.
 */
package com.netease.cloudmusic.media.audioplayer;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.cloudmusic.module.player.datasource.IBaseDataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the binding to the native audio player library, which cannot be had here. The work
 * goes to android.media.MediaPlayer, and MediaPlayer's callbacks come back as the native player's
 * events, with the what-codes and native error codes NCMAudioPlayer's EventHandler reads. Settings
 * MediaPlayer has nothing for are kept in {@link #settings}.
 */
public class NCMNativeAudioPlayer {
    private static final int EVENT_PREPARED = 1;
    private static final int EVENT_COMPLETED = 2;
    private static final int EVENT_SEEK_COMPLETED = 4;
    private static final int EVENT_FIRST_FRAME = 5;
    private static final int EVENT_DURATION = 7;
    private static final int EVENT_ERROR = 100;
    private static final int EVENT_INFO = 200;
    private static final int EVENT_TRACK_CHANGE = 1000;
    private static final int EVENT_POSITION = 2000;

    private static final int STATUS_IDLE = 1;
    private static final int STATUS_INITIALIZED = 2;
    private static final int STATUS_PREPARING = 3;
    private static final int STATUS_PREPARED = 4;
    private static final int STATUS_PLAYING = 5;
    private static final int STATUS_PAUSE = 6;
    private static final int STATUS_EOS = 7;
    private static final int STATUS_STOPPED = 8;
    private static final int STATUS_ERROR = 9;

    public interface OnAudioPlayerEventLisenter {
        void onAudioPlayerEvent(int what, int arg1, int arg2, Object obj);
    }

    /** Non-zero while the player lives, 0 once it is released. */
    public long mNativeContext;
    public final Map<String, Object> settings = new HashMap<String, Object>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnAudioPlayerEventLisenter listener;
    private MediaPlayer player;
    /** The track given with flag 1 or 2 while another plays; it takes over when that one ends. */
    private MediaPlayer next;
    private Object nextSource;
    private int state = STATUS_IDLE;
    private boolean buffering;
    private float speed = 1.0f;
    private int streamType = -1;
    private int positionSeconds;

    private long playedMs;
    private double playedWithSpeedMs;
    private long playingSince = -1;
    private final Map<String, long[]> playedCounters = new HashMap<String, long[]>();

    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            if (state == STATUS_PLAYING && positionSeconds > 0) {
                post(EVENT_POSITION, player.getCurrentPosition(), 0, null);
                handler.postDelayed(this, positionSeconds * 1000L);
            }
        }
    };

    public NCMNativeAudioPlayer(Context context, long abFlag) {
        settings.put("abFlag", abFlag);
        player = newPlayer();
        mNativeContext = System.identityHashCode(this) | 1L;
    }

    public void SetOnAudioPlayerEventLisenter(OnAudioPlayerEventLisenter listener) {
        this.listener = listener;
    }

    private void post(int what, int arg1, int arg2, Object obj) {
        if (listener != null) {
            listener.onAudioPlayerEvent(what, arg1, arg2, obj);
        }
    }

    private MediaPlayer newPlayer() {
        final MediaPlayer mp = new MediaPlayer();
        if (streamType >= 0) {
            mp.setAudioStreamType(streamType);
        }
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer prepared) {
                if (prepared != player) {
                    return;
                }
                state = STATUS_PREPARED;
                post(EVENT_PREPARED, STATUS_PREPARED, 0, null);
                post(EVENT_FIRST_FRAME, 0, 0, null);
                post(EVENT_DURATION, prepared.getDuration(), 0, null);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer completed) {
                if (completed != player) {
                    return;
                }
                if (next != null) {
                    player.release();
                    player = next;
                    next = null;
                    player.setVolume(volume(), volume());
                    player.start();
                    post(EVENT_TRACK_CHANGE, 0, 0, nextSource instanceof IBaseDataSource
                            ? ((IBaseDataSource) nextSource).getUri() : nextSource);
                    return;
                }
                stopClock();
                state = STATUS_EOS;
                post(EVENT_COMPLETED, 0, 0, null);
            }
        });
        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer seeked) {
                post(EVENT_SEEK_COMPLETED, 0, 0, null);
            }
        });
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START || what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    buffering = what == MediaPlayer.MEDIA_INFO_BUFFERING_START;
                }
                post(EVENT_INFO, what, extra, null);
                return true;
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer failed, int what, int extra) {
                stopClock();
                state = STATUS_ERROR;
                post(EVENT_ERROR, nativeErrorCode(what, extra), extra, null);
                return true;
            }
        });
        return mp;
    }

    /** MediaPlayer's error, as the native player's error code. */
    private static int nativeErrorCode(int what, int extra) {
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            return 9;
        }
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return 1;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return 2;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return 5;
            default:
                return 11;
        }
    }

    private static void load(MediaPlayer mp, Object source) throws IOException {
        if (source instanceof IBaseDataSource) {
            final IBaseDataSource dataSource = (IBaseDataSource) source;
            mp.setDataSource(new MediaDataSource() {
                @Override
                public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
                    byte[] chunk = offset == 0 ? buffer : new byte[size];
                    int read = (int) dataSource.readAt(position, chunk, size);
                    if (read > 0 && chunk != buffer) {
                        System.arraycopy(chunk, 0, buffer, offset, read);
                    }
                    return read;
                }

                @Override
                public long getSize() {
                    return dataSource.getSize();
                }

                @Override
                public void close() throws IOException {
                    dataSource.close();
                }
            });
        } else {
            mp.setDataSource((String) source);
        }
    }

    /**
     * Flag 0 makes the source the current track. Flags 1 (gapless) and 2 (cross-fade) queue it to
     * take over when the current track ends; with no track being prepared or played it is prepared
     * at once.
     */
    private void setContent(Object source, int flag) throws IOException {
        if (flag != 0 && state >= STATUS_PREPARING && state <= STATUS_PAUSE) {
            if (next != null) {
                next.release();
            }
            next = newPlayer();
            nextSource = source;
            load(next, source);
            next.prepareAsync();
            return;
        }
        stopClock();
        player.reset();
        load(player, source);
        state = STATUS_INITIALIZED;
        if (flag != 0) {
            _prepareAsync();
        }
    }

    public void _setContentWithUrl(String path, int flag) throws IOException {
        setContent(path, flag);
    }

    public void _setDataSourceWithUrl(String path) throws IOException {
        setContent(path, 0);
    }

    public void _setDataSource(IBaseDataSource dataSource) throws IOException {
        setContent(dataSource, 0);
    }

    public void _setContentWithSourceCustom(IBaseDataSource dataSource, int flag) throws IOException {
        setContent(dataSource, flag);
    }

    public void _prepareAsync() {
        state = STATUS_PREPARING;
        player.prepareAsync();
    }

    public void _start() {
        player.start();
        state = STATUS_PLAYING;
        applySpeed();
        if (playingSince < 0) {
            playingSince = SystemClock.uptimeMillis();
        }
        handler.removeCallbacks(positionTick);
        if (positionSeconds > 0) {
            handler.postDelayed(positionTick, positionSeconds * 1000L);
        }
    }

    public void _pause(boolean fade) {
        player.pause();
        stopClock();
        state = STATUS_PAUSE;
    }

    public void _stop() {
        player.stop();
        stopClock();
        state = STATUS_STOPPED;
    }

    public void _reset() {
        player.reset();
        if (next != null) {
            next.release();
            next = null;
        }
        stopClock();
        state = STATUS_IDLE;
    }

    public void _seekTo(int msec) {
        player.seekTo(msec);
    }

    public void _release() {
        stopClock();
        player.release();
        if (next != null) {
            next.release();
            next = null;
        }
        handler.removeCallbacksAndMessages(null);
        mNativeContext = 0;
    }

    public void _native_finalize() {
        if (mNativeContext != 0) {
            _release();
        }
    }

    private float volume() {
        Object volume = settings.get("volume");
        return volume == null ? 1.0f : (Float) volume;
    }

    public void _setVolume(float volume) {
        settings.put("volume", volume);
        player.setVolume(volume, volume);
    }

    public void _setPlaySpeed(float playSpeed) {
        stopClock();
        speed = playSpeed;
        if (state == STATUS_PLAYING) {
            playingSince = SystemClock.uptimeMillis();
            applySpeed();
        }
    }

    /** MediaPlayer starts playing when a speed is set, so the speed is applied only while playing. */
    private void applySpeed() {
        player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    public void _setAudioStreamType(int type) {
        streamType = type;
        player.setAudioStreamType(type);
    }

    public boolean _isPlaying() {
        return player.isPlaying();
    }

    public int _getPlayState() {
        return state;
    }

    public int _getAudioSessionId() {
        return player.getAudioSessionId();
    }

    public boolean _isBuffering() {
        return buffering;
    }

    private boolean hasMedia() {
        return state >= STATUS_PREPARED && state <= STATUS_STOPPED;
    }

    public int _getDuration() {
        return hasMedia() ? player.getDuration() : 0;
    }

    public int _getCurrentPosition() {
        return hasMedia() ? player.getCurrentPosition() : 0;
    }

    private void stopClock() {
        if (playingSince >= 0) {
            long elapsed = SystemClock.uptimeMillis() - playingSince;
            playedMs += elapsed;
            playedWithSpeedMs += elapsed * speed;
            playingSince = -1;
        }
    }

    /**
     * Playing time, plain (index 0) or scaled by the speed (index 1), since the last read under the
     * same count name.
     */
    private int playedSince(String countName, int index) {
        long elapsed = playingSince < 0 ? 0 : SystemClock.uptimeMillis() - playingSince;
        long total = index == 0 ? playedMs + elapsed : (long) (playedWithSpeedMs + elapsed * speed);
        long[] last = playedCounters.get(countName);
        if (last == null) {
            last = new long[2];
            playedCounters.put(countName, last);
        }
        int played = (int) (total - last[index]);
        last[index] = total;
        return played;
    }

    public int _getPlayedTime(String countName) {
        return playedSince(countName, 0);
    }

    public int _getPlayedTimeWithSpeed(String countName) {
        return playedSince(countName, 1);
    }

    public void _setPositionNotification(int sec) {
        positionSeconds = sec;
        handler.removeCallbacks(positionTick);
        if (state == STATUS_PLAYING && sec > 0) {
            handler.postDelayed(positionTick, sec * 1000L);
        }
    }

    public void _setAudioBufferLength(long length) {
        settings.put("audioBufferLength", length);
    }

    public void _setAudioFadeTime(long length) {
        settings.put("audioFadeTime", length);
    }

    public void _setAudioPauseFadeTime(long length) {
        settings.put("audioPauseFadeTime", length);
    }

    public void _enableFloatPCM(boolean enable) {
        settings.put("floatPCM", enable);
    }

    public void _setAudioEffect(long effect) {
        settings.put("audioEffect", effect);
    }

    public void _setAudioListener(long param) {
        settings.put("audioListener", param);
    }

    public void _setGetPlayedTimeType(int type) {
        settings.put("playedTimeType", type);
    }

    public void _setBlackCodecIds(int[] codecIds) {
        settings.put("blackCodecIds", codecIds);
    }

    public void _setPlaybackCacheParams(double preSpreadScale, double readySpreadScale, double param1, double param2) {
        settings.put("playbackCacheParams", new double[]{preSpreadScale, readySpreadScale, param1, param2});
    }

    public void _addCodecParams(int codecId, String key, long value) {
        settings.put("codec." + codecId + "." + key, value);
    }

    public void _delCodecParams(int codecId, String key) {
        settings.remove("codec." + codecId + "." + key);
    }
}
