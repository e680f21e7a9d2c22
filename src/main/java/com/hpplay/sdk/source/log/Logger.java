/*
 * Every level method passes the line to LeLog and then to keep, which appends it with a
 * millisecond timestamp to the log file while enable is in effect and hands it to the app's
 * ILogCallback. The Throwable variants all turn the stack trace into one error line. enable,
 * disable, flush and keep share the class lock, so a line is never written to a writer being
 * closed or swapped. uploadLog flushes before reading the file, and both cloud calls take the app
 * key and ids from Session.
 */
package com.hpplay.sdk.source.log;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.common.log.UploadLogCallback;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.api.ILogCallback;
import com.hpplay.sdk.source.api.IUploadLogQueryListener;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Session;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;

/**
 * The SDK's log: android.util.Log through LeLog's switches, the log file while enabled, and the
 * app's log callback.
 */
public class Logger {
    public static final String LOG_FILE = "lelink_sdk.log";
    private static ILogCallback logCallback;
    /**
     * Null while the file log is off; set only by enable and cleared by disable.
     */
    private static Writer fileWriter;

    public static void setLogCallback(ILogCallback callback) {
        logCallback = callback;
    }

    public static void d(String tag, String msg) {
        LeLog.d(tag, msg);
        keep(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        LeLog.i(tag, msg);
        keep(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        LeLog.w(tag, msg);
        keep(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        LeLog.e(tag, msg);
        keep(Log.ERROR, tag, msg);
    }

    public static void e(String tag, Throwable e) {
        // Log.getStackTraceString gives the exception's full trace as one string, which becomes a
        // single error line.
        e(tag, Log.getStackTraceString(e));
    }

    public static void error(String tag, Throwable e) {
        e(tag, e);
    }

    public static void exception(String tag, Throwable e) {
        e(tag, e);
    }

    public static void logException(String tag, Throwable e) {
        e(tag, e);
    }

    private static synchronized void keep(int type, String tag, String msg) {
        // The callback gets tag: msg as is; the file line also gets the current time in
        // milliseconds in front.
        String line = tag + ": " + msg;
        if (fileWriter != null) {
            try {
                fileWriter.write(System.currentTimeMillis() + " " + line + "\n");
            } catch (Exception e) {
                // A failed write is reported to logcat directly rather than through e, which would
                // come back here and write to the same writer again.
                Log.w("Logger", e);
            }
        }
        // Read once into a local so a concurrent setLogCallback(null) can't clear it between the
        // check and the call.
        ILogCallback callback = logCallback;
        if (callback != null) {
            callback.onCastLog(type, line);
        }
    }

    public static File getLogFile(Context context) {
        return new File(context.getFilesDir(), LOG_FILE);
    }

    /**
     * Starts keeping lines in the log file under the app's files dir.
     */
    public static synchronized void enable() {
        if (fileWriter == null) {
            try {
                // Opened in append mode, so lines from earlier runs stay in the file. Session.init
                // must have run: with no context this throws, is caught, and the file log stays
                // off.
                fileWriter = new FileWriter(getLogFile(Session.getInstance().context), true);
            } catch (Exception e) {
                Log.w("Logger", e);
            }
        }
    }

    public static synchronized void disable() {
        // Flushed before closing so buffered lines reach the file; clearing the field afterwards
        // lets a later enable open it again.
        flush();
        if (fileWriter != null) {
            try {
                fileWriter.close();
            } catch (Exception e) {
                Log.w("Logger", e);
            }
            fileWriter = null;
        }
    }

    public static synchronized void flush() {
        if (fileWriter != null) {
            try {
                fileWriter.flush();
            } catch (Exception e) {
                Log.w("Logger", e);
            }
        }
    }

    /**
     * Asks the cloud whether it wants this phone's log.
     */
    public static void queryUploadLog(Context context, final IUploadLogQueryListener listener) {
        Session session = Session.getInstance();
        // Sends the app key, uid and hid; the listener gets the raw body when resultType is 0 and
        // onError otherwise, so it must not be null.
        String url = Uri.parse(CloudAPI.sLogQueryUrl).buildUpon()
                .appendQueryParameter("appid", session.appKey)
                .appendQueryParameter("uid", session.getUID())
                .appendQueryParameter("hid", session.getHID()).build().toString();
        AsyncManager.getInstance().exeHttpTask(new AsyncHttpParameter(url, null), new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter parameter) {
                if (parameter.out.resultType == 0) {
                    listener.onQueryResult(parameter.out.result);
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Posts the log file to url with the ids and the error named, then reports the HTTP status
     * (0 when there was no answer).
     */
    public static void uploadLog(Context context, String url, String eid, String euqid, String key, String message, final UploadLogCallback callback) {
        // Flushing first makes lines still held in the writer part of the body.
        flush();
        String body = "";
        try {
            File file = getLogFile(context);
            if (file.exists()) {
                // The whole file is read into memory as UTF-8 text; a missing or unreadable file
                // leaves the body empty and the upload still goes out.
                body = new String(Files.readAllBytes(file.toPath()), "UTF-8");
            }
        } catch (Exception e) {
            Log.w("Logger", e);
        }
        Session session = Session.getInstance();
        Uri.Builder builder = Uri.parse(url).buildUpon()
                .appendQueryParameter("appid", session.appKey)
                .appendQueryParameter("uid", session.getUID());
        // Optional values are added only when non-empty, so an absent eid gives no eid parameter
        // at all.
        appendIfSet(builder, "eid", eid);
        appendIfSet(builder, "euqid", euqid);
        appendIfSet(builder, "et", key);
        appendIfSet(builder, "em", message);
        AsyncManager.getInstance().exeHttpTask(new AsyncHttpParameter(builder.build().toString(), body), new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter parameter) {
                if (callback != null) {
                    // The callback is optional; it gets only the status code, not the reply body.
                    callback.uploadStatus(parameter.out.responseCode);
                }
            }
        });
    }

    private static void appendIfSet(Uri.Builder builder, String name, String value) {
        if (value != null && !value.isEmpty()) {
            builder.appendQueryParameter(name, value);
        }
    }
}
