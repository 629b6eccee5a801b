/*
 * Writes native lifecycle events to Logcat and appends them to one text file per day in the app's
 * files storage. It catches any I/O failure and only logs it, so callers never see an exception.
 */
package app.badge;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class LifecycleLogger {
    public static final LifecycleLogger INSTANCE = new LifecycleLogger();
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * The method is synchronized on the singleton so concurrent appends don't interleave. It also
     * means the shared SimpleDateFormat instances, which aren't thread-safe, are used here only
     * under the lock.
     */
    public final synchronized void appendLifecycleLog(Context context, String event, String detail) {
        String message;
        File dateFile;
        if (StringsKt.isBlank(detail)) {
            message = event;
        } else {
            message = event + " " + detail;
        }
        Log.i("NativeLifecycle", message);
        try {
            // Prefer external app storage, fall back to internal files dir
            File baseDir = context.getExternalFilesDir(null);
            // getExternalFilesDir returns null when shared storage isn't available, so the code
            // falls back to internal storage.
            if (baseDir == null) {
                baseDir = context.getFilesDir();
            }
            File logDir = new File(baseDir, "LeadeepAILogs");
            if (logDir.exists() || logDir.mkdirs()) {
                Date now = new Date();
                // One log file per day
                dateFile = new File(logDir, dateFormat.format(now) + "_native.log");
                // Each line holds the timestamp, the [NativeLifecycle] tag, then the event and its
                // detail; a blank detail leaves only the event.
                FilesKt.appendText(dateFile, timestampFormat.format(now) + " [NativeLifecycle] " + message + "\n", Charsets.UTF_8);
            } else {
                Log.w("NativeLifecycle", "Unable to create lifecycle log directory");
            }
        } catch (Throwable throwable) {
            Log.e("NativeLifecycle", "Unable to persist lifecycle event", throwable);
        }
    }
}
