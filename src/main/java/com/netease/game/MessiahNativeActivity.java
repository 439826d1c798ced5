/*
 * Hosts a native game engine inside an Android activity. onCreate picks a writable data directory
 * and may start asset extraction in the background, then builds the helper modules and finally
 * registers the activity with the native library. Later lifecycle, surface, sensor, focus and
 * permission events go to native methods and to those modules. Most members are static and reach
 * the activity through the instance field, so they depend on onCreate having run. Extraction
 * copies APK assets, TotalPackage entries and OBB entries into the data directory and reports
 * per-file results to Platform; OBB archives are also indexed so entry data can be located by byte
 * offset.
 */
package com.netease.game;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.os.storage.StorageManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.netease.messiah.CCChat;
import com.netease.messiah.CCLive;
import com.netease.messiah.Channel;
import com.netease.messiah.Dump;
import com.netease.messiah.Font;
import com.netease.messiah.MessiahSpeechRecognizer;
import com.netease.messiah.MessiahWebView;
import com.netease.messiah.Photo;
import com.netease.messiah.Photographer;
import com.netease.messiah.Platform;
import com.netease.messiah.Push;
import com.netease.messiah.Record;
import com.netease.messiah.Social;
import com.netease.messiah.Sound;
import com.netease.messiah.SplashDialog;
import com.netease.messiah.SystemInterface;
import com.netease.xy3d.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implements the permission-result callback so answers to ActivityCompat.requestPermissions arrive
 * in onRequestPermissionsResult, and SensorEventListener for the light sensor registered in
 * onResume.
 */
public class MessiahNativeActivity extends MessiahNativeActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback, SensorEventListener {
	private static String TAG = "Messiah Native Activity";

	/**
	 * Open handles on the main and patch OBB archives, filled by initObb and closed by
	 * finishUnzip; each stays null when its file is absent or fails to open as a zip.
	 */
	private static ZipFile mainObbFile = null;
	private static ZipFile patchObbFile = null;
	/**
	 * Set at the start of initObb, so the OBB folder is scanned once per extraction session even
	 * if nothing is found; finishUnzip clears it to force a rescan.
	 */
	private static boolean obbInit = false;
	private static final String OBB_PATH_PREFIX = "/Android/obb/";

	/**
	 * Per-archive tables keyed by zip entry name, giving where each entry's data starts inside the
	 * OBB file and how many compressed bytes it spans; a side with no usable OBB leaves its tables
	 * null.
	 */
	private static Map<String, Long> obbMpkMainFileOffset = null;
	private static Map<String, Long> obbMpkPatchFileOffset = null;
	private static Map<String, Long> obbMpkMainFileSize = null;
	private static Map<String, Long> obbMpkPatchFileSize = null;
	/**
	 * Paths of the OBB files that contain a Resources.mpkinfo entry; null for a side with no such
	 * file.
	 */
	private static String obbMpkMainPath = null;
	private static String obbMpkPatchPath = null;
	/**
	 * Set once by initObbMpk and never cleared, so the OBB index is built at most once per
	 * process.
	 */
	private static boolean obbMpkInit = false;

	/**
	 * Holds 19 only until onCreate reads the manifest's targetSdkVersion; queryPermission picks
	 * its check method from this value.
	 */
	private static int targetSdkVersion = 19;

	/**
	 * deviceInfo is filled lazily on the first getDeviceInfo call and then reused for the life of
	 * the process.
	 */
	private static boolean deviceInfoGuard = false;
	private static Map<String, String> deviceInfo = null;

	/**
	 * Becomes true once onCreate has resolved appFileDirectory; getAppFileDirectory and
	 * getAvailableSize throw a RuntimeException before that.
	 */
	private static boolean appFileDirectoryGuard = false;
	/**
	 * 1024 * 1024 * 1024 = 1,073,741,824 bytes, the free space the external files directory must
	 * offer to be chosen without searching other volumes.
	 */
	private static long EXPECT_FREE_SPACE = 1024 * 1024 * 1024;
	private static String APP_FILE_DIRECTORY_STAMP = "messiah_app_file_directory";
	/**
	 * Starts true. checkNeedUnzip consults the stamp file only while it is true, and unzipAssets
	 * sets it false after a pass that needed unzipping, which is the signal UnzipAssetsAsyncTask
	 * polls for.
	 */
	private static boolean unzipAssetOnce = true;
	private static String UNZIP_ASSET_STAMP = "messiah_unzip_tag";
	private static String appFileDirectory = "";

	private static MessiahWebView webview;
	private static Channel channel;
	private static SystemInterface systemInterface;
	private static CCChat ccChat;
	private static MessiahSpeechRecognizer speechRecognizer;
	private static CCLive ccLive;
	private static Photo photo;
	private static Photographer photographer;
	private static Sound sound;
	private static Font font;
	private static Social social;
	private static Push push;
	private static Platform platform;
	private static Dump dump;
	private static Record record;
	/**
	 * One 512 KiB (524,288 byte) buffer shared by unzipBatch, unzipFile, unzipPackageFile and
	 * unzipObbFile for their copy loops.
	 */
	private static byte[] unzipbuffer = new byte[512 * 1024];
	/**
	 * Application context saved in onCreate; canUseVulkan depends only on this field and returns
	 * false while it is null.
	 */
	private static Context appContext;

    static
    {
        // Runs when the class is first loaded, before any of the native methods below can be
        // called.
        System.loadLibrary("Game");
    }	

    /**
     * The single live activity used by every static helper; assigned in onCreate and never
     * cleared.
     */
    private static MessiahNativeActivity instance;
	private static AlertDialog assertDialog;
	private static AlertDialog alertdialog;
	/**
	 * Read by ShowPatcherAlertRunnable: 0 adds a cancel button, any other value makes the dialog
	 * non-cancelable with only a confirm button.
	 */
	private static int alertStyle;

	public static native void NativeRegisterClass();
	public native void NativeRegisterActivity();
	public native void NativeOnGlobalLayoutChanged(int width, int height);
	public native void NativeScaleResolution(float scale);
	public native void NativeOnWindowFocusChanged(boolean hasFocus);
	public native void NativeOnSurfaceCreated(Surface surface, int width, int height);
	public native void NativeOnSurfaceDestroyed();
	public native void NativeOnSurfaceChanged(Surface surface, int format, int width, int height);
	public native void NativeOnSurfaceRedrawNeeded(Surface surface, int width, int height);
	public native void NativeOnPause();
	public native void NativeOnResume();
    public native void NativeOnAssertConfirmed(int long_value);
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate");
		// Taken before super.onCreate so canUseVulkan can answer from this point on.
		appContext = getApplicationContext();

		super.onCreate(savedInstanceState);
		
		NativeRegisterClass();
		// checkNeedUnzip, unzipFile, the permission helpers and the dialog helpers all reach the
		// activity through this field, so it is set before any of them run below.
		instance = this;

		// The guard is static, so a recreated activity in the same process keeps the directory
		// chosen the first time instead of searching volumes again.
		if(!appFileDirectoryGuard) {
			appFileDirectory = locateAppFileDirectory();
			appFileDirectoryGuard = true;
		}

		// Renderdoc抓图需要在这里加载一下
		tryToLoadRenderDoc(getApplicationContext());

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		
		//隐藏导航栏
		setNavigationBarVisibility();
		handleNotch();
		// Must be read before any queryPermission call, otherwise the default of 19 routes the
		// check through PermissionChecker.
		targetSdkVersion = instance.getApplicationInfo().targetSdkVersion;
		
		Log.d(TAG, "Unzip assets again");
		// The StringBuilder only receives the packaged version; the background task starts only
		// when the stamp is missing or differs from that version. Because checkNeedUnzip copies
		// pkgversion through getAppFileDirectory, the directory must already be resolved above.
		if (checkNeedUnzip(new StringBuilder(""))) {
			new UnzipAssetsAsyncTask().execute();
		}

		// Modules are built in a fixed order: Platform must exist before SystemInterface, which
		// receives it, and Photo.initPath needs appFileDirectory, which is resolved above.
		Log.d(TAG, "ASTAT: Channel init");
		channel = new Channel(this);
		channel.preinitialize();
		channel.initialize();

