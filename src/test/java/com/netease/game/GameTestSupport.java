package com.netease.game;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** Launches the game as a new process would, and reads what the engine stand-in was told. */
public final class GameTestSupport {
    private static final File ENGINE_LOG = new File(System.getenv("GAME_STUB_LOG"));

    private GameTestSupport() {
    }

    /**
     * Resets the activity's per-process state, clears the engine's log and launches the game
     * (create, start, resume). The assets are marked as unzipped already, so no unzip pass waits
     * for the engine.
     */
    public static ActivityController<MessiahNativeActivity> launch() throws Exception {
        setStatic("appFileDirectoryGuard", false);
        setStatic("deviceInfoGuard", false);
        setStatic("unzipAssetOnce", true);
        setStatic("obbInit", false);
        setStatic("obbMpkInit", false);
        setStatic("mOrientation", 3);
        write(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "messiah_unzip_tag"), "3.4.2");
        ENGINE_LOG.delete();
        return Robolectric.buildActivity(MessiahNativeActivity.class).create().start().resume();
    }

    public static String appFileDirectory() {
        return MessiahNativeActivity.getAppFileDirectory();
    }

    public static List<String> engineCalls() throws IOException {
        return ENGINE_LOG.exists() ? Files.readAllLines(ENGINE_LOG.toPath()) : List.of();
    }

    static void setStatic(String name, Object value) throws Exception {
        Field field = MessiahNativeActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    public static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
    }
}
