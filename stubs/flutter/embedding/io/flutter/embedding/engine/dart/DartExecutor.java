package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Flutter's DartExecutor. It keeps each channel's handler for the driver, which plays
 * the Dart side, and prints every call the app makes towards Dart as
 * {@code event <channel> <method> <JSON>}; a reply Dart would give is success.
 */
public class DartExecutor implements BinaryMessenger {
    public static PrintStream out = System.out;
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    public MethodChannel.MethodCallHandler getMethodCallHandler(String channel) {
        return handlers.get(channel);
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result callback) {
        out.println("event " + channel + " " + method + " " + toJson(arguments));
        if (callback != null) {
            // The callback runs at once on the calling thread, before invokeMethod returns; in
            // Flutter, Dart's reply arrives later on the platform thread.
            callback.success(null);
        }
    }

    public static String toJson(Object value) {
        Object wrapped = JSONObject.wrap(value);
        String json = wrapped == null ? "null" : wrapped instanceof String ? JSONObject.quote((String) wrapped) : wrapped.toString();
        return json.replace("\\/", "/");
    }
}
