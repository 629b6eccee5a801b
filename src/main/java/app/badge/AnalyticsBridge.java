/*
 * Connects Flutter to analytics over a method channel: attachToEngine installs a handler, and
 * handleMethodCall routes each incoming call to an instance method. The initialize call stores the
 * chosen provider and the initialized flag. Sign-in, sign-off and event calls read both fields to
 * decide whether to act and which backend to use, so initialize must arrive first; page collection
 * reads only the provider. Umeng is reached partly through reflection, and its setup runs a
 * privacy guard both before and after the SDK init.
 */
package app.badge;

import android.content.Context;
import android.util.Log;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.debug.UMLog;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import app.privacy.UmengPrivacyGuard;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AnalyticsBridge {
    /**
     * Its application context is what the Umeng init and event calls receive; the external
     * provider gets the context as is.
     */
    public final Context context;

    /**
     * Set only by the initialize call, from its outcome; while false, profileSignIn,
     * profileSignOff and trackEvent return without doing anything.
     */
    public boolean initialized;

    /**
     * Starts empty so no provider branch matches before initialize; every initialize call
     * overwrites it, even one that fails.
     */
    public String provider = "";

    public static final Companion companion = new Companion();

    private static final String TAG = "AnalyticsBridge";

    public static final class Companion {
        public Companion() {
        }

    }

    public AnalyticsBridge(Context context) {
        this.context = context;
    }

    /**
     * Answers known methods with success, and unknown or null method names with notImplemented.
     * Any Exception from a branch, including reflective failures in the profile and event methods,
     * becomes an ANALYTICS_ERROR result whose details are the map from ErrorDetails.toMap.
     */
    public static void handleMethodCall(AnalyticsBridge bridge, MethodCall call, MethodChannel.Result result) {
        try {
            String method = call.method;
            if (method != null) {
                // The hash only picks a candidate branch; the equals check confirms the name, so a
                // different name with the same hash breaks out and is answered with
                // notImplemented.
                switch (method.hashCode()) {
                    case -211147988:
                        if (!method.equals("onProfileSignIn")) {
                            break;
                        } else {
                            // A missing userId becomes an empty string, which profileSignIn then
                            // ignores as blank.
                            String userId = call.argument("userId");
                            if (userId == null) {
                                userId = "";
                            }
                            bridge.profileSignIn(userId);
                            result.success(Boolean.TRUE);
                            return;
                        }
                    case 871091088:
                        if (method.equals("initialize")) {
                            // The whole arguments map is read here because initUmeng also needs
                            // its key and channel entries; arguments that are not a map count as
                            // empty, so the provider becomes an empty string and the call answers
                            // false.
                            Object arguments = call.arguments;
                            Map map = arguments instanceof Map ? (Map) arguments : null;
                            if (map == null) {
                                map = MapsKt.emptyMap();
                            }
                            Object providerValue = map.get("provider");
                            String providerName = providerValue instanceof String ? (String) providerValue : null;
                            if (providerName == null) {
                                providerName = "";
                            }
                            bridge.provider = providerName;
                            boolean initialized = false;
                            // For example, provider "umeng" with a non-blank androidAppKey goes
                            // through initUmeng, while "external" initializes the stub and always
                            // counts as ready.
                            if (Intrinsics.areEqual(providerName, "umeng")) {
                                initialized = bridge.initUmeng(map);
                            } else if (Intrinsics.areEqual(providerName, "external")) {
                                StubAnalytics.instance.initialize(bridge.context);
                                initialized = true;
                            } else {
                                Log.w(TAG, "Unknown analytics provider: " + bridge.provider);
                            }
                            // The flag and the reply to Dart always carry the same value.
                            bridge.initialized = initialized;
                            result.success(Boolean.valueOf(initialized));
                            return;
                        }
                        break;
                    case 1135978511:
                        if (!method.equals("trackEvent")) {
                            break;
                        } else {
                            String eventName = call.argument("eventName");
                            if (eventName == null) {
                                eventName = "";
                            }
                            // A missing properties map becomes an empty one, so an event without
                            // properties is still sent.
                            Map properties = call.argument("properties");
                            if (properties == null) {
                                properties = MapsKt.emptyMap();
                            }
                            bridge.trackEvent(eventName, properties);
                            result.success(Boolean.TRUE);
                            return;
                        }
                    case 2020074145:
                        if (!method.equals("setPageCollectionModeAuto")) {
                            break;
                        } else {
                            // Runs even before initialize; only the provider field decides whether
                            // it does anything.
                            bridge.enableAutoPageCollection();
                            result.success(Boolean.TRUE);
                            return;
                        }
                    case 2044352584:
                        if (!method.equals("onProfileSignOff")) {
                            break;
                        } else {
                            bridge.profileSignOff();
                            result.success(Boolean.TRUE);
                            return;
                        }
                }
            }
            result.notImplemented();
        } catch (Exception e) {
            Log.e(TAG, "Analytics method failed: " + call.method, e);
            result.error("ANALYTICS_ERROR", e.getMessage(), ErrorDetails.toMap(e));
        }
    }

    /**
     * Returns true only when the app key is non-blank, the privacy guard is applied, the
     * reflective SDK init completes and GAID blocking still holds after that init. Any false
     * result leaves the bridge uninitialized.
     */
    public final boolean initUmeng(Map<String, ?> args) {
        Object appKeyValue = args.get("androidAppKey");
        String appKey = appKeyValue instanceof String ? (String) appKeyValue : null;
        if (appKey == null) {
            appKey = "";
        }
        Object channelValue = args.get("channel");
        String configuredChannel = channelValue instanceof String ? (String) channelValue : null;
        // Only a missing or non-string channel becomes "developer-default"; an empty string is
        // passed on unchanged.
        String channel = configuredChannel == null ? "developer-default" : configuredChannel;
        // The key check comes before the privacy guard, so the guard never runs when there is no
        // key.
        if (StringsKt.isBlank(appKey)) {
            Log.w(TAG, "Skip Umeng initialization: missing Android app key");
            return false;
        }
        // The guard runs before the SDK init and receives the key and channel the init will use.
        if (!UmengPrivacyGuard.INSTANCE.applyPrivacyGuard(this.context, true, appKey, channel)) {
            Log.e(TAG, "Skip Umeng initialization: GAID protection was not verified");
            return false;
        }
        boolean umengReady;
        try {
            // Loads UMConfigure before the reflective calls below
            UMLog debugLog = UMConfigure.umDebugLog;
            try {
                UMConfigure.class.getDeclaredMethod("setWraperType", String.class, String.class)
                        .invoke(null, "flutter", "1.0");
            } catch (Throwable ignored) {
                // A failing wrapper type call does not stop initialization
            }
            // The phone device type constant is read reflectively and passed as the fourth init
            // argument; the trailing null fills the last string parameter.
            int deviceType = UMConfigure.class.getField("DEVICE_TYPE_PHONE").getInt(null);
            Method initMethod = UMConfigure.class.getMethod("init",
                    Context.class, String.class, String.class, int.class, String.class);
            initMethod.invoke(null, this.context.getApplicationContext(), appKey, channel, deviceType, null);
            // GAID blocking is checked again after init. If it no longer holds, initialize reports
            // false even though the SDK init has already run.
            if (!UmengPrivacyGuard.INSTANCE.blockGaidCollection(this.context)) {
                Log.e(TAG, "Umeng initialized but GAID protection was reset");
                return false;
            }
            Log.i(TAG, "Umeng initialized");
            umengReady = true;
        } catch (Throwable error) {
            Log.e(TAG, "Umeng SDK not available or init failed", error);
            umengReady = false;
        }
        return umengReady;
    }

    public final void profileSignIn(String userId)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // A blank user id is ignored even after initialization.
        if (!this.initialized || StringsKt.isBlank(userId)) {
            return;
        }
        if (Intrinsics.areEqual(this.provider, "umeng")) {
            // Reflection exceptions are not caught here; they reach handleMethodCall and come back
            // to Dart as ANALYTICS_ERROR.
            MobclickAgent.class.getMethod("onProfileSignIn", String.class).invoke(null, userId);
        } else if (Intrinsics.areEqual(this.provider, "external")) {
            StubAnalytics.instance.setUserId(this.context, userId);
        }
    }

    public final void profileSignOff()
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (this.initialized) {
            if (Intrinsics.areEqual(this.provider, "umeng")) {
                MobclickAgent.class.getMethod("onProfileSignOff").invoke(null);
            } else if (Intrinsics.areEqual(this.provider, "external")) {
                // For the external provider, sign-off is expressed as clearing the user id with
                // null.
                StubAnalytics.instance.setUserId(this.context, null);
            }
        }
    }

    /**
     * Looks up the enum constant named AUTO and passes it reflectively to setPageCollectionMode.
     * Failures are only logged, so the Dart call still receives true.
     */
    public final void enableAutoPageCollection() {
        if (Intrinsics.areEqual(this.provider, "umeng")) {
            try {
                MobclickAgent.PageMode autoMode = MobclickAgent.PageMode.AUTO;
                Object[] modes = MobclickAgent.PageMode.class.getEnumConstants();
                if (modes != null) {
                    Object autoConstant = null;
                    for (Object mode : modes) {
                        if (Intrinsics.areEqual(((Enum<?>) mode).name(), "AUTO")) {
                            autoConstant = mode;
                            break;
                        }
                    }
                    if (autoConstant != null) {
                        MobclickAgent.class.getMethod("setPageCollectionMode", MobclickAgent.PageMode.class)
                                .invoke(null, autoConstant);
                    }
                }
            } catch (Throwable error) {
                Log.w(TAG, "setPageCollectionModeAuto failed: " + error.getMessage());
            }
        }
    }

    public final void attachToEngine(FlutterEngine flutterEngine) {
        // Registers the channel on the engine's binary messenger; each incoming call is passed to
        // handleMethodCall together with this bridge.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "cn.leadeepai.analytics").setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
                AnalyticsBridge.handleMethodCall(AnalyticsBridge.this, call, result);
            }
        });
    }

    public final void trackEvent(String eventName, Map<String, ?> properties)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Blank event names are dropped silently, and the Dart call still reports success.
        if (!this.initialized || StringsKt.isBlank(eventName)) {
            return;
        }
        if (Intrinsics.areEqual(this.provider, "umeng")) {
            trackUmengEvent(eventName, properties);
        } else if (Intrinsics.areEqual(this.provider, "external")) {
            StubAnalytics.instance.trackEvent(this.context, eventName, properties);
        }
    }

    public final void trackUmengEvent(String eventName, Map<String, ?> properties)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The properties map is passed unchanged to onEventObject, together with the application
        // context.
        MobclickAgent.class.getMethod("onEventObject", Context.class, String.class, Map.class)
                .invoke(null, this.context.getApplicationContext(), eventName, properties);
    }
}
