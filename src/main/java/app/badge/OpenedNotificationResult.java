/*
 * Receives Dart's reply to onNotificationOpened. Success clears the cached opened notification,
 * while error and notImplemented only log a warning and leave it cached for the next flush.
 */
package app.badge;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

public final class OpenedNotificationResult implements MethodChannel.Result {
    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        Log.w("JPushRegistrationBridge", "deliver notification opened failed: " + errorCode + " " + errorMessage);
    }

    @Override
    public void notImplemented() {
        Log.w("JPushRegistrationBridge", "Flutter onNotificationOpened handler not implemented");
    }

    @Override
    public void success(Object result) {
        // This clears whatever is cached now, which may be a newer payload stored after this one
        // was sent.
        JPushRegistrationBridge.setPendingOpenedNotification(null);
        Log.i("JPushRegistrationBridge", "notification opened delivered to Flutter");
    }
}
