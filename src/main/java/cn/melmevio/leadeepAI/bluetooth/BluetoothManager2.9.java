package cn.melmevio.leadeepAI.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.provider.Settings;

import ble.CommandProbe;
import app.bluetooth.CommandResult;
import app.bluetooth.CommandSender;
import app.bluetooth.CommandTransactionResult;
import app.bluetooth.ConnectionState;
import app.bluetooth.DeviceStatus;
import app.bluetooth.FileManager;
import app.bluetooth.RecordMode;
import app.bluetooth.Request;
import app.bluetooth.ResponseFactory;
import app.bluetooth.ResponseTimer;
import ble.SendStatus;
import app.bluetooth.Task;
import app.bluetooth.TransferMode;
import ble.TransferSession;
import app.bluetooth.Uuids;

import bc.l_2;
import bc.q_2;
import cc.m_2;
import cc.u_2;
import cc.y_2;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import logging.AppLog;

import ob.d_2;

public final class BluetoothManager2 {
    public static final long[] retryDelays = {};
    public final Context context;
    public final SharedPreferences prefs;
    public final Handler mainHandler;
    public final GattCallback gattCallback;
    public final ScanCallback2 scanCallback;
    public final d_2 adapterLazy;
    public final ArrayDeque writeQueue;
    public final DeviceStatus deviceStatus;
    public final CommandSender commandSender;
    public final Object lock;
    public String boundDeviceName;
    public String deviceName;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic commandCharacteristic;
    public BluetoothLeScanner scanner;
    public volatile boolean active;
    public ConnectionState connectionState;
    public Runnable timeoutTask;
    public volatile boolean gattStale;
    public boolean autoReconnect;
    public l_2 connectCallback2;
    public String boundDeviceName2;
    public final long retryDelayMs;
    // 用户是否主动断开
    public boolean manualDisconnect;

    public Runnable scanTimeoutTask6;
    public boolean dataReady;
    public final List discoveredDevices;
    public boolean scanRequested;
    public boolean scanning;
    public Runnable timeoutTask2;
    public volatile long lastHeartbeat;
    public final ConcurrentHashMap deviceCache;
    public boolean busy;
    public DescriptorWriteRequest pendingWrite;
    public final Set ignoredAddresses;
    public volatile long bytesWritten;

    public volatile boolean uploadActive;
    public Runnable pendingRunnable;
    public FileOutputStream backupStream;
    public String logFileName;
    public volatile long sessionId;
    public FileManager bondManager;
    public boolean disconnecting;
    public RecordMode recordMode;
    public volatile int cachedState;
    public boolean awaitingDisconnect;
    public boolean released;
    public TransferSession session;

