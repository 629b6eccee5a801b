package analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the crash-report SDK that the app names analytics.AnalyticsSdk (its report service
 * can't be had): it keeps what the app hands it.
 */
public final class AnalyticsSdk {
    public static String appKey;
    public static boolean debugMode;
    public static SdkConfigBuilder config;
    public static String userId;
    public static final List<Throwable> reportedExceptions = new ArrayList<>();
    public static final Map<String, String> userData = new HashMap<>();

    public static void init(Context context, String key, boolean debug, SdkConfigBuilder builder) {
        appKey = key;
        debugMode = debug;
        config = builder;
    }

    public static void reportException(Throwable throwable) {
        reportedExceptions.add(throwable);
    }

    public static void recordEvent(Context context, String key, String value) {
        userData.put(key, value);
    }

    public static void setUserId(String id) {
        userId = id;
    }

    /** The SDK's crash test: it raises a crash, which CrashManager's testCrash relies on. */
    public static void flush() {
        throw new RuntimeException("crash-report SDK test crash");
    }

    public static final class SdkConfigBuilder {
        public String deviceId;
        public String appChannel;
        public String appVersion;

        public SdkConfigBuilder(Context context) {
        }

        public SdkConfigBuilder setDeviceId(String id) {
            deviceId = id;
            return this;
        }

        public SdkConfigBuilder setAppChannel(String channel) {
            appChannel = channel;
            return this;
        }

        public SdkConfigBuilder setAppVersion(String version) {
            appVersion = version;
            return this;
        }
    }
}
