package app.badge;

import android.content.Context;
import android.content.pm.PackageManager;

import analytics.AnalyticsSdk;
import analytics.AnalyticsSdk.SdkConfigBuilder;

public final class CrashReportBridge {
    public static final CrashReportBridge INSTANCE = new CrashReportBridge();

    /**
     * Throws NameNotFoundException if the package manager cannot resolve this app's own package
     * while reading versionName.
     */
    public final void initSdk(Context context, String appKey, boolean debugMode) throws PackageManager.NameNotFoundException {
        SdkConfigBuilder sdkConfig = new SdkConfigBuilder(context);
        // Debug builds share one fixed device id; otherwise null is passed through to the SDK.
        sdkConfig.setDeviceId(debugMode ? "debug_device" : null);
        sdkConfig.setAppChannel("sampleapp");
        sdkConfig.setAppVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        // Application context keeps the SDK from holding a short-lived Activity.
        AnalyticsSdk.init(context.getApplicationContext(), appKey, debugMode, sdkConfig);
    }

    public final void reportError(Throwable throwable) {
        AnalyticsSdk.reportException(throwable);
    }

    public final void recordEvent(Context context, String key, String value) {
        AnalyticsSdk.recordEvent(context.getApplicationContext(), key, value);
    }

    public final void setUserId(String userId) {
        AnalyticsSdk.setUserId(userId);
    }

    public final void flush() {
        AnalyticsSdk.flush();
    }
}
