package cn.melmevio.leadeepAI.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;

import bc.p_2;
import bc.q_2;
import bc.r_2;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import badge.AppLog;
import app.badge.WifiHandler;
import app.bluetooth.CommandResult;
import app.bluetooth.CommandSender;
import app.bluetooth.ConnectionState;
import device.DataPayload;
import app.bluetooth.DeviceStatus;
import app.bluetooth.FileManager;
import app.bluetooth.RecordMode;
import device.ResultCallback;
import app.bluetooth.Task;
import app.bluetooth.TaskScheduler;
import app.bluetooth.TransferMode;
import app.bluetooth.Uuids;
import device.WifiSpecifierBuilders;

public final class BluetoothManager2 {
    /**
     * Four delays in milliseconds, starting at 0 and rising to 1.8 seconds.
     */
    public static final long[] retryDelays = {0L, 400L, 1000L, 1800L};
    public WriteRequest pendingWrite;
    public boolean busy;
    public Runnable timeoutTask;
    public Runnable timeoutTask2;
    public long connectCounter;
    public r_2 connectedListener;
    /**
     * Holds the current connection attempt number, set by resetGattState.
     */
    public volatile long bytesWritten;
    public p_2 dataListener;
    public r_2 disconnectListener;
    public q_2 dataListener2;
    public r_2 dataCallback;
    public boolean charsFound;
    public boolean autoReconnect;
    public boolean isPaired;
    public boolean disconnecting;
    public Function1 pendingCallback;
    public boolean awaitingDisconnect;
    public Function1 closeCallback;
    public Function0 fallbackCommand;
    public volatile boolean active;
    public volatile boolean dartBusy;
    public volatile boolean gattStale;
    public boolean hardwareLogActive;
    public boolean activeNotified;
    public FileOutputStream logStream;
    public Runnable pendingRunnable;
    public boolean scanRequested;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic commandCharacteristic;
    public long lastEventTime;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public int retryCount;
    public BluetoothGattCharacteristic dataChar;
    public int droppedBytes;
    public BluetoothGattCharacteristic fileChar;
    public boolean dataReady;
    public BluetoothGattCharacteristic batteryCharacteristic;
    public BluetoothGattCharacteristic configCharacteristic;
    public Runnable scheduledTask;
    public boolean userDisconnected;
    public Runnable connectTimeout;
    public String boundDeviceName2;
    public Function1 connectCallback2;
    public final Context context;
    public ConnectionState connectionState;
    public final DeviceStatus deviceStatus;
    public final ConcurrentHashMap deviceCache;
    public final Handler mainHandler;
    public final ArrayDeque writeQueue;
    public volatile long sessionId;
    public final ResultCallback audioController;
    public final CommandSender commandSender;
    public final WifiSpecifierBuilders frameParser;
    public FileManager bondManager;
    public final TaskScheduler commandBuilder;
    public final Set seenAddresses;
    public final Set ignoredAddresses;
    public final Object lock;
    public String boundName;
    public final GattCallback gattCallback2;
    public boolean autoReconnect2;
    public TransferMode session;

