/*
 * Serves the Dart channel for joining and leaving a Wi-Fi network, checking permissions and
 * reporting a transfer mode. connectToWifi splits by platform level. From Android 10 on, a network
 * request with a ConnectNetworkCallback answers Dart. Below that, a WifiConfiguration is added and
 * enabled, and a LegacyNetworkCallback binds the process later. Both callbacks write into this
 * object's public fields, and a bind or a loss flips transfer mode through updateTransferMode.
 * That mode lives in static fields shared by every instance, and TransferState pushes each change
 * to Dart over the last channel set up.
 */
package app.badge;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import androidx.core.content.ContextCompat;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

/**
 * WiFi 连接管理器
 * 负责处理 Flutter 端的 WiFi 连接请求
 * 支持 Android 10+ (Q) 的 WifiNetworkSpecifier API
 */
public class WifiHandler implements MethodChannel.MethodCallHandler {
    private static final String TAG = "WiFiHandler";
    public final Context context;
    /**
     * Resolved on first use. The Wi-Fi service comes from the application context, and the
     * connectivity service from the given context.
     */
    public final Lazy wifiManagerLazy;
    public final Lazy connectivityManagerLazy;
    /**
     * Invoked with the Result for requestPermissions and must then answer it itself; when this is
     * null, the call only checks permissions.
     */
    public final Function1 permissionRequester;
    public final Handler uiHandler;
    public MethodChannel methodChannel;
    /**
     * Set just before a request is made, and cleared by the callback's answer, by its unavailable
     * event or by the timeout; while it is set, further connect calls are answered false.
     */
    public volatile boolean isConnectionPending = false; // 防止并发的 connectToWifi 请求
    /**
     * Mirrors the last value passed to updateTransferMode rather than checking the actual binding.
     */
    public boolean isNetworkBound; // 进程是否已绑定到 WiFi 网络
    public static volatile boolean isTransferMode = false; // 标记当前是否处于 WiFi 快传模式
    public static volatile String activeFileName = "";
    /**
     * Zero means no active session; TransferState compares new session ids against this value to
     * drop stale events.
     */
    public static volatile long activeSessionId = 0L;
    public static volatile long transferTimestamp = 0L;
    public static volatile String transferReason = "";
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by setupMethodChannel; with several instances, the last one set up receives every
     * wifiTransferModeChanged call.
     */
    public static MethodChannel sharedChannel;
    
    public Network boundNetwork; // 当前绑定的网络
    public ConnectivityManager.NetworkCallback networkCallback; // 网络回调
    /**
     * A value of -1 means that connectLegacyNetwork added no network or that it has already been
     * removed.
     */
    public int legacyNetworkId = -1; // Android 9- 连接时添加的网络，断开时移除
    
    public WifiHandler(Context context, Function1 permissionRequester) {
        this.context = context;
        this.permissionRequester = permissionRequester;
        this.wifiManagerLazy = LazyKt.lazy(() -> {
            return (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        });
        this.connectivityManagerLazy = LazyKt.lazy(() -> {
            return (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        });
        this.uiHandler = new Handler(Looper.getMainLooper());
    }
    
    public final WifiManager getWifiManager() {
        return (WifiManager) this.wifiManagerLazy.getValue();
    }
    
    public final ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) this.connectivityManagerLazy.getValue();
    }
    
    /**
     * 初始化 MethodChannel
     */
    public final void setupMethodChannel(BinaryMessenger binaryMessenger) {
        // Until this runs, methodChannel and sharedChannel stay null, and TransferState skips
        // notifying Dart.
        MethodChannel methodChannel = new MethodChannel(binaryMessenger, "com.example.wifi/connect");
        this.methodChannel = methodChannel;
        sharedChannel = methodChannel;
        methodChannel.setMethodCallHandler(this);
        AppLog.debug(TAG, "✅ WiFi MethodChannel 已初始化");
    }
    
