/*
 * Connects the game's native crash reporting to the NTCrashHunterKit crash kit. initialize() reads
 * the project id, app key, engine version and upload URL from native code and uses them to
 * configure and start the kit. It then sets the static isInitialized flag, which every other
 * public method checks first; while the flag is false they do nothing and return an empty result.
 * Most calls are queued onto the activity's UI thread as small Runnable classes, so they return
 * before the kit has handled the request. The native methods come from the "Game" library that is
 * loaded when the class is first used.
 */
package com.netease.messiah;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.other.NTAssociatedFile;

import java.util.Map;

public class Dump
{
    private final String TAG = "Messiah Dump";
    
    /**
     * Static and shared by all instances. It becomes true only after the crash kit has started, so
     * it stays false for good if initialize() takes its early-return path.
     */
    public static boolean isInitialized = false;

    /**
     * Set at the start of initialize(), before any check, so it is set even when crash reporting
     * is not started. It is null until initialize() has run.
     */
    public static Dump instance;
    
    private Activity m_activity = null;

    // Native methods below live in the game library
    static
    {
        // Runs once, when the class is first initialized, so the native methods are bound before
        // initialize() can call them.
        System.loadLibrary("Game");
    }
    
    public Dump(Activity activity)
    {
        this.m_activity = activity;
    }

    public static Dump getInstance()
    {
        Log.d("Messiah Dump", "getInstance");
        // A null instance is only logged here, so callers must handle a null return themselves.
        if (Dump.instance == null)
        {
            Log.d("Messiah Dump", "instance is null");
        }
        
        return  Dump.instance;
    }
    
    public void initialize()
    {
        Dump.instance = this;

        // The asset manager is passed to the native getters below, which read the configuration
        // through it.
        AssetManager assetManager = m_activity.getAssets();

        // The context must be set before device info is collected. This happens even when crash
        // reporting is later skipped.
        DeviceInfo.getInstance().setCtx(m_activity);
        DeviceInfo.getInstance().collectDeviceInfo();

        String project  = NativeGetProjectId(assetManager);
        String appkey   = NativeGetAppKey(assetManager);
        String engine   = NativeGetEngineVersion(assetManager);
        
        // When the project id, app key and engine version are all empty, crash reporting is
        // treated as unconfigured. Only the native class is registered, and isInitialized stays
        // false, so every later call becomes a no-op.
        if (project.equals("") && appkey.equals("") && engine.equals("")) {
            NativeRegisterClass();
            return;
        }

        String url      = NativeGetUploadUrl(assetManager);
        
        Log.d("Messiah Dump", project);
        Log.d("Messiah Dump",engine);
        Log.d("Messiah Dump",url);
        NTCrashHunterKit.sharedKit().init(m_activity);

        NTCrashHunterKit.sharedKit().setParam("project", project);
        NTCrashHunterKit.sharedKit().setParam("appkey", appkey);
        // The resource version starts as "N/A". setResVersion() or setEntityParam("resVersion",
        // ...) replace it later.
        NTCrashHunterKit.sharedKit().setParam("res_version", "N/A");
        NTCrashHunterKit.sharedKit().setParam("engine_version", engine);
        // An empty URL skips setUrl, so the kit keeps its own upload setting.
        if (!url.equals("")) {
            NTCrashHunterKit.sharedKit().setUrl(url);
        }
        NTCrashHunterKit.sharedKit().startHuntingCrash();
        // The flag is set only after startHuntingCrash(), so reporting calls made before this line
        // are dropped, not queued.
        Dump.isInitialized = true;
        // NativeRegisterClass() runs on both paths and is always the last step of initialize().
        NativeRegisterClass();
    }

    public void setEntityParam(String key, String param)
    {
        if (!Dump.isInitialized) {
            return;
        }

        // Posting to the UI thread means the parameter is applied later, in the order of other
        // queued calls, not before this method returns.
        m_activity.runOnUiThread(new EntityParamRunnable(key, param));
    }
    
    public void postScriptError(String filename, String traceback)
    {
        if (!Dump.isInitialized) {
            return;
        }
    
        m_activity.runOnUiThread( new PostScriptErrorRunnable(filename, traceback) );
    }
    
    public void postScriptErrorWithIdentifier(String identifier, String traceback)
    {
        if (!Dump.isInitialized) {
            return;
        }

        m_activity.runOnUiThread( new PostScriptErrorWithIdentifierRunnable(identifier, traceback) );
    }
    
