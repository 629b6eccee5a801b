/*
 * Manages a Wi-Fi link to a device and two TCP channels over it. Port 3005 carries file data in;
 * port 3006 sends commands as hex text and carries replies back. connect joins the network through
 * RequestNetworkCallback on API 29 and later, or a saved configuration before that.
 * connectTcpChannels opens both sockets on a worker thread and starts one reader thread per
 * channel. A generation counter guarded by connectionLock ties sockets, readers and posted tasks
 * to one connection, and closing bumps it so stale work stops. Only one command may await a reply,
 * guarded by commandLock.
 */
package cn.melmevio.leadeepAI.bluetooth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import app.badge.AppLog;
import app.badge.WifiHandler;
import app.badge.WifiSpecifierFactory;

import app.bluetooth.AckHeaderChecker;
import app.bluetooth.ConnectionStatus;

public final class WifiTransferManager {

    /**
     * The process-wide manager, set once by InstanceHolder.get. It is volatile so the unlocked
     * first check there sees a fully constructed object.
     */
    public static volatile WifiTransferManager instance;

    public static final class InstanceHolder {
        public InstanceHolder(DefaultConstructorMarker marker) {
            this();
        }

        public InstanceHolder() {
        }

        /**
         * Double-checked creation: the fast path returns an existing instance without locking, and
         * the second check under the lock stops two threads from both creating one. getClass
         * throws NullPointerException for a null context, and the manager keeps the application
         * context rather than the one passed in.
         */
        public final WifiTransferManager get(Context context) {
            context.getClass();
            WifiTransferManager existing = getInstance();
            if (existing != null) {
                return existing;
            }

            WifiTransferManager created;
            synchronized (this) {
                created = getInstance();
                if (created == null) {
                    created = new WifiTransferManager(Objects.requireNonNull(context.getApplicationContext()), null);
                    WifiTransferManager.setInstance(created);
                }
            }
            return created;
        }
    }

    public static final InstanceHolder Companion = new InstanceHolder(null);

    public final Context context;
    /**
     * Both system services are looked up on first use instead of in the constructor.
     */
    public final Lazy wifiManagerLazy;
    public final Lazy connectivityManagerLazy;
    /**
     * Last known connection status. It is written by platform callbacks, the timeouts, the legacy
     * verification and disconnect, and is shown by describeState.
     */
    public ConnectionStatus status;
    public String ssid;
    /**
     * True from requestNetwork until the first attempt is decided, times out or is withdrawn by
     * disconnect. While it is set, connectWithNetworkSpecifier refuses new requests.
     */
    public volatile boolean pending;
    /**
     * Set only when both TCP channels are installed and cleared whenever they are closed or
     * abandoned. onLost uses it to choose between re-requesting the network and tearing down.
     */
    public volatile boolean activeTransfer;
    /**
     * Counts onLost retries since the last successful reconnect, new connect or disconnect;
     * retries stop once it reaches maxReconnectAttempts.
     */
    public int reconnectAttempts;

    public volatile boolean dataConnected;
    public volatile boolean commandConnected;
    /**
     * Incremented only under connectionLock, by closeTcpConnections and abandonGeneration. A
     * TcpConnection counts as current only while its own generation equals this value and it is
     * the installed connection.
     */
    public volatile long generation;
    /**
     * Guards connection, changes to generation and the channel flags, so installing, closing and
     * currency checks cannot interleave.
     */
    public final Object connectionLock;

    public Function1 stateListener;
    /**
     * The file-data, command-response and transfer-end listeners are copied into ReaderCallbacks
     * when a connection's readers start. The state and disconnect listeners are read at each
     * notification instead.
     */
    public volatile Function1 fileDataListener;
    public volatile Function1 transferEndListener;
    public volatile Function1 commandResponseListener;
    public Function0 disconnectListener;

    /**
     * The installed TCP pair, or null between connections. It is replaced only under
     * connectionLock.
     */
    public TcpConnection connection;

    /**
     * The single command awaiting a reply, guarded by commandLock. It is cleared by a matching
     * reply, its timeout, a failed write or a close of the channels.
     */
    public PendingCommandResponse pendingCommand;

    public final int maxReconnectAttempts;

    /**
     * The registered RequestNetworkCallback, kept so it can be unregistered before a new request,
     * on timeout, on a retry and on disconnect.
     */
    public ConnectivityManager.NetworkCallback networkCallback;

    /**
     * The last request built, which RequestNetworkCallback re-sends after a loss. disconnect sets
     * it to null, and that stops further retries.
     */
    public NetworkRequest networkRequest;

    public WifiManager.WifiLock wifiLock;
    /**
     * Handler on the main looper. Listener and caller callbacks are posted through it; the
     * transfer-end listener is the exception and runs on the command reader thread.
     */
    public final Handler mainHandler;
    public final Object commandLock;

    public WifiTransferManager(Context context) {
        this.context = context;
        this.wifiManagerLazy = LazyKt.lazy(() -> createWifiManager(this));
        this.connectivityManagerLazy = LazyKt.lazy(() -> createConnectivityManager(this));
        this.status = ConnectionStatus.DISCONNECTED;
        this.ssid = "";
        this.connectionLock = new Object();
        this.maxReconnectAttempts = 5;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.commandLock = new Object();
    }