    /**
     * 处理 Flutter 端的方法调用
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method != null) {
            switch (call.method) {
                case "connectToWifi":
                    String ssid = call.argument("ssid");
                    String password = call.argument("password");
                    // Only null is rejected; an empty ssid or password is passed on to the
                    // platform calls as it is.
                    if (ssid == null || password == null) {
                        result.error("INVALID_ARGUMENTS", "ssid和password不能为空", null);
                        return;
                    } else {
                        connectWifi(ssid, password, result);
                        return;
                    }
                case "openWifiSettings":
                    openWifiSettings(result);
                    return;
                case "isWifiEnabled":
                    reportWifiStatus(result);
                    return;
                case "disconnectWifi":
                    disconnectWifi(result);
                    return;
                case "checkPermissions":
                    checkPermissions(result);
                    return;
                case "requestPermissions":
                    // Without a requester, the current grant state is returned instead of
                    // prompting.
                    Function1 callback = this.permissionRequester;
                    if (callback != null) {
                        callback.invoke(result);
                        return;
                    } else {
                        checkPermissions(result);
                        return;
                    }
                case "isInWifiTransferMode":
                    result.success(Boolean.valueOf(isTransferMode));
                    return;
                case "getWifiTransferState":
                    // Returns the shared static snapshot: enabled, timestamp, sessionId,
                    // activeFileName and reason.
                    result.success(transferState.buildStateMap());
                    return;
                default:
                    break;
            }
        }
        // Unknown method names and a null method name both end here.
        result.notImplemented();
    }
    
    /**
     * 检查WiFi权限状态
     * 包含华为设备兼容性处理
     */
    public final void checkPermissions(MethodChannel.Result result) {
        try {
            List missingPermissions = new ArrayList();

            // Huawei and Honor are matched as substrings of the lower-cased manufacturer name.
            boolean isHuaweiDevice = StringsKt.contains(Build.MANUFACTURER.toLowerCase(Locale.ROOT), "huawei", false) || StringsKt.contains(Build.MANUFACTURER.toLowerCase(Locale.ROOT), "honor", false);
            int currentApiVersion = Build.VERSION.SDK_INT;
            AppLog.debug(TAG, "🔍 开始检查WiFi权限 - 设备: " + Build.MANUFACTURER.toLowerCase(Locale.ROOT) + ", Android版本: " + currentApiVersion);

            // Both fine and coarse location are required, so holding only one still fails the check.
            boolean hasLocationFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasLocationCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            AppLog.debug(TAG, "📍 位置权限 - FINE: " + hasLocationFine + ", COARSE: " + hasLocationCoarse);
            
            // Each missing permission adds a label, and the answer is true only when the list ends
            // up empty.
            if (!hasLocationFine) {
                missingPermissions.add("位置权限(精确)");
            }
            if (!hasLocationCoarse) {
                missingPermissions.add("位置权限(大致)");
            }

            boolean hasNearbyDevice = true;
            // NEARBY_WIFI_DEVICES exists only from Android 13, so earlier versions count it as
            // granted.
            if (currentApiVersion >= Build.VERSION_CODES.TIRAMISU) {
                hasNearbyDevice = ContextCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED;
                AppLog.debug(TAG, "📶 NEARBY_WIFI_DEVICES权限: " + hasNearbyDevice);

                if (!hasNearbyDevice) {
                    missingPermissions.add("附近设备");
                }
            }
            
            // These three permissions are logged only and never added to the list.
            if (isHuaweiDevice) {
                boolean changeNetworkState = ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;
                AppLog.debug(TAG, "🔧 CHANGE_NETWORK_STATE权限 (华为): " + changeNetworkState);
                
                boolean accessWifiState = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
                boolean changeWifiState = ContextCompat.checkSelfPermission(context, Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
                AppLog.debug(TAG, "📡 WiFi权限 (华为) - ACCESS: " + accessWifiState + ", CHANGE: " + changeWifiState);

                // Example on a Huawei device with Android 13: fine granted, coarse denied and
                // nearby denied give the list [coarse, nearby]. Nearby is removed here, which
                // leaves coarse, so the answer is still false.
                if ((isHuaweiDevice) && !hasNearbyDevice && (hasLocationFine || hasLocationCoarse)) {
                    AppLog.warn(TAG, "⚠️ 华为设备：NEARBY_WIFI_DEVICES 未检测到，但有位置权限，将尝试连接");
                    missingPermissions.remove("附近设备");
                }
            }

            boolean allPermissionsGranted = missingPermissions.isEmpty();
            
            AppLog.debug(TAG, "✅ 权限检查结果: " + allPermissionsGranted + ", 缺少权限: " + CollectionsKt.joinToString(missingPermissions, ", ", "", "", -1, "...", null));

            if (!allPermissionsGranted && isHuaweiDevice) {
                AppLog.warn(TAG, "⚠️ 华为设备权限不足：" + CollectionsKt.joinToString(missingPermissions, ", ", "", "", -1, "...", null));
                AppLog.warn(TAG, "   请确保在【设置 → 应用和服务 → 权限管理 → Acme Assistant】中授予所有权限");
            }

            // Denials are answered as false; only an exception becomes a channel error.
            result.success(allPermissionsGranted);
        } catch (Exception exception) {
            AppLog.error(TAG, "❌ 检查权限失败: " + exception.getMessage());
            exception.printStackTrace();
            result.error("PERMISSION_CHECK_ERROR", exception.getMessage(), null);
        }
    }
    
    public final void connectWifi(String ssid, String password, MethodChannel.Result result) {
        AppLog.debug(TAG, "🔄 开始连接WiFi: " + ssid);

        try {
            // Android 10 (Q) and later use a network request; older versions configure the network
            // through WifiManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                connectWifiModern(ssid, password, result);
            } else {
                connectLegacyEnsuringWifi(ssid, password, result);
            }
        } catch (Exception exception) {
            AppLog.error(TAG, "连接WiFi失败: " + exception.getMessage());
            result.error("WIFI_CONNECT_ERROR", exception.getMessage(), null);
        }
    }