    public void postOther(String title, String msg)
    {
        Log.d("Messiah Dump", "postOther");
        
        if (!Dump.isInitialized) {
            return;
        }
        
        m_activity.runOnUiThread( new PostOtherRunnable(title, msg) );
    }
    
    public void postOtherWithIdentifier(String identifier, String msg)
    {
        Log.d("Messiah Dump", "postOtherWithIdentifier");

        if (!Dump.isInitialized) {
            return;
        }
        
        m_activity.runOnUiThread( new PostOtherWithIdentifierRunnable(identifier, msg) );
    }
    
    public void setResVersion(String version)
    {
        if (!Dump.isInitialized) {
            return;
        }
        
        m_activity.runOnUiThread( new SetResVersionRunnable(version) );
    }

    public String getDeviceInfo()
    {
        if (!Dump.isInitialized) {
            return "";
        }
        try{

            String ret = DeviceInfo.getInstance().getDeviceInfoStr(m_activity);
            if (ret == null) ret = "";
            if (this.m_activity.getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) ret += "@chromebook";
            
            return ret;
        }catch (Exception ex){
            return "";
        }
    }

    /**
     * Returns null, not an empty map, both when not initialized and when reading the info throws.
     */
    public Map<String,String> getDeviceInfoDict()
    {
        if (!Dump.isInitialized) {
            return null;
        }
        try{
            return DeviceInfo.getInstance().getDeviceInfo();
        }catch (Exception ex){
            return null;
        }
    }

    public void setBranch(String branch)
    {
        if (!Dump.isInitialized) {
            return;
        }
        
        m_activity.runOnUiThread( new SetBranchRunnable(branch) );
    }
    
    /**
     * A true result only means the request was queued on the UI thread; the kit has not yet
     * processed it.
     */
    public boolean safelyBindCondition(String component, String msg)
    {
        if (!Dump.isInitialized) {
            return false;
        }
        
        m_activity.runOnUiThread( new SafelyBindConditionRunnable(component, msg) );

        return true;
    }
    
    public boolean safelyUnbindCondition(String component, String msg)
    {
        if (!Dump.isInitialized) {
            return false;
        }
        
        m_activity.runOnUiThread( new SafelyUnbindConditionRunnable(component, msg) );

        return true;
    }

    /**
     * Unlike most methods here, this calls the kit directly on the caller's thread instead of
     * posting to the UI thread.
     */
    public boolean isLastTimeCrash()
    {
        if (!Dump.isInitialized) {
            return false;
        }
        return NTCrashHunterKit.sharedKit().isLastTimeCrash();
    }

    /**
     * Maps the game's key names onto the kit's parameter names: "userName" becomes "username",
     * "serverName" becomes "server_name" and "resVersion" becomes "res_version". Any other key is
     * ignored silently. Because of the mapping, setEntityParam("serverName", "s1") sets the kit
     * parameter "server_name" to "s1".
     */
    public class EntityParamRunnable implements Runnable {
        String _key, _param;

        public EntityParamRunnable(String key, String param)
        {
            _key = key;
            _param = param;            

        }
        
        public void run()
        {
            if (_key.equals("info")) {
                NTCrashHunterKit.sharedKit().setParam("info", _param);
            } else if (_key.equals("uid")) {
                NTCrashHunterKit.sharedKit().setParam("uid", _param);
            } else if (_key.equals("userName")) {
                NTCrashHunterKit.sharedKit().setParam("username", _param);
            } else if (_key.equals("serverName")) {
                NTCrashHunterKit.sharedKit().setParam("server_name", _param);
            } else if (_key.equals("resVersion")) {
                NTCrashHunterKit.sharedKit().setParam("res_version", _param);
            }
        }
    }
    
    /**
     * Wraps the traceback as an associated file named after the script with ".script" appended, so
     * "main" becomes "main.script". The file is posted under the "SCRIPT_ERROR" category.
     */
    public class PostScriptErrorRunnable implements Runnable {
        String _filename, _traceback;
        
        public PostScriptErrorRunnable(String filename, String traceback)
        {
            _filename   = filename;
            _traceback  = traceback;            
        }
        
        public void run()
        {
            Log.d("Messiah Dump", "postScriptError");
            NTAssociatedFile file = NTCrashHunterKit.sharedKit().initWithFile(_filename + ".script", _traceback, "");
            NTCrashHunterKit.sharedKit().postFile(file, null, "SCRIPT_ERROR");
        }
    }
    
