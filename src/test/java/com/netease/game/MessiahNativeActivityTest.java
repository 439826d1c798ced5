package com.netease.game;

import static com.netease.game.GameTestSupport.engineCalls;
import static com.netease.game.GameTestSupport.launch;
import static com.netease.game.GameTestSupport.read;
import static com.netease.game.GameTestSupport.setStatic;
import static com.netease.game.GameTestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.netease.ntunisdk.SdkNCMAudioPlayer;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.xy3d.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The game's start and what the engine asks of the activity. */
@RunWith(RobolectricTestRunner.class)
public class MessiahNativeActivityTest {
    /**
     * Shadow sensors are kept as fields so setUp can add them to the SensorManager and the
     * orientation test can send events from the same objects.
     */
    private final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private ActivityController<MessiahNativeActivity> controller;
    private MessiahNativeActivity activity;

    @Before
    public void setUp() throws Exception {
        // Sensors are added before launch, because the activity is created inside launch.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(light);
        shadowOf(sensors).addSensor(accelerometer);
        controller = launch();
        activity = controller.get();
    }

    /**
     * Reads the directory the activity settled on during launch. In these tests that is the
     * external files dir unless a stamp file points elsewhere.
     */
    private static String dir() {
        return MessiahNativeActivity.getAppFileDirectory();
    }