    /**
     * Android 10+ (API 29+) 的WiFi连接方法
     * 仅连接WiFi，不跳转系统设置页面
     * 设置 TRANSPORT_WIFI 并移除 NET_CAPABILITY_INTERNET 要求
     */
    public final void connectWifiModern(String ssid, String password, MethodChannel.Result result) {
        // connectWifi already routes only Android 10+ here, so this guard matters only for direct
        // calls.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            result.error("UNSUPPORTED_VERSION", "此方法仅支持Android 10+", null);
            return;
        }
        try {
            String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
            boolean isHuaweiDevice = StringsKt.contains(manufacturer, "huawei", false) || StringsKt.contains(manufacturer, "honor", false);
            
            AppLog.debug(TAG, "🔍 设备制造商: " + manufacturer + ", 是否华为系: " + isHuaweiDevice);
            
            WifiSpecifierInit.prepare();

            WifiNetworkSpecifier.Builder specifierBuilder = WifiSpecifierFactory.newSpecifierBuilder();
            // Describes a WPA2 passphrase network with exactly this SSID.
            WifiNetworkSpecifier specifier = specifierBuilder.setSsid(ssid).setWpa2Passphrase(password).build();

            // Dropping the internet capability lets a local Wi-Fi network without internet access
            // satisfy the request.
            NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier);
            
            // Xiaomi, Redmi and Poco are matched as substrings, in the same way as Huawei and
            // Honor.
            boolean isXiaomiDevice = StringsKt.contains(manufacturer, "xiaomi", false) || StringsKt.contains(manufacturer, "redmi", false) || StringsKt.contains(manufacturer, "poco", false);
            if (isHuaweiDevice || isXiaomiDevice) {
                try {
                    // Also dropping VALIDATED lets these devices accept a network that never
                    // passed the system's connectivity check.
                    requestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    AppLog.debug(TAG, "✅ 特殊设备 (华为/小米)：已移除 VALIDATED 能力要求");
                } catch (Exception e) {
                    AppLog.warn(TAG, "⚠️ 移除 VALIDATED 能力失败（可能不支持）: " + e.getMessage());
                }
            }
            
            NetworkRequest networkRequest = requestBuilder.build();
            // When both device families match, the log label reads Xiaomi.
            AppLog.debug(TAG, "📋 网络请求配置: TRANSPORT_WIFI=true, NET_CAPABILITY_INTERNET=false, 设备类型=" + (isXiaomiDevice ? "小米" : isHuaweiDevice ? "华为" : "通用"));

