/*
 * Logs Dart's reply to onNotificationReceived. Received notifications are never cached, so no
 * outcome changes any state and a failed delivery is not retried.
 */
package app.badge;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

public final class ReceivedNotificationResult implements MethodChannel.Result {
    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        Log.w("JPushRegistrationBridge", "deliver notification received failed: " + errorCode + " " + errorMessage);
    }

    @Override
    public void notImplemented() {
        Log.w("JPushRegistrationBridge", "Flutter onNotificationReceived handler not implemented");
    }

    @Override
    public void success(Object result) {
        Log.i("JPushRegistrationBridge", "notification received delivered to Flutter");
    }
}