    public final void connectDevice(String nameOrAddress, Function1 resultCallback) {
        // Only devices already in deviceCache can be connected. An unknown key answers false at
        // once.
        BluetoothDevice device = (BluetoothDevice) deviceCache.get(nameOrAddress);
        if (device == null) {
            AppLog.error("BluetoothManager", "❌ 找不到设备: " + nameOrAddress);
            resultCallback.invoke(Boolean.FALSE);
            return;
        }

        // Already connected to the same device: nothing to do
        if (isConnected()) {
            BluetoothGatt currentGatt = this.gatt;
            BluetoothDevice connectedDevice;
            String address;
            if (currentGatt != null && (connectedDevice = currentGatt.getDevice()) != null) {
                address = connectedDevice.getAddress();
            } else {
                address = null;
            }
            // Compares against the MAC address, so a cached key that is not an address never takes
            // this shortcut.
            if (Intrinsics.areEqual(address, nameOrAddress)) {
                AppLog.info("BluetoothManager", "ℹ️ 设备已连接，无需重复连接");
                resultCallback.invoke(Boolean.TRUE);
                return;
            }
        }

        // Already connecting to the same device: reuse the running attempt
        if (connectionState == ConnectionState.CONNECTING) {
            BluetoothGatt currentGatt = this.gatt;
            BluetoothDevice connectedDevice;
            String address;
            if (currentGatt != null && (connectedDevice = currentGatt.getDevice()) != null) {
                address = connectedDevice.getAddress();
            } else {
                address = null;
            }
            if (Intrinsics.areEqual(address, nameOrAddress) || Intrinsics.areEqual(this.boundDeviceName2, nameOrAddress)) {
                AppLog.info("BluetoothManager", "ℹ️ 设备正在连接中，复用当前连接");
                // Only the latest caller is kept. An earlier callback waiting on this attempt is
                // replaced and is not invoked here.
                this.connectCallback2 = resultCallback;
                return;
            }
        }

        this.clearPendingState();
        this.cancelPendingTasks();

        this.userDisconnected = false;
        this.boundDeviceName2 = nameOrAddress;
        setConnectionState(ConnectionState.CONNECTING);
        this.connectCallback2 = resultCallback;

        // Close any leftover GATT before creating a new connection
        this.logStep("new connectGatt boundary");
        BluetoothGatt oldGatt = this.gatt;
        if (oldGatt != null) {
            AppLog.warn("BluetoothManager", "⚠️ 创建新连接前关闭遗留 GATT: " + oldGatt.getDevice().getAddress());
            // An exception from disconnect is swallowed, and close still runs on the old client.
            try {
                oldGatt.disconnect();
            } catch (Exception ignored) { }
            oldGatt.close();
        }
        this.gatt = null;
        // Runs before resetGattState, so the outgoing uploader is handed the previous attempt
        // number.
        bondManager.setSession(sessionId, bytesWritten);
        this.clearCharacteristics();

        this.resetGattState("new connectGatt(" + nameOrAddress + ")", true);
        this.rebuildUploader();

        // Read after resetGattState has bumped the counter, so the timeout carries this attempt's
        // number and not the previous one.
        final long connectionId = this.bytesWritten;

        this.cancelConnectTimeout();
        // Posted before connectGatt so the 10 second limit also covers a connect that never
        // reports back.
        Runnable runnable = this.connectTimeout = () -> onConnectTimeout(this, connectionId);
        this.mainHandler.postDelayed(runnable, 10000L);
        // Direct LE connection with autoConnect set to false.
        this.gatt = device.connectGatt(context, false, gattCallback2, BluetoothDevice.TRANSPORT_LE);
    }

    public final void onWifiSwitchResponse(byte[] data) {
        if (data.length < 2) {
            return;
        }

        // Byte 1 is the switch state and must be 0 or 1. Any other value is ignored.
        int state = data[1] & 255;
        int enabled;
        if (state != 0) {
            if (state != 1) {
                return;
            }
            enabled = 1;
        } else {
            enabled = 0;
        }

        // A two-byte frame is a query reply and is applied as is. With a third byte, the state is
        // applied only when that byte is 1. For example, bytes 1 and 2 of 1,1 apply on, while 1,0
        // applies nothing.
        if (data.length < 3) {
            applyWifiState(enabled, "0xF3 query");
            return;
        }

        int result = data[2] & 255;
        if (result == 1) {
            applyWifiState(enabled, "0xF3 success");
        }
    }

    public final void rebuildUploader() {
        // Releases the command builder and resets the parser before the new uploader is created.
        this.commandBuilder.release();
        this.frameParser.reset();
        this.bondManager = this.createUploader();
    }

    public final void setWifiListener(r_2 listener) {
        this.dataCallback = listener;
    }

