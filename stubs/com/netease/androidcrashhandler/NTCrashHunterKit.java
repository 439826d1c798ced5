package com.netease.androidcrashhandler;

import android.content.Context;

import com.netease.androidcrashhandler.other.NTAssociatedFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the crash-reporting kit (outside code), doing a crash reporter's work on this
 * machine. It keeps the params, upload URL, branch and bound conditions; once hunting, it records
 * each uncaught exception with them and leaves a mark, so that the next start knows the last run
 * crashed. Crash records and posted files go, as JSON, into the upload queue in the kit's folder
 * (files/crashhunter/queue); the crash-collection server they would be uploaded to is not rebuilt.
 */
public class NTCrashHunterKit {
    private static NTCrashHunterKit kit;
    private static boolean handlerInstalled;

    private File dir;
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final Map<String, String> conditions = new LinkedHashMap<String, String>();
    private String url = "";
    private String branch = "";
    private boolean lastTimeCrash;
    private int queued;

    public static synchronized NTCrashHunterKit sharedKit() {
        if (kit == null) {
            kit = new NTCrashHunterKit();
        }
        return kit;
    }

    public void init(Context context) {
        dir = new File(context.getFilesDir(), "crashhunter");
        new File(dir, "queue").mkdirs();
    }

    public void setParam(String key, String value) {
        params.put(key, value);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public boolean safelyBindCondition(String component, String msg) {
        conditions.put(component, msg);
        return true;
    }

    public boolean safelyUnbindCondition(String component, String msg) {
        return conditions.remove(component) != null;
    }

    /** Reads and clears the last run's crash mark, then records the uncaught exceptions of this run. */
    public void startHuntingCrash() {
        File mark = new File(dir, "crash.mark");
        lastTimeCrash = mark.exists();
        mark.delete();
        synchronized (NTCrashHunterKit.class) {
            if (handlerInstalled) {
                return;
            }
            handlerInstalled = true;
        }
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                sharedKit().queue("crash", trace.toString(), "CRASH", null);
                try {
                    new File(sharedKit().dir, "crash.mark").createNewFile();
                } catch (IOException ignored) {
                }
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    public boolean isLastTimeCrash() {
        return lastTimeCrash;
    }

    public NTAssociatedFile initWithFile(String name, String content, String filePath) {
        return new NTAssociatedFile(name, content, filePath);
    }

    /** Puts the file, with its category and the params at this moment, into the upload queue. */
    public void postFile(NTAssociatedFile file, Map<String, String> extraParams, String category) {
        queue(file.name, file.content, category, extraParams);
    }

    private synchronized void queue(String name, String content, String category, Map<String, String> extra) {
        Map<String, String> reportParams = new LinkedHashMap<String, String>(params);
        if (extra != null) {
            reportParams.putAll(extra);
        }
        File out = new File(dir, "queue/" + (++queued) + "-" + category + "-" + name.replace('/', '_'));
        try (FileWriter writer = new FileWriter(out)) {
            JSONObject report = new JSONObject();
            report.put("name", name);
            report.put("content", content);
            report.put("category", category);
            report.put("params", new JSONObject(reportParams));
            report.put("url", url);
            report.put("branch", branch);
            report.put("conditions", new JSONObject(conditions));
            writer.write(report.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
}