    public WifiTransferManager(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    /** The recorder's hotspot address; the system property points runs and tests at another host. */
    public static String deviceHost() {
        return System.getProperty("cn.melmevio.leadeepAI.deviceHost", "192.168.43.1");
    }

    /**
     * Initializer for wifiManagerLazy. It reads the service from the application context, and
     * getClass throws NullPointerException if the platform returns none.
     */
    public static WifiManager createWifiManager(WifiTransferManager manager) {
        Object systemService = manager.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        systemService.getClass();
        return (WifiManager) systemService;
    }

    public static ConnectivityManager createConnectivityManager(WifiTransferManager manager) {
        Object systemService = manager.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        systemService.getClass();
        return (ConnectivityManager) systemService;
    }

    /**
     * Formats one byte as two uppercase hex digits for log output. Example: 0x0A becomes "0A".
     * This differs from the lowercase text that toHexAscii puts on the wire.
     */
    public static CharSequence byteToHex(byte value) {
        return String.format("%02X", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    /**
     * Static accessors through which RequestNetworkCallback reads and changes this manager's state
     * and reaches its lock handling.
     */
    public static final void acquireWifiLockStatic(WifiTransferManager manager) {
        manager.acquireWifiLock();
    }

    public static final ConnectivityManager getConnectivityManager(WifiTransferManager manager) {
        return manager.getConnectivityManagerInstance();
    }

    public static final NetworkRequest getNetworkRequest(WifiTransferManager manager) {
        return manager.networkRequest;
    }

    public static final WifiTransferManager getInstance() {
        return instance;
    }

    public static final Handler getMainHandler(WifiTransferManager manager) {
        return manager.mainHandler;
    }

    public static final int getMaxReconnectAttempts(WifiTransferManager manager) {
        return manager.maxReconnectAttempts;
    }

    public static final ConnectivityManager.NetworkCallback getNetworkCallback(WifiTransferManager manager) {
        return manager.networkCallback;
    }

    public static final int getReconnectAttempts(WifiTransferManager manager) {
        return manager.reconnectAttempts;
    }

    public static final boolean isPending(WifiTransferManager manager) {
        return manager.pending;
    }

    public static final void releaseWifiLockStatic(WifiTransferManager manager) {
        manager.releaseWifiLock();
    }

    public static final void setPending(WifiTransferManager manager, boolean value) {
        manager.pending = value;
    }

    public static final void setStatus(WifiTransferManager manager, ConnectionStatus value) {
        manager.status = value;
    }

    public static final void setInstance(WifiTransferManager value) {
        instance = value;
    }

    public static final void setReconnectAttempts(WifiTransferManager manager, int value) {
        manager.reconnectAttempts = value;
    }

    /**
     * These small helpers are posted to the main handler, so caller callbacks and state listeners
     * run on the main thread rather than on a worker or platform callback thread.
     */
    public static void notifyCommandNotConnected(Function1 callback) {
        callback.invoke(Boolean.FALSE);
    }

    public static void notifyConnectRejected(Function1 callback) {
        callback.invoke(Boolean.FALSE);
    }

    public static final void notifyCommandRejected(Function2 completion) {
        completion.invoke(Boolean.FALSE, null);
    }

    public static void notifyDisconnected(WifiTransferManager manager) {
        Function1 listener = manager.stateListener;
        if (listener != null) {
            listener.invoke(ConnectionStatus.DISCONNECTED);
        }
    }

    public static void notifyConnecting(WifiTransferManager manager) {
        Function1 listener = manager.stateListener;
        if (listener != null) {
            listener.invoke(ConnectionStatus.CONNECTING);
        }
    }

    /**
     * This and the next two helpers behave the same way: the state listener hears FAILED first,
     * then the caller receives false.
     */
    public static final void notifyConnectFailed(WifiTransferManager manager, Function1 cb) {
        Function1 listener = manager.stateListener;
        if (listener != null) {
            listener.invoke(ConnectionStatus.FAILED);
        }
        cb.invoke(Boolean.FALSE);
    }

    public static void notifyLegacyFailed(WifiTransferManager manager, Function1 cb) {
        Function1 listener = manager.stateListener;
        if (listener != null) {
            listener.invoke(ConnectionStatus.FAILED);
        }
        cb.invoke(Boolean.FALSE);
    }

    public static void notifyFailureResult(WifiTransferManager manager, Function1 cb) {
        Function1 listener = manager.stateListener;
        if (listener != null) {
            listener.invoke(ConnectionStatus.FAILED);
        }
        cb.invoke(Boolean.FALSE);
    }

    /**
     * A send result reaches the caller only while conn is still the installed connection. After a
     * close the callback is not invoked, and a waiting command is answered by clearPendingCommand
     * instead.
     */
    public static final void notifyTrueIfCurrent(WifiTransferManager manager, TcpConnection conn, Function1 cb) {
        if (manager.isCurrentConnection(conn)) {
            cb.invoke(Boolean.TRUE);
        }
    }

    public static final void notifyFalseIfCurrent(WifiTransferManager manager, TcpConnection conn, Function1 cb) {
        if (manager.isCurrentConnection(conn)) {
            cb.invoke(Boolean.FALSE);
        }
    }

    /**
     * Posted by the command reader. The current-connection check is repeated on the main thread
     * because the connection may have been replaced after the post.
     */
    public static final void dispatchCommandReply(WifiTransferManager manager, TcpConnection conn, byte[] response) {
        if (!manager.isCurrentConnection(conn)) {
            return;
        }
        manager.handleCommandResponse(response);
    }

    /**
     * Offers the reply to the waiting command first. The listener captured for this connection
     * then receives it whether or not it matched.
     */
    public static final void dispatchCommandResponse(WifiTransferManager manager, TcpConnection conn, byte[] response,
            ReaderCallbacks callbacks) {
        if (manager.isCurrentConnection(conn)) {
            manager.handleCommandResponse(response);
            Function1 onCommandResponse = callbacks.getCommandResponseListener();
            if (onCommandResponse != null) {
                onCommandResponse.invoke(response);
            }
        }
    }

    /**
     * Drops data from a replaced connection and logs both generations, for example 3/4 when
     * connection 3 was closed by a new connect.
     */
    public static final void handleFileData(WifiTransferManager manager, TcpConnection conn, ReaderCallbacks callbacks,
            byte[] data) {
        if (!manager.isCurrentConnection(conn)) {
            AppLog.warn("WiFiManager",
                    "⏭️ 丢弃旧3005线程数据: generation=" + conn.getGeneration() + "/" + manager.generation);
            return;
        }
        Function1 onFileData = callbacks.getFileDataListener();
        if (onFileData != null) {
            onFileData.invoke(data);
        }
    }

    /**
     * Runs on the main thread once both sockets are installed. The caller hears true before the
     * readers start, and no reader starts if the connection was replaced in between, because
     * createReaderCallbacks then returns null.
     */
    public static final void onTcpConnected(WifiTransferManager manager, TcpConnection conn, long gen, Function1 cb) {
        if (!manager.isCurrentConnection(conn)) {
            AppLog.warn("WiFiManager", "⏭️ 忽略过期TCP连接成功回调: generation=" + gen + "/" + manager.generation);
            return;
        }
        cb.invoke(Boolean.TRUE);
        ReaderCallbacks callbacks = manager.createReaderCallbacks(conn);
        if (callbacks == null) {
            return;
        }
        manager.startFileReader(conn, callbacks);
        manager.startCommandReader(conn, callbacks);
    }

    /**
     * Runs after a connect failure, with the generation that abandonGeneration returned. False is
     * reported only if no newer connect has moved the generation and nothing is installed.
     * Example: expected 4, abandon returns 5; if connectTcpChannels ran again meanwhile, the
     * generation is 6 and nothing is reported.
     */
    public static final void onConnectCheck(Long gen, WifiTransferManager manager, Function1 cb) {
        long currentGen = manager.generation;
        if (gen != null && gen.longValue() == currentGen) {
            boolean noConnection;
            synchronized (manager.connectionLock) {
                noConnection = manager.connection == null;
            }
            if (noConnection) {
                cb.invoke(Boolean.FALSE);
            }
        }
    }

    /**
     * Timeout for one waiting command. The identity check against pendingRef means a late timeout
     * cannot cancel a newer command in the slot; only the command it was created for is cleared
     * and answered with (false, null).
     */
    public static void onCommandTimeout(WifiTransferManager manager, String command, long timeoutMs, Function2 completion,
            Ref.ObjectRef pendingRef) {
        boolean timedOut;
        synchronized (manager.commandLock) {
            if (manager.pendingCommand == pendingRef.element) {
                manager.pendingCommand = null;
                timedOut = true;
            } else {
                timedOut = false;
            }
        }
        if (timedOut) {
            AppLog.warn("WiFiManager",
                    "⏰ WiFi 3006命令等待响应超时: command=" + command + ", timeout=" + timeoutMs + "ms");
            completion.invoke(Boolean.FALSE, null);
        }
    }

    /**
     * Handles the result of the write started by sendCommandWithTimeout. A failed write clears the
     * command, removes its timeout and answers (false, null), unless a reply, timeout or close
     * already took it. A successful write leaves the wait running. Unit.INSTANCE is returned as
     * the Function1 result.
     */
    public static Unit onCommandSendResult(WifiTransferManager manager, Runnable timeoutRunnable, Function2 completion,
            Ref.ObjectRef pendingRef, boolean sent) {
        if (!sent) {
            boolean removed;
            synchronized (manager.commandLock) {
                if (manager.pendingCommand == pendingRef.element) {
                    manager.pendingCommand = null;
                    removed = true;
                } else {
                    removed = false;
                }
            }
            if (removed) {
                manager.mainHandler.removeCallbacks(timeoutRunnable);
                completion.invoke(Boolean.FALSE, null);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Runs on its own thread because the write can block. The hex text is written and flushed, and
     * success or failure is posted to the main thread.
     */
    public static void writeCommandBytes(WifiTransferManager manager, TcpConnection conn, byte[] hexAscii, Function1 cb) {
        try {
            if (!manager.isCurrentConnection(conn)) {
                return;
            }
            conn.getCommandOutputStream().write(hexAscii);
            conn.getCommandOutputStream().flush();
            AppLog.debug("WiFiManager", "✅ 命令发送成功");
            manager.mainHandler.post(() -> notifyTrueIfCurrent(manager, conn, cb));
        } catch (Exception e) {
            AppLog.error("WiFiManager", "❌ 命令发送失败: " + e.getMessage());
            manager.mainHandler.post(() -> notifyFalseIfCurrent(manager, conn, cb));
        }
    }

    /**
     * Reader thread for the command channel. Each read is handled as one whole reply, whatever its
     * framing, and is copied out of the reused 256-byte buffer before it is posted. The loop ends
     * when the connection is replaced, the socket is closed, the stream ends with -1 or a read
     * throws. Closing the socket from another thread makes a blocked read throw.
     */
    public static void readCommandLoop(WifiTransferManager manager, TcpConnection conn, ReaderCallbacks callbacks) {
        byte[] buffer = new byte[256];
        try {
            while (manager.isCurrentConnection(conn) && !conn.getCommandSocket().isClosed()) {
                // Blocks until bytes arrive. A return of 0 just loops back to the checks.
                int read = conn.getCommandInputStream().read(buffer);
                if (read > 0) {
                    if (!manager.isCurrentConnection(conn)) {
                        return;
                    }
                    byte[] response = Arrays.copyOf(buffer, read);
                    AppLog.debug("WiFiManager", "📥 收到WiFi命令响应: "
                            + ArraysKt.joinToString(response, " ", "", "", -1, "...",
                                    value -> byteToHex((Byte) value)));
                    // Replies matching the ack header go to the transfer-end listener and the
                    // pending-command matcher only. They never reach the commandResponseListener.
                    if (AckHeaderChecker.INSTANCE.isAcknowledgement(response)) {
                        // 传输结束回调在读取线程上直接触发
                        Function1 onTransferEnd = callbacks.getTransferEndListener();
                        if (onTransferEnd != null) {
                            onTransferEnd.invoke(response);
                        }
                        manager.mainHandler.post(() -> dispatchCommandReply(manager, conn, response));
                        continue;
                    }
                    // Other replies are offered to the pending command first and are then always
                    // passed to the commandResponseListener, whether or not they matched.
                    manager.mainHandler.post(() -> dispatchCommandResponse(manager, conn, response, callbacks));
                    continue;
                }
                if (read == -1) {
                    AppLog.debug("WiFiManager", "命令通道已关闭");
                    return;
                }
            }
        } catch (Exception e) {
            // An exception on a replaced connection is expected, since closing its socket ends the
            // blocked read, so it is logged only at debug level.
            if (manager.isCurrentConnection(conn)) {
                AppLog.error("WiFiManager", "命令接收异常: generation=" + conn.getGeneration() + ", " + e.getMessage());
            } else {
                AppLog.debug("WiFiManager", "旧3006线程已退出: generation=" + conn.getGeneration() + ", " + e.getMessage());
            }
        }
    }

    /**
     * Reader thread for the data channel, with the same exit rules as readCommandLoop and a 64 KiB
     * buffer. Each chunk is copied before posting because the buffer is reused by the next read.
     */
    public static void readFileLoop(WifiTransferManager manager, TcpConnection conn, ReaderCallbacks callbacks) {
        byte[] recvBuffer = new byte[65536];
        try {
            int totalPackets = 0;
            long totalBytes = 0L;
            long lastLogTime = 0L;
            long lastLogBytes = 0L;
            while (true) {
                if (!manager.isCurrentConnection(conn) || conn.getDataSocket().isClosed()) {
                    return;
                }
                int count = conn.getDataInputStream().read(recvBuffer);
                if (count > 0) {
                    if (!manager.isCurrentConnection(conn)) {
                        return;
                    }
                    byte[] packet = Arrays.copyOf(recvBuffer, count);
                    totalPackets++;
                    totalBytes += count;

                    // 每2秒打印一次吞吐量统计
                    long currentTime = System.currentTimeMillis();
                    // Statistics are logged on the first packet and afterwards when a packet
                    // arrives at least 2 seconds after the last log. Example: 500000 new bytes
                    // over 2500 ms gives 500000 * 1000 / 2500 = 200000 B/s, shown as 195 KB/s by
                    // integer division.
                    if (lastLogTime == 0L || currentTime - lastLogTime >= 2000L) {
                        long elapsedMs = currentTime - lastLogTime;
                        int bytesPerSecond;
                        // On the first log there is no earlier sample, so the speed is shown as 0.
                        if (lastLogTime > 0L && elapsedMs > 0L) {
                            bytesPerSecond = (int) ((totalBytes - lastLogBytes) * 1000L / elapsedMs);
                        } else {
                            bytesPerSecond = 0;
                        }
                        String first8Hex = CollectionsKt.joinToString(ArraysKt.take(packet, 8), " ", "", "", -1, "...",
                                value -> byteToHex((Byte) value));
                        AppLog.debug("WiFiManager", "📦 收到文件数据: " + count + " 字节");
                        AppLog.debug("WiFiManager", "🔍 前8字节数据(HEX): " + first8Hex);
                        AppLog.info("WiFiManager",
                                "📊 WiFi快传统计: packets=" + totalPackets + ", bytes=" + totalBytes
                                        + ", speed=" + bytesPerSecond + "B/s(" + bytesPerSecond / 1024 + "KB/s)");
                        lastLogTime = currentTime;
                        lastLogBytes = totalBytes;
                    }
                    // The main handler runs posts one after another, so listeners receive chunks
                    // in arrival order.
                    manager.mainHandler.post(() -> handleFileData(manager, conn, callbacks, packet));
                    continue;
                }
                if (count == -1) {
                    AppLog.debug("WiFiManager", "数据通道已关闭");
                    return;
                }
            }
        } catch (Exception e) {
            if (manager.isCurrentConnection(conn)) {
                AppLog.error("WiFiManager", "数据接收异常: generation=" + conn.getGeneration() + ", " + e.getMessage());
            } else {
                AppLog.debug("WiFiManager", "旧3005线程已退出: generation=" + conn.getGeneration() + ", " + e.getMessage());
            }
        }
    }

    /**
     * Worker-thread body of connectTcpChannels. It opens port 3005 and then 3006 at deviceHost,
     * each with a 10-second connect timeout. The pair is installed only if expectedGeneration is
     * still current and nothing is installed yet. If a newer connect or close has run meanwhile,
     * it gives up without telling the caller.
     */
    public static void connectTcpSockets(long expectedGeneration, WifiTransferManager manager, long startedAt, Function1 cb) {
        Socket dataSocket = null;
        InputStream dataInputStream = null;
        Socket commandSocket = null;
        InputStream commandInputStream = null;
        OutputStream commandOutputStream = null;
        try {
            AppLog.debug("WiFiManager", "连接数据通道: 192.168.43.1:3005");
            dataSocket = new Socket();
            dataSocket.connect(new InetSocketAddress(deviceHost(), 3005), 10000);
            dataInputStream = dataSocket.getInputStream();
            // Early exit if a close or new connect ran during the data connect; the finally block
            // then closes this socket.
            if (expectedGeneration != manager.generation) {
                AppLog.warn("WiFiManager",
                        "⏭️ 放弃过期3005连接: generation=" + expectedGeneration + "/" + manager.generation);
                return;
            }
            AppLog.info("WiFiManager",
                    "🧪 数据通道已连接: elapsed=" + (System.currentTimeMillis() - startedAt) + "ms");
            Thread.sleep(50L);
            AppLog.debug("WiFiManager", "连接命令通道: 192.168.43.1:3006");
            commandSocket = new Socket();
            commandSocket.connect(new InetSocketAddress(deviceHost(), 3006), 10000);
            commandInputStream = commandSocket.getInputStream();
            commandOutputStream = commandSocket.getOutputStream();
            // These checks guard the TcpConnection constructor against null streams. A failure
            // here lands in the catch and abandons the generation like any other connect error.
            if (dataInputStream == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            if (commandInputStream == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            if (commandOutputStream == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            TcpConnection tcp = new TcpConnection(expectedGeneration, dataSocket, dataInputStream, commandSocket,
                    commandInputStream, commandOutputStream);
            boolean installed;
            // The generation check and the install happen under one lock, so a close cannot slip
            // in between. Example: with expected 4, if closeTcpConnections moved the generation to
            // 5 first, the pair is not installed and is closed below.
            synchronized (manager.connectionLock) {
                if (expectedGeneration == manager.generation && manager.connection == null) {
                    manager.connection = tcp;
                    manager.dataConnected = true;
                    manager.commandConnected = true;
                    manager.activeTransfer = true;
                    installed = true;
                } else {
                    installed = false;
                }
            }
            if (!installed) {
                AppLog.warn("WiFiManager",
                        "⏭️ 放弃过期3006连接: generation=" + expectedGeneration + "/" + manager.generation);
                return;
            }
            AppLog.info("WiFiManager",
                    "🧪 命令通道已连接: elapsed=" + (System.currentTimeMillis() - startedAt) + "ms");
            AppLog.info("WiFiManager", "🧪 TCP双通道建立完成: elapsed=" + (System.currentTimeMillis() - startedAt)
                    + "ms, " + manager.describeState());
            manager.mainHandler.post(() -> onTcpConnected(manager, tcp, expectedGeneration, cb));
        } catch (Exception e) {
            // Returns null when the generation already moved on. The failure then belongs to a
            // replaced attempt, and the caller is not told.
            Long newGeneration = manager.abandonGeneration(expectedGeneration, "connect failed");
            if (newGeneration != null) {
                AppLog.error("WiFiManager", "❌ TCP连接失败: " + e.getMessage() + ", elapsed="
                        + (System.currentTimeMillis() - startedAt) + "ms, " + manager.describeState());
                manager.mainHandler.post(() -> onConnectCheck(newGeneration, manager, cb));
            } else {
                AppLog.warn("WiFiManager", "⏭️ 忽略过期TCP连接异常: generation=" + expectedGeneration + "/"
                        + manager.generation + ", " + e.getMessage());
            }
        } finally {
            // 只有未被安装为当前连接的资源才需要关闭
            boolean kept;
            // Resources are kept only if a connection with this generation is installed. On every
            // other path, including early returns and exceptions, whatever was opened here is
            // closed; closeQuietly skips entries that are still null.
            synchronized (manager.connectionLock) {
                TcpConnection current = manager.connection;
                kept = current != null && current.getGeneration() == expectedGeneration;
            }
            if (!kept) {
                manager.closeQuietly(dataSocket);
                manager.closeQuietly(dataInputStream);
                manager.closeQuietly(commandSocket);
                manager.closeQuietly(commandInputStream);
                manager.closeQuietly(commandOutputStream);
            }
        }
    }

    /**
     * Runs 90 seconds after requestNetwork unless it was removed first, and acts only if the
     * shared outcome decides the timeout ends the first attempt. It then clears pending and
     * unregisters and forgets the callback, so later platform events for this request stop. It
     * also releases the lock and reports FAILED, and the caller gets false.
     */
    public static void onNetworkTimeout(NetworkOutcome outcome, long startedAt, WifiTransferManager manager, Function1 cb) {
        if (outcome.onTimeout() == NetworkOutcome.Action.COMPLETE_FAILURE) {
            AppLog.warn("WiFiManager", "⚠️ WiFi连接超时（90秒），elapsed=" + (System.currentTimeMillis() - startedAt)
                    + "ms，主动降级到蓝牙传输");
            AppLog.warn("WiFiManager", "🧪 WiFi连接超时即将取消networkCallback: beforeResetPending="
                    + manager.pending + ", " + manager.describeState());
            manager.pending = false;
            ConnectivityManager.NetworkCallback callback = manager.networkCallback;
            if (callback != null) {
                try {
                    manager.getConnectivityManagerInstance().unregisterNetworkCallback(callback);
                } catch (Exception ex) {
                    AppLog.warn("WiFiManager", "⚠️ 超时取消 networkCallback 失败: " + ex.getMessage());
                }
                manager.networkCallback = null;
            }
            manager.releaseWifiLock();
            manager.status = ConnectionStatus.FAILED;
            manager.mainHandler.post(() -> notifyConnectFailed(manager, cb));
        }
    }

    /**
     * Legacy-path check run 3 seconds after enabling the network. Success means the current SSID,
     * with quotes removed, equals the requested one. The state listener hears CONNECTED or FAILED
     * before the caller receives the same result as a boolean.
     */
    public static void verifyConnection(WifiTransferManager manager, String ssid, Function1 cb) {
        boolean matched = Intrinsics.areEqual(manager.getCurrentSsid(), ssid);
        if (matched) {
            AppLog.debug("WiFiManager", "✅ WiFi连接成功: " + ssid);
            ConnectionStatus newStatus = manager.status = ConnectionStatus.CONNECTED;
            Function1 listener = manager.stateListener;
            if (listener != null) {
                listener.invoke(newStatus);
            }
        } else {
            AppLog.debug("WiFiManager", "❌ WiFi连接验证失败");
            ConnectionStatus newStatus = manager.status = ConnectionStatus.FAILED;
            Function1 listener = manager.stateListener;
            if (listener != null) {
                listener.invoke(newStatus);
            }
        }
        cb.invoke(matched);
    }

    public final void setFileDataListener(Function1 listener) {
        this.fileDataListener = listener;
    }

    public final void setTransferEndListener(Function1 listener) {
        this.transferEndListener = listener;
    }

    public final void setDisconnectListener(Function0 listener) {
        this.disconnectListener = listener;
    }

    public final void setCommandResponseListener(Function1 listener) {
        this.commandResponseListener = listener;
    }

    /**
     * Each reader runs on its own thread and exits by itself once its connection is replaced or
     * its socket is closed.
     */
    public final void startCommandReader(TcpConnection tcp, ReaderCallbacks callbacks) {
        new Thread(() -> readCommandLoop(this, tcp, callbacks)).start();
    }

    public final void startFileReader(TcpConnection tcp, ReaderCallbacks callbacks) {
        new Thread(() -> readFileLoop(this, tcp, callbacks)).start();
    }

    /**
     * Any previous lock is released first, so at most one lock is held. API 29 and later use the
     * low-latency mode, and older versions the high-performance mode. A failed acquire is only
     * logged; the unheld lock stays in wifiLock, and releaseWifiLock skips it through isHeld.
     */
    public final void acquireWifiLock() {
        releaseWifiLock();
        WifiManager.WifiLock lock;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            lock = getWifiManagerInstance().createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "nimbus_wifi_fast_transfer");
        } else {
            lock = getWifiManagerInstance().createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "nimbus_wifi_fast_transfer");
        }
        this.wifiLock = lock;
        try {
            if (lock != null) {
                lock.acquire();
            }
            AppLog.debug("WiFiManager", "✅ WifiLock 已获取（防止系统切换网络）");
        } catch (Exception ex) {
            AppLog.warn("WiFiManager", "⚠️ WifiLock 获取失败: " + ex.getMessage());
        }
    }

    /**
     * Snapshots the listeners for one connection. A listener set later through
     * setFileDataListener, setCommandResponseListener or setTransferEndListener takes effect only
     * on the next connection. Returns null if tcp has already been superseded.
     */
    public final ReaderCallbacks createReaderCallbacks(TcpConnection tcp) {
        ReaderCallbacks callbacks;
        synchronized (connectionLock) {
            callbacks = tcp.getGeneration() == generation && connection == tcp
                    ? new ReaderCallbacks(fileDataListener, commandResponseListener, transferEndListener) : null;
        }
        return callbacks;
    }

    /**
     * Cancels the timeout and answers the completion with (false, null) on the main thread, as the
     * timeout would. Does nothing if no command is pending.
     */
    public final void clearPendingCommand(String reason) {
        PendingCommandResponse current;
        synchronized (commandLock) {
            current = pendingCommand;
            if (current == null) {
                return;
            }
            pendingCommand = null;
        }

        mainHandler.removeCallbacks(current.getTimeoutRunnable());
        AppLog.warn("WiFiManager", "🧹 已清理WiFi 3006待响应命令: reason=" + reason);
        mainHandler.post(() -> notifyCommandRejected(current.getCompletion()));
    }

    /**
     * Sockets are closed before their streams. Closing a socket makes a read blocked on it throw,
     * which ends that connection's reader thread.
     */
    public final void closeConnection(TcpConnection tcp) {
        if (tcp == null) {
            return;
        }

        closeQuietly(tcp.getDataSocket());
        closeQuietly(tcp.getCommandSocket());
        closeQuietly(tcp.getDataInputStream());
        closeQuietly(tcp.getCommandInputStream());
        closeQuietly(tcp.getCommandOutputStream());
    }

    /**
     * Close errors are only logged, so one failing resource does not keep the others from being
     * closed.
     */
    public final void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (Exception e) {
            AppLog.warn("WiFiManager", "关闭TCP资源异常: " + e.getMessage());
        }
    }

    public final long closeTcpConnections(String reason) {
        // The pending command is cleared first, so a reply that arrives on the closing command
        // channel cannot complete it. Its completion gets (false, null).
        clearPendingCommand(reason);
        Pair snapshot;
        synchronized (connectionLock) {
            // Incrementing the generation under the lock makes the old connection stale for
            // isCurrentConnection before its sockets close, so its readers treat the resulting
            // exceptions as expected. The new value is returned, and connectTcpChannels hands it
            // to its worker as the only generation it may install.
            generation += 1L;
            TcpConnection current = connection;
            this.connection = null;
            this.dataConnected = false;
            this.commandConnected = false;
            this.activeTransfer = false;
            snapshot = TuplesKt.to(current, generation);
        }
        TcpConnection closed = (TcpConnection) snapshot.getFirst();
        long newGeneration = ((Number) snapshot.getSecond()).longValue();
        closeConnection(closed);
        AppLog.debug("WiFiManager", "🧹 已关闭所有TCP连接: reason=" + reason + ", generation=" + newGeneration);
        return newGeneration;
    }

    public final void closeTcpConnectionsDefault() {
        closeTcpConnections("closeTCPConnections");
    }

    /**
     * Turns each byte into two lowercase hex digits, written as ASCII bytes with single spaces
     * between bytes. Example: {0x0A, 0x01} becomes the text "0a 01", five bytes. n input bytes
     * give 3n - 1 output bytes, and an empty input gives an empty array.
     */
    public final byte[] toHexAscii(byte[] bytes) {
        ArrayList out = new ArrayList();
        int size = bytes.length;

        for (int i = 0; i < size; i++) {
            if (i > 0) {
                out.add((byte) ' ');
            }

            byte value = bytes[i];
            // Masking with 255 first treats the byte as unsigned, so 0xFF gives high 15 and low
            // 15, written "ff".
            int high = (value & 255) >> 4 & 15;
            int low = value & 15;
            out.add(high < 10 ? (byte) (high + '0') : (byte) (high - 10 + 'a'));
            out.add(low < 10 ? (byte) (low + '0') : (byte) (low - 10 + 'a'));
        }

        return CollectionsKt.toByteArray(out);
    }

    /**
     * Entry point for joining the device's Wi-Fi. The state listener hears CONNECTING through a
     * post. API 29 and later go through a network request with a specifier, and older versions
     * through a saved configuration; cb later receives true or false from whichever path runs.
     */
    public final void connect(String ssid, String password, Function1 cb) {
        ssid.getClass();
        password.getClass();
        cb.getClass();
        this.ssid = ssid;
        this.status = ConnectionStatus.CONNECTING;

        mainHandler.post(() -> notifyConnecting(this));
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        int sdk = Build.VERSION.SDK_INT;
        AppLog.info("WiFiManager", "🧪 WiFi connect入口: ssid=" + ssid + ", manufacturer=" + manufacturer + ", model="
                + model + ", sdk=" + sdk + ", " + describeState());

        if (sdk >= Build.VERSION_CODES.Q) {
            connectWithNetworkSpecifier(ssid, password, cb);
            return;
        }
        connectLegacy(ssid, password, cb);
    }

    /**
     * Closing first ends any old channels and answers a waiting command. The generation returned
     * by the close is the only one the worker may install. Connecting runs on a new thread because
     * each socket connect can block for up to 10 seconds.
     */
    public final void connectTcpChannels(Function1 cb) {
        cb.getClass();
        long startedAt = System.currentTimeMillis();
        long newGeneration = closeTcpConnections("connectTCPChannels boundary");
        AppLog.info("WiFiManager", "🧪 建立双通道TCP连接开始: generation=" + newGeneration
                + ", server=192.168.43.1, dataPort=3005, commandPort=3006, " + describeState());
        new Thread(() -> connectTcpSockets(newGeneration, this, startedAt, cb)).start();
    }

    /**
     * Only one network request may be pending at a time. A second call gets false through a post
     * and changes nothing more here.
     */
    public final void connectWithNetworkSpecifier(String ssid, String password, Function1 cb) {
        if (pending) {
            AppLog.warn("WiFiManager", "⚠️ 系统设备选择对话框正在展示，拒绝重复的 connect 请求，请稍后重试: " + describeState());
            mainHandler.post(() -> notifyConnectRejected(cb));
            return;
        }

        // The previous callback is unregistered before a new one is created, so events from an
        // earlier request do not keep arriving next to the new request's.
        ConnectivityManager.NetworkCallback oldCallback = networkCallback;
        if (oldCallback != null) {
            try {
                AppLog.warn("WiFiManager", "🧪 requestNetwork前清理旧networkCallback: " + describeState());
                getConnectivityManagerInstance().unregisterNetworkCallback(oldCallback);
                AppLog.debug("WiFiManager", "🧹 已清理旧的 networkCallback");
            } catch (Exception ex) {
                AppLog.warn("WiFiManager", "⚠️ 清理旧 networkCallback 失败: " + ex.getMessage());
            }
            networkCallback = null;
        }

        // A new request starts with a full reconnect budget.
        reconnectAttempts = 0;
        String manufacturer = Build.MANUFACTURER;
        manufacturer.getClass();
        Locale root = Locale.ROOT;
        String lowercaseManufacturer = manufacturer.toLowerCase(root);
        lowercaseManufacturer.getClass();
        // Manufacturer and brand are matched as lowercase substrings. Lowercasing with Locale.ROOT
        // keeps the device language from changing the result.
        boolean isXiaomi = StringsKt.contains(lowercaseManufacturer, "xiaomi", false)
                || StringsKt.contains(lowercaseManufacturer, "redmi", false)
                || StringsKt.contains(lowercaseManufacturer, "poco", false);
        String brand = Build.BRAND;
        brand.getClass();
        String lowercaseBrand = brand.toLowerCase(root);
        lowercaseBrand.getClass();
        boolean isHuawei = StringsKt.contains(lowercaseManufacturer, "huawei", false)
                || StringsKt.contains(lowercaseManufacturer, "honor", false)
                || StringsKt.contains(lowercaseBrand, "huawei", false)
                || StringsKt.contains(lowercaseBrand, "honor", false);

        AppLog.info("WiFiManager", "🧪 NetworkSpecifier准备: ssid=" + ssid + ", device=" + manufacturer + " "
                + Build.MODEL + ", sdk=" + Build.VERSION.SDK_INT + ", huawei=" + isHuawei + ", xiaomi=" + isXiaomi);

        WifiNetworkSpecifier wifiNetworkSpecifier = WifiSpecifierFactory.newSpecifierBuilder().setSsid(ssid)
                .setWpa2Passphrase(password).build();
        wifiNetworkSpecifier.getClass();
        // The request asks for Wi-Fi transport limited to the given SSID and WPA2 passphrase.
        // Removing NET_CAPABILITY_INTERNET lets a network without internet access satisfy it.
        NetworkRequest.Builder builder = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(wifiNetworkSpecifier);

        // Only Xiaomi, Redmi and Poco devices drop NET_CAPABILITY_VALIDATED. Huawei and Honor are
        // detected only for logging.
        if (isXiaomi) {
            // The removal is wrapped in a try block, so if the builder rejects it the request is
            // still built with the default capabilities.
            try {
                builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                AppLog.debug("WiFiManager", "✅ 小米设备：已移除 NET_CAPABILITY_VALIDATED");
            } catch (Exception ex) {
                AppLog.warn("WiFiManager", "⚠️ 移除 NET_CAPABILITY_VALIDATED 失败: " + ex.getMessage());
            }
        } else {
            AppLog.debug("WiFiManager",
                    "🧪 NET_CAPABILITY_VALIDATED 保持默认: huawei=" + isHuawei + ", xiaomi=" + isXiaomi);
        }

        // Stored so RequestNetworkCallback can re-request the same network after a loss.
        NetworkRequest request = this.networkRequest = builder.build();
        // One outcome object is shared by the timeout runnable and the callback, so both consult
        // the same record of how the first attempt ended.
        NetworkOutcome networkOutcome = new NetworkOutcome();
        long startedAt = System.currentTimeMillis();
        Runnable timeoutRunnable = () -> onNetworkTimeout(networkOutcome, startedAt, this, cb);

        // The timeout is posted before the request is made. onAvailable, onUnavailable and
        // disconnect remove it again.
        mainHandler.postDelayed(timeoutRunnable, 90000L);

        networkCallback = new RequestNetworkCallback(
                startedAt,
                networkOutcome,
                ssid,
                this,
                timeoutRunnable,
                cb
        );
        // pending is set before requestNetwork, so a repeated connect during the request is
        // rejected.
        pending = true;
        AppLog.info("WiFiManager", "🧪 requestNetwork() 调用: ssid=" + ssid + ", timeout=90000ms, " + describeState());
        ConnectivityManager connectivityManager = getConnectivityManagerInstance();
        ConnectivityManager.NetworkCallback callback = networkCallback;
        callback.getClass();
        connectivityManager.requestNetwork(request, callback);
    }

    /**
     * Path for versions before API 29. It adds a WPA-PSK configuration, then disconnects, enables
     * the new network and reconnects. SSID and key are wrapped in double quotes because
     * WifiConfiguration expects quoted values for text.
     */
    public final void connectLegacy(String ssid, String password, Function1 cb) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = "\"" + ssid + "\"";
        wifiConfig.preSharedKey = "\"" + password + "\"";
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        int netId = getWifiManagerInstance().addNetwork(wifiConfig);
        // addNetwork returns -1 when the configuration is refused; the caller is then told of the
        // failure at once.
        if (netId == -1) {
            AppLog.debug("WiFiManager", "❌ 添加WiFi配置失败");
            status = ConnectionStatus.FAILED;
            mainHandler.post(() -> notifyLegacyFailed(this, cb));
            return;
        }

        getWifiManagerInstance().disconnect();
        // Passing true also disables the other configured networks, so the device joins this one.
        boolean enabled = getWifiManagerInstance().enableNetwork(netId, true);
        boolean reconnected = getWifiManagerInstance().reconnect();

        if (enabled && reconnected) {
            // Both calls must report success. The actual result is decided 3 seconds later by
            // verifyConnection.
            mainHandler.postDelayed(() -> verifyConnection(this, ssid, cb), 3000L);
            return;
        }
        AppLog.debug("WiFiManager", "❌ WiFi启用失败");
        status = ConnectionStatus.FAILED;
        mainHandler.post(() -> notifyFailureResult(this, cb));
    }

    /**
     * Builds a snapshot of the main fields for log lines. The fields are read one by one without a
     * lock, so the values may come from slightly different moments.
     */
    public final String describeState() {
        ConnectionStatus connectionStatus = status;
        boolean isPending = pending;
        boolean hasCallback = networkCallback != null;
        boolean isActiveTransfer = activeTransfer;
        boolean isDataConnected = dataConnected;
        boolean isCommandConnected = commandConnected;
        long currentGeneration = generation;
        int attempts = reconnectAttempts;
        int maxAttempts = maxReconnectAttempts;
        String currentSsid = ssid;
        return "status=" + connectionStatus
                + ", pending=" + isPending
                + ", callback=" + hasCallback
                + ", activeTransfer=" + isActiveTransfer
                + ", dataConnected=" + isDataConnected
                + ", commandConnected=" + isCommandConnected
                + ", tcpGeneration=" + currentGeneration
                + ", reconnect=" + attempts + "/" + maxAttempts
                + ", ssid=" + currentSsid;
    }

    /**
     * Tears everything down in order. It withdraws a pending request and its timeout, unregisters
     * the callback and unbinds the process from the network. It then closes both TCP channels,
     * which also answers a waiting command with false, releases the lock and reports DISCONNECTED.
     */
    public final void disconnect() {
        boolean wasPending = pending;

        AppLog.warn("WiFiManager", "🧪 wifiManager.disconnect() 调用: before=" + describeState());

        WifiHandler.TransferState.updateStateDefault(WifiHandler.transferState, false, "WiFiManager.disconnect", null, null, 12, null);

        if (wasPending) {
            AppLog.warn("WiFiManager",
                    "🧪 disconnect发生在NetworkSpecifier选择框pending期间；华为可能弹出“该应用已取消选择设备的请求”");
        }

        // Clearing activeTransfer and the stored request first means an onLost that arrives now
        // tears down instead of retrying, and posts no new request.
        activeTransfer = false;
        networkRequest = null;
        reconnectAttempts = 0;

        ConnectivityManager.NetworkCallback callback = networkCallback;
        // A request still pending is withdrawn with its callback: its timeout is cancelled and
        // new connects are accepted again.
        pending = false;
        if (callback instanceof RequestNetworkCallback) {
            mainHandler.removeCallbacks(((RequestNetworkCallback) callback).timeoutRunnable);
        }
        if (callback != null) {
            try {
                AppLog.warn("WiFiManager",
                        "🧪 disconnect即将 unregisterNetworkCallback: pending=" + pending + ", callbackPresent=true");
                getConnectivityManagerInstance().unregisterNetworkCallback(callback);
            } catch (Exception ex) {
                AppLog.error("WiFiManager", "取消网络回调失败: " + ex.getMessage());
            }
        }

        networkCallback = null;
        // Passing null removes the process binding set in onAvailable.
        getConnectivityManagerInstance().bindProcessToNetwork(null);
        closeTcpConnectionsDefault();
        releaseWifiLock();
        status = ConnectionStatus.DISCONNECTED;
        mainHandler.post(() -> notifyDisconnected(this));
        AppLog.info("WiFiManager", "🧪 wifiManager.disconnect() 完成: after=" + describeState());
    }

    /**
     * Returns true only if a command is waiting and its matcher accepts the response; the matcher
     * runs under commandLock. A match takes the command out of the slot, cancels its timeout and
     * calls its completion with (true, response) on the calling thread, which is the main thread
     * for dispatched replies.
     */
    public final boolean handleCommandResponse(byte[] response) {
        PendingCommandResponse current;
        synchronized (commandLock) {
            current = pendingCommand;
            if (current == null) {
                return false;
            }
            if (!(Boolean) current.getResponseMatcher().invoke(response)) {
                return false;
            }
            pendingCommand = null;
        }

        mainHandler.removeCallbacks(current.getTimeoutRunnable());

        long elapsed = System.currentTimeMillis() - current.getStartedAt();

        AppLog.info("WiFiManager", "✅ WiFi 3006命令收到匹配响应: response="
                + ArraysKt.joinToString(response, " ", "", "", -1, "...", value -> byteToHex((Byte) value))
                + ", elapsed=" + elapsed + "ms");

        current.getCompletion().invoke(Boolean.TRUE, response);
        return true;
    }

    public final ConnectivityManager getConnectivityManagerInstance() {
        return (ConnectivityManager) connectivityManagerLazy.getValue();
    }

    /**
     * Removes every double quote from the reported SSID. Returns null if there is no connection
     * info or no SSID.
     */
    public final String getCurrentSsid() {
        WifiInfo wifiInfo = getWifiManagerInstance().getConnectionInfo();
        if (wifiInfo != null) {
            String rawSsid = wifiInfo.getSSID();
            if (rawSsid != null) {
                return StringsKt.replace(rawSsid, "\"", "", false);
            }
        }
        return null;
    }

    public final Function1 getStateListener() {
        return stateListener;
    }

    public final Function0 getDisconnectListener() {
        return disconnectListener;
    }

    public final WifiManager getWifiManagerInstance() {
        return (WifiManager) wifiManagerLazy.getValue();
    }

    /**
     * Used after a failed connect. If expectedGeneration is still current, it increments the
     * generation and removes and closes the installed connection only if that connection belongs
     * to expectedGeneration. It also clears the channel flags and any waiting command, then
     * returns the new generation. Otherwise it returns null and changes nothing. Example: expected
     * 4 with generation 4 returns 5; expected 4 with generation 5 returns null.
     */
    public final Long abandonGeneration(long expectedGeneration, String reason) {
        Pair snapshot;
        synchronized (connectionLock) {
            if (expectedGeneration != generation) {
                return null;
            }
            generation += 1L;
            TcpConnection current = connection;
            if (current == null || current.getGeneration() != expectedGeneration) {
                current = null;
            }
            if (current != null) {
                connection = null;
            }
            dataConnected = false;
            commandConnected = false;
            activeTransfer = false;
            snapshot = TuplesKt.to(current, generation);
        }

        clearPendingCommand(reason);
        closeConnection((TcpConnection) snapshot.getFirst());
        return (Long) snapshot.getSecond();
    }

    public final boolean isActiveTransfer() {
        return activeTransfer;
    }

    /**
     * Both checks are needed. The generation rules out a connection from before a close, and the
     * identity check rules out any other TcpConnection object that carries the same number.
     */
    public final boolean isCurrentConnection(TcpConnection tcp) {
        boolean current;
        synchronized (connectionLock) {
            current = tcp.getGeneration() == generation && this.connection == tcp;
        }
        return current;
    }

    /**
     * With no lock held, only the field is cleared. A release error is only logged, and wifiLock
     * ends up null in every case.
     */
    public final void releaseWifiLock() {
        try {
            WifiManager.WifiLock lock = wifiLock;
            if (lock != null && lock.isHeld()) {
                WifiManager.WifiLock heldLock = wifiLock;
                if (heldLock != null) {
                    heldLock.release();
                }
                AppLog.debug("WiFiManager", "✅ WifiLock 已释放");
            }
        } catch (Exception ex) {
            AppLog.warn("WiFiManager", "⚠️ WifiLock 释放失败: " + ex.getMessage());
        }

        wifiLock = null;
    }

    /**
     * Sends only over the command channel of the current connection. With nothing installed, a
     * stale connection or commandConnected false, cb gets false through a post. toHexAscii turns
     * the bytes into spaced hex text before the write, which runs on a new thread.
     */
    public final void sendCommand(byte[] command, Function1 cb) {
        command.getClass();
        cb.getClass();
        TcpConnection currentConnection;
        synchronized (connectionLock) {
            currentConnection = this.connection;
            if (currentConnection == null || currentConnection.getGeneration() != generation || !commandConnected) {
                currentConnection = null;
            }
        }

        if (currentConnection == null) {
            AppLog.error("WiFiManager", "❌ 命令通道未连接");
            mainHandler.post(() -> notifyCommandNotConnected(cb));
            return;
        }

        AppLog.debug("WiFiManager", "📤 通过WiFi 3006发送命令(Hex ASCII): "
                + ArraysKt.joinToString(command, " ", "", "", -1, "...", value -> byteToHex((Byte) value)));

        byte[] bytes = toHexAscii(command);
        AppLog.debug("WiFiManager", "📤 通过WiFi 3006发送命令0A 01 hexAscii字节: "
                + ArraysKt.joinToString(bytes, " ", "", "", -1, "...", value -> byteToHex((Byte) value)));

        TcpConnection activeConnection = currentConnection;
        new Thread(() -> writeCommandBytes(this, activeConnection, bytes, cb)).start();
    }

    /**
     * Only one command may wait for a response at a time. A second call while one is pending gets
     * completion(false, null) at once and is never sent. The completion runs exactly once, from
     * whichever comes first: a matching reply, the timeout, a send failure or the connection
     * closing.
     */
    public final void sendCommandWithTimeout(byte[] command, long timeout, Function1 responseMatcher, Function2 completion) {
        command.getClass();
        responseMatcher.getClass();
        completion.getClass();
        String commandHex = ArraysKt.joinToString(command, " ", "", "", -1, "...",
                value -> byteToHex((Byte) value));
        long startedAt = System.currentTimeMillis();
        // 超时回调需要在 pending 对象创建前引用它，故借助引用容器
        Ref.ObjectRef pendingRef = new Ref.ObjectRef();
        Runnable timeoutRunnable = () -> onCommandTimeout(this, commandHex, timeout, completion, pendingRef);

        // The record is stored in pendingRef before it is installed. The timeout runnable and the
        // send-result handler can then recognise their own command by identity, even after another
        // command takes the slot.
        pendingRef.element = new PendingCommandResponse(responseMatcher, completion, timeoutRunnable, startedAt);
        synchronized (commandLock) {
            if (pendingCommand != null) {
                AppLog.warn("WiFiManager", "⚠️ 已有WiFi 3006命令在等待响应，拒绝新命令: command=" + commandHex);
                mainHandler.post(() -> notifyCommandRejected(completion));
                return;
            }
            pendingCommand = (PendingCommandResponse) pendingRef.element;
        }

        // The command is in the slot and the timeout is running before the write starts, so even a
        // reply that arrives straight after the write can be matched.
        mainHandler.postDelayed(timeoutRunnable, timeout);
        sendCommand(command, result -> onCommandSendResult(this, timeoutRunnable, completion, pendingRef, (Boolean) result));
    }

    /**
     * One waiting command: the matcher that recognises its reply, the completion taking (matched,
     * response), the timeout to cancel and the start time for the elapsed log. Equality compares
     * all four fields, but the manager compares instances by identity.
     */
    public static final class PendingCommandResponse {
        public final Function1 responseMatcher;
        public final Function2 completion;
        public final Runnable timeoutRunnable;
        public final long startedAt;

        public PendingCommandResponse(Function1 responseMatcher, Function2 completion, Runnable timeoutRunnable, long startedAt) {
            this.responseMatcher = responseMatcher;
            this.completion = completion;
            this.timeoutRunnable = timeoutRunnable;
            this.startedAt = startedAt;
        }

        public final Function2 getCompletion() {
            return completion;
        }

        public final Function1 getResponseMatcher() {
            return responseMatcher;
        }

        public final long getStartedAt() {
            return startedAt;
        }

        public final Runnable getTimeoutRunnable() {
            return timeoutRunnable;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PendingCommandResponse)) {
                return false;
            }
            PendingCommandResponse other = (PendingCommandResponse) o;
            if (!Intrinsics.areEqual(responseMatcher, other.responseMatcher)) {
                return false;
            }
            if (!Intrinsics.areEqual(completion, other.completion)) {
                return false;
            }
            if (!Intrinsics.areEqual(timeoutRunnable, other.timeoutRunnable)) {
                return false;
            }
            return startedAt == other.startedAt;
        }

        @Override
        public int hashCode() {
            return ((responseMatcher.hashCode() * 31 + completion.hashCode()) * 31 + timeoutRunnable.hashCode()) * 31
                    + Long.hashCode(startedAt);
        }

        @Override
        public String toString() {
            return "PendingCommandResponse(responseMatcher=" + responseMatcher + ", completion=" + completion
                    + ", timeoutRunnable=" + timeoutRunnable + ", startedAt=" + startedAt + ")";
        }
    }

    /**
     * The listeners captured for one connection when its readers start. Any of them may be null,
     * and the matching event is then dropped.
     */
    public static final class ReaderCallbacks {
        public final Function1 fileDataListener;
        public final Function1 commandResponseListener;
        public final Function1 transferEndListener;

        public ReaderCallbacks(Function1 fileDataListener, Function1 commandResponseListener, Function1 transferEndListener) {
            this.fileDataListener = fileDataListener;
            this.commandResponseListener = commandResponseListener;
            this.transferEndListener = transferEndListener;
        }

        public final Function1 getCommandResponseListener() {
            return commandResponseListener;
        }

        public final Function1 getFileDataListener() {
            return fileDataListener;
        }

        public final Function1 getTransferEndListener() {
            return transferEndListener;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ReaderCallbacks)) {
                return false;
            }
            ReaderCallbacks other = (ReaderCallbacks) o;
            if (!Intrinsics.areEqual(fileDataListener, other.fileDataListener)) {
                return false;
            }
            if (!Intrinsics.areEqual(commandResponseListener, other.commandResponseListener)) {
                return false;
            }
            if (!Intrinsics.areEqual(transferEndListener, other.transferEndListener)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = (fileDataListener == null ? 0 : fileDataListener.hashCode()) * 31;
            result = (result + (commandResponseListener == null ? 0 : commandResponseListener.hashCode())) * 31;
            return result + (transferEndListener != null ? transferEndListener.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "ReaderCallbacks(fileDataListener=" + fileDataListener + ", commandResponseListener="
                    + commandResponseListener + ", transferEndListener=" + transferEndListener + ")";
        }
    }

    /**
     * Both channels of one connection, tagged with the generation it was opened under. The data
     * channel keeps only its input stream; the command channel keeps both streams.
     */
    public static final class TcpConnection {
        public final long generation;
        public final Socket dataSocket;
        public final InputStream dataInputStream;
        public final Socket commandSocket;
        public final InputStream commandInputStream;
        public final OutputStream commandOutputStream;

        public TcpConnection(long generation, Socket dataSocket, InputStream dataInputStream, Socket commandSocket,
                InputStream commandInputStream, OutputStream commandOutputStream) {
            this.generation = generation;
            this.dataSocket = dataSocket;
            this.dataInputStream = dataInputStream;
            this.commandSocket = commandSocket;
            this.commandInputStream = commandInputStream;
            this.commandOutputStream = commandOutputStream;
        }

        public final InputStream getCommandInputStream() {
            return commandInputStream;
        }

        public final OutputStream getCommandOutputStream() {
            return commandOutputStream;
        }

        public final Socket getCommandSocket() {
            return commandSocket;
        }

        public final InputStream getDataInputStream() {
            return dataInputStream;
        }

        public final Socket getDataSocket() {
            return dataSocket;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof TcpConnection)) {
                return false;
            }
            TcpConnection other = (TcpConnection) o;
            if (generation != other.generation) {
                return false;
            }
            if (!Intrinsics.areEqual(dataSocket, other.dataSocket)) {
                return false;
            }
            if (!Intrinsics.areEqual(dataInputStream, other.dataInputStream)) {
                return false;
            }
            if (!Intrinsics.areEqual(commandSocket, other.commandSocket)) {
                return false;
            }
            if (!Intrinsics.areEqual(commandInputStream, other.commandInputStream)) {
                return false;
            }
            if (!Intrinsics.areEqual(commandOutputStream, other.commandOutputStream)) {
                return false;
            }
            return true;
        }

        public final long getGeneration() {
            return generation;
        }

        @Override
        public int hashCode() {
            return ((((Long.hashCode(generation) * 31 + dataSocket.hashCode()) * 31 + dataInputStream.hashCode()) * 31
                    + commandSocket.hashCode()) * 31 + commandInputStream.hashCode()) * 31
                    + commandOutputStream.hashCode();
        }

        @Override
        public String toString() {
            return "TcpConnection(generation=" + generation + ", dataSocket=" + dataSocket + ", dataInputStream="
                    + dataInputStream + ", commandSocket=" + commandSocket + ", commandInputStream="
                    + commandInputStream + ", commandOutputStream=" + commandOutputStream + ")";
        }
    }
}