    public final void onWifiInfo(byte[] data) {
        if (data.length < 2) {
            return;
        }

        // Byte 1 is the text length, so the frame needs length + 2 bytes. A length of 10 needs at
        // least 12.
        int length = data[1] & 255;
        int end = length + 2;
        if (data.length < end) {
            AppLog.error("BluetoothManager", "❌ WiFi信息数据不完整");
            return;
        }

        byte[] payload = ArraysKt.copyOfRange(data, 2, Math.min(end, data.length));
        StringBuilder builder = new StringBuilder();

        // Each byte becomes one char, and reading stops at the first zero byte.
        for (byte value : payload) {
            if (value == 0) {
                break;
            }
            builder.append((char) value);
        }

        String info = builder.toString();
        AppLog.debug("BluetoothManager", "📶 收到WiFi信息: " + info);
        // Expected format: "ssid:<name>:ver:<version>"
        int ssidIndex = StringsKt.indexOf$default(info, "ssid:", 0, false, 6, null);
        int versionIndex = StringsKt.indexOf$default(info, ":ver:", 0, false, 6, null);
        if (ssidIndex != -1 && versionIndex != -1) {
            // "ssid:Home:ver:1.2" gives ssid "Home" and version "1.2". Text ending in ":ver:"
            // leaves version null.
            String ssid = info.substring(ssidIndex + 5, versionIndex);
            String version = null;

            if (versionIndex + 5 < info.length()) {
                version = info.substring(versionIndex + 5);
            }

            AppLog.debug("BluetoothManager", "📶 WiFi SSID: " + ssid + ", 版本: " + (version == null ? "未知" : version));
            // Checked before setSsid overwrites the cached value.
            boolean firstSsid = deviceStatus.getSsid().length() == 0;
            deviceStatus.setSsid(ssid);

            Function1 callback = this.closeCallback;
            boolean hadCallback = callback != null;

            // The waiting callback is cleared before posting, so it runs once, on the main thread.
            if (callback != null) {
                this.closeCallback = null;
                mainHandler.post(() -> invokeStringCallback(callback, ssid));
            }

            // Runs only for the first non-empty SSID when no caller is waiting. An active upload
            // is moved to WiFi. Otherwise the hotspot is closed unless scanRequested or dartBusy
            // keeps it open.
            if (firstSsid && ssid.length() > 0 && !hadCallback) {
                AppLog.debug("BluetoothManager", "📶 首次获取到SSID");
                UploadManager uploadManager = UploadManager.companion.getInstance(context);
                if (uploadManager.isTransferring()) {
                    AppLog.debug("BluetoothManager", "📶 正在蓝牙传输，通知UploadManager尝试切换到WiFi快传");
                    uploadManager.switchToWifi();
                    return;
                }
                if (!scanRequested && !dartBusy) {
                    AppLog.debug("BluetoothManager", "📶 当前未在WiFi快传中，自动关闭WiFi热点");
                    queueWifiCommand(this, false, null, result -> onWifiHotspotClosed((Boolean) result), 2, null);
                    return;
                }
                AppLog.debug("BluetoothManager", "📶 WiFi快传进行中或 Dart 层等待中，保持WiFi开启");
            }
        } else {
            AppLog.error("BluetoothManager", "❌ WiFi信息格式错误: " + info);
        }
    }

    public final void resetGattState(String reason, boolean newAttempt) {
        if (newAttempt) {
            // Each new attempt takes the next number from connectCounter and stores it in
            // bytesWritten. Logs print it as init#N, and the uploader and the connect timeout
            // capture it.
            bytesWritten = connectCounter += 1L;
        }

        Runnable task = this.timeoutTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }

        timeoutTask = null;
        Runnable task2 = this.timeoutTask2;
        if (task2 != null) {
            mainHandler.removeCallbacks(task2);
        }

