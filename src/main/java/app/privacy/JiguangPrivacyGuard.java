/*
 * Switches off optional data collection in the Jiguang push SDK. applyAuth passes the consent flag
 * to JCollectionAuth and turns off wakeup, dynamic loading and app termination. It then runs
 * applyCollectControl, which builds a JPushCollectControl with device-identifier collection off
 * and adds three more disabled items through disableCollectItem. That control is handed to
 * JPushInterface along with four feature switches set to false. Each stage catches and logs its
 * own failures.
 */
package app.privacy;

import android.content.Context;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushCollectControl;

import java.lang.reflect.Field;

import app.badge.AppLog;

/**
 * Applies Jiguang Push privacy switches and disables optional data collection.
 */
public final class JiguangPrivacyGuard {

    private static final String TAG = "JiguangPrivacyGuard";

    public static final JiguangPrivacyGuard INSTANCE = new JiguangPrivacyGuard();

    public void applyAuth(Context context, boolean authGranted) {
        Context appContext = context.getApplicationContext();

        try {
            // authGranted is the auth grant; wakeup, dynamic loading and app termination stay
            // off either way.
            JCollectionAuth.setAuth(appContext, authGranted);
            JCollectionAuth.enableAutoWakeup(appContext, false);
            JCollectionAuth.enableDynamicLoad(appContext, false);
            JCollectionAuth.enableAppTerminate(appContext, false);
        } catch (Throwable t) {
            AppLog.warn(TAG, "apply JCollectionAuth failed: " + t.getMessage());
        }

        // Runs outside the try above, so collection limits are still applied when the
        // JCollectionAuth calls throw.
        applyCollectControl(appContext);
        AppLog.info(TAG, "Jiguang privacy auth applied, granted=" + authGranted);
    }

    public void applyCollectControl(Context appContext) {
        try {
            JPushCollectControl control = new JPushCollectControl.Builder()
                    .imei(false)
                    .mac(false)
                    .ssid(false)
                    .bssid(false)
                    .cell(false)
                    .imsi(false)
                    .wifi(false)
                    .build();

            // Each call adds the SDK's constant of that name, or the given number when that
            // constant cannot be read.
            disableCollectItem(control, "APP_LISTS", 1001);
            disableCollectItem(control, "APP_RUNNING", 1013);
            disableCollectItem(control, "GPS", 1000);

            // Registered only after all disabled items are added; a throw anywhere earlier in this
            // block skips this call and the four switches below.
            JPushInterface.setCollectControl(appContext, control);
            JPushInterface.setSmartPushEnable(appContext, false);
            JPushInterface.setLinkMergeEnable(appContext, false);
            JPushInterface.setGeofenceEnable(appContext, false);
            JPushInterface.setDataInsightsEnable(appContext, false);
        } catch (Throwable t) {
            AppLog.warn(TAG, "apply JPush collect control failed: " + t.getMessage());
        }
    }

    public void disableCollectItem(JPushCollectControl control, String fieldName, int fallbackValue) {
        // Read the constant from the SDK; use the fallback when it cannot be read.
        int value;
        try {
            Field field = JPushCollectControl.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            // getInt(null) reads the field as static; a missing, non-static or non-int field
            // throws and lands in the catch.
            value = field.getInt(null);
        } catch (Throwable t) {
            value = fallbackValue;
        }

        // Skips values already present, so repeated calls leave one entry per item.
        if (!control.getDisableDatas().contains(value)) {
            control.getDisableDatas().add(Integer.valueOf(value));
        }
    }
}