    private static void idle() {
        // Runs work posted to the main looper. The dialog tests call this after a button click, so
        // anything the click posted runs before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the argument part of each logged call that starts with prefix, in log order, with
     * the closing parenthesis kept. For example, prefix "Platform.OnFileUnzipped(" turns
     * "Platform.OnFileUnzipped(a.bin, true)" into "a.bin, true)". An empty prefix returns every
     * line unchanged.
     */
    private static List<String> calls(String prefix) throws Exception {
        List<String> found = new ArrayList<>();
        for (String call : engineCalls()) {
            if (call.startsWith(prefix)) {
                found.add(call.substring(prefix.length()));
            }
        }
        return found;
    }

    /** Writes an obb archive of the given kind ("main" or "patch") with stored entries. */
    private static File obb(String kind, Map<String, String> entries) throws Exception {
        // The path follows the Android obb layout
        // Android/obb/<package>/<kind>.<version>.<package>.obb, with version 1 here.
        File file = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.netease.xy3d/" + kind + ".1.com.netease.xy3d.obb");
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                byte[] data = entry.getValue().getBytes("UTF-8");
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                CRC32 crc = new CRC32();
                crc.update(data);
                // STORED entries need their size and CRC set before putNextEntry, or
                // ZipOutputStream throws. Stored bytes sit uncompressed in the file, which the mpk
                // offset test relies on when it reads an entry straight from the raw archive.
                zipEntry.setMethod(ZipEntry.STORED);
                zipEntry.setSize(data.length);
                zipEntry.setCrc(crc.getValue());
                zip.putNextEntry(zipEntry);
                zip.write(data);
            }
        }
        return file;
    }

    @Test
    public void launchRegistersEveryModuleThenTheActivity() throws Exception {
        List<String> calls = engineCalls();
        // indexOf gives the first occurrence. Each module's registration must come before this
        // index.
        int activityAt = calls.indexOf("MessiahNativeActivity.NativeRegisterActivity()");
        for (String module : List.of("Channel", "Dump", "Platform", "SystemInterface", "MessiahWebView", "CCChat",
                "MessiahSpeechRecognizer", "CCLive", "Photo", "Photographer", "Sound", "Font", "Social", "Push", "Record")) {
            int at = calls.indexOf(module + ".NativeRegisterClass()");
            // A module absent from the log gives -1 and fails the at >= 0 check.
            assertTrue(module, at >= 0 && at < activityAt);
        }
        assertTrue(calls.contains("Channel.NativeOnFinishInit(0)"));
        // NativeOnResume is only searched for from the activity's registration onward, so it must
        // come after it.
        assertTrue(calls.subList(activityAt, calls.size()).contains("MessiahNativeActivity.NativeOnResume()"));
    }

    @Test
    public void appFileDirectoryIsLocatedStampedAndReused() throws Exception {
        // The first launch is expected to pick the external files dir and record that path in a
        // stamp file under the internal files dir.
        String external = activity.getExternalFilesDir(null).getPath();
        assertEquals(external, dir());
        File stamp = new File(activity.getFilesDir(), "messiah_app_file_directory");
        assertEquals(external, read(stamp));

        File chosen = new File(activity.getFilesDir(), "game");
        write(new File(chosen, "messiah_unzip_tag"), "3.4.2");
        write(stamp, chosen.getPath());
        // launch resets appFileDirectoryGuard, so the directory is located again and now taken
        // from the rewritten stamp.
        launch();
        assertEquals(chosen.getPath(), dir());
    }

    @Test
    public void assetsUnzipOnlyWhenTheStampDiffersFromPkgversion() throws Exception {
        File stamp = new File(dir(), "messiah_unzip_tag");
        // With the stamp gone, unzipAssets sees a mismatch with pkgversion (3.4.2 here) and copies
        // the assets.
        stamp.delete();
        // A file whose name is 32 hex characters under LocalData/Patch is expected to be removed
        // by the pass, while the file with another name is left alone.
        File script = new File(dir(), "LocalData/Patch/ab/0123456789abcdef0123456789abcdef");
        File notScript = new File(dir(), "LocalData/Patch/ab/readme.txt");
        write(script, "old");
        write(notScript, "kept");
        MessiahNativeActivity.unzipAssets();
        assertEquals("first\n", read(new File(dir(), "Resources/a.txt")));
        assertEquals("second\n", read(new File(dir(), "Resources/sub/b.txt")));
        assertFalse(script.exists());
        assertTrue(notScript.exists());
        assertEquals("3.4.2", read(stamp));

        write(new File(dir(), "Resources/a.txt"), "changed");
        // Resetting unzipAssetOnce lets the call run its check again. The stamp now matches, so
        // nothing is copied and the edited file survives.
        setStatic("unzipAssetOnce", true);
        MessiahNativeActivity.unzipAssets();
        assertEquals("changed", read(new File(dir(), "Resources/a.txt")));

        // A copy that fails partway leaves no stamp, so the next pass copies again.
        stamp.delete();
        File blocked = new File(dir(), "Resources/a.txt");
        blocked.delete();
        // A directory in place of a.txt makes copying that file fail partway through the pass.
        blocked.mkdirs();
        setStatic("unzipAssetOnce", true);
        MessiahNativeActivity.unzipAssets();
        assertFalse(stamp.exists());
        blocked.delete();
        setStatic("unzipAssetOnce", true);
        // With the blocker removed, the next pass copies a.txt again and only then writes the
        // stamp.
        MessiahNativeActivity.unzipAssets();
        assertEquals("first\n", read(blocked));
        assertEquals("3.4.2", read(stamp));
    }

    @Test
    public void singleAssetsUnzipAndReportToTheEngine() throws Exception {
        // unzipItem copies a whole asset folder, unzipFile copies one asset to the top of the
        // directory, and unzipPackageFile copies into LocalData/Patch. Only unzipPackageFile
        // reports the name and outcome to the engine.
        MessiahNativeActivity.unzipItem("Resources");
        assertEquals("second\n", read(new File(dir(), "Resources/sub/b.txt")));
        MessiahNativeActivity.unzipFile("pkgversion");
        assertEquals("3.4.2\n", read(new File(dir(), "pkgversion")));
        MessiahNativeActivity.unzipPackageFile("patch.txt");
        MessiahNativeActivity.unzipPackageFile("missing.txt");
        assertEquals("patched\n", read(new File(dir(), "LocalData/Patch/patch.txt")));
        // The asset missing.txt does not exist, so its report carries false.
        assertEquals(List.of("patch.txt, true)", "missing.txt, false)"), calls("Platform.OnFileUnzipped("));
    }

    @Test
    public void obbFilesUnzipIntoThePatchFolder() throws Exception {
        // The shadow external storage is marked as mounted before any obb is read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        obb("main", Map.of("TotalPackage/a.bin", "main data"));
        // unzipObbFile extracts TotalPackage/<name> from the obb into LocalData/Patch. Here b.bin
        // is absent, and the call with true looks at the patch obb, which does not exist yet, so
        // both report false.
        MessiahNativeActivity.unzipObbFile("a.bin", false);
        MessiahNativeActivity.unzipObbFile("b.bin", false);
        MessiahNativeActivity.unzipObbFile("a.bin", true);
        assertEquals("main data", read(new File(dir(), "LocalData/Patch/a.bin")));

        // finishUnzip runs before the patch archive is written, and the next call is expected to
        // find that archive and overwrite a.bin with its data.
        MessiahNativeActivity.finishUnzip();
        obb("patch", Map.of("TotalPackage/a.bin", "patch data"));
        MessiahNativeActivity.unzipObbFile("a.bin", true);
        assertEquals("patch data", read(new File(dir(), "LocalData/Patch/a.bin")));
        assertEquals(List.of("a.bin, true)", "b.bin, false)", "a.bin, false)", "a.bin, true)"),
                calls("Platform.OnFileUnzipped("));
    }

    @Test
    public void obbMpkIndexGivesEachEntrysOffsetAndSize() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("Resources.mpkinfo", "index");
        entries.put("res/a.mpk", "0123456789");
        File main = obb("main", entries);
        obb("patch", Map.of("res/b.mpk", "no index"));

        // The main obb holds a Resources.mpkinfo index and the patch obb has none, so only the
        // main archive counts as an mpk source. The missing one's path is the empty string.
        assertTrue(MessiahNativeActivity.obbMpkExists(false));
        assertFalse(MessiahNativeActivity.obbMpkExists(true));
        assertEquals(main.getPath(), MessiahNativeActivity.obbMpkGetFilePath(false));
        assertEquals("", MessiahNativeActivity.obbMpkGetFilePath(true));
        // The offset counts from the start of the whole obb file. Reading 10 bytes there from the
        // raw file must give the entry's data, which holds because entries are stored.
        long offset = MessiahNativeActivity.obbMpkGetFileOffset("res/a.mpk", false);
        assertEquals(10, MessiahNativeActivity.obbMpkGetFileSize("res/a.mpk", false));
        assertEquals("0123456789", new String(Files.readAllBytes(main.toPath()), (int) offset, 10, "UTF-8"));
        // Names not found in the archive give -1 for both offset and size.
        assertEquals(-1, MessiahNativeActivity.obbMpkGetFileOffset("res/none.mpk", false));
        assertEquals(-1, MessiahNativeActivity.obbMpkGetFileSize("res/none.mpk", false));
    }

    @Test
    public void deviceInfoKeys() throws Exception {
        assertEquals(Build.MODEL, MessiahNativeActivity.getDeviceInfo("model"));
        // Both GPU keys are expected to return the string "unknow" in this environment.
        assertEquals("unknow", MessiahNativeActivity.getDeviceInfo("GPU"));
        assertEquals("unknow", MessiahNativeActivity.getDeviceInfo("gl_renderer"));
        // Reads the same /proc/cpuinfo of the machine running the test that the activity is
        // expected to read. CPU is the text after the first colon of its first line, leading space
        // included.
        List<String> cpuInfo = Files.readAllLines(Paths.get("/proc/cpuinfo"));
        String[] first = cpuInfo.get(0).split(":");
        assertEquals(first.length > 1 ? first[1] : "", MessiahNativeActivity.getDeviceInfo("CPU"));
        String hardware = "";
        for (String line : cpuInfo) {
            if (line.contains("Hardware") && line.split(":").length >= 2) {
                // Hardware takes the second colon-separated field of the last matching line, since
                // later matches overwrite earlier ones.
                hardware = line.split(":")[1];
            }
        }
        assertEquals(hardware, MessiahNativeActivity.getDeviceInfo("Hardware"));
        // An unknown key gives the empty string.
        assertEquals("", MessiahNativeActivity.getDeviceInfo("no such key"));
    }

    @Test
    public void displayStorageAndMemoryFacts() throws Exception {
        // 160 dpi is Robolectric's default density.
        assertEquals(160, MessiahNativeActivity.getDensityDpi());
        ShadowStatFs.registerStats(dir(), 100, 10, 5);
        // The stats give 100 blocks, 10 free and 5 available, with Robolectric's default 4096-byte
        // block size. So 5 * 4096 / 1024 = 20 shows that the result is available blocks counted in
        // KiB.
        assertEquals(5 * 4096 / 1024, MessiahNativeActivity.getAvailableSize());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 123456789L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Available memory comes straight from ActivityManager.MemoryInfo.availMem. Used memory is
        // only checked to be non-negative.
        assertEquals(123456789L, MessiahNativeActivity.getAvailableMemory());
        assertTrue(MessiahNativeActivity.getUsedMemory() >= 0);
    }

    @Test
    public void vulkanIsUsedOnlyWhenItsFileSaysExactlyOne() throws Exception {
        File flag = new File(activity.getExternalFilesDir(null), "LocalData/CanUseVulkan.txt");
        // With no flag file, Vulkan is off.
        assertFalse(MessiahNativeActivity.canUseVulkan());
        write(flag, "1");
        assertTrue(MessiahNativeActivity.canUseVulkan());
        write(flag, "1\n");
        // The content must equal "1" exactly. A trailing newline turns it off, so the file is
        // compared without trimming.
        assertFalse(MessiahNativeActivity.canUseVulkan());
    }

    @Test
    public void packageFacts() throws Exception {
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.netease.xy3d");
        // Signature takes hex text, so "0a0b0c" is the bytes 10, 11, 12. getSignature must give
        // the Base64 (DEFAULT flags) of their SHA-1.
        info.signatures = new Signature[]{new Signature("0a0b0c")};
        String expected = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(new byte[]{10, 11, 12}), Base64.DEFAULT);
        assertEquals(expected, MessiahNativeActivity.getSignature());
        assertEquals("com.netease.xy3d", MessiahNativeActivity.getPackageIdentifier());
        assertEquals(activity.getFilesDir().getPath(), MessiahNativeActivity.getApkFilesDir());
        assertFalse(MessiahNativeActivity.isGameInMultiWindowMode());
        // Multi-window mode is read live from the activity each time, not cached at launch.
        shadowOf(activity).setInMultiWindowMode(true);
        assertTrue(MessiahNativeActivity.isGameInMultiWindowMode());
    }

    @Test
    public void permissionsAreQueriedRequestedAndReported() throws Exception {
        // Short names map to Android permissions: CAMERA to the camera permission and RECORD to
        // RECORD_AUDIO.
        assertFalse(MessiahNativeActivity.queryPermission("CAMERA"));
        assertFalse(MessiahNativeActivity.needPermissionRationale("CAMERA"));
        MessiahNativeActivity.requestPermission("CAMERA");
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // Request code 2 with empty arrays is expected to report STORAGE, -999, while code 1
        // reports the CAMERA denial as -1.
        activity.onRequestPermissionsResult(2, new String[0], new int[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(MessiahNativeActivity.queryPermission("RECORD"));
        // RECORD is already granted, so requesting it reports RECORD, 0 at once, without a
        // permission result callback.
        MessiahNativeActivity.requestPermission("RECORD");
        assertEquals(List.of("CAMERA, -1)", "STORAGE, -999)", "RECORD, 0)"), calls("Platform.OnRequestPermissionsResult("));
    }

    @Test
    public void patcherHintAndRepairShowOverTheGame() throws Exception {
        // showPatcherHint opens the splash dialog with the progress text set and the repair button
        // hidden.
        MessiahNativeActivity.showPatcherHint("Updating", "42%");
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertEquals("42%", ((TextView) splash.findViewById(R.id.tv_messiah_splash_progress)).getText().toString());
        View repair = splash.findViewById(R.id.btn_messiah_splash_repair);
        assertEquals(View.GONE, repair.getVisibility());

        // showPatcherRepair reuses the same splash dialog, so the views found earlier stay valid
        // and show the new tip and the button.
        MessiahNativeActivity.showPatcherRepair("Files are broken");
        assertEquals("Files are broken", ((TextView) splash.findViewById(R.id.tv_messiah_splash_tip)).getText().toString());
        assertEquals(View.VISIBLE, repair.getVisibility());
        repair.performClick();
        assertTrue(engineCalls().contains("Platform.OnPatcherRepair()"));

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A rotation is expected to leave the splash showing.
        activity.onConfigurationChanged(landscape);
        assertTrue(splash.isShowing());
    }

    @Test
    public void patcherAlertStylesReportTheChoice() throws Exception {
        // Style 0 gives two buttons: positive reports 1 and negative reports 0.
        MessiahNativeActivity.setPatcherAlertStyle(0);
        MessiahNativeActivity.showPatcherAlert("New version", "Update");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        MessiahNativeActivity.showPatcherAlert("New version", "Update");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of("1)", "0)"), calls("Platform.OnPatcherAlert("));

        // Style 1 hides the negative button and makes the dialog non-cancelable, so it can only be
        // confirmed or closed from code.
        MessiahNativeActivity.setPatcherAlertStyle(1);
        MessiahNativeActivity.showPatcherAlert("Must update", "Update");
        AlertDialog confirmOnly = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.GONE, confirmOnly.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(confirmOnly).isCancelable());
        // closePatcherAlert dismisses whichever alert is showing.
        MessiahNativeActivity.closePatcherAlert();
        assertFalse(confirmOnly.isShowing());
    }

    @Test
    public void assertDialogConfirmsOrCancels() throws Exception {
        // Confirm reports NativeOnAssertConfirmed(1) to the activity's native side, and cancel
        // reports Platform.OnPatcherAlert(2).
        MessiahNativeActivity.showAssertMessage("index out of range");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        MessiahNativeActivity.showAssertMessage("index out of range");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Only the last two log lines are compared, so the calls made during launch do not matter.
        assertEquals(List.of("MessiahNativeActivity.NativeOnAssertConfirmed(1)", "Platform.OnPatcherAlert(2)"),
                calls("").subList(engineCalls().size() - 2, engineCalls().size()));
    }

    @Test
    public void vibratePlaysAPatternOfWaitsAndVibrations() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern is space-separated numbers with waits and vibrations alternating, starting
        // with a wait. One non-numeric item makes the whole call do nothing.
        MessiahNativeActivity.vibrate("0 fast");
        assertFalse(shadowOf(vibrator).isVibrating());
        MessiahNativeActivity.vibrate("0 200 100 300");
        assertArrayEquals(new long[]{0, 200, 100, 300}, shadowOf(vibrator).getPattern());
    }

    @Test
    public void orientationAndLightGoToPlatform() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // An x value of -9.8 is expected to report orientation 4, and +9.8 to report 3.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{-9.8f, 0, 0}).build(), accelerometer);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{9.8f, 0, 0}).build(), accelerometer);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(light).setValues(new float[]{120f}).build(), light);
        assertEquals(List.of("4)", "3)"), calls("Platform.SetScreenOrientation("));
        assertEquals(List.of("120)"), calls("Platform.setIlluminance("));
    }

    @Test
    public void execRunsAShellCommand() {
        // The command runs in a shell on the machine running the test, and its standard output
        // comes back with the trailing newline.
        assertEquals("hi\n", MessiahNativeActivity.exec("echo hi"));
    }

    @Test
    public void restartStartsTheGameAgainAndEndsTheProcess() {
        // Restart is expected to finish the activity, start a new MessiahNativeActivity and kill
        // its own process.
        MessiahNativeActivity.Restart();
        assertTrue(activity.isFinishing());
        assertEquals(MessiahNativeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void activityEventsAreHandedOn() throws Exception {
        List<String> events = new ArrayList<>();
        // A plugin added to SdkMgr records each activity callback passed on to it, in order.
        SdkMgr.getInst().addPlugin(new SdkNCMAudioPlayer(activity) {
            @Override
            public void onPause() {
                events.add("pause");
            }

            @Override
            public void onResume() {
                events.add("resume");
            }

            @Override
            public void onStop() {
                events.add("stop");
            }

            @Override
            public void onRestart() {
                events.add("restart");
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                events.add("result " + requestCode);
            }

            @Override
            public void onNewIntent(Intent intent) {
                events.add("intent " + intent.getAction());
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                events.add("permissions " + requestCode);
            }

            @Override
            public void onSaveInstanceState(Bundle outState) {
                events.add("save");
            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                events.add("focus " + hasFocus);
            }

            @Override
            public void onBackPressed() {
                events.add("back");
            }
        });
        // The plugin does not override onStart, so the restart's start step leaves no entry.
        controller.pause().stop().restart().start().resume();
        activity.onActivityResult(77, Activity.RESULT_OK, null);
        // Request code 2 is not passed to plugins: only "result 77" appears in the list.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        controller.newIntent(new Intent("push.open"));
        activity.onRequestPermissionsResult(9, new String[0], new int[0]);
        controller.saveInstanceState(new Bundle());
        activity.onWindowFocusChanged(true);
        activity.onBackPressed();
        assertEquals(List.of("pause", "stop", "restart", "resume", "result 77", "intent push.open", "permissions 9",
                "save", "focus true", "back"), events);
        // Lifecycle and focus events also reach the engine as native calls.
        assertTrue(engineCalls().containsAll(List.of("Photographer.NativeOnPause()", "MessiahNativeActivity.NativeOnPause()",
                "MessiahNativeActivity.NativeOnWindowFocusChanged(true)")));
        // Exactly one NativeOnNewIntent is expected for the single new intent.
        assertEquals(1, calls("Push.NativeOnNewIntent(").size());
    }
}