    public final void connectDevice(String deviceSn, String deviceName) {
        if (deviceSn == null || deviceSn.length() == 0) {
            AppLog.warn("BluetoothManager", "⚠️ 无有效设备SN，跳过自动连接");
            return;
        } else {
            if (this.isConnected()) {
                BluetoothGatt currentGatt = this.gatt;
                if (currentGatt != null) {
                    // 与系统GATT连接状态交叉校验；无法读取时沿用内部状态
                    boolean systemConnected = true;
                    try {
                        Object systemService = this.context.getSystemService(
                                "bluetooth"
                        );
                        BluetoothManager bluetoothManager = null;
                        if (systemService instanceof BluetoothManager) {
                            bluetoothManager = (BluetoothManager) systemService;
                        }
                        systemConnected = bluetoothManager != null
                                && bluetoothManager.getConnectionState(
                                currentGatt.getDevice(),
                                7
                        ) == 2;
                    } catch (SecurityException ignore) {

                    }
                    if (systemConnected) {
                        AppLog.debug("BluetoothManager", "设备已连接，无需自动连接，主动同步状态至Flutter防止双端不同步");
                        final String deviceName2 = this.getDeviceName();
                        final String boundDeviceName2 = this.getBoundDeviceName();
                        mainHandler.post(() -> notifyDeviceEvent(this, boundDeviceName2, deviceName2));
                        return;
                    }
                }
                // 幽灵连接检测：内部状态为connected但系统GATT实际已断开
                AppLog.warn("BluetoothManager", "⚠️ 幽灵连接检测：内部状态为已连接，但系统GATT实际已断开，强制重置后重新连接");
                logStep("ghost GATT close");
                BluetoothGatt connectedGatt = this.gatt;
                if (connectedGatt != null) {
                    connectedGatt.close();
                }

                this.gatt = null;
                this.clearCharacteristics();
                this.bondManager.resetSession(this.sessionId, this.bytesWritten);
                this.resetGattState("ghost connection", true);
                this.rebuildUploader();
                this.connectionState = ConnectionState.DISCONNECTED;
                final String deviceName22 = this.getDeviceName();
                final String boundDeviceName22 = this.getBoundDeviceName();
                mainHandler.post(() -> notifyDisconnected(this, boundDeviceName22, deviceName22));
            }

            this.deviceName = deviceSn;
            this.boundDeviceName = deviceName;
            this.manualDisconnect = false;
            if (!m_2.a(this.getDeviceName(), deviceSn)) {
                this.setBoundAddress(deviceSn);
                AppLog.debug("BluetoothManager", "   ✅ 已同步 boundDeviceSn 到 SharedPreferences: " + deviceSn);
            }

            if (deviceName != null && deviceName.length() != 0 && !m_2.a(this.getBoundDeviceName(), deviceName)) {
                this.setBoundDeviceName(deviceName);
                AppLog.debug("BluetoothManager", "   ✅ 已同步 boundDeviceName 到 SharedPreferences: " + deviceName);
            }

            AppLog.debug("BluetoothManager", "🔄 启动自动连接: " + deviceName + " (" + deviceSn + ")" + ", hasBoundDevice=" + this.hasDeviceName());
            this.autoConnect();
            Runnable previous = this.pendingRunnable;
            if (previous != null) {
                this.mainHandler.removeCallbacks(previous);
            }

            // 每 5 秒重复执行一次自动连接检查
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    BluetoothManager2.resumeStateMachine(BluetoothManager2.this);
                    BluetoothManager2.getMainHandler(BluetoothManager2.this)
                            .postDelayed(this, 5000L);
                }
            };

