package cn.jpush.android.api;

import android.content.Context;

import cn.jpush.android.data.JPushCollectControl;

/**
 * Stand-in for the JPush SDK's JPushInterface (the push service can't be had): it keeps the badge
 * number, the collect control and the feature switches the app sets.
 */
public class JPushInterface {
    public static int badgeNumber;
    public static JPushCollectControl collectControl;
    public static boolean smartPushEnabled = true;
    public static boolean linkMergeEnabled = true;
    public static boolean geofenceEnabled = true;
    public static boolean dataInsightsEnabled = true;

    /**
     * Stores the number only; JPush's own call also shows it as the launcher badge on supported
     * phones.
     */
    public static void setBadgeNumber(Context context, int number) {
        badgeNumber = number;
    }

    public static void setCollectControl(Context context, JPushCollectControl control) {
        collectControl = control;
    }

    public static void setSmartPushEnable(Context context, boolean enable) {
        smartPushEnabled = enable;
    }

    public static void setLinkMergeEnable(Context context, boolean enable) {
        linkMergeEnabled = enable;
    }

    public static void setGeofenceEnable(Context context, boolean enable) {
        geofenceEnabled = enable;
    }

    public static void setDataInsightsEnable(Context context, boolean enable) {
        dataInsightsEnabled = enable;
    }
}
