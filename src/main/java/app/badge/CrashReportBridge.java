/*
 * Wraps the crash-report SDK in one shared instance. initSdk builds a UserStrategy with the device
 * id, a fixed channel and this app's versionName, then initializes the SDK with the application
 * context. The other methods forward straight to the SDK's static calls.
 */
package app.badge;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.bugly.crashreport.CrashReport.UserStrategy;

public final class CrashReportBridge {
    public static final CrashReportBridge INSTANCE = new CrashReportBridge();

    /**
     * Throws NameNotFoundException if the package manager cannot resolve this app's own package
     * while reading versionName.
     */
    public final void initSdk(Context context, String appId, boolean debugMode) throws PackageManager.NameNotFoundException {
        UserStrategy strategy = new UserStrategy(context);
        // Debug builds share one fixed device id; otherwise null is passed through to the SDK.
        strategy.setDeviceID(debugMode ? "debug_device" : null);
        // The channel is the same fixed string in every build.
        strategy.setAppChannel("sampleapp");
        // Flag 0 asks for no extra package data; only versionName is read.
        strategy.setAppVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        // Application context keeps the SDK from holding a short-lived Activity.
        CrashReport.initCrashReport(context.getApplicationContext(), appId, debugMode, strategy);
    }

    /**
     * Sends a throwable the app caught itself, and the app keeps running.
     */
    public final void reportError(Throwable throwable) {
        CrashReport.postCatchedException(throwable);
    }

    public final void putUserData(Context context, String key, String value) {
        CrashReport.putUserData(context.getApplicationContext(), key, value);
    }

    public final void setUserId(String userId) {
        CrashReport.setUserId(userId);
    }

    /**
     * Asks the SDK to raise its test crash, for checking that reports arrive.
     */
    public final void testJavaCrash() {
        CrashReport.testJavaCrash();
    }
}
