/*
 * Applies privacy consent and collection limits to the Umeng analytics SDK, mostly through
 * reflection. applyPrivacyGuard optionally pre-initialises the SDK, submits the consent result,
 * then runs disableCollectionFlags and blockGaidCollection in that order. Its return value is the
 * GAID check's result, and any failure ends in false. The helpers invokeNoArgMethod,
 * invokeBooleanMethod and setStaticBooleanField each catch and log their own errors, so one
 * missing SDK member does not stop the other settings.
 */
package app.privacy;

import android.content.Context;
import android.util.Log;

import android.text.TextUtils;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.config.FieldManager;
import com.umeng.commonsdk.debug.UMLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Applies Umeng privacy settings through reflection and blocks GAID collection through FieldManager.
 */
public final class UmengPrivacyGuard {

    private static final String TAG = "UmengPrivacyGuard";

    public static final UmengPrivacyGuard INSTANCE = new UmengPrivacyGuard();

    public boolean applyPrivacyGuard(Context context, boolean policyGranted) {
        // Delegates with a fixed non-empty app key and the channel "AppStore", so preInit runs on
        // this path.
        return applyPrivacyGuard(context, policyGranted, "YOUR_UMENG_APP_KEY", "AppStore");
    }

    public boolean applyPrivacyGuard(Context context,
                                     boolean policyGranted,
                                     String appKey,
                                     String channel) {
        Context appContext = context.getApplicationContext();
        try {
            // Reading the static field loads UMConfigure before the reflective calls.
            UMLog umDebugLog = UMConfigure.umDebugLog;
            // preInit is skipped for a null or empty key; the consent result is submitted either
            // way.
            if (!TextUtils.isEmpty(appKey)) {
                UMConfigure.class.getMethod(
                        "preInit",
                        Context.class,
                        String.class,
                        String.class
                ).invoke(null, appContext, appKey, channel);
            }
            // Consent is submitted before the collection switches and the GAID block, which run
            // even when policyGranted is false.
            UMConfigure.class.getMethod(
                    "submitPolicyGrantResult",
                    Context.class,
                    boolean.class
            ).invoke(null, appContext, policyGranted);
            disableCollectionFlags(UMConfigure.class);
            return blockGaidCollection(appContext);
        } catch (Throwable throwable) {
            // A missing SDK class is logged at info level; every other failure is a warning, and
            // both return false.
            if (throwable instanceof ClassNotFoundException) {
                Log.i(TAG, "Umeng SDK not available, skip privacy guard");
            } else {
                Log.w(TAG, "apply Umeng privacy guard failed: " + throwable.getMessage());
            }
            return false;
        }
    }

    public void disableCollectionFlags(Class<?> sdkClass) {
        // 1. 通过反射调用 SDK 内部的关闭入口
        invokeNoArgMethod(sdkClass, "disableAidCollect");
        invokeNoArgMethod(sdkClass, "disableOaidCollect");

        // 2. 拿到内部字段 shouldCollectAid 和 shouldCollectOaid， 将这两段值写为 false
        setStaticBooleanField(sdkClass, "shouldCollectAid", false);
        setStaticBooleanField(sdkClass, "shouldCollectOaid", false);

        List<String> enableList = Arrays.asList(
                "enableImeiCollection",
                "enableImsiCollection",
                "enableIccidCollection",
                "enableWiFiMacCollection",
                "enableAplCollection",
                "enableInstallReferrerCollection"
        );

        // Each method is called with false; a method the SDK lacks is only logged, and the loop
        // moves on.
        for (String method : enableList) {
            INSTANCE.invokeBooleanMethod(
                    sdkClass,
                    method,
                    false
            );
        }
    }

    public boolean blockGaidCollection(Context context) {
        try {
            Class<?> clazz = FieldManager.class;
            // The static no-argument "a" yields the FieldManager instance on which the
            // two-argument "a" is then called with the configuration string.
            Object fieldManager = clazz.getMethod("a").invoke(null);
            clazz.getMethod("a", Context.class, String.class)
                    .invoke(fieldManager, context.getApplicationContext(), "1001@3745505151,2130669566,262139,1983");
            // allow is queried as a static method for the GAID header field after that
            // configuration is applied.
            Object allow = clazz.getMethod("allow", String.class)
                    .invoke(null, "header_tracking_idfa");
            // A non-Boolean result becomes null, which never equals FALSE, so it counts as still
            // allowed.
            Boolean allowResult = allow instanceof Boolean ? (Boolean) allow : null;

            Boolean expected = Boolean.FALSE;
            if (Intrinsics.areEqual(allowResult, expected)) {
                Log.i(TAG, "Umeng GAID collection field disabled: header_tracking_idfa");
            } else {
                Log.e(TAG, "Umeng GAID collection field is still allowed: header_tracking_idfa");
            }

            // True only when allow answered exactly false.
            return Intrinsics.areEqual(allowResult, expected);
        } catch (Throwable throwable) {
            if (throwable instanceof ClassNotFoundException) {
                Log.e(TAG, "Umeng FieldManager not available; skip Umeng initialization");
            } else {
                Log.e(TAG, "apply Umeng GAID field block failed: " + throwable.getMessage());
            }
            return false;
        }
    }

    public void invokeBooleanMethod(Class<?> sdkClass, String methodName, boolean value) {
        try {
            // getMethod finds only public methods, and the null receiver means only static ones
            // succeed.
            Method method = sdkClass.getMethod(methodName, boolean.class);
            method.invoke(null, value);
        } catch (Throwable throwable) {
            Log.w(TAG, "invoke " + methodName + " failed: " + throwable.getMessage());
        }
    }

    public void invokeNoArgMethod(Class<?> sdkClass, String methodName) {
        try {
            // getDeclaredMethod also finds private methods, but only those declared on sdkClass
            // itself, hence setAccessible before the static call.
            Method method = sdkClass.getDeclaredMethod(methodName);
            method.setAccessible(true);
            method.invoke(null);
        } catch (Throwable throwable) {
            Log.w(TAG, "invoke " + methodName + " failed: " + throwable.getMessage());
        }
    }

    public void setStaticBooleanField(Class<?> sdkClass, String fieldName, boolean value) {
        try {
            Field field = sdkClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            // The null target requires a static boolean field; an instance field or another type
            // throws and is logged.
            field.setBoolean(null, value);
        } catch (Throwable throwable) {
            Log.w(TAG, "set " + fieldName + " failed: " + throwable.getMessage());
        }
    }

}
