/*
 * Sends JSON commands through SdkMgr.ntExtendFunc to SdkNCMAudioPlayer, with Robolectric's
 * ShadowMediaPlayer as the player underneath. Every reply and status event comes back through the
 * extend-func listener into one ordered list. Each send idles the main looper so that replies land
 * before the assertions. advance moves the clock so preparation delays, seeks and playback can
 * elapse. In these tests, reply code 0 means success, 1 a missing argument or a released player, 2
 * an unknown method, and 3 a failed command.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.netease.cloudmusic.media.audioplayer.NCMAudioPlayer;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.unisdk.LocalMediaDataSource;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The audio player plugin in the UniSDK host: the game's JSON commands in, replies and events out. */
@RunWith(RobolectricTestRunner.class)
public class SdkNCMAudioPlayerTest {
    /**
     * SONG is registered below as 30000 ms long and NEXT as 20000 ms, each with a 100 ms
     * preparation delay.
     */
    private static final String SONG = "http://media.test/song.mp3";
    private static final String NEXT = "http://media.test/next.mp3";
    /**
     * Replies and status events in arrival order; tests clear it when only what follows matters.
     */
    private final List<JSONObject> replies = new ArrayList<>();
    /**
     * The last MediaPlayer the shadow created, used to read its volume and session id and to fire
     * player errors.
     */
    private MediaPlayer mediaPlayer;

