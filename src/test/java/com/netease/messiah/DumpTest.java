/*
 * Checks Dump's crash reporting under Robolectric by reading back what the kit queues as JSON
 * files under the activity's files directory in crashhunter/queue. Each test posts through Dump,
 * then posted finds the queued file by the end of its name and returns its JSON, so assertions
 * cover params, category, content, branch and conditions. Engine traffic is checked through
 * engineCalls, the recorded native calls. setUp must run first: it launches the activity whose
 * files directory holds the queue and takes Dump.getInstance.
 */
package com.netease.messiah;

import static com.netease.game.GameTestSupport.engineCalls;
import static com.netease.game.GameTestSupport.launch;
import static com.netease.game.GameTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Crash reports, with the engine's crash-report settings given (see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class DumpTest {
    private Activity activity;
    private Dump dump;

    @Before
    public void setUp() throws Exception {
        // The launched activity is kept because its files directory is where posted looks for the
        // queue.
        activity = launch().get();
        dump = Dump.getInstance();
    }

    /** The report in the kit's upload queue whose file name ends with the given text. */
    private JSONObject posted(String ending) throws Exception {
        // Returns the first queued file whose name ends with the text, parsed as JSON; if no file
        // matches, the test fails with an AssertionError naming the ending.
        for (File file : new File(activity.getFilesDir(), "crashhunter/queue").listFiles()) {
            if (file.getName().endsWith(ending)) {
                return new JSONObject(read(file));
            }
        }
        throw new AssertionError("nothing posted as " + ending);
    }

    @Test
    public void initializeSetsUpTheKitWithTheEnginesSettings() throws Exception {
        // Both checks show that initialization ran past asking the engine for the upload URL,
        // which then appears as the report's url.
        assertTrue(Dump.isInitialized);
        assertTrue(engineCalls().contains("Dump.NativeGetUploadUrl()"));
        // A report's file name ends with its category, the identifier and an extension, so
        // postOther("startup", ...) is found as "-OTHER-startup.other".
        dump.postOther("startup", "slow");
        JSONObject report = posted("-OTHER-startup.other");
        JSONObject params = report.getJSONObject("params");
        assertEquals("xy3d", params.getString("project"));
        assertEquals("xy3d-app-key", params.getString("appkey"));
        // With no resource version set yet, res_version is reported as "N/A".
        assertEquals("N/A", params.getString("res_version"));
        assertEquals("1.0.0", params.getString("engine_version"));
        assertEquals("http://crash.test/upload", report.getString("url"));
    }

    @Test
    public void entityParamsMapToTheKitsKeys() throws Exception {
        // The names are renamed to the kit's keys: userName becomes username, serverName becomes
        // server_name and resVersion becomes res_version; "level" has no mapping and is dropped.
        dump.setEntityParam("info", "guild war");
        dump.setEntityParam("uid", "42");
        dump.setEntityParam("userName", "hero");
        dump.setEntityParam("serverName", "east-1");
        dump.setEntityParam("resVersion", "7");
        dump.setEntityParam("level", "99");
        dump.postOther("params", "");
        JSONObject params = posted("-params.other").getJSONObject("params");
        assertEquals("guild war", params.getString("info"));
        assertEquals("42", params.getString("uid"));
        assertEquals("hero", params.getString("username"));
        assertEquals("east-1", params.getString("server_name"));
        assertEquals("7", params.getString("res_version"));
        assertFalse(params.has("level"));
    }

    @Test
    public void scriptErrorsAndOtherReportsArePosted() throws Exception {
        // The file name turns the path's slashes into underscores (script_client_battle.py), while
        // the report's name keeps them and gains ".script".
        dump.postScriptError("script/client/battle.py", "Traceback: a");
        // The WithIdentifier variants put the identifier itself into the file name.
        dump.postScriptErrorWithIdentifier("err-1", "Traceback: b");
        dump.postOther("lag", "c");
        dump.postOtherWithIdentifier("other-1", "d");
        JSONObject script = posted("-SCRIPT_ERROR-script_client_battle.py.script");
        assertEquals("script/client/battle.py.script", script.getString("name"));
        assertEquals("Traceback: a", script.getString("content"));
        assertEquals("SCRIPT_ERROR", script.getString("category"));
        assertEquals("xy3d", script.getJSONObject("params").getString("project"));
        assertEquals("Traceback: b", posted("-SCRIPT_ERROR-err-1.script").getString("content"));
        assertEquals("c", posted("-OTHER-lag.other").getString("content"));
        assertEquals("OTHER", posted("-OTHER-other-1.other").getString("category"));
    }

    @Test
    public void resVersionBranchAndConditionsGoWithReports() throws Exception {
        dump.setResVersion("8.1");
        dump.setBranch("release");
        assertTrue(dump.safelyBindCondition("ui", "shop open"));
        assertTrue(dump.safelyBindCondition("net", "reconnecting"));
        // Unbinding "ui" leaves only "net", so the conditions object has one key and its text can
        // be compared directly.
        assertTrue(dump.safelyUnbindCondition("ui", "shop open"));
        dump.postOther("state", "");
        JSONObject report = posted("-state.other");
        assertEquals("8.1", report.getJSONObject("params").getString("res_version"));
        assertEquals("release", report.getString("branch"));
        assertEquals("{\"net\":\"reconnecting\"}", report.getJSONObject("conditions").toString());
    }

    @Test
    public void lastTimeCrashAfterACrashedAndAfterACleanRun() throws Exception {
        assertFalse(dump.isLastTimeCrash());
        // Calling the default uncaught-exception handler directly makes the kit record a crash
        // without ending the test thread; the CRASH report's content carries the exception text.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(posted("-CRASH-crash").getString("content").contains("IllegalStateException: boom"));

        // A new initialize reports whether the run before it crashed: the first sees the crash
        // above, and the second, after a run without one, reports false.
        new Dump(activity).initialize();
        assertTrue(Dump.getInstance().isLastTimeCrash());
        new Dump(activity).initialize();
        assertFalse(Dump.getInstance().isLastTimeCrash());
    }

    @Test
    public void deviceInfoForReports() throws Exception {
        assertEquals(Build.MODEL, new JSONObject(dump.getDeviceInfo()).getString("model"));
        assertEquals(Build.MODEL, dump.getDeviceInfoDict().get("model"));
        // Setting this system feature makes getDeviceInfo append "@chromebook" after the JSON.
        shadowOf(activity.getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);
        assertTrue(dump.getDeviceInfo().endsWith("}@chromebook"));
    }
}
