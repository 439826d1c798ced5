package com.netease.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Start example for the game, doing the host's part under Robolectric: it launches
 * MessiahNativeActivity (create, start, resume) over the engine stand-in libGame.so and prints each
 * call the engine was told, from the stand-in's log (GAME_STUB_LOG).
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void run() throws Exception {
        File log = new File(System.getenv("GAME_STUB_LOG"));
        log.delete();
        MessiahNativeActivity activity = Robolectric.buildActivity(MessiahNativeActivity.class)
                .create().start().resume().get();
        System.out.println("started " + activity.getComponentName().flattenToShortString()
                + ", app files in " + MessiahNativeActivity.getAppFileDirectory());
        for (String call : Files.readAllLines(log.toPath())) {
            System.out.println("engine <- " + call);
        }
    }
}
