/*
 * Lets Flutter open an Office document in a separate preview activity. attachToMessenger registers
 * the channel, handleMethodCall unpacks the openDocument arguments, and openDocument checks them
 * in order before launching TbsDocumentActivity. Each failed check answers false and logs through
 * both Logcat and AppLog; only a started activity answers true. Any other method name is answered
 * with notImplemented.
 */
package app.badge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.melmevio.leadeepAI.TbsDocumentActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Locale;

import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DocumentPreviewBridge {
    public final Activity activity;

    public static final Companion companion = new Companion();

    private static final String TAG = "TbsDocumentBridge";

    public static final class Companion {
        public Companion() {
        }

    }

    public DocumentPreviewBridge(Activity activity) {
        this.activity = activity;
    }

    public static void handleMethodCall(DocumentPreviewBridge bridge, MethodCall call, MethodChannel.Result result) {
        if (Intrinsics.areEqual(call.method, "openDocument")) {
            // Missing path, extension and license key become empty strings, which later checks
            // reject or replace; the title stays nullable and is forwarded as is.
            String filePath = call.argument("filePath");
            if (filePath == null) {
                filePath = "";
            }
            String fileExt = call.argument("fileExt");
            if (fileExt == null) {
                fileExt = "";
            }
            String title = call.argument("title");
            String str4 = (String) call.argument("licenseKey");
            bridge.openDocument(filePath, fileExt, title, str4 == null ? "" : str4, result);
            return;
        }
        result.notImplemented();
    }

    /**
     * Matches exactly and only in lowercase, so callers must normalize first; "pdf" is rejected.
     */
    public final boolean isOfficeExtension(String extension) {
        return SetsKt.setOf(new String[]{"doc", "docx", "xls", "xlsx", "ppt", "pptx"}).contains(extension);
    }

    /**
     * Bit 2 in the mask means the caller took the default for error, which is false: a mask of 2
     * always logs at info level, and a mask of 0 keeps the value passed in.
     */
    public static void logMessageDefault(DocumentPreviewBridge bridge, String message, boolean error, int mask, Object ignored) {
        if ((mask & 2) != 0) {
            error = false;
        }
        bridge.logMessage(message, error);
    }

    /**
     * Each message goes both to Logcat and to AppLog, as a warning or as info.
     */
    public final void logMessage(String message, boolean error) {
        if (error) {
            Log.w(TAG, message);
            AppLog.warn(TAG, message);
        } else {
            Log.i(TAG, message);
            AppLog.info(TAG, message);
        }
    }

    public final void openDocument(String filePath, String fileExt, String title, String licenseKey, MethodChannel.Result result) {
        // The license key is checked first, so a blank key fails before the file is even looked
        // at.
        if (StringsKt.isBlank(licenseKey)) {
            logMessage("Skip TBS preview because license key is blank", true);
            result.success(Boolean.FALSE);
            return;
        }
        File file = new File(filePath);
        // A missing or zero-length file is rejected.
        if (!file.exists() || file.length() <= 0) {
            logMessage("Skip TBS preview because file is invalid", true);
            result.success(Boolean.FALSE);
            return;
        }
        // Outer whitespace is trimmed, then leading and trailing dots, then the rest is
        // lowercased: " .DOCX " becomes "docx".
        String unspaced = StringsKt.trim(fileExt).toString();
        String trimmed = StringsKt.trim(unspaced, new char[]{'.'});
        String extension = trimmed.toLowerCase(Locale.ROOT);
        if (extension.length() == 0) {
            // With no usable extension argument, the file's own name is used instead, so
            // "/data/report.XLSX" gives "xlsx".
            extension = FilesKt.getExtension(file).toLowerCase(Locale.ROOT);
        }
        if (!isOfficeExtension(extension)) {
            // A non-Office extension is logged at info level, not as a warning.
            logMessage("Skip TBS preview because extension is not an Office document: fileExt=" + extension, false);
            result.success(Boolean.FALSE);
            return;
        }
        Context context = this.activity.getApplicationContext();
        // SDK availability is checked on each call, using the application context.
        boolean available = new TbsReaderSdk(context).isAvailable();
        if (!available) {
            logMessageDefault(this, "TBS file SDK is not available", false, 2, null);
            result.success(Boolean.FALSE);
            return;
        }
        // The activity receives the absolute path and the normalized extension. A true reply means
        // only that it was started, not that the preview rendered.
        Intent intent = new Intent(this.activity, TbsDocumentActivity.class);
        intent.putExtra("filePath", file.getAbsolutePath());
        intent.putExtra("fileExt", extension);
        intent.putExtra("title", title);
        intent.putExtra("licenseKey", licenseKey);
        this.activity.startActivity(intent);
        result.success(Boolean.TRUE);
    }

    public final void attachToMessenger(BinaryMessenger binaryMessenger) {
        // Incoming calls on this channel name are sent to handleMethodCall with this bridge.
        new MethodChannel(binaryMessenger, "cn.melmevio.leadeepai/tbs_document").setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
                DocumentPreviewBridge.handleMethodCall(DocumentPreviewBridge.this, call, result);
            }
        });
    }
}