            this.pendingRunnable = task;
            this.mainHandler.postDelayed(task, 5000L);
        }
    }

    public final void scheduleTimeout(long delayMs) {
        FileManager.startWatchdog(this.bondManager, delayMs, null, 2, null);
    }

    /**
     * 关闭file功能。
     */
    public final void disableFileUpload(String reason) {
        this.active = false;
        this.logStep(reason);
        AppLog.warn("BluetoothManager", this.bytesWritten + "] FILE 上传能力已失效: " + reason + "；其他蓝牙能力保持不变");
    }

    public final void scheduleReconnect() {
        cancelPendingTasks();
        Runnable task = this.scanTimeoutTask6 = () -> runFallbackQuery(this);
        this.mainHandler.postDelayed(task, this.retryDelayMs);
    }

    public final void uploadFile(l_2 callback) throws FileNotFoundException {
        if (recordMode.isRecording()) {
            this.prepareRecordingFile(this.currentTimestamp());
        }
        enqueueCommand(this, new byte[]{}, null, null, null, result -> replyBooleanFlag(callback, (CommandResult) result), 14, null);

    }

    public final void sendRequest(boolean allowModelCheck, l_2 callback) {
        new CommandProbe(this.bondManager, this.commandSender).run(allowModelCheck, callback);
    }

    public final boolean isBluetoothEnabled() {
        // 检查运行时权限
        if (Build.VERSION.SDK_INT >= 31) {
            int permission = z.b_2.a(this.context, "android.permission.BLUETOOTH_CONNECT");
            if (permission != 0) {
                AppLog.warn("BluetoothManager", "");
                return false;
            }
        }

        try {
            BluetoothAdapter adapter = this.getAdapter2();
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            AppLog.warn("BluetoothManager", "" + e.getMessage());
            return false;
        }
    }

    public final void startScan2(long scanWindowMs, boolean strictFilter, q_2 callback) {
        AppLog.debug("BluetoothManager", "调用 startScan()");
        u_2 callbackOnce = new u_2();
        // 权限前置校验
        if (!hasBluetoothPermission()) {
            AppLog.warn("BluetoothManager", "⚠️ 没有蓝牙权限");
            setConnectionState(ConnectionState.NO_PERMISSION);
            notifyOnce(callbackOnce, callback, false, "permission_denied", "");
            return;
        }
        // 系统蓝牙开关校验
        if (!isBluetoothEnabled()) {
            AppLog.warn("BluetoothManager", "⚠️ 蓝牙未开启，无法开始扫描");
            setConnectionState(ConnectionState.SYSTEM_BLUE_SWITCH_OFF);
            notifyOnce(callbackOnce, callback, false, "bluetooth_off", "系统蓝牙未开启");
            return;
        }
        // 已有扫描在进行则复用
        if (this.scanning && this.scanner != null) {
            AppLog.debug("BluetoothManager", "蓝牙扫描已在进行，复用当前扫描");
            notifyOnce(callbackOnce, callback, true, "already_started", "蓝牙扫描已在进行");
            return;
        }
        // 开始新一轮扫描
        this.lastHeartbeat = this.lastHeartbeat + 1L;
        long scanParkThreshold = this.lastHeartbeat;
        this.discoveredDevices.clear();
        this.deviceCache.clear();
        this.scanning = false;
        // 定位权限
        boolean hasFineLocation = z.b_2.a(context, "android.permission.ACCESS_FINE_LOCATION") == 0;
        if (!hasFineLocation) {
            AppLog.warn("BluetoothManager", "⚠️ [HarmonyOS兼容] ACCESS_FINE_LOCATION 未授权，华为/HarmonyOS 设备可能无法收到 BLE 扫描结果！");
        }
        // 系统定位服务
        Object locationService = this.context.getSystemService("location");
        LocationManager locationManager = locationService instanceof LocationManager ? (LocationManager) locationService : null;
        boolean isLocationServiceEnabled;
        if (Build.VERSION.SDK_INT >= 28) {
            isLocationServiceEnabled = locationManager != null && locationManager.isLocationEnabled();
        } else {
            try {
                isLocationServiceEnabled = Settings.Secure.getInt(this.context.getContentResolver(), "location_mode", 0) != 0;
            } catch (Exception e) {
                isLocationServiceEnabled = true;
            }
        }
        if (!isLocationServiceEnabled) {
            AppLog.warn("BluetoothManager", "⚠️ [HarmonyOS兼容] 系统位置服务（GPS开关）已关闭，华为/HarmonyOS 设备 BLE 扫描可能返回空结果！请用户开启系统定位。");
        }

        AppLog.debug("BluetoothManager", "" + hasFineLocation + "" + isLocationServiceEnabled);
        // 构造 ScanSettings
        int scanModeValue = strictFilter ? 1 : 2;
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(scanModeValue)
                .setReportDelay(0L)
                .build();
        // 缺少定位能力时改用 ScanFilter 扫描
        boolean hasLocationPermissions = hasFineLocation && isLocationServiceEnabled;
        if (!hasLocationPermissions) {
            AppLog.warn("BluetoothManager", "" + hasFineLocation + "" + isLocationServiceEnabled + "");
        }
        List<ScanFilter> scanFilters = hasLocationPermissions ? null : pb.p_2.n(new ScanFilter[]{
                new ScanFilter.Builder()
                        .setManufacturerData(20068, new byte[0], new byte[0])
                        .build(),
                new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(Uuids.instance.serviceUuid()))
                        .build(),
        });

        y_2 attemptHolder = new y_2();
        attemptHolder.b = (l_2) attempt -> startScanAttempt(scanParkThreshold, this, scanFilters, scanSettings, scanWindowMs, callbackOnce, callback, attemptHolder, (Integer) attempt);
        ((l_2) attemptHolder.b).a(0);
    }

    public final void queueCommand(boolean isReadCommand, l_2 callback) {
        enqueueCommand(this, new byte[]{}, null, null, null, result -> replySuccess(callback, (CommandResult) result), 14, null);
    }

    public final boolean isConnected() {
        return this.connectionState == ConnectionState.CONNECTED;
    }

    // CCCD 写入失败：未达 3 次时延迟重试，否则放弃该特征
    public final void handleWriteFailure(DescriptorWriteRequest request, String reason) {
        if (this.pendingWrite == request && request.getGattGeneration() == this.bytesWritten) {
            UUID uuid = request.getDescriptor().getCharacteristic().getUuid();
            if (m_2.a(uuid, Uuids.instance.fileCharacteristicUuid())) {
                Runnable previous = this.timeoutTask2;
                if (previous != null) {
                    this.mainHandler.removeCallbacks(previous);
                }

                this.timeoutTask2 = null;
            }

            if (request.getAttempts() >= 3) {
                this.timeoutTask = null;
                this.pendingWrite = null;
                this.busy = false;
                this.ignoredAddresses.add(uuid);
                if (m_2.a(uuid, Uuids.instance.fileCharacteristicUuid())) {
                    this.active = false;
                }
                long currentGeneration = request.getGattGeneration();
                int attemptCount = request.getAttempts();
                AppLog.error("BluetoothManager", "" + currentGeneration + "" + uuid + ", attempts=" + attemptCount + ", reason=" + reason);
                BluetoothGatt currentGatt = this.gatt;
                if (request.isInitializationWrite() && request.isRequired() && currentGatt != null) {
                    this.failConnect(currentGatt, request.getGattGeneration(), "" + uuid + " (" + reason + ")");
                } else {
                    this.finishInit();
                }
            } else {
                long delay = request.getAttempts() * 150L;
                long currentGeneration2 = request.getGattGeneration();
                int attemptCount2 = request.getAttempts();
                AppLog.warn("BluetoothManager", "" + currentGeneration2 + "" + delay + "" + uuid + ", attempt=" + attemptCount2 + "/3, reason=" + reason);
                Runnable task = () -> retryDescriptorWrite(this, request);
                Runnable previous = this.timeoutTask;
                if (previous != null) {
                    this.mainHandler.removeCallbacks(previous);
                }

                this.timeoutTask = task;
                this.mainHandler.postDelayed(task, delay);
            }
        }
    }

    public final void failConnect(BluetoothGatt targetGatt, long generation, String reason) {
        if (isCurrentGatt(targetGatt, generation)) {
            if (!this.disconnecting && !this.awaitingDisconnect) {
                this.awaitingDisconnect = true;
                this.active = false;
                this.cancelConnectTimeout();
                Runnable previous = this.timeoutTask;
                if (previous != null) {
                    this.mainHandler.removeCallbacks(previous);
                }

                this.timeoutTask = null;
                this.writeQueue.clear();
                this.pendingWrite = null;
                this.busy = false;
                AppLog.error("BluetoothManager", "" + generation + "" + reason);
                this.boundDeviceName2 = null;
                l_2 previous2 = this.connectCallback2;
                if (previous2 != null) {
                    previous2.a(Boolean.FALSE);
                }
                this.connectCallback2 = null;
                this.setConnectionState(ConnectionState.CONNECT_FAILED);
                try {
                    targetGatt.disconnect();
                } catch (Exception e) {
                    AppLog.error("BluetoothManager", "❌ GATT 初始化失败后断开异常: " + e.getMessage());
                    this.handleDisconnect(targetGatt);
                    return;
                }
                this.mainHandler.postDelayed(() -> forceCloseStaleGatt(this, targetGatt, generation), 1500L);
            }
        }
    }

    public final boolean isCurrentGatt(BluetoothGatt targetGatt, long generation) {
        return targetGatt == this.gatt && generation == this.bytesWritten && !this.gattStale;
    }

    // CCCD 写入超时检测
    public final void onNotificationEnabled(DescriptorWriteRequest request) {
        Runnable previous = this.timeoutTask2;
        if (previous != null) {
            this.mainHandler.removeCallbacks(previous);
        }
        y_2 timeoutHolder = new y_2();
        this.timeoutTask2 = (Runnable) (timeoutHolder.b = (Runnable) () -> onCccdTimeout(this, timeoutHolder, request));

        this.mainHandler.postDelayed((Runnable) timeoutHolder.b, 1500L);
    }

    public final void registerCallbacks(Task onDataReceivedTask, l_2 onConfigWriteQueueCallback) {
        this.bondManager.registerTask(onDataReceivedTask);
        this.bondManager.setWriteQueueCallback(onConfigWriteQueueCallback);
    }

    public final boolean isCommandReady() {
        return this.active && this.connectionState == ConnectionState.CONNECTED;
    }

    public final void sendCommand(byte[] payload, l_2 callback) {
        if (this.connectionState != ConnectionState.CONNECTED || payload.length == 0) {
            callback.a(Boolean.FALSE);
        } else {
            Request request = Request.copyWith(
                    ResponseFactory.buildRequest(
                            ResponseFactory.instance,
                            payload, null, 2, null
                    ),
                    TransferMode.WRITE_ACK,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    510,
                    null
            );
            this.bondManager.enqueue(payload, request, result ->
                    isSentStatus(callback, (CommandTransactionResult) result)
            );
        }
    }

    public final String toHexString(byte[] bytes) {
        return pb.m_2.R(
                bytes,
               " ",
                  null,
                  null,
                0,
                  null,
                result -> formatByteAsHex((Byte) result)
               , 30, null);
    }

    // 检查是否为状态帧
    public final boolean isStatusFrame(byte[] data) {
        return data.length >= 2 && data[0] == -10 && (data[1] == 2 || data[1] == 3);
    }

    public final void sendCommandData(byte[] data, Long timeout, l_2 closeConn, Long writeCallback, l_2 response) {
        sendPacket(data, timeout, closeConn, writeCallback, result -> deliverTransactionResult(response, (CommandTransactionResult) result));
    }

    public final String currentTimestamp() {
        return new SimpleDateFormat("", Locale.US).format(new Date()) + "";
    }

    // 检查是否为应答帧
    public final boolean isAckFrame(byte[] data) {
        return data.length >= 2 && data[0] == -10 && data[1] == 0;
    }

    public final void startServiceDiscovery(BluetoothGatt targetGatt, long generation, String reason) {
        if (this.isCurrentGatt(targetGatt, generation)) {
            if (!this.awaitingDisconnect) {
                if (this.autoReconnect) {
                    AppLog.warn("BluetoothManager", "" + generation + "] 服务发现已启动，忽略重复触发: " + reason);
                } else {
                    this.autoReconnect = true;
                    AppLog.debug("BluetoothManager", "" + generation + "] 启动服务发现: " + reason);
                    if (!targetGatt.discoverServices()) {
                        this.failConnect(targetGatt, generation, "discoverServices 返回 false");
                    }

                }
            }
        }
    }

    public final void readDeviceInfo(l_2 callback) {
        this.deviceStatus.setBatteryAcquiredFromAllInfo(false);

        enqueueCommand(this, new byte[]{}, null, null, null, result -> parseAllInfo(callback, this, (CommandResult) result), 14, null);

    }

    public final boolean isResponseFrame(byte[] data) {
        return data.length >= 2 && data[0] == -10 && (data[1] == 1 || data[1] == 0);
    }

    public final Long sendPacket(byte[] data, Long timeout, l_2 closeConn, Long writeCallback, l_2 response) {
        if (this.connectionState == ConnectionState.CONNECTED && this.gatt != null && this.commandCharacteristic != null) {
            if (data.length == 0) {
                response.a(this.createPacket(data, SendStatus.REJECTED));
                return null;
            } else {
                Request taskPacket = ResponseTimer.instance.withTimeout(data, closeConn, timeout);
                FileManager fileManager = this.bondManager;
                return writeCallback == null
                        ? fileManager.enqueue(Arrays.copyOf(data, data.length), taskPacket, response)
                        : fileManager.enqueueAfter(writeCallback, Arrays.copyOf(data, data.length), taskPacket, response);
            }
        } else {
            response.a(this.createPacket(data, SendStatus.DISCONNECTED));
            return null;
        }
    }

    // 停止接收设备主动上传的数据
    public final void logStep(String type) {
        Object localime = this.lock;
        synchronized (localime) {
            this.uploadActive = false;
            AppLog.debug("BluetoothManager", "🧹 停止接收主动上传数据: " + type);
        }
    }

    public final void queryStatus(l_2 response) {
        enqueueCommand(this, new byte[]{}, null, null, null, result -> handleVolumeResponse(this, response, (CommandResult) result), 14, null);
    }

    // 检查是否为心跳帧
    public final boolean isHeartbeatFrame(byte[] data) {
        return data.length >= 2 && data[0] == -10 && data[1] == 3;
    }

    /**
     * 停止自动连接
     */
    public final void clearPendingState() {
        Runnable previous = this.pendingRunnable;
        if (previous != null) {
            this.mainHandler.removeCallbacks(previous);
        }

        this.pendingRunnable = null;
        this.deviceName = null;
        this.boundDeviceName = null;
        AppLog.debug("BluetoothManager", "停止自动连接");
    }

    public final BluetoothAdapter getAdapter2() {
        return (BluetoothAdapter) this.adapterLazy.getValue();
    }
}