		Log.d(TAG, "ASTAT: Dump init");
        dump = new Dump(this);
        dump.initialize();

		Log.d(TAG, "ASTAT: Platform init");
		platform = new Platform(this);
		platform.initialize();

		Log.d(TAG, "ASTAT: SystemInterface init");
		systemInterface = new SystemInterface(this, platform);
		systemInterface.initialize();

		Log.d(TAG, "ASTAT: MessiahWebView init");
		webview = new MessiahWebView(this);
		webview.initialize();

		Log.d(TAG, "ASTAT: CCChat init");
		ccChat = new CCChat(this);
		ccChat.initialize();

		speechRecognizer = new MessiahSpeechRecognizer(this);
		speechRecognizer.initialize();

		Log.d(TAG, "ASTAT: CCLive init");
		ccLive = new CCLive(this);
		ccLive.initialize();
		
		Log.d(TAG, "ASTAT: Photo init");
		photo = new Photo(this);
		Photo.initPath(appFileDirectory);
		photo.initialize();

		Log.d(TAG, "ASTAT: Photographer init");
		photographer = new Photographer(this);
		photographer.initialize();
		
		Log.d(TAG, "ASTAT: Sound init");
		sound = new Sound(this);
		sound.initialize();
	
		Log.d(TAG, "ASTAT: Font init");
		font = new Font(this);
		font.initialize();

		Log.d(TAG, "ASTAT: Social init");
		social = new Social(this);
		social.initialize();

		Log.d(TAG, "ASTAT: Push init");
		push = new Push(this);
		push.initialize();

		Log.d(TAG, "ASTAT: Record init");
		record = new Record(this);
		record.initialize();

		//获取光感传感器服务
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// getDefaultSensor returns null on devices without a light sensor; the sensor is
		// registered in onResume and unregistered in onPause.
		illuminanceSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

		// 游戏启动时，快速检测屏幕显示方向
		if (instance.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {
			mOrientation = 4;
		}

		mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME) {

			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation == -1) { //手机平放时，检测不到有效的角度
					//只检测是否有四个角度的改变
					return;
				}

