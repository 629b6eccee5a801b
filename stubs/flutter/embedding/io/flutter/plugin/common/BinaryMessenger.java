package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's BinaryMessenger: the host's message pipe between the channels and Dart.
 * Here messages stay method calls, which the driver in stubs/flutter/host plays.
 */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback);
}