    @Before
    public void setUp() {
        // MediaInfo takes the duration and then the preparation delay, both in milliseconds, so
        // SONG needs 100 ms of clock before onPrepared.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(30000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NEXT), new ShadowMediaPlayer.MediaInfo(20000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
        SdkMgr mgr = SdkMgr.init();
        mgr.addPlugin(new SdkNCMAudioPlayer(RuntimeEnvironment.getApplication()));
        mgr.setExtendFuncListener(json -> {
            try {
                replies.add(new JSONObject(json));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        mgr.initPlugins(code -> assertEquals(0, code));
    }

    private void send(String json) {
        // Every single quote becomes a double quote, including any inside a value, so test JSON
        // needs no escapes.
        SdkMgr.getInst().ntExtendFunc(json.replace('\'', '"'));
        // Work the plugin posts to the main thread runs here, so its reply is in the list when
        // send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void command(String methodId, String fields) {
        // fields is spliced in after the channel, so it must be empty or start with a comma.
        send("{'methodId':'" + methodId + "','channel':'cloudmusic_audioplayer'" + fields + "}");
    }

    private static void advance(long millis) {
        // idleFor moves the looper clock and runs everything that falls due; advance(100), for
        // example, completes SONG's preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private JSONObject last() {
        return replies.get(replies.size() - 1);
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (JSONObject reply : replies) {
            if (reply.has("status")) {
                statuses.add(reply.optString("status"));
            }
        }
        return statuses;
    }

    private JSONObject status(String status) {
        // Returns the first match, so a test that reads a repeated status must clear the list
        // between rounds.
        for (JSONObject reply : replies) {
            if (status.equals(reply.optString("status"))) {
                return reply;
            }
        }
        throw new AssertionError("no " + status + " in " + replies);
    }

    private JSONObject query(String subMethodId) {
        command("getStatus", ",'subMethodId':'" + subMethodId + "'");
        return last();
    }

    private void playSong() {
        command("prepare", ",'url':'" + SONG + "','autoPlay':true");
        // 100 ms is SONG's preparation delay, after which autoPlay has started it.
        advance(100);
    }

    @Test
    public void prepareRepliesSuccessThenReportsPrepared() {
        command("prepare", ",'url':'" + SONG + "'");
        // The prepare reply comes at once, while onPrepared waits for the delay.
        JSONObject reply = replies.get(0);
        assertEquals("prepare", reply.optString("methodId"));
        assertEquals(0, reply.optInt("code"));
        assertFalse(statuses().contains("onPrepared"));

        advance(200);
        assertEquals(List.of("onPrepared", "onFirstFrame", "onDurationUpdate"), statuses());
        assertEquals(30000, status("onDurationUpdate").optInt("duration"));
        assertEquals(SONG, status("onPrepared").optString("songUrl"));

        // An empty url is refused with code 1 and this message.
        command("prepare", ",'url':''");
        assertEquals(1, last().optInt("code"));
        assertEquals("play url is null", last().optString("errorMsg"));
    }

    @Test
    public void playReportsStart() {
        command("prepare", ",'url':'" + SONG + "'");
        advance(200);
        command("play", "");
        assertEquals("onStart", statuses().get(statuses().size() - 1));
        assertTrue(query("isPlaying").optBoolean("result"));
    }

    @Test
    public void autoPlayStartsAfterPrepared() {
        playSong();
        assertTrue(statuses().indexOf("onPrepared") < statuses().indexOf("onStart"));
        assertTrue(query("isPlaying").optBoolean("result"));
    }

    @Test
    public void skipPlaysTheTrackByItsType() {
        command("skip", ",'type':0,'url':'" + SONG + "'");
        assertEquals(0, replies.get(0).optInt("code"));
        advance(200);
        assertTrue(statuses().contains("onStart"));

        // With type 1, NEXT takes over when SONG's 30000 ms run out: the track changes and no
        // onCompletion is sent.
        command("skip", ",'type':1,'url':'" + NEXT + "'");
        advance(30000);
        assertEquals(NEXT, status("onTrackChanged").optString("nativeSongId"));
        assertFalse(statuses().contains("onCompletion"));
        assertTrue(query("isPlaying").optBoolean("result"));

        command("release", "");
        replies.clear();
        // After release, play does nothing (see releaseMakesLaterCommandsDoNothing), yet skip with
        // type 2 prepares and starts SONG again.
        command("skip", ",'type':2,'url':'" + SONG + "'");
        advance(200);
        assertTrue(statuses().containsAll(List.of("onPrepared", "onStart")));
    }

    @Test
    public void seekReportsPositionAndDuration() {
        playSong();
        command("seekTo", ",'moment':5000");
        // The seek completes within 10 ms of clock, and its event carries both the position and
        // the duration.
        advance(10);
        JSONObject seek = status("onSeekComplete");
        assertEquals(5000, seek.optInt("currentPosition"));
        assertEquals(30000, seek.optInt("duration"));
    }

    @Test
    public void pauseWithAndWithoutFadeoutReportsPause() {
        playSong();
        // A faded pause is reported and stops playback with no clock advance.
        command("pause", ",'fadeout':true");
        assertEquals("onPause", status("onPause").optString("status"));
        assertFalse(query("isPlaying").optBoolean("result"));
        command("play", "");
        replies.clear();
        // Without fadeout, exactly one onPause follows.
        command("pause", "");
        assertEquals(List.of("onPause"), statuses());
    }

    @Test
    public void stopReportsStop() {
        playSong();
        command("stop", "");
        assertTrue(statuses().contains("onStop"));
        assertFalse(query("isPlaying").optBoolean("result"));
    }

    @Test
    public void resetLeavesNoMedia() {
        playSong();
        command("reset", "");
        assertEquals(0, last().optInt("code"));
        // After reset there is no media, so the duration reads 0.
        assertEquals(0, query("getDuration").optInt("result"));
        assertFalse(query("isPlaying").optBoolean("result"));
    }

    @Test
    public void releaseMakesLaterCommandsDoNothing() {
        playSong();
        command("release", "");
        replies.clear();
        command("play", "");
        assertEquals(List.of(), statuses());
        // A released player answers getStatus with code 1 and this message.
        assertEquals(1, query("isPlaying").optInt("code"));
        assertEquals("subMethodId/audioPlayer is null", last().optString("errorMsg"));
    }

    @Test
    public void getStatusAnswersEachQuery() {
        command("prepare", ",'url':'" + SONG + "'");
        // The default of -1 tells a missing result from a real 0; before preparation the progress
        // is 0.
        assertEquals(0, query("getProgress").optInt("result", -1));
        playSong();
        advance(2000);
        assertEquals(30000, query("getDuration").optInt("result"));
        assertEquals(2000, query("getCurrentPosition").optInt("result"));
        // Progress is a whole percentage rounded down: 2000 of 30000 ms is 6.67, reported as 6.
        assertEquals(6, query("getProgress").optInt("result"));
        assertTrue(query("isPlaying").optBoolean("result"));
        assertFalse(query("isPreparing").optBoolean("result"));
        assertEquals(mediaPlayer.getAudioSessionId(), query("getAudioSessionId").optInt("result"));
        assertFalse(query("isMute").optBoolean("result"));
        // getPlayingTime needs an args entry; without one the reply has code 1.
        command("getStatus", ",'subMethodId':'getPlayingTime','args':['game']");
        assertEquals(2000, last().optInt("result"));

        command("getStatus", ",'subMethodId':'getPlayingTime'");
        assertEquals(1, last().optInt("code"));
        // Without a subMethodId the reply is a plain success with no result.
        command("getStatus", "");
        assertEquals(0, last().optInt("code"));
        assertFalse(last().has("result"));
    }

    @Test
    public void playSettingsApplyEachKey() {
        // prepare carries the settings keys next to url, and songId comes back in onStart.
        command("prepare", ",'url':'" + SONG + "','songId':42,'setVolume':0.3,'setPlaySpeed':1.5,"
                + "'setAudioFadeTime':200,'enableFloatPCM':false");
        command("playSettings", ",'autoPlay':true,'mute':true");
        assertEquals(0, last().optInt("code"));
        advance(200);
        assertEquals(42, status("onStart").optLong("songId"));
        // Mute leaves the stored volume at 0.3 while setting the player's own volume to 0.
        assertEquals(0.3, query("getVolume").optDouble("result"), 0.001);
        assertTrue(query("isMute").optBoolean("result"));
        assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0.001);
    }

    @Test
    public void unknownMethodsAndOtherChannels() {
        command("shuffle", "");
        // An unknown method on this channel gets code 2; with no channel or another channel, the
        // plugin sends nothing at all.
        assertEquals(2, last().optInt("code"));
        replies.clear();
        send("{'methodId':'shuffle'}");
        send("{'methodId':'play','channel':'other_channel'}");
        assertEquals(List.of(), replies);
    }

    @Test
    public void failingCommandRepliesUnknownError() {
        // A plugin that the host has not initialised yet fails every command.
        SdkMgr.getInst().addPlugin(new SdkNCMAudioPlayer(RuntimeEnvironment.getApplication()));
        // stop on the plugin the host has not initialised gives code 3 with errorCode 1.
        command("stop", "");
        JSONObject reply = last();
        assertEquals(3, reply.optInt("code"));
        assertEquals(1, reply.optInt("errorCode"));
    }

    @Test
    public void endOfTrackReportsCompletion() {
        playSong();
        // 30000 ms is SONG's whole length, so the track ends and playback stops.
        advance(30000);
        assertTrue(statuses().contains("onCompletion"));
        assertFalse(query("isPlaying").optBoolean("result"));
    }

    @Test
    public void localFileServedToThePlayer() throws Exception {
        File file = File.createTempFile("song", ".mp3");
        byte[] bytes = new byte[100];
        // Byte i holds the value i, so each byte read shows its own offset.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        LocalMediaDataSource source = new LocalMediaDataSource(file.getPath());
        byte[] buffer = new byte[5];
        // readAt(10, buffer, 5) fills the buffer with bytes 10 to 14, so buffer[4] is 14.
        assertEquals(5, source.readAt(10, buffer, 5));
        assertEquals(14, buffer[4]);
        // After seeking to 50, reading 3 bytes gives 50, 51 and 52.
        source.seek(50, 0);
        assertEquals(3, source.read(buffer, 3));
        assertEquals(52, buffer[2]);
        LocalMediaDataSource copy = (LocalMediaDataSource) source.clone();
        // Only one of the 100 bytes lies at offset 99 or beyond, so 1 is returned; the player
        // below reads this copy after the source is closed.
        assertEquals(1, copy.readAt(99, buffer, 5));
        source.close();
        assertEquals(-1, source.readAt(0, buffer, 5));

        // Every data source now gets a 1000 ms duration and a 10 ms delay, so 20 ms of clock is
        // enough to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 10));
        NCMAudioPlayer player = new NCMAudioPlayer(RuntimeEnvironment.getApplication());
        List<String> events = new ArrayList<>();
        player.setOnPreparedListener(mp -> events.add("prepared"));
        player.setDataSource(copy);
        player.prepareAsync();
        advance(20);
        assertEquals(List.of("prepared"), events);
        assertEquals(1000, player.getDuration());
    }

    @Test
    public void volumeAndSpeedAreClamped() throws Exception {
        command("prepare", ",'url':'" + SONG + "','setVolume':1.5");
        // Volume is clamped to the range 0 to 1: 1.5 reads back as 1.0, and -0.2 below as 0.0.
        assertEquals(1.0, query("getVolume").optDouble("result"), 0.001);
        command("playSettings", ",'setVolume':-0.2");
        assertEquals(0.0, query("getVolume").optDouble("result"), 0.001);

        NCMAudioPlayer player = new NCMAudioPlayer(RuntimeEnvironment.getApplication());
        player.setContentWithUrl(SONG, 0);
        player.prepareAsync();
        advance(100);
        player.setPlaySpeed(3.0f);
        player.start();
        advance(1000);
        // A speed of 3.0 counts as 2.0: 1000 ms played gives 2000.
        assertEquals(2000, player.getPlayedTimeWithSpeed("fast"));
        player.setPlaySpeed(0.1f);
        advance(1000);
        // 1000 ms at 0.1 gives 500, a factor of 0.5, and the reading does not add the earlier
        // 2000.
        assertEquals(500, player.getPlayedTimeWithSpeed("fast"));
    }

    @Test
    public void muteKeepsTheVolume() {
        command("prepare", ",'url':'" + SONG + "','setVolume':0.5,'mute':true");
        command("playSettings", ",'setVolume':0.8");
        // setVolume while muted leaves the volume at 0.5 and the player silent.
        assertEquals(0.5, query("getVolume").optDouble("result"), 0.001);
        assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0.001);
        command("playSettings", ",'mute':false");
        // Unmuting restores the kept 0.5.
        assertEquals(0.5f, shadowOf(mediaPlayer).getLeftVolume(), 0.001);

        command("prepare", ",'url':'" + SONG + "','mute':true");
        command("playSettings", ",'mute':false");
        // A new prepare without setVolume unmutes to 1.0, not the earlier 0.5.
        assertEquals(1.0f, shadowOf(mediaPlayer).getLeftVolume(), 0.001);
    }

    @Test
    public void playerErrorsAreMappedToPublicCodes() {
        playSong();
        // Each row holds the player's what and extra, then the what the plugin reports; extra
        // passes through unchanged.
        int[][] cases = {
                {MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO, NCMAudioPlayer.MEDIA_ERROR_IO},
                {MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0, NCMAudioPlayer.MEDIA_HARDWARE_ERROR},
                {MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED, NCMAudioPlayer.MEDIA_FORMAT_NOTSUPPORT},
                {MediaPlayer.MEDIA_ERROR_UNKNOWN, -5, NCMAudioPlayer.MEDIA_ERROR_UNKNOWN},
        };
        for (int[] c : cases) {
            // status() returns the first match, so each case starts from an empty list.
            replies.clear();
            shadowOf(mediaPlayer).invokeErrorListener(c[0], c[1]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[2], status("onError").optInt("what"));
            assertEquals(c[1], status("onError").optInt("extra"));
        }
    }
}