				// Only angles strictly between 45 and 135 map to 4 and strictly between 225 and
				// 315 map to 3; readings near 0 or 180 keep the last value. For example 90 sets 4,
				// 270 sets 3 and 10 changes nothing, and Platform hears only actual changes.
				if (orientation > 45 && orientation < 135) {
					if (mOrientation != 4) {
						mOrientation = 4;
						platform.SetScreenOrientation(mOrientation);
					}
				} else if (orientation > 225 && orientation < 315) {
					if (mOrientation != 3) {
						mOrientation = 3;
						platform.SetScreenOrientation(mOrientation);
					}
				}
			}
		};

		// Devices without orientation sensing keep the value chosen at start-up; onResume repeats
		// this check after onPause disabled the listener.
		if (mOrientationListener.canDetectOrientation()) {
			mOrientationListener.enable();
		} else {
			mOrientationListener.disable();
		}

		final View activityRootView = getWindow().getDecorView().getRootView();

		// The root view size stored here is what surfaceCreated and surfaceRedrawNeeded pass to
		// native code, instead of a size taken from the SurfaceHolder.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					
					@Override
					public void onGlobalLayout() {
						MessiahNativeActivity.rootViewHeight = activityRootView.getRootView().getHeight();
						MessiahNativeActivity.rootViewWidth = activityRootView.getRootView().getWidth();
						Log.d(TAG, "AndroidGame onGlobalLayout: "+ MessiahNativeActivity.rootViewWidth + "x" + MessiahNativeActivity.rootViewHeight);
					}
				});

		// Called last, once every module above exists and appFileDirectory is set.
		NativeRegisterActivity();
	}
	
	
	/**
	 * Orientation code shared by the listener, onConfigurationChanged and getScreenOrientation;
	 * only 3 and 4 are ever assigned.
	 */
	private static int mOrientation = Surface.ROTATION_270;
	private static SensorManager sensorManager;
	private static Sensor illuminanceSensor;
	private static OrientationEventListener mOrientationListener;
	static int getScreenOrientation(){
		return mOrientation;
	}


	/**
	 * Reads /proc/cpuinfo into memory and adds Hardware and CPU entries to deviceInfo, which must
	 * already exist, so it is called only from getDeviceInfo. A read failure leaves the list
	 * partial or empty and adds nothing.
	 */
	static void getCpuInfo() {

		List<String> list = new ArrayList<String>();

		try {
			FileReader fr = new FileReader("/proc/cpuinfo");
			BufferedReader br = new BufferedReader(fr, 8192);
			
			String line;
			while ((line = br.readLine()) != null) {
				list.add(line);
			}
			br.close(); 
		} catch (IOException e) {
		}

		// Any line containing Hardware counts and the last one wins; the value keeps its leading
		// space, e.g. "Hardware\t: XYZ" stores " XYZ".
		for(String infoLine: list){
			if(infoLine.contains("Hardware")){
				String[] output = infoLine.split(":");
				if (output.length >= 2) {
					deviceInfo.put("Hardware", output[1]);
				}
			}
		}

		// CPU is the value part of the first line of the file, whatever its label.
		if (list.size() > 0) {
			String cpuLine = list.get(0);
			String[] cpuLineSpilited = cpuLine.split(":");
			if (cpuLineSpilited.length > 1 ) {
				deviceInfo.put("CPU", cpuLineSpilited[1]);
			}
		}
	}

	/**
	 * Builds a throwaway 100x100 pbuffer EGL context to query the GL renderer and vendor strings,
	 * then tears everything down.
	 */
	static void getGPUInfo()
	{

		int[] version = new int[2];
		int pbufferAttribs[] = {
			EGL10.EGL_WIDTH, 100,
			EGL10.EGL_HEIGHT, 100,
			EGL10.EGL_NONE
		};

		int[] configSpec = {
			EGL10.EGL_DEPTH_SIZE, 0,
			EGL10.EGL_STENCIL_SIZE, 0,
			EGL10.EGL_RED_SIZE, 8,
			EGL10.EGL_GREEN_SIZE, 8,
			EGL10.EGL_BLUE_SIZE, 8,
			EGL10.EGL_ALPHA_SIZE, 8,
			EGL10.EGL_NONE
		};

		// The defaults go in first, so an exception anywhere below leaves "unknow" for the values
		// not yet read.
		try {
			deviceInfo.put("gl_renderer", "unknow");
			deviceInfo.put("gl_vendor", "unknow");
			deviceInfo.put("gl_version", "unknow");
			deviceInfo.put("GPU", "unknow");
			EGL10 egl = (EGL10)EGLContext.getEGL();
			EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(dpy, version);
			int[] num_config = new int[1];
			// First call passes no array and only learns the number of matching configs; the
			// second fills an array of that size. Zero matches makes configs[0] throw, which the
			// catch below absorbs.
			egl.eglChooseConfig(dpy, configSpec, null, 0, num_config);
			int numConfigs = num_config[0];
			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(dpy, configSpec, configs, numConfigs, num_config);
			EGLConfig config = configs[0];
			
			int[] attrib_list = {
				EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
				EGL10.EGL_NONE };

			// Asks for an ES 3 context first; a null attribute list on the retry gives the EGL
			// default client version.
			EGLContext context = egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, attrib_list);
			if (context == EGL10.EGL_NO_CONTEXT) {
				//Using OpenGL ES 3 failed, try ES 2
				context = egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, null);
			}
			EGLSurface surface = egl.eglCreatePbufferSurface(dpy, config, pbufferAttribs);
			egl.eglMakeCurrent(dpy, surface, surface, context);

			GL10 gl = (GL10)context.getGL();
			deviceInfo.put("gl_renderer", gl.glGetString(GL10.GL_RENDERER));
			deviceInfo.put("gl_vendor", gl.glGetString(GL10.GL_VENDOR));

			// 支持的 opengl 版本，十六进制表示
			ActivityManager activityManager = (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
			ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
			// reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the
			// lower 16, so 0x30002 (196610) is stored as "30002", meaning ES 3.2.
			String glVersion = Integer.toString(configurationInfo.reqGlEsVersion, 16);
			deviceInfo.put("gl_version", glVersion);

			deviceInfo.put("GPU", gl.glGetString(GL10.GL_RENDERER));
			// Unbinds before destroying so the surface and context are not current when released,
			// then terminates the display.
			egl.eglMakeCurrent(dpy, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(dpy, surface);
			egl.eglDestroyContext(dpy, context);
			egl.eglTerminate(dpy);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns one of model, gl_renderer, gl_vendor, gl_version, GPU, Hardware or CPU; the first
	 * call runs the GPU and CPU probes, which can be slow because they create an EGL context.
	 */
	static String getDeviceInfo(String name)
	{
		if(!deviceInfoGuard) {
			deviceInfo = new HashMap<String, String>();
			
			deviceInfo.put("model", android.os.Build.MODEL);

			getGPUInfo();
			getCpuInfo();

			deviceInfoGuard = true;
		}
		
		// An unknown name or a null value, such as a GL string the driver did not return, gives ""
		// rather than null.
		if(deviceInfo == null)
			return "";
		else if(deviceInfo.containsKey(name) == false || deviceInfo.get(name) == null)
			return "";
		else
			return deviceInfo.get(name);
    }

	/**
	 * Precondition: onCreate has set appFileDirectoryGuard; earlier calls log and throw instead of
	 * returning an empty path.
	 */
	static String getAppFileDirectory() {

		if(!appFileDirectoryGuard) {
			Log.e(TAG, "appFileDirectoryGuard not inited");
			throw new RuntimeException("appFileDirectoryGuard not inited");
		} else
			return appFileDirectory;
	}

	static int getDensityDpi()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Averages the horizontal and vertical dpi and rounds half up, e.g. xdpi 400.2 and ydpi
		// 400.9 give 801.1 * 0.5 + 0.5 = 401.05, truncated to 401.
		int dpi = (int)((metrics.xdpi + metrics.ydpi) * 0.5 + 0.5);
		
		Log.d(TAG, "MessiahNativeActivity.getDensityDpi: " + String.valueOf(dpi));
		
		return dpi;
	}

	/**
	 * Free space of the volume holding appFileDirectory, in KiB; e.g. 2,147,483,648 free bytes
	 * returns 2,097,152. A failing statfs yields 0.
	 */
	static long getAvailableSize() {
		long ret = 0;

		if(!appFileDirectoryGuard) {
			Log.e(TAG, "appFileDirectoryGuard not inited");
			throw new RuntimeException("appFileDirectoryGuard not inited");
		}

		ret = instance.getVolumeSize(appFileDirectory);
		Log.d(TAG, "MessiahNativeActivity.getAvailableSize: " + String.valueOf(ret) + " " + appFileDirectory);
		ret /= 1024;
		Log.d(TAG, "MessiahNativeActivity.getAvailableSize: " + String.valueOf(ret) + "K " + appFileDirectory);
		
		return ret;
	}

	static long getAvailableMemory() {
		ActivityManager activityManager = (ActivityManager) instance.getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // availMem is in bytes, unlike getUsedMemory, whose Debug.MemoryInfo totals are in kB.
        return memoryInfo.availMem;
	}

	static long getUsedMemory() {
		long ret = 0;

		Debug.MemoryInfo dMemInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(dMemInfo);

		// Private dirty plus private clean memory of this process, in kB.
		ret = dMemInfo.getTotalPrivateDirty() + dMemInfo.getTotalPrivateClean();

		return ret;
	}

	/**
	 * Deletes files named by 32 lowercase hex digits that sit directly inside two-hex-digit
	 * folders under LocalData/Patch, e.g. LocalData/Patch/ab/<32 hex chars>; other names are left
	 * alone.
	 */
	static void delScript(){
		String filepath = getAppFileDirectory() + "/LocalData/Patch";
		@SuppressWarnings("resource")
		File file = new File(filepath);
		try{
			Pattern ptnScriptFile = Pattern.compile("^[0-9a-f]{32}$");
			Pattern ptnScriptDir = Pattern.compile("^[0-9a-f]{2}$");
			// listFiles returns null when the folder is missing or unreadable, and the resulting
			// NullPointerException is what the catch below turns into a log line.
			for (File rootDir : file.listFiles()) {
				if (rootDir.isDirectory() && ptnScriptDir.matcher(rootDir.getName()).matches()) {
					for (File deepDir : rootDir.listFiles()) {
						String delFileName = deepDir.getName();
						if(ptnScriptFile.matcher(delFileName).matches()){
							if(deepDir.delete()){
								Log.w(TAG, "MessiahNativeActivity:delFile_success: " + delFileName);
							} else {
								Log.w(TAG, "MessiahNativeActivity:delFile_failed: " + delFileName);
							}
						}
					}
				}
			}
		} catch (NullPointerException e){
			Log.e(TAG, "MessiahNativeActivity:delFile_failed NULL");
		}
	}

	/**
	 * Copies every APK entry under assets/<name>, for each listed name, into the app file
	 * directory and creates directories as needed. Any IOException ends the whole batch and
	 * returns false.
	 */
	static boolean unzipBatch(ArrayList<String> folderNames) {
		String outputDir = getAppFileDirectory();

		String inputZip = instance.getPackageResourcePath();
		
		try (ZipFile zip = new ZipFile(inputZip)) {

			Enumeration<? extends ZipEntry> iter = zip.entries();

			while (iter.hasMoreElements()) {
				ZipEntry zipEntry = iter.nextElement();
				String fileName = zipEntry.getName();

				boolean matched = false;
				// Matching is a plain prefix test, so a listed name also matches longer folder
				// names that begin with it.
				for (String folderName : folderNames) 
					if (fileName.startsWith("assets/" + folderName)) {
						matched = true;
						break;
					}

				if (matched) {
					// Removes the six letters of "assets" but keeps the slash, so
					// "assets/Fonts/a.ttf" becomes "/Fonts/a.ttf" and is written under outputDir
					// with that relative path.
					fileName = fileName.substring(6);

					byte[] tmpBuffer = unzipbuffer; 

					if (zipEntry.isDirectory()) {
						String dirPath = outputDir + "/" + fileName;
						File dirFile = new File(dirPath);
			
						if (!dirFile.exists()) {
							dirFile.mkdirs();
						}
						continue;
					}

					InputStream dataIn = zip.getInputStream(zipEntry);
					String outputPath = outputDir + "/" + fileName;
					File outputFile = new File(outputPath);
					File parentFile = outputFile.getParentFile();
					if (!parentFile.exists()) {
						parentFile.mkdirs();
					}
					// An existing file is opened by FileOutputStream and truncated, so every
					// matched entry is fully rewritten.
					if (!outputFile.exists()) {
						outputFile.createNewFile();
					}
					FileOutputStream dataOut = new FileOutputStream(outputFile);
					int readSize = -1;

					try {
						do {
							readSize = dataIn.read(tmpBuffer);
							if (readSize > 0) {
								dataOut.write(tmpBuffer, 0, readSize);
							}
						} while (readSize > 0);
					} finally {
						dataOut.close();
						dataIn.close();
					}
				}
			}
			zip.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}


    /**
     * Reads LocalData/CanUseVulkan.txt from the external files directory, independent of the
     * directory chosen by locateAppFileDirectory, and returns true only when the file exists and
     * holds exactly "1".
     */
    static boolean canUseVulkan() {
		boolean canUseVulkan = false;

		try { 
			if(MessiahNativeActivity.appContext == null) { 
				return false; 
			} 
	 
				// 这里获取到的一定是/sdcard/Android/data/pacakgename/file目录 
			File dataFilesDir = MessiahNativeActivity.appContext.getExternalFilesDir(null); 
			File canUseVulkanFile = new File(dataFilesDir.getPath(), "LocalData/CanUseVulkan.txt"); 
	 
			if(!canUseVulkanFile.exists()) { 
				return false; 
			} 
	 
			FileInputStream canUseVulkanInput = new FileInputStream(canUseVulkanFile); 
			StringBuffer canUseVulkanStr = new StringBuffer(""); 
			byte[] readCanUseVulkanByte = new byte[1024]; 
			int canUseVulkanLen = 0; 
	 
			while((canUseVulkanLen = canUseVulkanInput.read(readCanUseVulkanByte)) != -1) { 
				canUseVulkanStr.append(new String(readCanUseVulkanByte, 0,  
									canUseVulkanLen)); 
			} 
			canUseVulkanInput.close();
	 
			String vulkanSetting = canUseVulkanStr.toString(); 
	 
			// The comparison is exact, so content such as "1\n" or " 1" gives false; any exception
			// while reading also gives false.
			if (vulkanSetting.equals("1")) { 
				canUseVulkan = true; 
				Log.w(TAG, "canUseVulkan return 1, will init vulkan device"); 
			} else { 
				canUseVulkan = false; 
			} 
		} catch (Exception e) { 
			Log.d(TAG, "Failed to load RenderDoc");
		} 
		return canUseVulkan;
	}

    /**
     * Fills pkgVersionRet with the first line of the pkgversion asset and returns false only when
     * the stamp file in the data directory holds that same line. A missing pkgversion leaves
     * pkgVersionRet empty, and a missing stamp means unzip.
     */
    static boolean checkNeedUnzip(StringBuilder pkgVersionRet){
		AssetManager assetManager = instance.getAssets();
		InputStream pkgVersionStream = null;
		try {
			// Copies pkgversion into the data directory first; this goes through
			// getAppFileDirectory, which throws while appFileDirectoryGuard is unset.
			unzipFile("pkgversion");
			pkgVersionStream = assetManager.open("pkgversion");

			InputStreamReader pkgVersionReader = new InputStreamReader(pkgVersionStream);
			BufferedReader pkgVersion = new BufferedReader(pkgVersionReader);
			pkgVersionRet.append(pkgVersion.readLine());
			pkgVersion.close();
		} catch (IOException e) {
			pkgVersionStream = null;
			Log.d(TAG, "checkNeedUnzip no pkgversion");
		}
		boolean needUnzip = true;
		// Once unzipAssetOnce is false the stamp is not read at all, so every later check reports
		// that unzipping is needed.
		if (unzipAssetOnce) {
			String baseDirectory;
			if(appFileDirectoryGuard) {
				baseDirectory = getAppFileDirectory();
			} else {
				baseDirectory = instance.locateAppFileDirectory();
			}
			FileReader verReader = null;

			try {
				verReader = new FileReader(baseDirectory + "/" + UNZIP_ASSET_STAMP);
				try {
					BufferedReader br = new BufferedReader(verReader);
					String localVersion = br.readLine();
					if (localVersion != null) {
						Log.d(TAG, "checkNeedUnzip before unzip assets " + localVersion);
						if(localVersion.equals(pkgVersionRet.toString())) {
							needUnzip = false;
						}
					}
					br.close();
				} catch (IOException e) {
					Log.d(TAG, "checkNeedUnzip can't IO UNZIP_ASSET_STAMP");
				}
			} catch (FileNotFoundException e) {
				Log.d(TAG, "checkNeedUnzip no UNZIP_ASSET_STAMP");
			}
		}
		return needUnzip;
	}

	/**
	 * Reads folder names from assets_decompress.lst, copies them with unzipBatch, deletes loose
	 * script files, then writes the stamp; skipped entirely when checkNeedUnzip finds the stamp
	 * current.
	 */
	static void unzipAssets() {
		Log.e(TAG, "Unzip Assets");
		AssetManager assetManager = instance.getAssets();
		StringBuilder pkgVersionRet = new StringBuilder("");
		boolean needUnzip = checkNeedUnzip(pkgVersionRet);
		String expectVersionStr = pkgVersionRet.toString();
		Log.e(TAG, "dev Unzip assets pkgversion: " + expectVersionStr);
		if (needUnzip) {
			Log.d(TAG, "Unzip Assets Need to unzip assets");
			boolean unzipped;
			try {
				// Each line of the list is one folder prefix under assets/, passed to unzipBatch
				// as is, empty lines included.
				InputStream lst = assetManager.open("assets_decompress.lst");
				ArrayList<String> decompressFolderNames = new ArrayList<String>();
				
				Scanner scanner = new Scanner(lst, "UTF-8");
				while (scanner.hasNextLine()) {
					String line = scanner.nextLine();
					decompressFolderNames.add(line);
				}
				
				scanner.close();
			    unzipped = MessiahNativeActivity.unzipBatch(decompressFolderNames);
			    //删除脚本文件
			    MessiahNativeActivity.delScript();
			} catch (IOException e) {
				// This early return leaves unzipAssetOnce true, so a waiting UnzipAssetsAsyncTask
				// keeps polling.
				return;
			}

			// The stamp is written only after a complete batch copy and the script deletion. A
			// failed copy leaves it unwritten, and an IOException opening assets_decompress.lst
			// returns earlier, so the next pass unzips again.
			if (unzipAssetOnce && unzipped) {
				Log.d(TAG, "assets unzipped.");
				String baseDirectory = getAppFileDirectory();
				File file = new File(baseDirectory, UNZIP_ASSET_STAMP);
				FileWriter writer = null;
				try {
					writer = new FileWriter(file);
					if(expectVersionStr.equals("")) {
						writer.write(UNZIP_ASSET_STAMP);
					} else {
						writer.write(expectVersionStr);
					}
					writer.close();
				} catch (IOException e) {
					Log.d(TAG, "Unzip Assets write UNZIP_ASSET_STAMP fail");
					e.printStackTrace();
				}
			}
			// Cleared even when the batch failed; this releases UnzipAssetsAsyncTask, which
			// re-arms the flag and runs another pass.
			unzipAssetOnce = false;
		} else {
			Log.d(TAG, "Unzip Assets No need to unzip assets");
		}
	}

	/**
	 * AssetManager.list returns an empty array for a file or a missing path, so those go to
	 * unzipFile; a folder recurses into each child, e.g. "a" holding "b.txt" copies "a/b.txt".
	 */
	static void unzipItem(String filePath) {
		AssetManager assetManager = instance.getAssets();
		try {
			String[] list = assetManager.list(filePath);
			if(list.length == 0) {
				unzipFile(filePath);
			} else {
				for(String sub : list) {
					unzipItem(filePath + "/" + sub);
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Copies one asset to the same relative path under the data directory, replacing any existing
	 * file; IO failures are silent, while a missing data directory setting throws through
	 * getAppFileDirectory.
	 */
	static void unzipFile(String filePath) {
		AssetManager assetManager = instance.getAssets();
		try {
			InputStream dataIn = assetManager.open(filePath);
			File outputFile = new File(getAppFileDirectory() + "/" + filePath);
			if (outputFile.exists()) {
				outputFile.delete();
			}
			if (!outputFile.getParentFile().exists()) {
				outputFile.getParentFile().mkdirs();
			}
			FileOutputStream dataOut = new FileOutputStream(outputFile);
			byte[] unzipBuffer = unzipbuffer;
			int readSize = -1;

			try {
				do {
					readSize = dataIn.read(unzipBuffer);
					if (readSize > 0) {
						dataOut.write(unzipBuffer, 0, readSize);
					}
				} while (readSize > 0);
			} finally {
				dataIn.close();
				dataOut.close();
			}
		} catch (IOException ex) {

		}
	}

	/**
	 * Copies assets/TotalPackage/<filePath> to LocalData/Patch/<filePath> and reports success or
	 * failure to Platform.OnFileUnzipped once per call.
	 */
	static void unzipPackageFile(String filePath) {
		AssetManager assetManager = instance.getAssets();

		try {
			InputStream dataIn = assetManager.open("TotalPackage/" + filePath);

			File outputFile = new File(getAppFileDirectory() + "/LocalData/Patch/" + filePath);
			if (outputFile.exists()) {
				outputFile.delete();
			}
			if (!outputFile.getParentFile().exists()) {
				outputFile.getParentFile().mkdirs();
			}
			FileOutputStream dataOut = new FileOutputStream(outputFile);
			byte[] unzipBuffer = unzipbuffer;
			int readSize = -1;

			try {
				do {
					readSize = dataIn.read(unzipBuffer);
					if (readSize > 0) {
						dataOut.write(unzipBuffer, 0, readSize);
					}
				} while (readSize > 0);
			} finally {
				dataIn.close();
				dataOut.close();
			}
		} catch (IOException ex) {
			Platform.OnFileUnzipped(filePath, false);
			return;
		}

		Platform.OnFileUnzipped(filePath, true);
	}

	/**
	 * Opens the main and patch OBB archives for unzipObbFile. Nothing is opened when external
	 * storage is not mounted or the OBB folder is missing.
	 */
	static void initObb() {
		obbInit = true;
		String pkgName = instance.getPackageName();

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			/*SD卡根目录的File对象 获取下载的OBB的路径*/
			File sdcardDir = Environment.getExternalStorageDirectory();
			File expPath = new File(sdcardDir.toString() + OBB_PATH_PREFIX + pkgName);
	
			if (!expPath.exists()) {
				return;
			}
	
			File[] fileArray = expPath.listFiles();
	
			if (fileArray == null) {
				return;
			}
	
			int totalFiles = 0;
	
			// A match needs a plain file named main.<n>.<pkg>.obb or patch.<n>.<pkg>.obb; the scan
			// stops after two matches, and a second main file would replace the first.
			for (File file : fileArray) {
				if (file.isFile()
					&& (file.getName().startsWith("main.")
										|| file.getName()
											.startsWith("patch."))
					&& file
						.getName()
						.endsWith("." + pkgName + ".obb")) {
					String absolutePath = file.getPath();
					if (file.getName().startsWith("main.")) {
						try {
							mainObbFile = new ZipFile(absolutePath);
						} catch (IOException e) {
							mainObbFile = null;
						}
					}
					else {
						try {
							patchObbFile = new ZipFile(absolutePath);
						} catch (IOException e) {
							patchObbFile = null;
						}
					}
					++totalFiles;
					if (totalFiles == 2) {
						break; 
					}
				}
			}
		}
	}

	/**
	 * Copies TotalPackage/<filePath> from the main or patch OBB to LocalData/Patch/<filePath> and
	 * always ends with exactly one Platform.OnFileUnzipped call carrying the outcome.
	 */
	static void unzipObbFile(String filePath, boolean isPatch) {

		if (!obbInit)
			initObb();

		ZipFile obbFile;
		if (isPatch) {
			obbFile = patchObbFile;
		}
		else {
			obbFile = mainObbFile;
		}

		// A missing or unopenable archive and a missing entry are all reported as failure without
		// touching the output file.
		if(obbFile == null) {
			Platform.OnFileUnzipped(filePath, false);
			return;
		}

		try {
			ZipEntry fileEntry = obbFile.getEntry("TotalPackage/" + filePath);
			if(fileEntry == null) {
				Log.d(TAG, "File not found in obb: " + filePath);
				Platform.OnFileUnzipped(filePath, false);
				return;
			}
			InputStream dataIn = obbFile.getInputStream(fileEntry);

			File outputFile = new File(getAppFileDirectory() + "/LocalData/Patch/" + filePath);
			if (outputFile.exists()) {
				outputFile.delete();
			}
			if (!outputFile.getParentFile().exists()) {
				outputFile.getParentFile().mkdirs();
			}
			FileOutputStream dataOut = new FileOutputStream(outputFile);
			byte[] unzipBuffer = unzipbuffer;
			int readSize = -1;

			try {
				do {
					readSize = dataIn.read(unzipBuffer);
					if (readSize > 0) {
						dataOut.write(unzipBuffer, 0, readSize);
					}
				} while (readSize > 0);
			} finally {
				dataIn.close();
				dataOut.close();
			}
		} catch (IOException ex) {
			Platform.OnFileUnzipped(filePath, false);
			return;
		}

		Platform.OnFileUnzipped(filePath, true);
	}

	/**
	 * Closes both OBB handles and clears obbInit, so the next unzipObbFile rescans the folder;
	 * calling it with nothing open does nothing.
	 */
	static void finishUnzip() {

		if (mainObbFile != null) {
			try {
				mainObbFile.close();
			} catch (IOException e) {
			}
			mainObbFile = null;
		}

		if (patchObbFile != null) {
			try {
				patchObbFile.close();
			} catch (IOException e) {
			}
			patchObbFile = null;
		}

		obbInit = false;
	}

	/**
	 * True when initObbMpk found the requested OBB and that file contains Resources.mpkinfo; the
	 * offset and size tables exist only for a side reported true here.
	 */
	static boolean obbMpkExists(boolean isPatch) {
		if (!obbMpkInit)
			initObbMpk();
		if (!isPatch && obbMpkMainPath == null)
			return false;
		if (isPatch && obbMpkPatchPath == null)
			return false;
		return true;
	}

	/**
	 * Returns "" rather than null when the requested OBB was not indexed.
	 */
	static String obbMpkGetFilePath(boolean isPatch) {
		if (!obbMpkInit)
			initObbMpk();

		if (!isPatch && obbMpkMainPath != null)
			return obbMpkMainPath;
		if (isPatch && obbMpkPatchPath != null)
			return obbMpkPatchPath;
		return "";
	}

	/**
	 * Returns the byte position where the named entry's data starts inside the OBB file, or -1
	 * when the name is not in the table.
	 */
	static long obbMpkGetFileOffset(String path, boolean isPatch) {
		if (!obbMpkInit)
			initObbMpk();

		if (isPatch) {
			if (obbMpkPatchFileOffset.containsKey(path))
				return obbMpkPatchFileOffset.get(path);

		} else {
			if (obbMpkMainFileOffset.containsKey(path))
				return obbMpkMainFileOffset.get(path);

		}

		return (long) -1;
	}

	/**
	 * Returns the compressed byte count for the named entry, 0 for a folder entry, or -1 when the
	 * name is not in the table.
	 */
	static long obbMpkGetFileSize(String path, boolean isPatch) {
		if (!obbMpkInit)
			initObbMpk();

		if (isPatch) {
			if (obbMpkPatchFileSize.containsKey(path))
				return obbMpkPatchFileSize.get(path);

		} else {
			if (obbMpkMainFileSize.containsKey(path))
				return obbMpkMainFileSize.get(path);

		}

		return (long) -1;
	}

	/**
	 * Returns false without filling anything unless the zip has a Resources.mpkinfo entry. Offsets
	 * are computed by walking entries in central-directory order and assuming each local header
	 * sits right after the previous entry's data.
	 */
	static boolean analyzeObbMpk(String path, Map<String, Long> offsets, Map<String, Long> sizes) {
		boolean containsMpkInfo = false;
		try (ZipFile zipFile = new ZipFile(path)) {
			Enumeration<? extends ZipEntry> lst = zipFile.entries();

			ZipEntry infoFile = zipFile.getEntry("Resources.mpkinfo");
			if (infoFile == null)
				return false;
			else
				containsMpkInfo = true;

			long lastOffset = 0;

			while (lst.hasMoreElements()) {
				ZipEntry p = lst.nextElement();
				// Each local header is 30 fixed bytes plus name and extra field. For "a.txt" with
				// no extra and 100 compressed bytes: offset 0 + 30 + 5 = 35, next start 135; a
				// following entry "b" gets 135 + 30 + 1 = 166.
				long extraLength = p.getExtra() == null ? 0L : p.getExtra().length;
				String name = p.getName();
				// 本地文件头固定 30 字节，加上文件名和扩展字段
				long localHeaderLength = 30 + extraLength + name.length();
				long size = p.isDirectory() ? 0L : p.getCompressedSize();
				Long offset = Long.valueOf(lastOffset + localHeaderLength);
				offsets.put(name, offset);
				sizes.put(name, size);
				lastOffset = offset + size;
			}

		} catch (IOException e) {
		}

		return containsMpkInfo;
	}

	static void initObbMpk() {

		if (obbMpkInit)
			return;
			
		// Marked done before scanning, so a missing folder or unmounted storage is not retried
		// later.
		obbMpkInit = true;
		String pkgName = instance.getPackageName();

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			/*SD卡根目录的File对象 获取下载的OBB的路径*/
			File sdcardDir = Environment.getExternalStorageDirectory();
			File expPath = new File(sdcardDir.toString() + OBB_PATH_PREFIX + pkgName);
	
			if (!expPath.exists()) {
				return;
			}
			File[] fileArray = expPath.listFiles();
	
			if (fileArray == null) {
				return;
			}
	
			int totalFiles = 0;
	
			for (File file : fileArray) {
				if (file.isFile()
					&& (file.getName().startsWith("main.")
										|| file.getName()
											.startsWith("patch."))
					&& file
						.getName()
						.endsWith("." + pkgName + ".obb")) {
					String absolutePath = file.getPath();
					if (file.getName().startsWith("main.")) {
						obbMpkMainFileOffset = new HashMap<String, Long>();
						obbMpkMainFileSize = new HashMap<String, Long>();

						// Fresh tables are filled in place; if the archive lacks Resources.mpkinfo
						// they are dropped again and the path stays null.
						if (analyzeObbMpk(absolutePath, obbMpkMainFileOffset, obbMpkMainFileSize))
							obbMpkMainPath = absolutePath;
						else {
							obbMpkMainFileOffset = null;
							obbMpkMainFileSize = null;
						}
					}
					else {
						obbMpkPatchFileOffset = new HashMap<String, Long>();
						obbMpkPatchFileSize = new HashMap<String, Long>();

						if (analyzeObbMpk(absolutePath, obbMpkPatchFileOffset, obbMpkPatchFileSize))
							obbMpkPatchPath = absolutePath;
						else {
							obbMpkPatchFileOffset = null;
							obbMpkPatchFileSize = null;
						}
					}
					++totalFiles;
					if (totalFiles == 2) {
						break; 
					}
				}
			}
		}
	}


	/**
	 * Hides the status and navigation bars; from API 19 the sticky immersive flag keeps them
	 * hidden after a swipe reveals them. onResume and focus gain apply the flags again.
	 */
	private void setNavigationBarVisibility() {
		int val=0;
		if(Build.VERSION.SDK_INT>=19)
		{
			val=View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION//隐藏虚拟按键
			|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
			|View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
			|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		} else {
			val=View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
			|View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
		}

		if ("meizu".toLowerCase().equals(android.os.Build.MANUFACTURER.toLowerCase())
			&& Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
		{
			// 魅族 Android 9 以下额外加上 0x80 标志
			val |= 0x00000080;
		}

		getWindow().getDecorView().setSystemUiVisibility(val);
	}

	/**
	 * On API 28 and later the game may draw into the short-edge display cutout area.
	 */
	private void handleNotch() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams  lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}
	}

	/**
	 * Picks the data directory in order: internal storage when a removable card is unmounted; a
	 * still-writable folder remembered in the stamp file; the external files folder if it has at
	 * least 1 GiB free; otherwise the writable mounted volume with the most free space.
	 */
	private String locateAppFileDirectory() {
		String defaultDefaultDirectory = getFilesDir().getPath();
		if (Environment.isExternalStorageRemovable() && !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// no sd card
			recordAppFileDirectory(defaultDefaultDirectory, defaultDefaultDirectory);
			return defaultDefaultDirectory;
		}
		FileReader stampReader = null;
		String path = null;
		try {
			stampReader = new FileReader(defaultDefaultDirectory + "/" + APP_FILE_DIRECTORY_STAMP);
			try {
				BufferedReader br = new BufferedReader(stampReader);
				path = br.readLine();
				br.close();
			} catch (IOException e) {
				// path will be null
			}
		} catch (FileNotFoundException e) {
			// path will be null
		}
		// A remembered folder is reused only if it still exists, is a folder and is writable; the
		// stamp is not rewritten in this case.
		if (path != null) {
			File file = new File(path);
			if (file.exists() && file.isDirectory() && file.canWrite()) {
				Log.d(TAG, "locateAppFileDirectory, path from file: " + path);
				return path;
			}
		}
		// path falls back to internal storage when the external folder is null or not writable,
		// and maxSize below then starts from internal free space.
		File defaultAppFileDirectory = getExternalFilesDir(null);
		path = defaultDefaultDirectory;
		if (defaultAppFileDirectory != null && defaultAppFileDirectory.canWrite() ) {
			path = defaultAppFileDirectory.getPath();
			// accept default directory if large enough
			if (getVolumeSize(path) >= EXPECT_FREE_SPACE) {
				recordAppFileDirectory(defaultDefaultDirectory, path);
				return path;
			}
		}
		long maxSize = getVolumeSize(path);
		Method getVolumePathsMethod = null;
		Method getVolumeStateMethod = null;
		StorageManager storageManager = (StorageManager) getSystemService(STORAGE_SERVICE);
		try {
			// getVolumePaths and getVolumeState are looked up by reflection on StorageManager;
			// when either is missing the volume search is skipped.
			getVolumePathsMethod = storageManager.getClass().getMethod("getVolumePaths");
			getVolumeStateMethod = storageManager.getClass().getMethod("getVolumeState", String.class);
		} catch (NoSuchMethodException e) {
			// no method defined, do nothing.
		}
		// do/while(false) only provides break as an early exit from the search.
		do {
			if (getVolumePathsMethod == null || getVolumeStateMethod == null)
				break;
			try {
				String[] volumePaths = (String[]) getVolumePathsMethod.invoke(storageManager);
				for (int i = 0; i < volumePaths.length; ++i) {
					Log.d(TAG, "locateAppFileDirectory, iterate volume: " + volumePaths[i]);
					if (((String) getVolumeStateMethod.invoke(storageManager, volumePaths[i])).equals(Environment.MEDIA_MOUNTED)) {
						long size = getVolumeSize(volumePaths[i]);
						Log.d(TAG, "locateAppFileDirectory, volume size: " + String.valueOf(size));
						// A volume wins only with strictly more free space than the current pick,
						// e.g. 2 GB beats the external folder's 600 MB; the chosen volume gets a
						// <volume>/<package> folder.
						if (size > maxSize) {
							File volumePath = new File(volumePaths[i]);
							if (volumePath.canWrite()) {
								File file = new File(volumePath, getPackageName());
								file.mkdirs();
								path = file.getPath();
								maxSize = size;
								Log.d(TAG, "locateAppFileDirectory, create directory: " + path);
							}
						}
					}
				}
			} catch (Exception e) {
				break;
			}
		} while (false);
		recordAppFileDirectory(defaultDefaultDirectory, path);
		return path;
	}

	/**
	 * Overwrites the stamp file in base with path, so the next launch can reuse it; write failures
	 * only print a stack trace.
	 */
	private void recordAppFileDirectory(String base, String path) {
		File file = new File(base, APP_FILE_DIRECTORY_STAMP);
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			writer.write(path);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private boolean checkExternalStorageEnough(long size) {
        long freeSize = 0;
        try {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                freeSize = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            } else {
                freeSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            }
        } catch (Exception e) {
            freeSize = 0;
        }
        if (freeSize >= size) {
            return true;
        } else {
            return false;
        }
    }

	@SuppressWarnings("deprecation")
	private long getVolumeSize(String path) {
        long freeSize = 0;
        try {
			StatFs stat = new StatFs(path);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                freeSize = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
            } else {
                freeSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            }
        } catch (Exception e) {
            freeSize = 0;
        }
        return freeSize;
    }

	@Override
	protected void onPause() {
		Log.d(TAG, "native activity onPause");
		super.onPause();

		NativeOnPause();
		photographer.onPause();
		channel.OnPause();
		sensorManager.unregisterListener(this);
		mOrientationListener.disable();
	}
	
	@Override
	protected void onStart() {
		Log.d(TAG, "native activity onStart");
		super.onStart();

		channel.onStart();
	}
	
	@Override
	protected void onRestart() {
		Log.d(TAG, "native activity onRestart");
		super.onRestart();

		channel.onRestart();
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG, "native activity onStop");
		super.onStop();

		channel.onStop();
	}

	private boolean mDestroyed = false;
	@Override
	protected void onDestroy() {
		Log.d(TAG, "native activity onDestroy");
		mDestroyed = true;

		channel.onDestroy();
		mOrientationListener.disable();

		System.exit(0);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "native activity onResume");
		super.onResume();
		
		NativeOnResume();
		photographer.onResume();
		channel.onResume();
		setNavigationBarVisibility();
		sensorManager.registerListener(this, illuminanceSensor,SensorManager.SENSOR_DELAY_NORMAL);

		if (mOrientationListener.canDetectOrientation()) {
			mOrientationListener.enable();
		} else {
			mOrientationListener.disable();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "native activity surfaceCreated");
		super.surfaceCreated(holder);
		
		if(!this.mDestroyed) {
			NativeOnSurfaceCreated(holder.getSurface(), rootViewWidth, rootViewHeight);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "native activity surfaceChanged");
		super.surfaceChanged(holder, format, width, height);
		
		if(!this.mDestroyed) {
			NativeOnSurfaceChanged(holder.getSurface(), format, width, height);
		}
	}

	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder) {
		Log.d(TAG, "native activity surfaceRedrawNeeded");
		super.surfaceRedrawNeeded(holder);
		
		if(!this.mDestroyed) {
			NativeOnSurfaceRedrawNeeded(holder.getSurface(), rootViewWidth, rootViewHeight);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "native activity surfaceDestroyed");
		super.surfaceDestroyed(holder);
		
		if(!this.mDestroyed) {
			NativeOnSurfaceDestroyed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "native activity onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		
		boolean result = photo.onActivityResult(requestCode, resultCode, data);
		if (!result) {
			channel.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Log.d(TAG, "native activity onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);

		NativeOnWindowFocusChanged(hasFocus);
		channel.onWindowFocusChanged(hasFocus);
		if(hasFocus) {
			setNavigationBarVisibility();
        }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, "native activity onConfigurationChanged");
		super.onConfigurationChanged(newConfig);

		channel.onConfigurationChanged(newConfig);
		platform.SetScreenOrientation(MessiahNativeActivity.getScreenOrientation());

		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			SplashDialog.onConfigurationChanged(this);
		}
	}

	//传感器精度发生变化
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		Log.d(TAG, "native activity onAccuracyChanged");
	}


	//传感器状态发生改变
	@Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor ==  illuminanceSensor) {
			//目前只检测光感传感器
			platform.setIlluminance(event.values[0]);
		}
    }

	@Override
	public void onNewIntent(Intent intent) {
		Log.d(TAG, "native activity onNewIntent");
		super.onNewIntent(intent);
		channel.onNewIntent(intent);
		push.onNewIntent(intent);
	}
	
	@Override
    public void onSaveInstanceState(final Bundle outState)
    {
		Log.d(TAG, "native activity onSaveInstanceState");
		super.onSaveInstanceState(outState);
		channel.onSaveInstanceState(outState);
    }

	@Override
	public void onBackPressed() {
		Log.d(TAG, "native activity onBackPressed");
		super.onBackPressed();
		channel.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		channel.onRequestPermissionsResult(requestCode, permissions, grantResults);
		int grantResult = -999;
		if( grantResults.length != 0 ) {
			grantResult = grantResults[0];
		}
		if (requestCode == REQUEST_RECORDING) {
			Log.d(TAG, "native activity onRequestPermissionsResult: Received response for recording permission request.");
			if (grantResults.length > 0) {
				Platform.OnRequestPermissionsResult("RECORD", grantResult);
			}
		} else if (requestCode == REQUEST_CAMERA) {
			Log.d(TAG, "native activity onRequestPermissionsResult: Received response for camera permission request.");
			Platform.OnRequestPermissionsResult("CAMERA", grantResult);
		} else if (requestCode == REQUSET_STORAGE) {
			Log.d(TAG, "native activity onRequestPermissionsResult: Received response for stogage permission request.");
			Platform.OnRequestPermissionsResult("STORAGE", grantResult);
		}
	}

	/**
	 * Request codes shared by requestPermission and onRequestPermissionsResult to tell answers
	 * apart.
	 */
	private static final int REQUEST_RECORDING = 0;
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUSET_STORAGE = 2;

	/**
	 * Maps RECORD, CAMERA and STORAGE to manifest permission names; any other string is passed
	 * through as a permission name.
	 */
	static boolean needPermissionRationale(String perm){
		if (perm.equals("RECORD"))
		{
			perm = android.Manifest.permission.RECORD_AUDIO;
		} else if (perm.equals("CAMERA"))
		{
			perm = android.Manifest.permission.CAMERA;
		} else if (perm.equals("STORAGE")) {
			perm = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}
		return ActivityCompat.shouldShowRequestPermissionRationale(instance, perm);
	}


	static void requestPermission(String type){
		String permission = type;
		// An unrecognized type keeps code 0 and its own string as the permission name, so its
		// answer arrives under RECORD.
		int perm_req = REQUEST_RECORDING;

		if (type.equals("RECORD"))
		{
			permission = android.Manifest.permission.RECORD_AUDIO;
			perm_req = REQUEST_RECORDING;
		} else if (type.equals("CAMERA"))
		{
			permission = android.Manifest.permission.CAMERA;
			perm_req = REQUEST_CAMERA;
		} else if (type.equals("STORAGE")) {
			permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
			perm_req = REQUSET_STORAGE;
		}

		// Both branches send the same request; when already granted, Platform is told at once with
		// the original type string and no dialog appears.
		if (!queryPermission(permission))
		{
			Log.d(TAG, "native activity request Permission: not PERMISSION_GRANTED");
			//是否需显示权限说明
			if (ActivityCompat.shouldShowRequestPermissionRationale(instance, permission))
			{
				Log.d(TAG, "native activity shouldShowRequestPermissionRationale: YES");
				ActivityCompat.requestPermissions(instance, new String[]{permission},	perm_req);
			} else
			{
				Log.d(TAG, "native activity shouldShowRequestPermissionRationale: NO");
				ActivityCompat.requestPermissions(instance, new String[]{permission}, perm_req);
			}
		} else
		{
			Platform.OnRequestPermissionsResult(type, PackageManager.PERMISSION_GRANTED);
			Log.d(TAG, "native activity requestCameraPermission: PERMISSION_GRANTED");
		}

	}

	static boolean queryPermission(String perm){
		if (perm.equals("RECORD"))
		{
			perm = android.Manifest.permission.RECORD_AUDIO;
		} else if (perm.equals("CAMERA"))
		{
			perm = android.Manifest.permission.CAMERA;
		} else if (perm.equals("STORAGE")) {
			perm = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		}
		int permissionState = PackageManager.PERMISSION_GRANTED;
		boolean ret;
		// Below API 23 permissions are granted at install time, so true is returned without a
		// check; for targets below 23 PermissionChecker also considers app-op state.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			//在API23上，对于小于23的targetSdk要使用新的方法检查
			if(targetSdkVersion >= Build.VERSION_CODES.M) {
				permissionState = ActivityCompat.checkSelfPermission(instance, perm);
			} else {
				permissionState = PermissionChecker.checkSelfPermission(instance, perm);
			}
			ret = permissionState == PackageManager.PERMISSION_GRANTED;
		}
		else
			ret = true;
		return ret;
	}

	public void onClickPatchRepair(View view) {
        Log.d(TAG, "onClickPatchRepair");
		Platform.OnPatcherRepair();
	}

	/**
	 * Each helper hands a Runnable to the UI thread, so it may be called from any thread once
	 * instance is set.
	 */
	static void showPatcherHint(final String tip, final String progress) {
        instance.runOnUiThread(new ShowPatcherHintRunnable(tip, progress));
	}


	static void showPatcherAlert(final String msg, final String title) {
		instance.runOnUiThread(new ShowPatcherAlertRunnable(msg, title));
	}

	static void closePatcherAlert() {
        instance.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				if (alertdialog != null){
					alertdialog.dismiss();
					alertdialog = null;
				}
			}});
	}

	/**
	 * Takes effect for the next showPatcherAlert; an alert already on screen keeps its buttons.
	 */
	static void setPatcherAlertStyle(final int style) {
		alertStyle = style;
	}


	static void showPatcherRepair(final String tip) {
        instance.runOnUiThread(new ShowPatcherRepairRunnable(tip));
	}

	static void showAssertMessage(final String msg)
	{
		instance.runOnUiThread(new ShowAssertRunnable(msg));
	}

	/**
	 * Parses space-separated millisecond values into a pattern played once: "0 100 50 200" waits
	 * 0, vibrates 100, pauses 50, vibrates 200. Any bad number, including an empty string, aborts
	 * silently.
	 */
	static void vibrate(String description) {
		try {
			String[] sp = description.split(" ");

			if (sp.length < 1) {
				return;
			}

			Vibrator vib = (Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE);
			long[] pattern = new long[sp.length];
			for (int i=0; i<sp.length; i++) {
				pattern[i] = Long.parseLong(sp[i]);
			}
			vib.vibrate(pattern, -1);
		} catch (Exception e) {
		}
	}

	static String getAdvertisingId() {
		return channel.getAdvertisingId();
	}

	/**
	 * Base64 of the SHA-1 digest of the first signing certificate; Base64.DEFAULT ends the text
	 * with a line break. Any failure returns "".
	 */
	static String getSignature() {
		String result = "";
		try {
		    PackageInfo info = instance.getPackageManager().getPackageInfo(instance.getPackageName(), PackageManager.GET_SIGNATURES);
		    MessageDigest md = MessageDigest.getInstance("SHA-1");
		    md.update(info.signatures[0].toByteArray());
		    result = Base64.encodeToString(md.digest(), Base64.DEFAULT);
		} catch (Exception e) {
		}
		return result;
	}