            // The request has been built but not yet made. A duplicate call is answered false and
            // leaves the current request and callback in place.
            if (isConnectionPending) {
                AppLog.warn(TAG, "⚠️ 系统设备选择对话框正在展示，拒绝重复的 connectToWifi 请求，请稍后重试");
                try {
                    result.success(Boolean.FALSE);
                } catch (Exception ignored) {
                    AppLog.warn(TAG, "结果已返回");
                }
            } else {
                // Only one request is kept live: the previous one is withdrawn before the new
                // callback takes over the field.
                if (networkCallback != null) {
                    try {
                        getConnectivityManager().unregisterNetworkCallback(networkCallback);
                    } catch (Exception e) {
                        AppLog.warn(TAG, "移除网络回调时出错: " + e.getMessage());
                    }
                    networkCallback = null;
                }
                
                // The callback takes ownership of result and answers it once, from its timeout or
                // from the system's reply.
                networkCallback = new ConnectNetworkCallback(isHuaweiDevice, ssid, this, result);

                // Set before requestNetwork, so a call that arrives while the system's selection
                // dialog is showing is refused.
                isConnectionPending = true;
                // The callback's events come on the main thread, where it answers Dart.
                getConnectivityManager().requestNetwork(networkRequest, networkCallback, uiHandler);
                
                AppLog.debug(TAG, "📡 已发起WiFi连接请求: " + ssid + "（isConnectionPending=true）");
            }
        } catch (Exception exception) {
            AppLog.error(TAG, "Android 10+ WiFi连接失败: " + exception.getMessage());
            exception.printStackTrace();
            result.error("WIFI_CONNECT_ERROR", exception.getMessage(), null);
        }
    }
    
    /**
     * Android 9及以下的小版本WiFi连接
     * 仅连接WiFi，不强制跳转系统设置
     */
    public final void connectLegacyEnsuringWifi(String ssid, String password, MethodChannel.Result result) {
        try {
            // When Wi-Fi is off, it is switched on and the connect runs 1000 ms later; the return
            // value of setWifiEnabled is not checked.
            if (!getWifiManager().isWifiEnabled()) {
                getWifiManager().setWifiEnabled(true);
                uiHandler.postDelayed(() -> connectLegacyNetwork(ssid, password, result), 1000);
            } else {
                connectLegacyNetwork(ssid, password, result);
            }
        } catch (Exception exception) {
            AppLog.error(TAG, "Legacy WiFi连接失败: " + exception.getMessage());
            result.error("WIFI_CONNECT_ERROR", exception.getMessage(), null);
        }
    }
    
    /**
     * Android 9及以下的WiFi连接实现
     */
    public final void connectLegacyNetwork(String ssid, String password, MethodChannel.Result result) {
        try {
            WifiConfiguration wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects the SSID and the passphrase wrapped in double quotes, so
            // MyNet becomes "MyNet".
            wifiConfig.SSID = "\"" + ssid + "\"";
            wifiConfig.preSharedKey = "\"" + password + "\"";
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            // addNetwork returns -1 when the system refuses the configuration, and that case is
            // answered false rather than as an error.
            int networkId = getWifiManager().addNetwork(wifiConfig);
            if (networkId == -1) {
                AppLog.error(TAG, "添加WiFi网络配置失败");
                result.success(false);
                return;
            }

            // enableNetwork with true also disables the other configured networks, so the
            // following reconnect joins this one. disconnectWifi undoes both.
            legacyNetworkId = networkId;
            // Dropping the current connection first lets the reconnect below pick up the newly
            // enabled network.
            getWifiManager().disconnect();
            
            boolean enabled = getWifiManager().enableNetwork(networkId, true);
            boolean reconnect = getWifiManager().reconnect();
            
            AppLog.debug(TAG, "WiFi连接结果 - enabled: " + enabled + ", reconnected: " + reconnect);
            
            // Both steps must report success; otherwise the answer is false at once and no bind
            // request is made.
            if (enabled && reconnect) {
                // 绑定结果不影响返回值，始终返回 true
                uiHandler.postDelayed(() -> {
                    // Runs 2000 ms after the join calls. The bind request is made only at that
                    // point, and Dart's answer waits for this task.
                    try {
                        bindLegacyNetworkRequest(ssid);
                    } catch (Exception e) {
                        AppLog.error(TAG, "Legacy WiFi 绑定失败: " + e.getMessage());
                    } finally {
                        result.success(true);
                    }
                }, 2000);
            } else {
                result.success(false);
            }
        } catch (Exception exception) {
            AppLog.error(TAG, "Legacy WiFi连接失败: " + exception.getMessage());
            result.error("WIFI_CONNECT_ERROR", exception.getMessage(), null);
        }
    }
    
    public final void disconnectWifi(MethodChannel.Result result) {
        try {
            AppLog.debug(TAG, "🔄 开始断开WiFi连接...");

            try {
                // Unbinding runs first and its failure is only logged, so the callback and legacy
                // cleanup below still run.
                getConnectivityManager().bindProcessToNetwork(null);
                boundNetwork = null;
                AppLog.debug(TAG, "✅ 已解除进程网络绑定，恢复系统默认路由");

                // Clears transfer mode together with the binding.
                applyTransferMode(this, false);
            } catch (Exception e) {
                AppLog.warn(TAG, "⚠️ 解除绑定时出错: " + e.getMessage());
            }

            if (networkCallback != null) {
                try {
                    getConnectivityManager().unregisterNetworkCallback(networkCallback);
                    AppLog.debug(TAG, "✅ 已移除网络回调");
                } catch (Exception e) {
                    AppLog.warn(TAG, "⚠️ 移除网络回调时出错: " + e.getMessage());
                }
                // Nulling the field keeps a later connect or timeout from unregistering the same
                // callback again.
                networkCallback = null;
            }

            // Below Android 10 the device stays joined to the added network, so that network is
            // removed, the networks its connect disabled are enabled again, and the device is
            // disconnected and reconnected to let the system choose. From 10 on, the connection
            // came from the callback's request, which was unregistered above.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (legacyNetworkId != -1) {
                    getWifiManager().removeNetwork(legacyNetworkId);
                    // Reset so that a second disconnect does not remove the network again.
                    legacyNetworkId = -1;
                    List<WifiConfiguration> configured = getWifiManager().getConfiguredNetworks();
                    if (configured != null) {
                        for (WifiConfiguration config : configured) {
                            getWifiManager().enableNetwork(config.networkId, false);
                        }
                    }
                }
                getWifiManager().disconnect();
                getWifiManager().reconnect();
                AppLog.debug(TAG, "✅ 已触发WiFi重连 (Android 9-)");
            }

            AppLog.debug(TAG, "✅ WiFi已断开，系统将自动选择可用网络");
            // Answered true even when an unbind or unregister step failed, because those failures
            // are caught above.
            result.success(true);
        } catch (Exception exception) {
            AppLog.error(TAG, "❌ 断开WiFi失败: " + exception.getMessage());
            result.error("WIFI_DISCONNECT_ERROR", exception.getMessage(), null);
        }
    }
    
    public final void reportWifiStatus(MethodChannel.Result result) {
        try {
            // Reports whether the Wi-Fi radio is switched on, not whether a network is joined.
            boolean isWifiEnabled = getWifiManager().isWifiEnabled();
            AppLog.debug(TAG, "WiFi启用状态: " + isWifiEnabled);
            result.success(isWifiEnabled);
        } catch (Exception exception) {
            AppLog.error(TAG, "检查WiFi状态失败: " + exception.getMessage());
            result.error("WIFI_STATUS_ERROR", exception.getMessage(), null);
        }
    }

    public final void openWifiSettings(MethodChannel.Result result) {
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // Starting an Activity from a context that is not an Activity requires a new task, and
            // the given context may be any Context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // True means only that the settings screen was launched; nothing is reported about
            // what the user does there.
            result.success(true);
        } catch (Exception exception) {
            AppLog.error(TAG, "打开WiFi设置失败: " + exception.getMessage());
            result.error("OPEN_SETTINGS_ERROR", exception.getMessage(), null);
        }
    }
    
    /**
     * 绑定 WiFi 网络请求
     * @param ssid WiFi 名称（用于日志）
     */
    public final void bindLegacyNetworkRequest(String ssid) {
        try {
            AppLog.debug(TAG, "🔄 开始绑定 WiFi 网络 (Android 9-): " + ssid);

            // Matches any Wi-Fi network, with or without internet, because it does not select by
            // SSID; ssid is used only in the logs.
            NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

            // The old request is withdrawn before the field is replaced by the new callback.
            if (networkCallback != null) {
                try {
                    getConnectivityManager().unregisterNetworkCallback(networkCallback);
                } catch (Exception e) {
                    AppLog.warn(TAG, "移除旧网络回调失败: " + e.getMessage());
                }
            }

            networkCallback = new LegacyNetworkCallback(ssid, this);

            // No Handler is passed, so unlike connectWifiModern the events are not delivered
            // through uiHandler. Failures here are only logged, since the caller has already
            // decided Dart's answer.
            getConnectivityManager().requestNetwork(request, networkCallback);
            
            AppLog.debug(TAG, "📡 已发起网络绑定请求 (Android 9-): " + ssid);
        } catch (Exception exception) {
            AppLog.error(TAG, "❌ WiFi网络绑定失败 (Android 9-): " + exception.getMessage());
            exception.printStackTrace();
        }
    }

    /**
     * Holds no data of its own: every read and write goes to the static fields of WifiHandler, so
     * all instances share one state.
     */
    public static final class TransferState {
        public TransferState() {}
        
        /**
         * Bit 4 of mask replaces the session id with null, and bit 8 does the same for the file
         * name; updateTransferMode passes 12, so both become null.
         */
        public static void updateStateDefault(TransferState self, boolean enabled, String reason, Long requestedSessionId, String requestedFileName, int mask, Object ignored) {
            self.updateState(enabled, reason, (mask & 4) != 0 ? null : requestedSessionId, (mask & 8) != 0 ? null : requestedFileName);
        }
                
        public final Map buildStateMap() {
            return MapsKt.mapOf(TuplesKt.to("enabled", Boolean.valueOf(WifiHandler.isTransferMode())),
                    TuplesKt.to("timestamp", Long.valueOf(WifiHandler.getTransferTimestamp())),
                    TuplesKt.to("sessionId", Long.valueOf(WifiHandler.getActiveSessionId())),
                    TuplesKt.to("activeFileName", WifiHandler.getActiveFileName()),
                    TuplesKt.to("reason", WifiHandler.getTransferReason()));
        }
        
        public final void updateState(boolean enabled, String reason, Long requestedSessionId, String requestedFileName) {
            if (enabled) {
                // Enabling needs a positive session id, a non-blank file name and a session no
                // older than the active one. With an active session of 5, session 3 is dropped,
                // while 5 or 6 is accepted.
                if (requestedSessionId == null || requestedSessionId <= 0L || requestedFileName == null || StringsKt.isBlank(requestedFileName) || (WifiHandler.getActiveSessionId() > 0L && requestedSessionId < WifiHandler.getActiveSessionId())) {
                    AppLog.warn(WifiHandler.TAG, "📢 忽略过期 WiFi 快传模式事件: enabled=" + enabled + ", reason=" + reason + ", sessionId=" + (requestedSessionId != null ? requestedSessionId.longValue() : 0L) + ", activeSessionId=" + WifiHandler.getActiveSessionId());
                    return;
                }
                WifiHandler.setTransferMode(true);
                WifiHandler.setActiveSessionId(requestedSessionId);
                WifiHandler.setActiveFileName(requestedFileName == null ? "" : requestedFileName);
            } else {
                // Disabling is dropped only when both ids are non-zero and the requested one is
                // older. With an active session of 7, session 6 is ignored, while null or 0 always
                // clears the mode.
                if (requestedSessionId != null && requestedSessionId.longValue() != 0 && WifiHandler.getActiveSessionId() != 0 && requestedSessionId < WifiHandler.getActiveSessionId()) {
                    AppLog.warn(WifiHandler.TAG, "📢 忽略过期 WiFi 快传模式事件: enabled=" + enabled + ", reason=" + reason + ", sessionId=" + (requestedSessionId != null ? requestedSessionId.longValue() : 0L) + ", activeSessionId=" + WifiHandler.getActiveSessionId());
                    return;
                }
                WifiHandler.setTransferMode(false);
                WifiHandler.setActiveSessionId(0L);
                WifiHandler.setActiveFileName("");
            }
            // The timestamp and reason are updated only for accepted events.
            WifiHandler.setTransferTimestamp(System.currentTimeMillis());
            WifiHandler.setTransferReason(reason);
            // The map is built here, so Dart receives this event's values even if later updates
            // run before the posted task executes.
            final Map stateMap = this.buildStateMap();
            WifiHandler.getMainHandler().post(() -> notifyFlutter(stateMap));
            AppLog.debug(WifiHandler.TAG, "📢 通知 Flutter: WiFi 快传模式 = " + enabled + ", reason=" + reason + ", sessionId=" + WifiHandler.getActiveSessionId() + ", file=" + WifiHandler.getActiveFileName());
            if (enabled) {
                AppLog.debug(WifiHandler.TAG, "   ⚠️ 服务器连接应暂停（HTTP/WebSocket/COS 上传）");
            } else {
                AppLog.debug(WifiHandler.TAG, "   ✅ 服务器连接可恢复");
            }
        }
        
        private static void notifyFlutter(Map stateMap) {
            // Does nothing until setupMethodChannel has stored a channel.
            MethodChannel channel = WifiHandler.getSharedChannel();
            if (channel != null) {
                channel.invokeMethod("wifiTransferModeChanged", stateMap);
            }
        }

        public TransferState(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Static forms of field access that take the instance as a parameter; they add no checks of
     * their own.
     */
    public static final ConnectivityManager connectivityOf(WifiHandler wifi) {
        return wifi.getConnectivityManager();
    }

    public static final ConnectivityManager.NetworkCallback networkCallbackOf(WifiHandler wifi) {
        return wifi.networkCallback;
    }

    public static final void setBoundNetwork(WifiHandler wifi, Network network) {
        wifi.boundNetwork = network;
    }

    public static final void applyTransferMode(WifiHandler wifi, boolean enabled) {
        wifi.updateTransferMode(enabled);
    }

    public static final void setNetworkCallback(WifiHandler wifi, ConnectivityManager.NetworkCallback callback) {
        wifi.networkCallback = callback;
    }

    public static final void setConnectionPending(WifiHandler wifi, boolean pending) {
        wifi.isConnectionPending = pending;
    }

    public static final String getActiveFileName() { return activeFileName; }
    public static final void setActiveFileName(String fileName) { activeFileName = fileName; }

    public static final long getActiveSessionId() { return activeSessionId; }
    public static final void setActiveSessionId(long sessionId) { activeSessionId = sessionId; }

    public static final boolean isTransferMode() { return isTransferMode; }
    public static final void setTransferMode(boolean value) { isTransferMode = value; }

    public static final long getTransferTimestamp() { return transferTimestamp; }
    public static final void setTransferTimestamp(long timestamp) { transferTimestamp = timestamp; }

    public static final String getTransferReason() { return transferReason; }
    public static final void setTransferReason(String reason) { transferReason = reason; }

    public static final Handler getMainHandler() { return mainHandler; }

    public static final MethodChannel getSharedChannel() { return sharedChannel; }

    /**
     * Records the bind state and forwards it to TransferState with the session and file name set
     * to null. When disabling, a null session skips the stale-event check, so the mode is always
     * cleared.
     */
    public final void updateTransferMode(boolean enabled) {
        this.isNetworkBound = enabled;
        TransferState.updateStateDefault(transferState, enabled, "WiFiHandler", null, null, 12, null);
    }

    /**
     * The single shared instance; it keeps no fields and only routes to the static state above.
     */
    public static final TransferState transferState = new TransferState(null);
}
