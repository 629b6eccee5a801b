/*
 * Receives Dart's reply to onRegister. Success clears the stored registration id, while error and
 * notImplemented only log, so the id stays stored and is sent again on the next flush.
 */
package app.badge;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

public final class RegistrationIdResult implements MethodChannel.Result {
    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        Log.w("JPushRegistrationBridge", "deliver registrationId failed: " + errorCode + " " + errorMessage);
    }

    @Override
    public void notImplemented() {
        Log.w("JPushRegistrationBridge", "Flutter onRegister handler not implemented");
    }

    @Override
    public void success(Object result) {
        JPushRegistrationBridge.setRegistrationId(null);
        Log.i("JPushRegistrationBridge", "registrationId delivered to Flutter");
    }
}
