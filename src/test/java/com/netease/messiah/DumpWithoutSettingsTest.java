/*
 * Checks Dump when the engine supplies no project, app key or engine version: initialization
 * stops, every later call does nothing, and each returns a fixed fallback. The test runs in its
 * own process, with Dump.isInitialized checked right after launch.
 */
package com.netease.messiah;

import static com.netease.game.GameTestSupport.engineCalls;
import static com.netease.game.GameTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Crash reports when the engine gives no project, app key or engine version (own process, see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class DumpWithoutSettingsTest {
    @Test
    public void theKitStaysOffAndEveryCallDoesNothing() throws Exception {
        Activity activity = launch().get();
        Dump dump = Dump.getInstance();
        assertFalse(Dump.isInitialized);
        // The class is still registered with the engine, but the upload URL is never asked for, so
        // setup ends before the kit is configured.
        assertTrue(engineCalls().contains("Dump.NativeRegisterClass()"));
        assertFalse(engineCalls().contains("Dump.NativeGetUploadUrl()"));

        dump.setEntityParam("uid", "42");
        dump.postScriptError("main.py", "Traceback");
        dump.postOther("lag", "slow");
        dump.setResVersion("8");
        dump.setBranch("release");
        // The fallbacks are false for bind, unbind and isLastTimeCrash, an empty string for device
        // info and null for the dictionary.
        assertFalse(dump.safelyBindCondition("ui", "shop"));
        assertFalse(dump.safelyUnbindCondition("ui", "shop"));
        assertFalse(dump.isLastTimeCrash());
        assertEquals("", dump.getDeviceInfo());
        assertNull(dump.getDeviceInfoDict());
        // No crashhunter directory shows that nothing was queued or written.
        assertFalse(new File(activity.getFilesDir(), "crashhunter").exists());
    }
}
