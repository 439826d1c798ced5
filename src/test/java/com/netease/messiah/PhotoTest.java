/*
 * Checks how Photo turns camera, gallery, video and crop results into files in
 * LocalData/capture_img and reports each one to the engine as an OnGetPhotoPathCallback call with
 * the path and size. Tests start a request on Photo, take the intent it launched with started, and
 * feed a result back through the activity's shadow. image writes test pictures of known sizes,
 * jpeg computes the bytes Photo should save, and reported lists the callbacks in the order they
 * were made.
 */
package com.netease.messiah;

import static com.netease.game.GameTestSupport.appFileDirectory;
import static com.netease.game.GameTestSupport.engineCalls;
import static com.netease.game.GameTestSupport.launch;
import static com.netease.game.GameTestSupport.read;
import static com.netease.game.GameTestSupport.write;
import static com.netease.mobile.link.MobileLinkHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Photos from the camera, the gallery and the cropper, saved for the engine and reported to it. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private Activity activity;
    private Photo photo;
    /**
     * Photo saves its output here and expects a camera shot at messiah_capture.jpg in the same
     * directory.
     */
    private File captureDir;

    @Before
    public void setUp() throws Exception {
        activity = launch().get();
        photo = Photo.getInstance();
        captureDir = new File(appFileDirectory(), "LocalData/capture_img");
    }

    /**
     * Writes a solid-colour PNG of the given size, creating parent directories; the bytes are PNG
     * even when the name ends in .jpg, which BitmapFactory decodes by content.
     */
    private static File image(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Re-encodes the source at the given JPEG quality, giving the exact bytes expected when Photo
     * saves the same picture at that quality.
     */
    private static byte[] jpeg(File source, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitmapFactory.decodeFile(source.getPath()).compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    private static List<String> reported() throws Exception {
        List<String> found = new ArrayList<>();
        for (String call : engineCalls()) {
            if (call.startsWith("Photo.OnGetPhotoPathCallback(")) {
                found.add(call);
            }
        }
        return found;
    }

    /**
     * Takes the next activity the test activity started for result, so each call yields a later
     * one.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void capturedPhotoIsSavedAndReported() throws Exception {
        photo.capturePhoto(true);
        Intent camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to a content URI under the app's own provider authority.
        assertEquals("com.netease.xy3d.provider", output.getAuthority());
        // The camera result arrives before any file exists at messiah_capture.jpg, so nothing is
        // reported.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(List.of(), reported());

        photo.capturePhoto(true);
        camera = started();
        // This time a 40x30 picture sits where the camera writes, so the result is saved and
        // reported with that size.
        image(new File(captureDir, "messiah_capture.jpg"), 40, 30);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        File saved = new File(captureDir, "photo-3.jpg");
        assertEquals(List.of("Photo.OnGetPhotoPathCallback(" + saved.getPath() + ", 40, 30)"), reported());
        assertEquals(40, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    @Test
    public void pickedPhotoIsSavedWithTheQualityOfItsShareOfTheMaxClipArea() throws Exception {
        File picked = image(new File(activity.getCacheDir(), "picked.png"), 300, 300);
        // The quality follows the picture's area against the max clip area: 300x300 is 90000
        // against 90000, saved at quality 70; against 200x200, which is 40000, it is saved at
        // quality 100.
        photo.setMaxClipSize(300, 300);
        photo.selectPhoto(true);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File saved = new File(captureDir, "photo-2.jpg");
        assertArrayEquals(jpeg(picked, 70), Files.readAllBytes(saved.toPath()));

        photo.setMaxClipSize(200, 200);
        photo.selectPhoto(true);
        shadowOf(activity).receiveResult(started(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertArrayEquals(jpeg(picked, 100), Files.readAllBytes(new File(captureDir, "photo-3.jpg").toPath()));
        // The report carries the picked picture's own size, 300x300.
        assertEquals("Photo.OnGetPhotoPathCallback(" + saved.getPath() + ", 300, 300)", reported().get(0));
    }

    @Test
    public void pickedVideoIsCopiedAndReportedWithoutSize() throws Exception {
        File clip = new File(activity.getCacheDir(), "clip.mp4");
        write(clip, "video bytes");
        photo.selectVideo();
        Intent pick = started();
        // Videos come through ACTION_PICK, photos through a chooser.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        File copy = new File(captureDir, "video.mp4");
        assertEquals("video bytes", read(copy));
        // A video is copied byte for byte and reported with size 0, 0.
        assertEquals(List.of("Photo.OnGetPhotoPathCallback(" + copy.getPath() + ", 0, 0)"), reported());
    }

    @Test
    public void cropResultIsClampedToTheMaxClipSizeAndTemporaryFilesGo() throws Exception {
        // A capture file left from before; the crop result should remove it.
        File capture = image(new File(captureDir, "messiah_capture.jpg"), 10, 10);
        Uri source = Uri.fromFile(image(new File(activity.getCacheDir(), "source.png"), 250, 125));
        File cropped = new File(activity.getCacheDir(), "cropped");
        photo.setMaxClipSize(100, 100);
        // A zero width keeps the 100 from the call before, so the limit becomes 100x50, as the
        // reported size shows.
        photo.setMaxClipSize(0, 50);
        Photo.cropWithAspect(activity, source, Crop.of(source, Uri.fromFile(cropped))).start(activity);
        Intent crop = started();
        // A non-null resolution means the crop screen is declared for the test app.
        assertNotNull(activity.getPackageManager().resolveActivity(crop, 0));
        CropImageActivity screen = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        assertTrue(screen.findViewById(com.soundcloud.android.crop.R.id.crop_image).isShown());
        // Waits for the crop screen's loading dialog to close before tapping Done.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        screen.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        waitFor(screen::isFinishing);
        // Passes the crop screen's own result code and intent back to the activity that started
        // it.
        shadowOf(activity).receiveResult(crop, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        File saved = new File(captureDir, "photo.jpg");
        assertEquals(List.of("Photo.OnGetPhotoPathCallback(" + saved.getPath() + ", 100, 50)"), reported());

        image(cropped, 400, 1);
        // A crop result sent directly with a 400x1 output is saved 100 wide and 1 high: the width
        // is cut to the limit and the height is kept.
        shadowOf(activity).callOnActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropped)));
        assertEquals("Photo.OnGetPhotoPathCallback(" + saved.getPath() + ", 100, 1)", reported().get(1));
        assertEquals(100, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        // After a crop result is saved, both the capture file and the cropper's output are gone.
        assertFalse(capture.exists());
        assertFalse(cropped.exists());

        shadowOf(activity).callOnActivityResult(Crop.REQUEST_CROP, Crop.RESULT_ERROR,
                new Intent().putExtra("error", new IllegalStateException("crop failed")));
        // A crop error adds no report, so the count stays at two.
        assertEquals(2, reported().size());
    }

    @Test
    public void otherRequestCodesAreLeftToTheChannel() {
        // Photo returns false for request codes it doesn't own and true for REQUEST_CROP, even
        // when cancelled.
        assertFalse(photo.onActivityResult(12345, Activity.RESULT_OK, null));
        assertTrue(photo.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_CANCELED, null));
    }
}
