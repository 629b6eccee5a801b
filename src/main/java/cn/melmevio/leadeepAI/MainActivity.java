/*
 * Hosts the Flutter engine and, in configureFlutterEngine, attaches the native bridges to its
 * binary messenger, keeping the share, Wi-Fi and Bluetooth handlers for later use. Shared files
 * arrive through onCreate and onNewIntent and go to the share handler. The Wi-Fi and Bluetooth
 * handlers ask for permissions through callbacks into this activity, which stores the pending
 * Result, shows the system dialog and answers once onRequestPermissionsResult comes back. Each
 * lifecycle step is appended to the lifecycle log.
 */
package cn.melmevio.leadeepAI;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.badge.AnalyticsBridge;
import app.badge.AppBadgeBridge;
import app.badge.DocumentPreviewBridge;
import app.badge.JPushRegistrationBridge;
import app.badge.LifecycleLogger;
import app.badge.LogBridge;
import app.badge.ShareFileHandler;
import app.badge.WifiHandler;
import app.flutter.plugin.InstallQueryPlugin;

import cn.melmevio.leadeepAI.bluetooth.BluetoothMethodHandler;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;

/**
 * The app's one activity: the Flutter host, which attaches every native channel handler to the
 * engine, log bridge first.
 */
public final class MainActivity extends FlutterActivity {
    /**
     * Distinct request codes let onRequestPermissionsResult tell which pending call an answer
     * belongs to.
     */
    public static final int WIFI_PERMISSION_REQUEST = 1001;
    public static final int BLUETOOTH_PERMISSION_REQUEST = 1002;
    public ShareFileHandler shareFileHandler;
    public WifiHandler wifiHandler;
    /** The Wi-Fi requestPermissions call waiting for the user's answer. */
    public MethodChannel.Result pendingWifiPermissionResult;
    public BluetoothMethodHandler bluetoothHandler;
    /** The Bluetooth requestPermissions call waiting for the user's answer. */
    public MethodChannel.Result pendingBluetoothPermissionResult;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        LogBridge.INSTANCE.attach(flutterEngine, this);
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        new AppBadgeBridge(this).register(messenger);
        new AnalyticsBridge(this).attachToEngine(flutterEngine);
        JPushRegistrationBridge.INSTANCE.attachToEngine(flutterEngine);
        new CrashManager(this).setupMethodChannel(messenger);
        flutterEngine.getPlugins().add(new InstallQueryPlugin());
        shareFileHandler = new ShareFileHandler(this);
        shareFileHandler.attachToMessenger(messenger);
        // WifiHandler calls this lambda with a call's Result when it needs permissions; the
        // activity keeps that Result and asks the user.
        wifiHandler = new WifiHandler(this, result -> {
            requestWifiPermissions((MethodChannel.Result) result);
            return Unit.INSTANCE;
        });
        wifiHandler.setupMethodChannel(messenger);
        // Bluetooth uses the same pattern, with its own pending Result and request code.
        bluetoothHandler = new BluetoothMethodHandler(this, result -> {
            requestBluetoothPermissions((MethodChannel.Result) result);
            return Unit.INSTANCE;
        });
        bluetoothHandler.attachToMessenger(messenger);
        new DocumentPreviewBridge(this).attachToMessenger(messenger);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LifecycleLogger.INSTANCE.appendLifecycleLog(this, "onCreate", "");
        // shareFileHandler is set in configureFlutterEngine, which FlutterActivity runs during
        // super.onCreate, so the launch intent can be handled only after that call.
        shareFileHandler.handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent, which onNewIntent does not do by
        // itself.
        setIntent(intent);
        LifecycleLogger.INSTANCE.appendLifecycleLog(this, "onNewIntent", "");
        shareFileHandler.handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleLogger.INSTANCE.appendLifecycleLog(this, "onStart", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleLogger.INSTANCE.appendLifecycleLog(this, "onResume", "");
    }

    @Override
    protected void onPause() {
        LifecycleLogger.INSTANCE.appendLifecycleLog(this, "onPause", "");
        super.onPause();
    }

    @Override
    protected void onStop() {
        LifecycleLogger.INSTANCE.appendLifecycleLog(this, "onStop", "");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LifecycleLogger.INSTANCE.appendLifecycleLog(this, "onDestroy", "");
        super.onDestroy();
    }

    /** Asks the user for the permissions WifiHandler.checkPermissions looks for. */
    public final void requestWifiPermissions(MethodChannel.Result result) {
        // Only one Wi-Fi call can be pending; a second request before the answer replaces it.
        pendingWifiPermissionResult = result;
        // From API 33, NEARBY_WIFI_DEVICES is requested as well; older versions request location
        // only.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        requestPermissions(permissions, WIFI_PERMISSION_REQUEST);
    }

    /** Asks the user for the permissions BluetoothManager2.hasBluetoothPermission looks for. */
    public final void requestBluetoothPermissions(MethodChannel.Result result) {
        // Only one Bluetooth call can be pending; a second request before the answer replaces it.
        pendingBluetoothPermissionResult = result;
        // From API 31, scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT,
        // requested together with fine location; older versions request location only.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        requestPermissions(permissions, BLUETOOTH_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults are not read, because each answer is a fresh check. Clearing the pending
        // Result afterwards limits it to the single reply a MethodChannel.Result accepts.
        if (requestCode == WIFI_PERMISSION_REQUEST && pendingWifiPermissionResult != null) {
            // The answer is the handler's own check, Huawei waiver included.
            wifiHandler.checkPermissions(pendingWifiPermissionResult);
            pendingWifiPermissionResult = null;
        }
        if (requestCode == BLUETOOTH_PERMISSION_REQUEST && pendingBluetoothPermissionResult != null) {
            // Replies with the manager's own permission check as a boolean.
            pendingBluetoothPermissionResult.success(bluetoothHandler.getBluetoothManager().hasBluetoothPermission());
            pendingBluetoothPermissionResult = null;
        }
    }
}
