/*
 * Receives the platform's network-request events for one Wi-Fi connect attempt and turns them into
 * status changes, process binding, Wi-Fi lock handling and listener calls on a
 * WifiTransferManager. onAvailable and onUnavailable first ask the shared NetworkOutcome which
 * action applies. That action separates the first-connect result from later reconnect events and
 * from late events that are ignored. onLost re-requests the stored network while a transfer is
 * active, up to the manager's retry limit, and otherwise tears down the TCP channels. The callback
 * methods change manager state directly, and the state listener, disconnect listener and caller
 * callback are reached through posts to the manager's main handler.
 */
package cn.melmevio.leadeepAI.bluetooth;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import app.badge.AppLog;

import app.bluetooth.ConnectionStatus;

/** 网络请求回调处理 */
public final class RequestNetworkCallback extends ConnectivityManager.NetworkCallback {

    /**
     * Request start time in epoch milliseconds, used only to log the elapsed time of each event.
     */
    public final long startedAt;
    /**
     * The same object is captured by the manager's timeout runnable, so the timeout and these
     * callbacks consult one record of how the first attempt ended.
     */
    public final NetworkOutcome outcome;
    public final String ssid;
    public final WifiTransferManager transfer;
    /**
     * Posted by the manager with a 90-second delay before requestNetwork. It is removed here once
     * the first attempt is decided, and also by disconnect.
     */
    public final Runnable timeoutRunnable;
    /**
     * The caller's result callback. It gets Boolean.TRUE after the first successful connect and
     * Boolean.FALSE when that attempt fails; later reconnects do not call it again.
     */
    public final Function1 callback;

    public RequestNetworkCallback(
            long startedAt,
            NetworkOutcome outcome,
            String ssid,
            WifiTransferManager transfer,
            Runnable timeoutRunnable,
            Function1 callback
    ) {
        this.startedAt = startedAt;
        this.outcome = outcome;
        this.ssid = ssid;
        this.transfer = transfer;
        this.timeoutRunnable = timeoutRunnable;
        this.callback = callback;
    }

    /**
     * Runs on the main thread after onLost gives up. The state listener always hears DISCONNECTED,
     * but the disconnect listener is called only when a transfer was running at the moment the
     * network was lost.
     */
    public static void handleLostNetwork(WifiTransferManager transfer, boolean activeTransferBefore) {
        Function1 listener = transfer.getStateListener();
        if (listener != null) {
            listener.invoke(ConnectionStatus.DISCONNECTED);
        }

        if (activeTransferBefore) {
            Function0 disconnectListener = transfer.getDisconnectListener();
            if (disconnectListener != null) {
                disconnectListener.invoke();
            }
        }
    }

    public static void notifyConnectFailed(WifiTransferManager transfer, Function1 callback) {
        Function1 listener = transfer.getStateListener();
        if (listener != null) {
            listener.invoke(ConnectionStatus.FAILED);
        }
        callback.invoke(Boolean.FALSE);
    }

    /**
     * Used when a reconnect fails during a transfer. The disconnect listener is called without a
     * further check because onUnavailable has already checked that the transfer was active.
     */
    public static void notifyDisconnected(WifiTransferManager transfer) {
        Function1 listener = transfer.getStateListener();
        if (listener != null) {
            listener.invoke(ConnectionStatus.DISCONNECTED);
        }

        Function0 disconnectListener = transfer.getDisconnectListener();
        if (disconnectListener != null) {
            disconnectListener.invoke();
        }
    }

    /**
     * Reports CONNECTED again after an automatic reconnect, without touching the caller's
     * callback, which already answered the first connect.
     */
    public static void notifyReconnected(WifiTransferManager transfer) {
        Function1 listener = transfer.getStateListener();
        if (listener != null) {
            listener.invoke(ConnectionStatus.CONNECTED);
        }
    }

    /**
     * The state listener sees CONNECTED before the caller receives true.
     */
    public static void notifyConnected(WifiTransferManager transfer, Function1 callback) {
        Function1 listener = transfer.getStateListener();
        if (listener != null) {
            listener.invoke(ConnectionStatus.CONNECTED);
        }
        callback.invoke(Boolean.TRUE);
    }

