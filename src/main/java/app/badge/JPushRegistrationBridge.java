/*
 * Relays push-service events (registration id, opened and received notifications) from native code
 * to Dart over one MethodChannel, which attachToEngine creates and stores in a static field. Each
 * deliver method takes a snapshot of the channel and, if one exists, posts the invoke to the main
 * looper; otherwise it only logs. The registration id and the latest opened notification stay in
 * static fields until a Result callback reports success. They are replayed when the engine
 * attaches and when Dart calls flutterReady. Received notifications are never held, so any that
 * arrive before attachment are lost.
 */
package app.badge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class JPushRegistrationBridge {
    public static final JPushRegistrationBridge INSTANCE = new JPushRegistrationBridge();
    /**
     * Invokes are posted here because Flutter platform channels must be called on the platform
     * main thread, and push callbacks may arrive on other threads.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static MethodChannel channel = null;
    public static String registrationId = null;
    /**
     * Only the latest opened notification is kept; a newer one overwrites it before delivery.
     */
    public static Map pendingOpenedNotification = null;

    public final void deliverOpenedNotification(final Map payload) {
        // Reading the static field once means the null check and the posted invoke use the same
        // channel, even if attachToEngine replaces it in the meantime. Nothing is cached here;
        // callers that need a retry store the payload first.
        final MethodChannel currentChannel = channel;
        if (currentChannel == null) {
            Log.i("JPushRegistrationBridge", "Flutter channel not ready, cached notification opened");
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    JPushRegistrationBridge.sendOpenedNotification(currentChannel, payload);
                }
            });
        }
    }

    public static void sendOpenedNotification(MethodChannel methodChannel, Map payload) {
        methodChannel.invokeMethod("onNotificationOpened", payload, new OpenedNotificationResult());
    }

    public final void deliverReceivedNotification(final Map payload) {
        final MethodChannel currentChannel = channel;
        if (currentChannel == null) {
            Log.i("JPushRegistrationBridge", "Flutter channel not ready, drop foreground notification received");
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    JPushRegistrationBridge.sendReceivedNotification(currentChannel, payload);
                }
            });
        }
    }

    public static void sendReceivedNotification(MethodChannel methodChannel, Map payload) {
        methodChannel.invokeMethod("onNotificationReceived", payload, new ReceivedNotificationResult());
    }

    public final void deliverRegistrationId(final String registrationId) {
        final MethodChannel currentChannel = channel;
        if (currentChannel == null) {
            Log.i("JPushRegistrationBridge", "Flutter channel not ready, cached registrationId");
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    JPushRegistrationBridge.sendRegistrationId(currentChannel, registrationId);
                }
            });
        }
    }

    public static void sendRegistrationId(MethodChannel methodChannel, String registrationId) {
        methodChannel.invokeMethod("onRegister", MapsKt.mapOf(TuplesKt.to("registrationId", registrationId)), new RegistrationIdResult());
    }

    /**
     * This re-sends the notification without clearing it. Only OpenedNotificationResult.success
     * clears the cache, so a failed or unanswered delivery stays pending for the next flush.
     */
    public final void flushPendingNotification() {
        Map pending = pendingOpenedNotification;
        if (pending == null) {
            return;
        }
        deliverOpenedNotification(pending);
    }

    public final void flushPendingRegistrationId() {
        String pendingId = registrationId;
        if (pendingId == null) {
            return;
        }
        deliverRegistrationId(pendingId);
    }

    public static void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Dart side signals readiness; replay anything cached before the channel was usable
        if (Intrinsics.areEqual(call.method, "flutterReady")) {
            INSTANCE.flushPendingRegistrationId();
            INSTANCE.flushPendingNotification();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    public final void attachToEngine(FlutterEngine flutterEngine) {
        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "cn.melmevio.leadeepai/jpush_registration");
        channel = methodChannel;
        methodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
                JPushRegistrationBridge.onMethodCall(methodCall, result);
            }
        });
        // If flutterReady replays a value before the first send's success has cleared it, the
        // value goes out twice, so Dart may receive the same id or payload more than once.
        flushPendingRegistrationId();
        flushPendingNotification();
    }

    public final void cacheAndDeliverOpenedNotification(Map payload) {
        pendingOpenedNotification = payload;
        deliverOpenedNotification(payload);
    }

    public final void onNotificationReceived(Map payload) {
        deliverReceivedNotification(payload);
    }

    /**
     * The id is stored before delivery, so if the channel is missing or Dart answers with an
     * error, it is kept for the next flush.
     */
    public final void onRegistrationId(String registrationId) {
        JPushRegistrationBridge.registrationId = registrationId;
        INSTANCE.deliverRegistrationId(registrationId);
    }

    public static final void setPendingOpenedNotification(Map payload) {
        pendingOpenedNotification = payload;
    }

    public static final void setRegistrationId(String id) {
        registrationId = id;
    }
}