        timeoutTask2 = null;
        writeQueue.clear();
        pendingWrite = null;
        busy = false;
        charsFound = false;
        autoReconnect = false;
        isPaired = false;
        disconnecting = false;
        awaitingDisconnect = false;
        seenAddresses.clear();
        ignoredAddresses.clear();
        active = false;
        gattStale = false;
        activeNotified = false;
        AppLog.debug("BluetoothManager", "🧹 [BLE][init#" + bytesWritten + "] 重置 GATT 初始化状态: " + reason);
    }

    public final void setDisconnectListener(r_2 listener) {
        this.disconnectListener = listener;
    }

    public final void sendWifiControl(boolean open, Long timeoutMs, Function1 callback) {
        // Without a connection the callback gets false, and a close request also records the
        // skipped state in WifiHandler.
        if (connectionState != ConnectionState.CONNECTED) {
            AppLog.warn("BluetoothManager", "📡 设备未连接，无法发送WiFi控制命令");
            if (!open) {
                WifiHandler.TransferState.updateStateDefault(
                        WifiHandler.companion,
                        false,
                        "F3 00 skipped: device disconnected",
                        null,
                        null,
                        12,
                        null
                );
            }
            callback.invoke(Boolean.FALSE);
            return;
        }

        // The cached 0xF3 state already matches: skip the command
        int cachedState = this.deviceStatus.getWifiSwitchState();
        String closedLabel = "关闭";
        // A cached state of 1 means open and 0 means closed. A match answers true without sending
        // anything.
        if (cachedState == (open ? 1 : 0)) {
            AppLog.debug("BluetoothManager", "📡 WiFi开关内存缓存已是" + (open ? "开启" : closedLabel) + "，跳过重复0xF3");
            if (!open) {
                WifiHandler.TransferState.updateStateDefault(
                        WifiHandler.companion,
                        false,
                        "F3 00 cached",
                        null,
                        null,
                        12,
                        null
                );
            }
            callback.invoke(Boolean.TRUE);
            return;
        }

        // WiFi must stay on while a fast transfer is running
        boolean transferring = this.scanRequested;
        // Closing is refused while scanRequested is set. Opening is not blocked here.
        if (!open && transferring) {
            AppLog.debug("BluetoothManager", "⚠️ WiFi快传进行中，无法关闭WiFi");
            WifiHandler.TransferState.updateStateDefault(
                    WifiHandler.companion,
                    false,
                    "F3 00 blocked by transferring guard",
                    null,
                    null,
                    12,
                    null
            );
            callback.invoke(Boolean.FALSE);
            return;
        }

        byte state = (byte) (open ? 1 : 0);
        // Command frame [0xF3, state], with state 1 to open and 0 to close.
        byte[] command = new byte[]{(byte) 243, state};

        AppLog.debug("BluetoothManager", "📡 发送WiFi控制命令: " + (open ? "开启" : closedLabel));
        enqueueCommand(
                this,
                command,
                null,
                response -> isFrameOfType(open ? 1 : 0, (byte[]) response),
                timeoutMs,
                response -> buildWifiCallback(open ? 1 : 0, this, open, callback, (CommandResult) response),
                2,
                null
        );
    }

    public final void resetCounters() {
        this.lastEventTime = 0L;
        this.retryCount = 0;
        this.droppedBytes = 0;
    }

    public final void setDeviceListener(p_2 listener) {
        this.dataListener = listener;
    }

    public final boolean isReady() {
        // Read under lock, matching writers that hold the same lock.
        synchronized (lock) {
            return this.dataReady;
        }
    }

    public final void queryVersion(Function1 callback) {
        enqueueCommand(
                this,
                new byte[]{2, 1},
                null,
                createCallback(1),
                null,
                response -> onQueryResponse(this, callback, (CommandResult) response),
                10,
                null
        );
    }

    public final void setStatusListener(q_2 listener) {
        this.dataListener2 = listener;
    }

    public final void notifyReady() {
        AppLog.debug("BluetoothManager", "🔧 开始设备初始化（串行执行）...");
        loadDeviceInfoCache();
        // Handed to the device info result handler instead of running here, after
        // loadDeviceInfoCache and the read.
        Function0 initCallback = () -> runInitSteps(this);
        readDeviceInfo(result -> onDeviceInfoFetched(this, initCallback, (Boolean) result));
    }

    public final void setConnectedListener(r_2 listener) {
        this.connectedListener = listener;
    }

    /**
     * The uploader captures sessionId and bytesWritten when it is built, so it has to be rebuilt
     * after every counter bump.
     */
    public final FileManager createUploader() {
        return new FileManager(
                CurrentTimeMillisRef.INSTANCE,
                audioController,
                commandSender,
                frameParser,
                sessionId,
                bytesWritten,
                error -> handleError((Throwable) error)
        );
    }

    public final void onDescriptorWritten(BluetoothGatt gatt, long attempt) {
        // Acts only for the current GATT and attempt, and only while disconnecting is set.
        if (isCurrentGatt(gatt, attempt) && this.disconnecting) {
            BluetoothGattCharacteristic job = this.notifyCharacteristic;
            if (job != null) {
                AppLog.warn("BluetoothManager", "🔄 [BLE] 华为兜底：重新写入 RESPONSE CCCD 触发设备重发 0x00 录音状态通知");
                // finishInit runs only when the RESPONSE CCCD rewrite was accepted.
                if (this.enableNotification(job, attempt, false, false)) {
                    this.finishInit();
                }
            }
        }
    }

    public final void setInitStep(Function0 step) {
        this.fallbackCommand = step;
    }

    public final void sendStringCommand(String data, Function1 callback) {
        byte[] bytes = data.getBytes(Charsets.UTF_8);
        // Frame: [0x05, length, bytes...]
        byte[] payload = new byte[bytes.length + 2];
        payload[0] = 5;
        // The length byte counts UTF-8 bytes, not characters: "aé" gives 3.
        payload[1] = (byte) bytes.length;
        System.arraycopy(bytes, 0, payload, 2, bytes.length);
        enqueueCommand(this, payload, null, null, null,
                response -> onStringResponse(callback, (CommandResult) response), 14, null);
    }

    public final void saveBinding(String address, String name) {
        this.setBoundAddress(address);
        this.setBoundDeviceName(name);
        AppLog.debug("BluetoothManager", "✅ 保存绑定信息: " + name + " (" + address + ")");
    }

    public final void sendSetting(RecordMode event, Function1 callback) {
        enqueueCommand(
                this,
                new byte[]{13, event.getValue()},
                null,
                null,
                null,
                response -> handleSettingResponse(this, event, callback, (CommandResult) response),
                14,
                null
        );
    }

    public final void manualDisconnect(Task task) {
        // Set before any teardown step runs.
        this.userDisconnected = true;
        this.deviceStatus.setBatteryAcquiredFromAllInfo(false);
        this.logStep("manual disconnect");
        this.cancelConnectTimeout();

        this.cancelPendingTasks();
        this.cleanupConnection();
        if (task != null) {
            FileManager.finishTask(this.bondManager, task, null, null, 6, null);
        }

        this.bondManager.setSession(this.sessionId, this.bytesWritten);

        String connectingName = this.boundDeviceName2;
        Function1 mutationBlock = this.connectCallback2;
        // Decided before the name and callback are cleared below. Any one of the three means a
        // connect was in progress.
        boolean useBlock = this.connectionState == ConnectionState.CONNECTING
                || connectingName != null || mutationBlock != null;

        this.boundDeviceName2 = null;
        this.connectCallback2 = null;

        // Captured before resetGattState bumps the attempt number, then disconnected and closed
        // afterwards.
        BluetoothGatt taskItem = this.gatt;
        this.resetGattState("manual disconnect", true);
        this.rebuildUploader();

        if (taskItem != null) {
            taskItem.disconnect();
        }

        if (taskItem != null) {
            taskItem.close();
        }

        this.gatt = null;
        this.clearCharacteristics();

        if (useBlock) {
            // A pending connect caller is answered with false. Both branches end in NOT_BOUND.
            if (mutationBlock != null) {
                mutationBlock.invoke(Boolean.FALSE);
            }
            this.setConnectionState(ConnectionState.NOT_BOUND);
            AppLog.debug("BluetoothManager", "用户主动取消连接中的设备: " + connectingName);
            return;
        }
        this.setConnectionState(ConnectionState.NOT_BOUND);
        AppLog.debug("BluetoothManager", "用户主动断开连接");
    }

    public final void restoreCache() {
        // An empty firmware version or a zero total storage skips the matching writes.
        if (this.deviceStatus.getFirmwareVersion().length() > 0) {
            this.setFirmwareVersion(this.deviceStatus.getFirmwareVersion());
            AppLog.debug("BluetoothManager", "💾 [缓存] 已保存固件版本: " + this.deviceStatus.getFirmwareVersion());
        }

        if (this.deviceStatus.getTotalStorage() > 0) {
            this.setStorageTotal(this.deviceStatus.getTotalStorage());
            this.setStorageUsed(this.deviceStatus.getUsedStorage());
            this.setDeviceFileCount(this.deviceStatus.getBatteryStatus());
            AppLog.debug("BluetoothManager", "💾 [缓存] 已保存存储空间: " + this.deviceStatus.formatStorage());
        }
    }

    public final void registerCallbacks() {
        UploadManager uploadManager = UploadManager.companion.getInstance(context);
        uploadManager.setDataNotifyListener((client, type, progress, status) -> notifyOtaStatus(this, (String) client, (Boolean) type, (String) progress, (String) status));
        uploadManager.setDeviceDataListener((devId, dataStr, action) -> notifyData(this, (String) devId, (DataPayload) dataStr, (String) action));
        uploadManager.setStatusNotifyListener((serverResp, serverStatus, uploadResp, uploadStatus) -> notifyDataCallback(this, (String) serverResp, (String) serverStatus, (String) uploadResp, (String) uploadStatus));
    }

    public final void setFastUpload(boolean open, Function1 resultCallback) {
        // Only stores the flag, and the callback always gets true.
        this.autoReconnect2 = open;
        AppLog.debug("BluetoothManager", "WiFi快传: " + (open ? "启用" : "禁用"));
        resultCallback.invoke(Boolean.TRUE);
    }

    public final void onGattEvent(BluetoothGatt gatt, long attempt) {
        // Ignore callbacks from a replaced GATT or after initialization was stopped
        if (!isCurrentGatt(gatt, attempt) || awaitingDisconnect) {
            return;
        }

        if (isPaired) {
            AppLog.warn("BluetoothManager", "⏭️ [BLE][init#" + attempt + "] 服务已经初始化，忽略重复初始化");
            return;
        }

        // CCCD writes left from an earlier pass fail the connection instead of being mixed into
        // this setup.
        if (pendingWrite != null || !writeQueue.isEmpty() || busy) {
            failConnect(gatt, attempt, "服务初始化前 CCCD 队列非空");
            return;
        }

        // Set before the service lookup, so a later event for this attempt is ignored even when
        // this pass fails.
        isPaired = true;
        autoReconnect = true;

        Uuids uuids = Uuids.INSTANCE;
        BluetoothGattService service = gatt.getService(uuids.getServiceUuid());
        if (service == null) {
            failConnect(gatt, attempt, "未找到目标服务");
            return;
        }

        this.commandCharacteristic = service.getCharacteristic(uuids.getCommandUuid());
        this.notifyCharacteristic = service.getCharacteristic(uuids.getResponseUuid());
        this.dataChar = service.getCharacteristic(uuids.getDataUuid());
        this.fileChar = service.getCharacteristic(uuids.getFileUuid());
        this.batteryCharacteristic = service.getCharacteristic(uuids.getBatteryUuid());
        this.configCharacteristic = service.getCharacteristic(uuids.getConfigUuid());

        // COMMAND and RESPONSE are required; FILE is optional
        if (commandCharacteristic == null) {
            failConnect(gatt, attempt, "缺少 COMMAND characteristic");
            return;
        }
        if (notifyCharacteristic == null) {
            failConnect(gatt, attempt, "缺少 RESPONSE characteristic");
            return;
        }
        // FILE is optional. The connection goes on, but active stays false and hardware file
        // upload is unavailable.
        if (fileChar == null) {
            active = false;
            AppLog.warn("BluetoothManager", "⚠️ [BLE][init#" + attempt + "] 缺少 FILE characteristic，硬件文件上传不可用");
        }

        this.activeNotified = false;
        // RESPONSE notifications are enabled first, and the rest are queued only if that succeeds.
        // Then finishInit runs, followed by finishGattInit.
        if (enqueueCccd(this, notifyCharacteristic, attempt, true, false, 8, null)) {
            enqueueCccd(this, dataChar, attempt, false, false, 8, null);
            enqueueCccd(this, fileChar, attempt, false, false, 8, null);
            enqueueCccd(this, batteryCharacteristic, attempt, false, false, 8, null);
            this.finishInit();
            this.finishGattInit(gatt, attempt);
        }
    }

    public final void handleNotify(byte[] data) {
        // Data is written only while hardware logging is on and a stream is open. Write errors are
        // logged, not rethrown.
        if (this.hardwareLogActive && this.logStream != null) {
            // The log line previews at most the first 8 bytes.
            String preview = CollectionsKt.joinToString$default((Iterable) ArraysKt.take(data, 8), " ", null, null, 0, null,
                    value -> formatByte((Byte) value), 30, null);
            AppLog.debug("BluetoothManager", "📋 硬件日志数据: " + data.length + " 字节, 前8字节: [" + preview + "]");

            try {
                FileOutputStream stream = this.logStream;
                if (stream != null) {
                    stream.write(data);
                }
            } catch (Exception e) {
                AppLog.error("BluetoothManager", "📋 写入硬件日志失败: " + e.getMessage());
            }
        }
    }
}