    public static final void retryNetworkRequest(WifiTransferManager transfer, NetworkRequest request) {
        try {
            ConnectivityManager manager = WifiTransferManager.getConnectivityManager(transfer);
            ConnectivityManager.NetworkCallback networkCallback = WifiTransferManager.getNetworkCallback(transfer);
            // getClass throws NullPointerException if the manager's callback has been cleared
            // since the retry was posted, for example by the connect timeout or disconnect, so
            // that case also lands in the catch below.
            networkCallback.getClass();
            // The callback is still registered after onLost, and the platform refuses a callback
            // registered twice, so it is unregistered before it is registered again with the
            // stored request. A failure there is handled like a lost network during transfer.
            manager.unregisterNetworkCallback(networkCallback);
            manager.requestNetwork(request, networkCallback);
        } catch (Exception ex) {
            AppLog.error("WiFiManager", "重新请求网络失败: " + ex.getMessage());

            // Same teardown as a loss with no retry left: close both TCP channels, drop the Wi-Fi
            // lock, report DISCONNECTED and call the disconnect listener.
            transfer.closeTcpConnectionsDefault();
            WifiTransferManager.releaseWifiLockStatic(transfer);

            Function1 listener = transfer.getStateListener();
            if (listener != null) {
                listener.invoke(ConnectionStatus.DISCONNECTED);
            }

            Function0 disconnectListener = transfer.getDisconnectListener();
            if (disconnectListener != null) {
                disconnectListener.invoke();
            }
        }
    }

