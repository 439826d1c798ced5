package com.netease.ntunisdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * Start example for the audio player plugin, doing UniSDK's part under Robolectric: it creates the
 * host and SdkNCMAudioPlayer, runs init, sends the JSON commands it is given (a JSON array in
 * -Dcommands, or in the file -Dcommands.file) and prints every reply and status event. An entry
 * {"wait": ms} lets that much time pass. MediaPlayer plays only media the host knows, so each URL
 * in the commands is registered with the duration -Dduration (milliseconds, 30000 by default).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerExample {
    @Test
    public void run() throws Exception {
        String file = System.getProperty("commands.file");
        JSONArray commands = new JSONArray(file != null
                ? new String(Files.readAllBytes(Paths.get(file)), "UTF-8")
                : System.getProperty("commands", "[]"));
        int duration = Integer.getInteger("duration", 30000);

        SdkMgr mgr = SdkMgr.init();
        mgr.addPlugin(new SdkNCMAudioPlayer(RuntimeEnvironment.getApplication()));
        mgr.setExtendFuncListener(json -> System.out.println("<- " + json));
        mgr.initPlugins(code -> System.out.println("init: " + code));

        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            if (command.has("wait")) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(command.getLong("wait")));
                continue;
            }
            if (command.has("url")) {
                DataSource source = DataSource.toDataSource(command.getString("url"));
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 100));
            }
            System.out.println("-> " + command);
            mgr.ntExtendFunc(command.toString());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
