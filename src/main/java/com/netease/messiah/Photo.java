/*
 * Connects the native game layer to Android's camera, image picker and video picker. Public
 * methods launch the system activity on the UI thread, and the host activity passes each result to
 * onActivityResult. That method writes the result as a file under the capture folder and sends its
 * path and size back through the native OnGetPhotoPathCallback. The constructor must run first
 * because it sets the shared static instance and activity; initPath must run next to set the
 * folder and the capture and crop files that the pickers and handlers use. Images are decoded with
 * power-of-two subsampling and saved again as JPEG.
 */
package com.netease.messiah;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class Photo {
    /**
     * Set by the constructor; initPath and getInstance read it, so initPath fails if no Photo has
     * been constructed yet.
     */
    public static Photo 			instance = null;
    /**
     * Static so that the static initPath can reach the activity's cache directory; it is replaced
     * each time a Photo is constructed.
     */
    private static Activity         m_activity = null;
    /**
     * Folder that receives every output file (photo-N.jpg, photo.jpg, video.mp4); it stays null
     * until initPath runs.
     */
    private String 					m_pick_root = null;

    /**
     * Fixed file that the camera app writes into through EXTRA_OUTPUT; capturePhoto and
     * selectPhoto delete it before each request so an old shot is never read back.
     */
    private File 					m_captureFile = null;
    private File    				m_cropFile = null;

    private boolean                 m_enable = false;
    /**
     * Default clip bounds for the crop result, changed only through setMaxClipSize; they also
     * drive the JPEG quality formula in the pick and crop branches.
     */
    private boolean                 m_asSquare = true;
    private int                     m_maxWidth = 2048;
    private int                     m_maxHeight = 2048;


    /**
     * Request codes that onActivityResult matches to choose a branch; the capture code is replaced
     * in the constructor.
     */
    private int REQUEST_CAPTURE = 1;
    private int REQUEST_PICK = 2;
    private int REQUEST_PICK_VIDEO = 3;
    private String FILE_PROVIDER = null;

    /**
     * Counter for the photo-N.jpg file name; it is raised before each capture or pick, so the
     * first request writes photo-2.jpg.
     */
    private int m_no = 1;

    public static native void NativeRegisterClass();
    public static native void OnGetPhotoPathCallback(String photo_path, int width, int height);

    static 
    {
        // Loads the native library when the class is first used, before either native method can
        // be called.
        System.loadLibrary("Game");
    }

    public Photo(Activity activity) {
        m_activity = activity;
        instance = this;
        // Derives the capture request code from this object's hash, so each instance uses its own
        // code; onActivityResult compares against that same value.
        REQUEST_CAPTURE = Math.abs(hashCode());
        Log.d("Messiah Photo", String.format("Photo REQUEST_CAPTURE: %d", REQUEST_CAPTURE));

        // Runs only when both the device and the app's target SDK are Android N or newer, the same
        // condition under which getUriFromFile switches to content URIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && m_activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N)
        {
            detectFileUriExposure();
        }
    }

    public static Photo getInstance() {
        Log.d("Messiah Photo", "getInstance");

        if(instance == null) {
            Log.d("Messiah Photo", "instance is null");
        }
        return instance;
    }

    public void detectFileUriExposure()
    {
        // Installs a VM policy built from this builder; the detectFileUriExposure call comes after
        // build(), so the installed policy does not include that detection.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }

    public void initialize() {
        NativeRegisterClass();
    }

    /**
     * Must run after the constructor. It clears m_enable if the capture folder or the cache
     * directory cannot be created, and in that case leaves both file fields unset.
     */
    public static void initPath(String documentPath) {
        instance.m_enable = true;
        instance.m_pick_root = documentPath + "/LocalData/capture_img";

        Log.d("Messiah Photo", String.format("Photo m_pick_root: %s", instance.m_pick_root));

        File file = new File(instance.m_pick_root);

        // mkdirs can fail without throwing, so existence is checked again afterwards.
        if(!file.exists()) {
            file.mkdirs();
            if(!file.exists()) {
                instance.m_enable = false;
                Log.d("Messiah Photo", String.format("Fail to mkdirs: %s", file.getPath()));
            }
        }

        if(!m_activity.getCacheDir().exists()) {
            m_activity.getCacheDir().mkdirs();
            if(!m_activity.getCacheDir().exists()) {
                instance.m_enable = false;
                Log.d("Messiah Photo", String.format("Fail to mkdirs: %s", m_activity.getCacheDir().getPath()));
            }
        }

        // The capture file sits in the public capture folder and the crop file in the app cache,
        // so both are set only when both folders exist.
        if (instance.m_enable) {
            instance.m_captureFile = new File(file, "messiah_capture.jpg");
            instance.m_cropFile = new File(m_activity.getCacheDir(), "cropped");
        }
    }

    public void setMaxClipSize(int width, int height) {
        // Zero or negative sizes are ignored and the previous bounds stay in place.
        if(width > 0 && height > 0) {
            m_maxWidth = width;
            m_maxHeight = height;
        }
    }

    /**
     * Turns a local file into a URI that another app or the content resolver can open.
     */
    private Uri getUriFromFile(File file) {
        Uri uri = null;
        // On N or newer, the URI comes from FileProvider with authority "<package>.provider",
        // which works only if a provider is registered under that name; older releases use a plain
        // file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority string is built once and then kept in FILE_PROVIDER.
            if (FILE_PROVIDER == null) {
                FILE_PROVIDER = m_activity.getPackageName() + ".provider";
            }
            uri = FileProvider.getUriForFile(
                    m_activity,
                    FILE_PROVIDER,
                    file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    public void capturePhoto(boolean asSquare) {
        // Raised on the calling thread before the UI work starts, so the result handler uses the
        // new number.
        m_no ++;
        m_activity.runOnUiThread(new Runnable() {
            public void run(){
                // Both working files are removed before the camera starts. Otherwise a cancelled
                // or failed capture could leave an older image that the capture branch would
                // decode.
                if (m_cropFile.exists()) {
                    m_cropFile.delete();
                }
                if (m_captureFile.exists()) {
                    m_captureFile.delete();
                }
                // Makes sure the capture folder still exists, because the camera app will not
                // create it.
                if (!m_captureFile.exists()) {
                    File parent = m_captureFile.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                }

                Uri photoUri = getUriFromFile(m_captureFile);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app writes the full-size image to this URI; the capture branch reads
                // it back from m_captureFile.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                Log.d("Messiah Photo", String.format("Photo messiah_pick_from_camera: %d", REQUEST_CAPTURE));
                m_activity.startActivityForResult(intent, REQUEST_CAPTURE);
            }
        });
    }

    public void selectVideo() {
        Log.d("Messiah Photo", String.format("Photo messiah_pick_from_library"));
        m_activity.runOnUiThread(new Runnable() {
            public void run(){
                // The chosen video comes back as a MediaStore URI, which the REQUEST_PICK_VIDEO
                // branch turns into a file path.
                Intent intent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                m_activity.startActivityForResult(intent, REQUEST_PICK_VIDEO);
            }
        });
    }

    public void selectPhoto(boolean asSquare) {
        Log.d("Messiah Photo", String.format("Photo messiah_pick_from_library"));
        m_no ++;
        m_activity.runOnUiThread(new Runnable() {
            public void run(){
                // Performs the same cleanup as capturePhoto, although a picked image is read from
                // the returned URI and not from these files.
                if (m_cropFile.exists()) {
                    m_cropFile.delete();
                }
                if (m_captureFile.exists()) {
                    m_captureFile.delete();
                }
                if (!m_captureFile.exists()) {
                    File parent = m_captureFile.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                }

                // Opens the system chooser for any image type; the REQUEST_PICK branch reads the
                // chosen content URI.
                Intent intent = new Intent();
                intent.setType("image/*"); 
                intent.setAction(Intent.ACTION_GET_CONTENT);
                m_activity.startActivityForResult(
                    Intent.createChooser(intent, "Select Picture"), 
                    REQUEST_PICK);
            }
        });
    }

    /**
     * Returns the smallest power of two that brings both dimensions down to the requested bounds.
     * Example: 6000x4000 against 2048x2048 gives 1 (6000 too wide), 2 (3000 still too wide), then
     * 4 (1500x1000), so 4 is returned.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        while ((height / inSampleSize) > reqHeight || (width / inSampleSize) > reqWidth) 
        {
            // Stops doubling once a side would fall to one pixel or less, so a bound of zero or
            // less cannot make the loop run forever.
            if((height / inSampleSize) <= 1 || (width / inSampleSize) <= 1)
            {
                break;
            }
            inSampleSize *= 2;
        }

        Log.d("Messiah Photo", String.format("inSampleSize: %d", inSampleSize));
        return inSampleSize;
    }

    /**
     * Reads only the image header and passes the source's own width and height to withAspect, so
     * the crop keeps the picture's aspect ratio.
     */
    public static Crop cropWithAspect(Context context, Uri source, Crop crop) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream in = null;

        in = context.getContentResolver().openInputStream(source);
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        return crop.withAspect(options.outWidth, options.outHeight);
    }

    /**
     * Opens the URI twice: first for bounds only, to choose the sample size, then for the real
     * decode. A single stream cannot be rewound after the first pass.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) throws IOException
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream in = null;

        in = context.getContentResolver().openInputStream(uri);
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be cleared before the second decode, or it would again return only dimensions and a
        // null bitmap.
        options.inJustDecodeBounds = false;

        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    /**
     * Copies the whole source with one channel transfer from offset 0 to its size, replacing the
     * contents of dst.
     */
    public void copy_file(File src, File dst) throws IOException {
        FileInputStream inStream = new FileInputStream(src);
        FileOutputStream outStream = new FileOutputStream(dst);
        FileChannel inChannel = inStream.getChannel();
        FileChannel outChannel = outStream.getChannel();
        inChannel.transferTo(0, inChannel.size(), outChannel);
        inStream.close();
        outStream.close();
    }

    /**
     * Looks up the MediaStore DATA column for a content URI and reads it from the first row. When
     * the resolver returns no cursor, it falls back to the URI's own path. A null URI gives null.
     */
    public String getRealPathFromURI(Uri uri) {
        if (uri == null)
            return null;

        String path = null;
        final String[] projection = new String[]{MediaStore.Images.Media.DATA};

        final Cursor cursor = m_activity.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
            cursor.close();
        } else {
            path = uri.getPath();
        }
        return path;
    }

    /**
     * Returns true when the request code belongs to this class, even if the result was cancelled
     * or failed, and false otherwise so the host can pass the result on.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICK_VIDEO) {
            Log.d("Messiah Photo", String.format("Photo onActivityResult %d %d", requestCode, resultCode));
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Any failure here, including a null path or a failed copy, is caught below
                    // and ends in a printed stack trace with no native callback.
                    String videoPath = getRealPathFromURI(data.getData());

                    File fileDir = new File(m_pick_root);
                    if (!fileDir.exists()) {
                        fileDir.mkdirs();
                    }

                    File src_file = new File(videoPath);
                    // The video always goes to the same file name, so each pick replaces the last
                    // one.
                    File dst_file = new File(m_pick_root, "video.mp4");
                    if (dst_file.exists()) {
                        dst_file.delete();
                    }

                    copy_file(src_file, dst_file);

                    String absPath = dst_file.getAbsolutePath();
                    int width = 0;
                    int height = 0;
                    // Width and height are sent as 0 for video because the file is never decoded.
                    OnGetPhotoPathCallback(absPath, width, height);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_CAPTURE) {
            Log.d("Messiah Photo", String.format("Photo onActivityResult %d %d", requestCode, resultCode));
            if (resultCode == Activity.RESULT_OK) {
                Log.d("Messiah Photo", String.format("Photo CAPTURE: " 
                    + m_captureFile.getAbsolutePath() + "; " 
                    + m_cropFile.getAbsolutePath()));

                Bitmap bitmap = null;
                try {
                    if (m_captureFile.exists() && m_cropFile != null) {
                        Uri inputUri = getUriFromFile(m_captureFile);
                        // Decodes the camera's full-size file, with subsampling only if a side is
                        // larger than 4096 pixels.
                        bitmap = decodeSampledBitmapFromUri(m_activity, inputUri, 4096, 4096);

                        // Fall back to the thumbnail returned by the camera app
                        if (bitmap == null && data != null) {
                            bitmap = (Bitmap) data.getExtras().get("data");
                        }

                        if (bitmap == null) {
                            // Returns early without a native callback when neither the file nor
                            // the thumbnail could be decoded.
                            return true;
                        }

                        // Uses the counter raised in capturePhoto, so each capture gets a new file
                        // name.
                        String str = String.format("photo-%d.jpg", m_no);
                        File outFile = new File(m_pick_root, str);
                        // An existing file is deleted; otherwise its folder is created, since
                        // FileOutputStream will not create folders.
                        if (outFile.exists()) {
                            outFile.delete();
                        } else {
                            File parent = outFile.getParentFile();
                            if (!parent.exists()) {
                                parent.mkdirs();
                            }
                        }
                        String absPath = outFile.getAbsolutePath();
                        int originWidth       = bitmap.getWidth();
                        int originHeight      = bitmap.getHeight();
                        int byteCount = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getRowBytes() * bitmap.getHeight() : bitmap.getByteCount();
                        Log.d("Messiah Photo", String.format("Origin: %d %d %d", originWidth, originHeight, byteCount));

                        // Capture results are always saved at JPEG quality 100; the size-based
                        // formula is used only in the pick and crop branches.
                        int scale = 100;

                        // Scales to the same size, which can return the original object. The
                        // equals check stops the bitmap that is about to be compressed from being
                        // recycled.
                        Bitmap adjust = Bitmap.createScaledBitmap(bitmap, originWidth, originHeight, true);
                        if(!(bitmap == null || bitmap.equals(adjust) || bitmap.isRecycled())) {
                            bitmap.recycle();
                        }

                        FileOutputStream out = new FileOutputStream(outFile);
                        adjust.compress(Bitmap.CompressFormat.JPEG, scale, out);
                        // Recycled right after compression because only the encoded file is needed
                        // from here on.
                        if (adjust != null && !adjust.isRecycled()) {
                            adjust.recycle();
                        }

                        // The channel size is read before close and gives the number of JPEG bytes
                        // written.
                        String log = String.format("OnGetPhotoPathCallback: %s %d %d %d %d", 
                            absPath,
                            originWidth, 
                            originHeight, 
                            scale, 
                            out.getChannel().size());

                        Log.d("Messiah Photo", log);
                        out.close();
                        OnGetPhotoPathCallback(absPath, originWidth, originHeight);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_PICK) {
            Log.d("Messiah Photo", String.format("Photo onActivityResult %d %d", requestCode, resultCode));
            if (resultCode == Activity.RESULT_OK) {
                Log.d("Messiah Photo", String.format("Photo PICK: " + m_cropFile.getAbsolutePath()));

                try {
                    if(data != null) {
                        Uri inputUri = data.getData();

                        Bitmap bitmap = null;
                        // Unlike capture, the picked image is decoded straight from the returned
                        // content URI and m_captureFile is never read.
                        bitmap = decodeSampledBitmapFromUri(m_activity, inputUri, 4096, 4096);

                        if (bitmap == null) {
                            return true;
                        }

                        String str = String.format("photo-%d.jpg", m_no);
                        File outFile = new File(m_pick_root, str);
                        if (outFile.exists()) {
                            outFile.delete();
                        } else {
                            File parent = outFile.getParentFile();
                            if (!parent.exists()) {
                                parent.mkdirs();
                            }
                        }
                        String absPath = outFile.getAbsolutePath();
                        int originWidth        = bitmap.getWidth();
                        int originHeight       = bitmap.getHeight();
                        int byteCount = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getRowBytes() * bitmap.getHeight() : bitmap.getByteCount();
                        Log.d("Messiah Photo", String.format("Origin: %d %d %d", originWidth, originHeight, byteCount));

                        // JPEG quality drops from 100 towards 70 as the image area approaches the max clip area
                        int scale = 100;
                        // Quality is 100 at a 256x256 area and falls in a straight line to 70 at
                        // the max clip area, clamped to 70..100. Requiring both bounds above 256
                        // keeps target above 65536, so the divisor is never zero or negative.
                        // Example with 2048x2048 bounds and a 1024x1024 image: ratio = 1 -
                        // 983040*0.3/4128768 = 0.9286, so quality is 92.
                        if (m_maxWidth > 256 && m_maxHeight > 256) {
                            int area = originHeight * originWidth;
                            int target = m_maxHeight * m_maxWidth;
                            double factor = 0.3 / (target - 65536.0);
                            double ratio = 1.0 + (65536.0 - area) * factor;
                            scale = (int)(Math.min(1.0, Math.max(0.7, ratio)) * 100);
                        }

                        Bitmap adjust = Bitmap.createScaledBitmap(bitmap, originWidth, originHeight, true);
                        if(!(bitmap == null || bitmap.equals(adjust) || bitmap.isRecycled())) {
                            bitmap.recycle();
                        }

                        FileOutputStream out = new FileOutputStream(outFile);
                        adjust.compress(Bitmap.CompressFormat.JPEG, scale, out);
                        if (adjust != null && !adjust.isRecycled()) {
                            adjust.recycle();
                        }

                        String log = String.format("OnGetPhotoPathCallback: %s %d %d %d %d",
                            absPath,
                            originWidth,
                            originHeight,
                            scale,
                            out.getChannel().size());

                        Log.d("Messiah Photo", log);
                        out.close();
                        OnGetPhotoPathCallback(absPath, originWidth, originHeight);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            Log.d("Messiah Photo", String.format("Photo onActivityResult %d %d", requestCode, resultCode));
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Bitmap bitmap = null;
                    Uri result = Crop.getOutput(data);
                    // The crop output is subsampled against the clip bounds, not against 4096 as
                    // the other branches are.
                    bitmap = decodeSampledBitmapFromUri(m_activity, result, m_maxWidth, m_maxHeight);

                    if (bitmap == null) {
                        return true;
                    }

                    // The cropped result always goes to the same photo.jpg and replaces the
                    // previous one.
                    File outFile = new File(m_pick_root, "photo.jpg");
                    if (outFile.exists()) {
                        outFile.delete();
                    }

                    String absPath = outFile.getAbsolutePath();
                    int originWidth        = bitmap.getWidth();
                    int originHeight       = bitmap.getHeight();
                    int byteCount = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getRowBytes() * bitmap.getHeight() : bitmap.getByteCount();
                    Log.d("Messiah Photo", String.format("Origin: %d %d %d", originWidth, originHeight, byteCount));

                    // Each side is clamped to its bound on its own, and the quality area uses
                    // these clamped sizes.
                    int width = originWidth > m_maxWidth ? m_maxWidth : originWidth;
                    int height = originHeight > m_maxHeight ? m_maxHeight : originHeight;

                    int scale = 100;
                    if (m_maxWidth > 256 && m_maxHeight > 256) {
                        int area = height * width;
                        int target = m_maxHeight * m_maxWidth;
                        double factor = 0.3 / (target - 65536.0);
                        double ratio = 1.0 + (65536.0 - area) * factor;
                        scale = (int)(Math.min(1.0, Math.max(0.7, ratio)) * 100);
                    }

                    Bitmap adjust = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    if(!(bitmap == null || bitmap.equals(adjust) || bitmap.isRecycled())) {
                        bitmap.recycle();
                    }

                    FileOutputStream out = new FileOutputStream(outFile);
                    adjust.compress(Bitmap.CompressFormat.JPEG, scale, out);
                    if (adjust != null && !adjust.isRecycled()) {
                        adjust.recycle();
                    }

                    String log = String.format("OnGetPhotoPathCallback: %s %d %d %d %d", 
                        absPath,
                        width, 
                        height, 
                        scale,
                        out.getChannel().size());

                    Log.d("Messiah Photo", log);
                    out.close();
                    OnGetPhotoPathCallback(absPath, width, height);

                    // Once the result has been delivered, both working files are removed so the
                    // next request starts empty.
                    if (m_captureFile.exists()) {
                        m_captureFile.delete();
                    }

                    if (m_cropFile.exists()) {
                        m_cropFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == Crop.RESULT_ERROR) {
                // Reports the error the crop activity returned; nothing is sent to the native
                // side.
                Log.d("Messiah Photo", String.format("Photo Crop Error: " + Crop.getError(data).getMessage()));
            }
        } else {
            // Request codes that are not this class's own are left for the host to handle.
            return false;
        }

        return true;
    }
}
