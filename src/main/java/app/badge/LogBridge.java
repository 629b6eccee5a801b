/*
 * Keeps one process-wide logging channel to Dart. attach stores the application context, builds a
 * method channel on the engine's messenger and registers a handler that answers only
 * getLogsDirectory. The report methods wrap tag, sub-tag and message into a map and send it to
 * Dart as logError, logInfo or logWarning, moving to the main thread when called from another one.
 * Until attach has run, reports are dropped and the directory query returns null.
 */
package app.badge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * Forwards log messages to a dedicated Flutter method channel and tells Dart
 * where log files are stored.
 */
public final class LogBridge {
    public static final LogBridge INSTANCE = new LogBridge();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static MethodChannel channel;
    public static Context context;

    public static void invokeChannel(MethodChannel channel, String method, Map arguments) {
        channel.invokeMethod(method, arguments);
    }

    public static void handleLogCall(MethodCall call, MethodChannel.Result result) {
        if ("getLogsDirectory".equals(call.method)) {
            // The path string goes back to Dart as is, and null is returned when attach has not
            // yet stored a context.
            result.success(INSTANCE.getLogsDirectory());
        } else {
            result.notImplemented();
        }
    }

    /**
     * Prefers app-specific external storage; getExternalFilesDir returns null when that storage is
     * unavailable, and then internal files storage is used instead.
     */
    public final String getLogsDirectory() {
        Context ctx = context;
        if (ctx == null) {
            return null;
        }
        File root = ctx.getExternalFilesDir(null);
        if (root == null) {
            root = ctx.getFilesDir();
        }
        File dir = new File(root, "LeadeepAILogs");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public final void attach(FlutterEngine engine, Context appContext) {
        // Only the application context is kept, so the static field does not hold on to an
        // activity passed in by the caller.
        context = appContext != null ? appContext.getApplicationContext() : null;
        channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.leadeepai/logs");
        channel.setMethodCallHandler(LogBridge::handleLogCall);
    }

    public final void reportError(String tag, String subTag, String message) {
        dispatchLog("logError", tag, subTag, message);
    }

    public final void reportInfo(String tag, String subTag, String message) {
        dispatchLog("logInfo", tag, subTag, message);
    }

    public final void reportWarning(String tag, String subTag, String message) {
        dispatchLog("logWarning", tag, subTag, message);
    }

    public final void dispatchLog(String method, String tag, String subTag, String message) {
        // The static field is read once into a local so that a posted call uses the same channel
        // even if attach replaces it in the meantime.
        MethodChannel current = channel;
        if (current == null) {
            return;
        }
        final Map map = MapsKt.mapOf(TuplesKt.to("tag", tag), TuplesKt.to("subTag", subTag), TuplesKt.to("message", message));
        // Flutter channel calls must run on the platform (main) thread, so calls made from other
        // threads are posted to the main handler.
        if (Objects.equals(Looper.myLooper(), Looper.getMainLooper())) {
            current.invokeMethod(method, map);
        } else {
            mainHandler.post(() -> invokeChannel(current, method, map));
        }
    }

}
