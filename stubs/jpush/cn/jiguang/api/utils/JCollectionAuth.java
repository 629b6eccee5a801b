package cn.jiguang.api.utils;

import android.content.Context;

/**
 * Stand-in for the Jiguang SDK's JCollectionAuth: keeps the privacy grant and the switches the app
 * sets. No grant until the app gives one.
 */
public class JCollectionAuth {
    public static boolean auth;
    public static boolean autoWakeup = true;
    public static boolean dynamicLoad = true;
    public static boolean appTerminate = true;

    /**
     * Stores the grant only; in the Jiguang SDK, a missing grant keeps its services from starting.
     */
    public static void setAuth(Context context, boolean granted) {
        auth = granted;
    }

    public static void enableAutoWakeup(Context context, boolean enable) {
        autoWakeup = enable;
    }

    public static void enableDynamicLoad(Context context, boolean enable) {
        dynamicLoad = enable;
    }

    public static void enableAppTerminate(Context context, boolean enable) {
        appTerminate = enable;
    }
}
