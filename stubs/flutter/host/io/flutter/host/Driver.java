package io.flutter.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import cn.jpush.android.service.JPushMessageReceiver;
import cn.melmevio.leadeepAI.MainActivity;
import cn.melmevio.leadeepAI.bluetooth.BluetoothManager2;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;

import standin.recorder.RecorderPeripheral;
import standin.wifi.WifiDevice;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the Dart side of the app, and the phone around it, under Robolectric: it starts
 * MainActivity and runs a script, one line each:
 * <pre>
 * call &lt;channel&gt; &lt;method&gt; [JSON arguments]   prints the reply
 * intent &lt;action&gt; &lt;uri&gt; [mime]            delivers a new intent to MainActivity
 * wait &lt;ms&gt;                              runs the main looper and background work that long
 * push register &lt;id&gt; | push received|opened &lt;JSON&gt;
 *                                        the JPush service delivers a registration id or a
 *                                        notification (NotificationMessage fields) to the app
 * wifi available|unavailable             the phone's Wi-Fi answers every pending network request
 * wechat pay|auth &lt;errCode&gt; [errStr]     WeChat starts WXPayEntryActivity / WXEntryActivity with a response
 * recorder add &lt;name&gt; &lt;seconds&gt; &lt;file&gt;    gives the recorder stand-in a recording
 * recorder log &lt;file&gt;                     the recorder uploads its hardware log
 * recorder logfull                         the recorder reports its log storage full
 * bluetooth on|off|scanfail                switches the phone's Bluetooth, or fails its scans
 * </pre>
 * Every call the app makes towards Dart is printed by DartExecutor as an event line. As the phone,
 * the driver starts the app's activities that were asked for ({@code start <Activity>}, then
 * {@code finish <Activity>} if it closes itself; {@code start <action>} for other apps'), runs the
 * app's services that were started ({@code start <Service>}, each start intent to onStartCommand,
 * then {@code stop <Service>} when it stops itself or is stopped), shows each notification the app
 * posts ({@code notification <title>: <text>}, again when its text changes) and answers permission
 * requests with the grants the phone holds.
 */
