/*
 * Mirrors each log call to Android Logcat and forwards the same tag and message to LogBridge, so
 * callers log once and both places receive it: debug and info go to reportInfo, warn to
 * reportWarning, and both error methods go to reportError.
 */
package app.badge;

import android.util.Log;

public final class AppLog {
    public static final AppLog INSTANCE = new AppLog();

    /**
     * Only debug passes "Debug" as the bridge's second argument; the other levels pass an empty
     * string.
     */
    public static final void debug(String tag, String message) {
        Log.d(tag, message);
        LogBridge.INSTANCE.reportInfo(tag, "Debug", message);
    }

    public static final void error(String tag, String message) {
        Log.e(tag, message);
        LogBridge.INSTANCE.reportError(tag, "", message);
    }

    /**
     * Logcat gets the full stack trace, but the bridge gets only the throwable's message on a new
     * line, e.g. "load failed" with "timeout" becomes "load failed\ntimeout".
     */
    public static final void errorWithThrowable(String tag, String message, Throwable throwable) {
        String reportedMessage;
        Log.e(tag, message, throwable);
        if (throwable == null) {
            reportedMessage = message;
        } else {
            reportedMessage = message + "\n" + throwable.getMessage();
        }
        LogBridge.INSTANCE.reportError(tag, "", reportedMessage);
    }

    public static final void info(String tag, String message) {
        Log.i(tag, message);
        LogBridge.INSTANCE.reportInfo(tag, "", message);
    }

    public static final void warn(String tag, String message) {
        Log.w(tag, message);
        LogBridge.INSTANCE.reportWarning(tag, "", message);
    }
}