    /**
     * Same posting as PostScriptErrorRunnable, but the caller's identifier replaces the filename
     * as the base of the ".script" file name.
     */
    public class PostScriptErrorWithIdentifierRunnable implements Runnable {
        String _identifier, _traceback;
        
        public PostScriptErrorWithIdentifierRunnable(String identifier, String traceback)
        {
            _traceback  = traceback;
            _identifier = identifier;
        }
        
        public void run()
        {
            Log.d("Messiah Dump", "postScriptErrorWithIdentifier");
            
            NTAssociatedFile file = NTCrashHunterKit.sharedKit().initWithFile(_identifier + ".script", _traceback, "");
            NTCrashHunterKit.sharedKit().postFile(file, null, "SCRIPT_ERROR");
        }
    }
    
    /**
     * Posts the message as a file named title plus ".other" under the "OTHER" category, so the
     * title "net" yields "net.other".
     */
    public class PostOtherRunnable implements Runnable {
        String _title, _msg;
        
        public PostOtherRunnable(String title, String msg)
        {
            _title    = title;
            _msg      = msg;
        }
        
        public void run()
        {
            Log.d("Messiah Dump", "postOther");

            NTAssociatedFile file = NTCrashHunterKit.sharedKit().initWithFile(_title + ".other", _msg, "");            
            NTCrashHunterKit.sharedKit().postFile(file, null, "OTHER");
        }
    }
    
    /**
     * Same as PostOtherRunnable, but the file name is built from the identifier instead of a
     * title.
     */
    public class PostOtherWithIdentifierRunnable implements Runnable {
        String _identifier, _msg;
        
        public PostOtherWithIdentifierRunnable(String identifier, String msg)
        {
            _msg = msg;
            _identifier = identifier;
        }
        
        public void run()
        {
            Log.d("Messiah Dump", "postOtherWithIdentifier");
            
            NTAssociatedFile file = NTCrashHunterKit.sharedKit().initWithFile(_identifier + ".other", _msg, "");
            NTCrashHunterKit.sharedKit().postFile(file, null, "OTHER");
        }
    }
    
    /**
     * Writes the same "res_version" parameter that initialize() set to "N/A".
     */
    public class SetResVersionRunnable implements Runnable {
        String _version;
        
        public SetResVersionRunnable(String version)
        {
            _version = version;
        }
        
        public void run()
        {
            Log.d("Messiah Dump", "setResVersion");
            
            NTCrashHunterKit.sharedKit().setParam("res_version", _version);
        }
    }
    
    public class SetBranchRunnable implements Runnable {
        String _branch;
        
        public SetBranchRunnable(String branch)
        {
            _branch = branch;
        }
        
        public void run()
        {
            Log.d("Messiah Dump", "setBranch");
            
            NTCrashHunterKit.sharedKit().setBranch(_branch);
        }
    }
    
    /**
     * Forwards both strings unchanged to the kit's bind call on the UI thread.
     */
    public class SafelyBindConditionRunnable implements Runnable {
        String _component, _msg;
        
        public SafelyBindConditionRunnable(String component, String msg)
        {
            _component  = component;
            _msg        = msg;
        }
        
        public void run()
        {
            Log.d("Messiah Dump", "safelyBindCondition");
            
            NTCrashHunterKit.sharedKit().safelyBindCondition(_component, _msg);
        }
    }
    
    /**
     * The counterpart of SafelyBindConditionRunnable; it passes the same component and message to
     * the kit's unbind call.
     */
    public class SafelyUnbindConditionRunnable implements Runnable {
        String _component, _msg;
        
        public SafelyUnbindConditionRunnable(String component, String msg)
        {
            _component  = component;
            _msg        = msg;
        }
        
        public void run()
        {
            Log.d("Messiah Dump", "safelyUnbindCondition");
            
            NTCrashHunterKit.sharedKit().safelyUnbindCondition(_component, _msg);
        }
    }


    /**
     * These are implemented in the "Game" library loaded by the static block. The getters that
     * take an AssetManager read their values through it, and initialize() treats an empty string
     * as "not set".
     */
    public static native String NativeGetScriptStack();
    public static native String NativeGetProjectId(AssetManager ams);
    public static native String NativeGetAppKey(AssetManager ams);
    public static native String NativeGetEngineVersion(AssetManager ams);
    public static native String NativeGetUploadUrl(AssetManager ams);

    public static native void   NativeRegisterClass();
}