public final class Driver {
    public final PrintStream out;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private ShadowActivity.PermissionsRequest answeredRequest;
    private int networkId;
    private int serviceStartId;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, String> shownNotifications = new HashMap<>();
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
                // EXTRA_STREAM is put on every delivered intent whatever its action, where on a
                // phone it belongs to share (ACTION_SEND) intents.
                newIntent.putExtra(Intent.EXTRA_STREAM, uri);
                controller.newIntent(newIntent);
                idle();
                break;
            }
            case "push": {
                String[] push = rest.split("\\s+", 2);
                push(activity, push[0], push.length > 1 ? push[1] : "");
                idle();
                break;
            }
            case "wait":
                waitFor(Long.parseLong(rest.trim()));
                break;
            case "wifi":
                wifi("available".equals(rest.trim()));
                break;
            case "wechat": {
                String[] response = rest.split("\\s+", 3);
                wechat(response[0], Integer.parseInt(response[1]), response.length > 2 ? response[2] : null);
                break;
            }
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

    /** Plays the JPush service: broadcasts a registration id or a notification to the app's receiver. */
    public static void push(Context context, String kind, String data) {
        Intent intent = new Intent(JPushMessageReceiver.ACTION)
                .setPackage(context.getPackageName())
                .addCategory(context.getPackageName())
                .putExtra(JPushMessageReceiver.EXTRA_KIND, kind);
        if ("register".equals(kind)) {
            intent.putExtra(JPushMessageReceiver.EXTRA_REGISTRATION_ID, data.trim());
        } else {
            try {
                JSONObject message = new JSONObject(data);
                for (Iterator<String> keys = message.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra(key, message.get(key).toString());
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException("bad JSON notification: " + data, e);
            }
        }
        context.sendBroadcast(intent);
    }

    /** Runs the main looper and lets background threads work, for about that many milliseconds. */
    public void waitFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            runMainLooper(10);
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
        runMainLooper(0);
        startRequestedActivities();
        answerPermissionRequest();
    }

    /**
     * Runs the main looper's messages due within that many milliseconds, moving the clock on as
     * idleFor does; as on the phone, the services asked for start between one message and the next.
     */
    private void runMainLooper(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long until = SystemClock.uptimeMillis() + ms;
        runRequestedServices();
        while (true) {
            while (!looper.isIdle()) {
                looper.runOneTask();
                runRequestedServices();
            }
            long next = looper.getNextScheduledTaskTime().toMillis();
            if (next == 0 || next > until) {
                break;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(next - SystemClock.uptimeMillis()));
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(until - SystemClock.uptimeMillis()));
    }

    /** As the phone's Wi-Fi: the requested network comes up (a Wi-Fi network) or can't be found. */
    public void wifi(boolean available) {
        // The activity and the application each have their own ConnectivityManager.
        ConnectivityManager[] managers = {activity.getSystemService(ConnectivityManager.class),
                activity.getApplicationContext().getSystemService(ConnectivityManager.class)};
        Set<ConnectivityManager.NetworkCallback> callbacks = new LinkedHashSet<>();
        for (ConnectivityManager manager : managers) {
            callbacks.addAll(shadowOf(manager).getNetworkCallbacks());
        }
        for (ConnectivityManager.NetworkCallback callback : callbacks) {
            if (available) {
                // Each callback gets a network with its own new id, where on a phone one Wi-Fi
                // network reaches every callback as the same Network.
                Network network = ShadowNetwork.newInstance(++networkId);
                NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
                shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                for (ConnectivityManager manager : managers) {
                    shadowOf(manager).setNetworkCapabilities(network, capabilities);
                }
                callback.onAvailable(network);
            } else {
                // Every registered callback gets onUnavailable, listening ones too, though Android
                // calls it only for a network request that found no network.
                callback.onUnavailable();
            }
        }
        idle();
    }

    /** As WeChat: starts the app's entry activity with a pay (WXPayEntryActivity) or login (WXEntryActivity) response. */
    public void wechat(String kind, int errCode, String errStr) {
        boolean pay = "pay".equals(kind);
        BaseResp response = pay ? new PayResp() : new SendAuth.Resp();
        response.errCode = errCode;
        response.errStr = errStr;
        Bundle bundle = new Bundle();
        response.toBundle(bundle);
        String wechatPackage = "com.tencent.mm";
        Intent intent = new Intent().setClassName(activity, activity.getPackageName()
                + (pay ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity"));
        intent.putExtras(bundle);
        intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        intent.putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT);
        intent.putExtra(ConstantsAPI.APP_PACKAGE, wechatPackage);
        // WeChat signs what it sends with the SDK's checksum of content, SDK version and its package.
        intent.putExtra(ConstantsAPI.CHECK_SUM, com.tencent.mm.opensdk.channel.a.b.a(null, Build.SDK_INT, wechatPackage));
        launch(intent);
    }

    private void answerPermissionRequest() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            return;
        }
        answeredRequest = request;
        int[] grants = new int[request.requestedPermissions.length];
        for (int i = 0; i < grants.length; i++) {
            grants[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
    }

    private void startRequestedActivities() {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                launch(intent);
            } else {
                out.println("start " + (intent.getComponent() != null ? intent.getComponent().flattenToShortString() : intent.getAction()));
            }
        }
    }

    /** As the phone: creates a started service of the app once, hands it each start intent, and destroys it when it stops. */
    private void runRequestedServices() {
        ShadowApplication phone = shadowOf(activity.getApplication());
        Intent intent;
        while ((intent = phone.getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !component.getPackageName().equals(activity.getPackageName())) {
                continue;
            }
            ServiceController<? extends Service> service = services.get(component.getClassName());
            if (service == null) {
                out.println("start " + shortName(component));
                try {
                    service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(component.getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, ++serviceStartId);
            showNotifications();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                stopService(component);
            }
        }
        while ((intent = phone.getNextStoppedService()) != null) {
            if (intent.getComponent() != null && services.containsKey(intent.getComponent().getClassName())) {
                stopService(intent.getComponent());
            }
        }
        showNotifications();
    }

    private void stopService(ComponentName component) {
        services.remove(component.getClassName()).destroy();
        out.println("stop " + shortName(component));
    }

    /** As the phone's notification shade: a notification that appears, or whose text changes, is printed. */
    private void showNotifications() {
        Map<String, String> shown = new HashMap<>();
        for (StatusBarNotification posted : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            String line = "notification " + extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!line.equals(shownNotifications.get(posted.getKey()))) {
                out.println(line);
            }
            shown.put(posted.getKey(), line);
        }
        shownNotifications.clear();
        shownNotifications.putAll(shown);
    }

    private static String shortName(ComponentName component) {
        String name = component.getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    private void launch(Intent intent) {
        String name = intent.getComponent().getClassName();
        String shortName = shortName(intent.getComponent());
        out.println("start " + shortName);
        try {
            // The new activity is brought up to resumed while MainActivity is never paused; on a
            // phone the activity below pauses first.
            Activity started = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            idle();
            // A finishing activity is only reported; it is never paused, stopped or destroyed
            // here, as Android would do after finish().
            if (started.isFinishing()) {
                out.println("finish " + shortName);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