/**
 * Finishes the activity, starts it again with the same intent, then kills the current process, so
 * the new activity runs in a fresh process.
 */
static void Restart() {
		Log.d(TAG, "Restart");
		Intent intent = instance.getIntent();
		instance.finish();
		instance.startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Always returns false.
	 */
	static public boolean isTraceable() {
		boolean traceable = false;
		return traceable;
	}

	protected static void tryToLoadRenderDoc(Context context) {
	}

	/**
	 * Polls every second until unzipAssetOnce turns false, then sets it true again so
	 * checkNeedUnzip reads the stamp, and runs unzipAssets once more on this background thread.
	 */
	private static class UnzipAssetsAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... unused) {
			try {
				while(unzipAssetOnce) {
					Thread.sleep(1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.e(TAG, "Unzip Assets AsyncTask ");
			unzipAssetOnce = true;
			unzipAssets();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// Called after the background work has returned.
			cancel(true);
		}
	}


    /**
     * Forwards a resolution scale to native code on whichever thread runs it.
     */
    public static class ScaleResolutionRunnable implements Runnable {
    		float _rate;
    		public ScaleResolutionRunnable(float rate) {
    			_rate = rate;
    		}
    		
			@Override
			public void run() {
				instance.NativeScaleResolution(_rate);
			}}

    public static class ShowPatcherHintRunnable implements Runnable {
   		String _tip, _progress;
   		public ShowPatcherHintRunnable(String tip, String progress) {
			_tip = tip;
			_progress = progress;
		}
   		
		@Override
		public void run() {
			SplashDialog.showPatcherHint(_tip, _progress);
		}}


    public static class ShowPatcherRepairRunnable implements Runnable {
		String _tip;
   		public ShowPatcherRepairRunnable(String tip) {
			_tip = tip;
		}
   		
		@Override
		public void run() {
			SplashDialog.showPatcherRepair(_tip);
		}}

    
    /**
     * Dismisses any alert still shown, then builds a new one; confirm reports 1 to
     * Platform.OnPatcherAlert, cancel reports 0, and touches outside never close it.
     */
    public static class ShowPatcherAlertRunnable implements Runnable {
		String _msg, _title;
   		public ShowPatcherAlertRunnable(String msg, String title) {
			_msg = msg;
			_title = title;
		}
   		
		@Override
		public void run() {
			if(alertdialog != null) {
				alertdialog.dismiss();
			}	
			
			AlertDialog.Builder builder = new AlertDialog.Builder(instance, R.style.MessiahAlertDialogStyle);
			builder.setPositiveButton(R.string.messiah_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					platform.OnPatcherAlert(1);
				}
			});
			if (alertStyle == 0)
			{
				builder.setNegativeButton(R.string.messiah_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						platform.OnPatcherAlert(0);
					}					
				});
			} else
			{
				builder.setCancelable(false);
			}

			builder.setMessage(_msg).setTitle(_title);
			alertdialog = builder.create();
			alertdialog.setCanceledOnTouchOutside(false);
			alertdialog.show();
		}}
    
    /**
     * Confirm calls NativeOnAssertConfirmed(1), while cancel reports 2 through
     * Platform.OnPatcherAlert instead of native code.
     */
    public static class ShowAssertRunnable implements Runnable {
    	String _msg;
    	public ShowAssertRunnable(String msg)
    	{
    		_msg = msg;
    	}
    	
    	@Override
    	public void run()
    	{
    		AlertDialog.Builder builder = new AlertDialog.Builder(instance, R.style.MessiahAlertDialogStyle);
    		builder.setPositiveButton(R.string.messiah_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					instance.NativeOnAssertConfirmed(1);
				}
			});
    		builder.setNegativeButton(R.string.messiah_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					platform.OnPatcherAlert(2);
				}					
			});
    		builder.setMessage(_msg).setTitle("Assert");
    		assertDialog = builder.create();
    		assertDialog.setCanceledOnTouchOutside(false);
    		assertDialog.show();
    	}
    }

	static String getPackageIdentifier() {
		 return instance.getPackageName();
	}

	/**
	 * Returns false below API 24, where multi-window mode does not exist, and on any exception.
	 */
	public static boolean isGameInMultiWindowMode() {
		boolean res = false;
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				return false;
			}
			res = instance.isInMultiWindowMode();
		} catch (Exception e) {

		}
		return res;
	}

	/**
	 * Always the internal files folder, which can differ from getAppFileDirectory when that points
	 * to external storage.
	 */
	public static String getApkFilesDir() {
		//用来获取应用内部 files 目录的路径
		return instance.getFilesDir().getPath();
	}


	/**
	 * Writes cmd to the stdin of an sh process, reads stdout to its end, then waits for the
	 * process to exit. Returns null if starting or writing fails.
	 */
	public static String exec(String cmd)
	{
		String result = null;
		BufferedOutputStream stdin = null;
		BufferedInputStream stdout = null;
		Process process = null;

		try {
			process = Runtime.getRuntime().exec("sh");
			stdin = new BufferedOutputStream(process.getOutputStream());
			stdout = new BufferedInputStream(process.getInputStream());
			stdin.write(cmd.getBytes());
			stdin.write('\n');
			stdin.flush();
			// Closing stdin gives the shell end of input, so it exits after the command and the
			// stdout read below can reach end of stream; stderr is never read.
			stdin.close();
			result = getStrFromBufferInputSteam(stdout);
			// If an exception happens after stdout was read, result keeps that output; the finally
			// block then closes both streams and destroys the process.
			process.waitFor();
		}catch (Exception e){

		}
		finally {
			try {
				if (stdin != null) {
					stdin.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (stdout != null) {
					stdout.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(process != null){
				process.destroy();
			}
		}
		return result;
	}

	/**
	 * Reads until end of stream in 512-byte chunks, each decoded with the platform default
	 * charset; on an exception the text gathered so far is returned.
	 */
	private static String getStrFromBufferInputSteam(BufferedInputStream bufferedInputStream) {
		if (null == bufferedInputStream) {
			return "";
		}
		int BUFFERSIZE = 512;
		byte[] buffer = new byte[BUFFERSIZE];
		StringBuilder result = new StringBuilder();
		try {
			while (true) {
				int read = bufferedInputStream.read(buffer);
				if (read > 0) {
					result.append(new String(buffer, 0, read));
				}
				// Reading stops at end of stream.
				if (read < 0) {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * Root view size in pixels recorded by the global layout listener; both stay 0 until the first
	 * layout pass.
	 */
	static private int rootViewHeight = 0;
	static private int rootViewWidth = 0;
}
