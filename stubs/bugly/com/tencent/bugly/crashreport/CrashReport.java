package com.tencent.bugly.crashreport;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Bugly crash-report SDK's CrashReport (com.tencent.bugly:crashreport). The real
 * SDK sends what it gets to Bugly's report service, which can't be reached from here: it keeps
 * what the app hands it.
 */
public final class CrashReport {
    public static String appId;
    public static boolean debugMode;
    public static UserStrategy strategy;
    public static String userId;
    public static final List<Throwable> reportedExceptions = new ArrayList<>();
    public static final Map<String, String> userData = new HashMap<>();

    /**
     * The context is ignored and no crash handler is installed, so an uncaught crash is not
     * recorded here; Bugly's initCrashReport sets up crash capture.
     */
    public static void initCrashReport(Context context, String id, boolean debug, UserStrategy userStrategy) {
        appId = id;
        debugMode = debug;
        strategy = userStrategy;
    }

    public static void postCatchedException(Throwable throwable) {
        reportedExceptions.add(throwable);
    }

    public static void putUserData(Context context, String key, String value) {
        userData.put(key, value);
    }

    public static void setUserId(String id) {
        userId = id;
    }

    /** The SDK's crash test: it raises a crash, which CrashManager's testCrash relies on. */
    public static void testJavaCrash() {
        throw new RuntimeException("crash-report SDK test crash");
    }

    public static final class UserStrategy {
        public String deviceId;
        public String appChannel;
        public String appVersion;

        public UserStrategy(Context context) {
        }

        public UserStrategy setDeviceID(String id) {
            deviceId = id;
            return this;
        }

        public UserStrategy setAppChannel(String channel) {
            appChannel = channel;
            return this;
        }

        public UserStrategy setAppVersion(String version) {
            appVersion = version;
            return this;
        }
    }
}
