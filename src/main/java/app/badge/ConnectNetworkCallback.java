/*
 * Turns one Android 10+ network request into a single boolean answer for a Dart call, and binds
 * the app process to the Wi-Fi network that the request yields. The constructor starts a timeout
 * timer. Whichever of the timeout, onAvailable or onUnavailable runs first sets answered and
 * answers the result, and the others then leave the result alone. Outcomes are written back into
 * the owning WifiHandler: isConnectionPending is cleared, boundNetwork is set or cleared, and
 * transfer mode follows the bind. onLost later undoes the process binding.
 */
package app.badge;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import io.flutter.plugin.common.MethodChannel;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Android 10+: WiFi 网络回调（包装类）
 */
public class ConnectNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final String ssid;
    private final WifiHandler owner;
    private final MethodChannel.Result result;
    private Timer timeoutTimer;
    /**
     * Set by the first of the timeout task, onAvailable or onUnavailable to answer; the others
     * check it, so the result is answered at most once.
     */
    private boolean answered = false;

    public ConnectNetworkCallback(boolean isHuawei, String ssid, WifiHandler owner, MethodChannel.Result result) {
        this.ssid = ssid;
        this.owner = owner;
        this.result = result;

        // Huawei or Honor devices get 30000 ms before the request counts as failed; other devices
        // get 20000 ms.
        long timeoutMs = isHuawei ? 30000 : 20000;

        // 超时定时器
        Timer timer = new Timer();
        // The task runs on the timer's own thread, not on the main looper, so its reply is posted.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!answered) {
                    AppLog.error("WiFiHandler", "❌ WiFi连接超时（" + timeoutMs + "ms）: " + ssid);
                    answered = true;
                    // Cleared here as well, so a later connectToWifi is not refused as a duplicate
                    // after a timeout.
                    owner.isConnectionPending = false;
                    
                    // 取消挂起的网络回调
                    ConnectivityManager.NetworkCallback callback = owner.networkCallback;
                    if (callback != null) {
                        try {
                            owner.getConnectivityManager().unregisterNetworkCallback(callback);
                            AppLog.debug("WiFiHandler", "✅ 超时：已取消挂起的 networkCallback");
                        } catch (Exception e) {
                            AppLog.warn("WiFiHandler", "⚠️ 超时取消 networkCallback 失败: " + e.getMessage());
                        }
                        owner.networkCallback = null;
                    }
                    
                    // Dart takes replies on the main thread only, so the answer is posted there.
                    owner.uiHandler.post(() -> {
                        try {
                            result.success(false);
                        } catch (Exception ignored) {
                            AppLog.warn("WiFiHandler", "结果已返回");
                        }
                    });
                }
            }
        }, timeoutMs);
        this.timeoutTimer = timer;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);

        // WiFi 网络已建立连接，重置待连接标志
        owner.isConnectionPending = false;

        AppLog.debug("WiFiHandler", "✅ WiFi网络可用: " + ssid);

        // Capabilities are read only for the log. They are null when the network is already gone,
        // and the three Boolean values then log as null rather than false.
        NetworkCapabilities capabilities = owner.getConnectivityManager()
            .getNetworkCapabilities(network);
            
        Boolean hasWifi = capabilities != null ? capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) : null;
        Boolean hasInternet = capabilities != null ? capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) : null;
        Boolean hasValidated = capabilities != null ? capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) : null;
        
        AppLog.debug("WiFiHandler", "📊 网络能力: hasWifi=" + hasWifi +
                     ", hasInternet=" + hasInternet +
                     ", hasValidated=" + hasValidated);

        boolean bindSuccess = false;
        try {
            // Binding routes this process's sockets through the Wi-Fi network even when it has no
            // internet, since the request dropped that capability.
            boolean bound = owner.getConnectivityManager().bindProcessToNetwork(network);
            if (bound) {
                owner.boundNetwork = network;
                bindSuccess = true;

                AppLog.debug("WiFiHandler", "✅ 进程已成功绑定到 WiFi 网络: " + ssid);
                AppLog.debug("WiFiHandler", "   所有应用网络请求将强制使用此 WiFi，不受系统默认路由影响");
                // Transfer mode is switched on only after a successful bind; a failed bind leaves
                // it unchanged.
                owner.updateTransferMode(true);
            } else {
                AppLog.error("WiFiHandler", "❌ 进程绑定网络失败: " + ssid);
            }
        } catch (Exception e) {
            AppLog.error("WiFiHandler", "❌ 绑定网络异常: " + e.getMessage());
            e.printStackTrace();
        }
        // 绑定失败时返回 false
        if (!answered) {
            // If the network becomes available again after the answer, it is rebound, but the
            // result is not touched a second time.
            answered = true;
            // Stopping the timer keeps a later timeout from unregistering the network that has
            // just been answered.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            try {
                result.success(bindSuccess);
            } catch (Exception ignored) {
                AppLog.warn("WiFiHandler", "结果已返回");
            }
        }
    }

    @Override
    public void onUnavailable() {
        super.onUnavailable();

        // Cleared before the answered check, so the pending flag drops even when the timeout
        // already answered.
        owner.isConnectionPending = false;

        AppLog.error("WiFiHandler", "❌ WiFi网络不可用: " + ssid);

        if (!answered) {
            answered = true;
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            try {
                result.success(false);
            } catch (Exception ignored) {
                AppLog.warn("WiFiHandler", "结果已返回");
            }
        }
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);

        AppLog.warn("WiFiHandler", "⚠️ WiFi网络已断开: " + ssid);

        try {
            // Passing null clears the process binding whichever network was lost, and transfer
            // mode is switched off with it.
            owner.getConnectivityManager().bindProcessToNetwork(null);
            owner.boundNetwork = null;
            AppLog.debug("WiFiHandler", "✅ 已解除进程网络绑定");

            owner.updateTransferMode(false);
        } catch (Exception e) {
            AppLog.warn("WiFiHandler", "⚠️ 解除绑定失败: " + e.getMessage());
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);

        // Only logged; capability changes do not affect the binding or the answer.
        boolean hasWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        AppLog.debug("WiFiHandler", "📡 网络能力变化: hasWifi=" + hasWifi);
    }
}