    @Override
    public void onAvailable(Network network) {
        long elapsed = System.currentTimeMillis() - startedAt;
        // The outcome object, not this class, decides whether this event completes the first
        // attempt, belongs to a later reconnect or is to be ignored; the chosen action is logged
        // with the state.
        NetworkOutcome.Action action = outcome.onAvailable();

        AppLog.info(
                "WiFiManager",
                "🧪 onAvailable: ssid=" + ssid +
                        ", elapsed=" + elapsed + "ms" +
                        ", action=" + action +
                        ", pending=" + WifiTransferManager.isPending(transfer) +
                        ", activeTransfer=" + transfer.isActiveTransfer() +
                        ", network=" + network
        );

        switch (action) {
            case COMPLETE_SUCCESS:
                // The first attempt succeeded. Removing the timeout keeps onNetworkTimeout from
                // also reporting this attempt, and clearing pending lets
                // connectWithNetworkSpecifier accept new requests again.
                WifiTransferManager.getMainHandler(transfer).removeCallbacks(timeoutRunnable);
                WifiTransferManager.setPending(transfer, false);

                AppLog.debug("WiFiManager", "✅ WiFi首次连接成功: " + ssid);

                // Binding makes new sockets in the process use this Wi-Fi network. The request
                // removed NET_CAPABILITY_INTERNET, so this network may not be the system default,
                // and the later TCP connections depend on this binding.
                WifiTransferManager.getConnectivityManager(transfer).bindProcessToNetwork(network);
                // The lock is acquired in this branch only. A reconnect relies on the lock left in
                // place, because onLost's retry path does not release it.
                WifiTransferManager.acquireWifiLockStatic(transfer);
                WifiTransferManager.setStatus(transfer, ConnectionStatus.CONNECTED);

                WifiTransferManager.getMainHandler(transfer).post(() ->
                        notifyConnected(transfer, callback)
                );
                return;

            case HANDLE_POST_CONNECT_EVENT: {
                // A reconnect succeeded, so the counter starts again at 0 and a later loss gets
                // the full retry budget.
                WifiTransferManager.setReconnectAttempts(transfer, 0);

                AppLog.debug(
                        "WiFiManager",
                        "✅ WiFi自动重连成功: " + ssid + "，重新绑定网络（TCP连接应仍然有效）"
                );

                // Rebinding is needed because onLost bound the process to no network. The TCP
                // channels were left open by the retry path.
                WifiTransferManager.getConnectivityManager(transfer).bindProcessToNetwork(network);
                WifiTransferManager.setStatus(transfer, ConnectionStatus.CONNECTED);

                WifiTransferManager.getMainHandler(transfer).post(() ->
                        notifyReconnected(transfer)
                );
                return;
            }

            case IGNORE:
                AppLog.warn("WiFiManager", "⚠️ 忽略初始连接终止后的迟到 onAvailable: ssid=" + ssid);
                return;

            case COMPLETE_FAILURE:
                return;

            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    @Override
    public void onLost(Network network) {
        // Read before closeTcpConnectionsDefault clears the flag below, so handleLostNetwork still
        // knows whether a transfer was running.
        boolean wasActiveTransfer = transfer.isActiveTransfer();

        AppLog.warn(
                "WiFiManager",
                "🧪 onLost: ssid=" + ssid +
                        ", activeTransfer=" + transfer.isActiveTransfer() +
                        ", reconnectAttempts=" + WifiTransferManager.getReconnectAttempts(transfer) +
                        "/" + WifiTransferManager.getMaxReconnectAttempts(transfer) +
                        ", network=" + network +
                        ", " + transfer.describeState()
        );

        WifiTransferManager.setStatus(transfer, ConnectionStatus.DISCONNECTED);
        // Removes the process binding to the lost network until onAvailable binds again.
        WifiTransferManager.getConnectivityManager(transfer).bindProcessToNetwork(null);

        // Example with the limit of 5: losses with attempts at 0 through 4 each retry and raise
        // the count to 1 through 5; a loss with attempts already at 5 falls through to the
        // teardown. The count returns to 0 on a successful reconnect, a new connect or disconnect.
        if (transfer.isActiveTransfer()
                && WifiTransferManager.getReconnectAttempts(transfer)
                < WifiTransferManager.getMaxReconnectAttempts(transfer)) {

            WifiTransferManager.setReconnectAttempts(
                    transfer,
                    WifiTransferManager.getReconnectAttempts(transfer) + 1
            );

            AppLog.warn(
                    "WiFiManager",
                    "⚠️ WiFi被系统断开: " + ssid +
                            "，尝试自动重连 (" +
                            WifiTransferManager.getReconnectAttempts(transfer) +
                            "/" +
                            WifiTransferManager.getMaxReconnectAttempts(transfer) +
                            ")..."
            );

            NetworkRequest request = WifiTransferManager.getNetworkRequest(transfer);
            // disconnect sets the stored request to null. In that case no retry is posted, but the
            // attempt is still counted and the method returns without teardown.
            if (request != null) {
                WifiTransferManager.getMainHandler(transfer).post(() ->
                        retryNetworkRequest(transfer, request)
                );
            }

            return;
        }

        AppLog.warn(
                "WiFiManager",
                "⚠️ WiFi连接丢失: " + ssid +
                        "（" +
                        (WifiTransferManager.getReconnectAttempts(transfer)
                                >= WifiTransferManager.getMaxReconnectAttempts(transfer)
                                ? "重连次数用尽" : "非传输期间") +
                        "），通知上层"
        );

        // No retry applies, either because the limit is reached or because no transfer is running.
        // The channels and lock are released here, and listeners are told on the main thread.
        transfer.closeTcpConnectionsDefault();
        WifiTransferManager.releaseWifiLockStatic(transfer);

        WifiTransferManager.getMainHandler(transfer).post(() ->
                handleLostNetwork(transfer, wasActiveTransfer)
        );
    }

    @Override
    public void onUnavailable() {
        long elapsed = System.currentTimeMillis() - startedAt;
        NetworkOutcome.Action action = outcome.onUnavailable();

        AppLog.warn(
                "WiFiManager",
                "🧪 onUnavailable: ssid=" + ssid +
                        ", elapsed=" + elapsed + "ms" +
                        ", action=" + action +
                        ", pending=" + WifiTransferManager.isPending(transfer) +
                        ", activeTransfer=" + transfer.isActiveTransfer() +
                        ", " + transfer.describeState()
        );

        switch (action) {
            case COMPLETE_SUCCESS:
                break;

            // A reconnect request failed. Teardown and notification happen only while a transfer
            // is still active; otherwise the event is only logged.
            case HANDLE_POST_CONNECT_EVENT:
                if (transfer.isActiveTransfer()) {
                    AppLog.warn(
                            "WiFiManager",
                            "⚠️ WiFi自动重连失败（onUnavailable），降级蓝牙传输"
                    );

                    transfer.closeTcpConnectionsDefault();
                    WifiTransferManager.releaseWifiLockStatic(transfer);

                    WifiTransferManager.getMainHandler(transfer).post(() ->
                            notifyDisconnected(transfer)
                    );
                }
                break;

            case IGNORE:
                AppLog.debug("WiFiManager", "忽略已终止初始连接的重复 onUnavailable: ssid=" + ssid);
                return;

            case COMPLETE_FAILURE:
                // The first attempt failed or the user declined it. Removing the timeout keeps it
                // from reporting the same attempt again, and clearing pending lets a new connect
                // through.
                WifiTransferManager.getMainHandler(transfer).removeCallbacks(timeoutRunnable);
                WifiTransferManager.setPending(transfer, false);

                AppLog.debug(
                        "WiFiManager",
                        "❌ WiFi初始连接不可用或用户已取消: " + ssid + "，降级蓝牙传输"
                );

                // Releases any lock still held from an earlier connection; the lock is not
                // acquired during a first attempt that fails.
                WifiTransferManager.releaseWifiLockStatic(transfer);
                WifiTransferManager.setStatus(transfer, ConnectionStatus.FAILED);

                WifiTransferManager.getMainHandler(transfer).post(() ->
                        notifyConnectFailed(transfer, callback)
                );
                return;

            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
