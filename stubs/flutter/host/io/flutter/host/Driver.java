package io.flutter.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import cn.melmevio.leadeepAI.MainActivity;
import cn.melmevio.leadeepAI.bluetooth.BluetoothManager2;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.recorder.RecorderPeripheral;
import standin.wifi.WifiDevice;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays the Dart side of the app, and the phone around it, under Robolectric: it starts
 * MainActivity and runs a script, one line each:
 * <pre>
 * call &lt;channel&gt; &lt;method&gt; [JSON arguments]   prints the reply
 * intent &lt;action&gt; &lt;uri&gt; [mime]            delivers a new intent to MainActivity
 * wait &lt;ms&gt;                              runs the main looper and background work that long
 * recorder add &lt;name&gt; &lt;seconds&gt; &lt;file&gt;    gives the recorder stand-in a recording
 * recorder log &lt;file&gt;                     the recorder uploads its hardware log
 * recorder logfull                         the recorder reports its log storage full
 * bluetooth on|off|scanfail                switches the phone's Bluetooth, or fails its scans
 * </pre>
 * Every call the app makes towards Dart is printed by DartExecutor as an event line.
 */
public final class Driver {
    public final PrintStream out;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final RecorderPeripheral recorder;
    public final WifiDevice wifiDevice;

    public Driver(PrintStream out) {
        this.out = out;
        DartExecutor.out = out;
        // A new driver is a new app process: the Bluetooth manager of an earlier run in this JVM goes.
        BluetoothManager2.setInstance(null);
        recorder = new RecorderPeripheral();
        wifiDevice = WifiDevice.start(recorder.recorder);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    public void runScript(List<String> lines) {
        for (String line : lines) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                run(trimmed);
            }
        }
    }

    public void run(String line) {
        String[] parts = line.split("\\s+", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "call": {
                String[] call = rest.split("\\s+", 3);
                call(call[0], call[1], call.length > 2 ? parseJson(call[2]) : null);
                break;
            }
            case "intent": {
                String[] intent = rest.split("\\s+");
                Intent newIntent = new Intent(intent[0]);
                Uri uri = Uri.parse(intent[1]);
                if (intent.length > 2) {
                    newIntent.setDataAndType(uri, intent[2]);
                } else {
                    newIntent.setData(uri);
                }
                newIntent.putExtra(Intent.EXTRA_STREAM, uri);
                controller.newIntent(newIntent);
                idle();
                break;
            }
            case "wait":
                waitFor(Long.parseLong(rest.trim()));
                break;
            case "recorder":
                recorder.run(rest);
                idle();
                break;
            case "bluetooth":
                recorder.phone(rest);
                idle();
                break;
            default:
                throw new IllegalArgumentException("unknown script line: " + line);
        }
    }

    /** Calls a method on a channel as Dart would, and prints the reply when it comes. */
    public void call(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler =
                activity.getFlutterEngine().getDartExecutor().getMethodCallHandler(channel);
        if (handler == null) {
            out.println("reply " + method + ": notImplemented");
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                out.println("reply " + method + ": success " + DartExecutor.toJson(result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                out.println("reply " + method + ": error " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                out.println("reply " + method + ": notImplemented");
            }
        });
        idle();
    }

    /** Runs the main looper and lets background threads work, for about that many milliseconds. */
    public void waitFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** JSON arguments become the maps, lists and values the Flutter codec would hand over. */
    public static Object parseJson(String json) {
        try {
            return fromJson(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad JSON arguments: " + json, e);
        }
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        return value == JSONObject.NULL ? null : value;
    }
}
