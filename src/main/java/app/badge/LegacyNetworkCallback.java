/*
 * Binds the app process to the Wi-Fi network delivered for the request made after a pre-Android 10
 * join, and releases that binding when the network is lost. It never answers a Dart call; the
 * caller answers on its own delayed task. The binding state and transfer mode are written back
 * into the owning WifiHandler.
 */
package app.badge;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Android 9-: WiFi 网络回调（包装类）
 */
public class LegacyNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final String ssid;
    private final WifiHandler owner;

    public LegacyNetworkCallback(String ssid, WifiHandler owner) {
        this.ssid = ssid;
        this.owner = owner;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);

        AppLog.debug("WiFiHandler", "✅ WiFi网络可用 (Android 9-): " + ssid);

        NetworkCapabilities capabilities = owner.getConnectivityManager()
            .getNetworkCapabilities(network);

        // A null capabilities object or a network without Wi-Fi transport is skipped without
        // binding and without an error log.
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            try {
                boolean bound = owner.getConnectivityManager().bindProcessToNetwork(network);
                if (bound) {
                    owner.boundNetwork = network;
                    AppLog.debug("WiFiHandler", "✅ 进程已绑定到 WiFi (Android 9-): " + ssid);
                    AppLog.debug("WiFiHandler", "   所有网络请求将强制使用此 WiFi");
                    owner.updateTransferMode(true);
                } else {
                    AppLog.error("WiFiHandler", "❌ 进程绑定失败 (Android 9-)");
                }
            } catch (Exception e) {
                AppLog.error("WiFiHandler", "❌ 绑定异常: " + e.getMessage());
            }
        }
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);

        AppLog.warn("WiFiHandler", "⚠️ WiFi网络断开 (Android 9-): " + ssid);

        try {
            // Performs the same reset as disconnectWifi: the process binding and transfer mode are
            // cleared whichever network was lost.
            owner.getConnectivityManager().bindProcessToNetwork(null);
            owner.boundNetwork = null;
            AppLog.debug("WiFiHandler", "✅ 已解除网络绑定 (Android 9-)");

            owner.updateTransferMode(false);
        } catch (Exception e) {
            AppLog.warn("WiFiHandler", "⚠️ 解除绑定失败: " + e.getMessage());
        }
    }
}
