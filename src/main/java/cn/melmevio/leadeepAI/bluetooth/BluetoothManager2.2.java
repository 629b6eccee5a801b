package cn.melmevio.leadeepAI.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import ble.CommandDispatcher;
import app.bluetooth.CommandSender;
import app.bluetooth.CommandWriteResult;
import app.bluetooth.ConnectionState;
import app.bluetooth.DeviceInfo;
import app.bluetooth.DeviceStatus;
import app.bluetooth.FileManager;
import app.bluetooth.NameHolder;
import app.bluetooth.RecordMode;
import app.bluetooth.ResultCallback;
import app.bluetooth.TaskScheduler;
import app.bluetooth.TransferMode;
import app.bluetooth.Uuids;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import logging.AppLog;

/**
 * 蓝牙管理器 - 负责设备扫描、连接、GATT 通信
 */
public final class BluetoothManager2 {
    public static volatile BluetoothManager2 instance;
    public Function0 initDoneAction;
    public Function1 pendingCallback;
    public volatile boolean ready;
    public String lastAddr;
    public BluetoothLeScanner scanner;
    public long lastActivity;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic commandCharacteristic;
    public BluetoothGattCharacteristic fileChar;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public String logFileName;
    public Function1 connectCallback;
    public String lastSn;
    public final Context context;
    public final Lazy adapterLazy;
    public ConnectionState connectionState;
    public DeviceInfo recordingState;
    public volatile int recordingStateCode;
    public final DeviceStatus deviceStatus;
    public final NameHolder commandQueue;
    public final List<DiscoveredDevice> discoveredDevices;
    public final ConcurrentHashMap<String, BluetoothDevice> devicesByAddress;
    public final Handler mainHandler;
    public final ArrayDeque taskQueue;
    public volatile long sessionId;
    public final ResultCallback resultHandler;
    public final CommandSender commandSender;
    public final CommandDispatcher commandDispatcher;
    public FileManager fileManager;
    public final TaskScheduler taskScheduler;
    public final Set pendingAddresses;
    public final Set ignoredAddresses;
    public final long retryDelayMs;
    public final Object lock;
    public long bufferLimit;
    public int lastChunkIndex;
    public RecordMode recordMode;
    public String boundName;
    public final SharedPreferences prefs;
    public final StateReceiver stateReceiver;
    public final DeviceScanCallback scanCallback;
    public final GattCallback gattCallback;
    public boolean autoReconnectEnabled;
    public TransferMode transferMode;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Double-checked locking. Because instance is volatile, a thread that sees it non-null
         * sees a fully built manager. The second read inside the lock stops two threads from both
         * constructing one.
         */
        public final BluetoothManager2 getInstance(Context context) {
            BluetoothManager2 current = BluetoothManager2.getInstance();
            if (current == null) {
                BluetoothManager2 created;
                synchronized (this) {
                    created = BluetoothManager2.getInstance();
                    if (created == null) {
                        // The application context is stored, so the singleton does not hold on to
                        // an Activity.
                        created = new BluetoothManager2(Objects.requireNonNull(context.getApplicationContext()), null);
                        BluetoothManager2.setInstance(created);
                    }
                }
                return created;
            }
            return current;
        }

        public Companion() {}
    }

    public BluetoothManager2(Context context) {
        this.context = context;
        adapterLazy = LazyKt.lazy(() -> getBluetoothAdapter(this));
        connectionState = ConnectionState.NOT_BOUND;
        // recordingStateCode starts equal to the code of the IDLE state held in recordingState.
        recordingStateCode = (recordingState = DeviceInfo.IDLE).getCode();
        deviceStatus = new DeviceStatus();
        commandQueue = new NameHolder();
        discoveredDevices = new ArrayList<>();
        devicesByAddress = new ConcurrentHashMap<>();
        mainHandler = new Handler(Looper.getMainLooper());
        taskQueue = new ArrayDeque<>();
        sessionId = 1L;
        resultHandler = result -> runOnMainThread(this, result);
        commandSender = (timeoutMs, callback) -> scheduleTimeout(this, timeoutMs, callback);
        commandDispatcher = new CommandDispatcher(
                () -> snapshotRecordingStatus(this),
                new WriteScheduledCommandRef(this),
                commandSender,
                0L,
                result -> onFileListReceived(this, (CommandWriteResult) result),
                new RecoverCommandWriteRef(this),
                8,
                null);
        fileManager = createUploader();
        taskScheduler = new TaskScheduler(
                () -> getFileManager(this),
                resultHandler,
                () -> clearResponseCallback(this));
        pendingAddresses = new LinkedHashSet<>();
        ignoredAddresses = new LinkedHashSet<>();
        // 10 000 ms is 10 s.
        retryDelayMs = 10000L;
        lock = new Object();
        // 1 048 576 bytes is 1024 × 1024, one MiB.
        bufferLimit = 1048576L;
        // -1 lies below every non-negative chunk index.
        lastChunkIndex = -1;
        recordMode = RecordMode.ONLY_RECORD;
        boundName = "";
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = context.getSharedPreferences("bluetooth_prefs", 0);
        stateReceiver = new StateReceiver();
        // registerCallbacks and registerStateReceiver run before scanCallback, gattCallback,
        // autoReconnectEnabled and transferMode are assigned. Anything they call synchronously
        // sees those fields as null or false.
        registerCallbacks();
        registerStateReceiver();
        AppLog.debug("BluetoothManager", "✅ BluetoothManager 初始化完成");
        // resetSession runs 400 ms later on the main looper.
        mainHandler.postDelayed(() -> resetSession(this), 400L);
        scanCallback = new DeviceScanCallback();
        gattCallback = new GattCallback();
        this.autoReconnectEnabled = true;
        transferMode = TransferMode.WIFI;
    }

    /**
     * 监听系统蓝牙开关与 ACL 连接/断开广播
     */
    final class StateReceiver extends BroadcastReceiver {

        public static void notifyBluetoothDisabled(BluetoothManager2 manager) {
            Function1 listener = manager.getBluetoothStateListener();
            if (listener != null) {
                listener.invoke(Boolean.FALSE);
            }
        }

        /**
         * Runs 400 ms after the adapter comes back on. The conditions are checked again because
         * the connection state may have changed in between. startAutoReconnect takes the SN first,
         * then the name.
         */
        public static void autoReconnect(BluetoothManager2 manager, String deviceName, String deviceSn) {
            if (manager.hasBoundDevice() && !BluetoothManager2.isManualDisconnect(manager) && !manager.isConnected()) {
                AppLog.debug("BluetoothManager", "🔄 延迟0.4秒后启动自动重连: " + deviceName + " (" + deviceSn + ")");
                manager.startAutoReconnect(deviceSn, deviceName);
            }
        }

        /**
         * Runs 500 ms after the ACL event and skips if a connection exists by then. The device is
         * stored by address. If the address is not yet in discoveredDevices, a placeholder entry
         * is added with RSSI -70, the bound SN (or "") and an empty device type. Scanning stops
         * before the GATT connect.
         */
        public static void connectAclDevice(BluetoothManager2 manager, BluetoothDevice device, String name) {
            if (!manager.isConnected()) {
                BluetoothManager2.getDevicesByAddress(manager).put(device.getAddress(), device);
                boolean known = false;
                for (DiscoveredDevice discovered : manager.getDiscoveredDevices()) {
                    if (Intrinsics.areEqual(discovered.getAddress(), device.getAddress())) {
                        known = true;
                        break;
                    }
                }
                if (!known) {
                    String sn = manager.getBoundDeviceSn();
                    manager.getDiscoveredDevices().add(new DiscoveredDevice(
                            Objects.requireNonNull(device.getAddress()),
                            name,
                            -70,
                            sn == null ? "" : sn,
                            ""));
                }
                manager.stopScan();
                manager.connectDevice(device.getAddress(), given -> onPairedConnectResult(manager, (Boolean) given));
            }
        }

        public static void notifyBluetoothEnabled(BluetoothManager2 manager) {
            Function1 listener = manager.getBluetoothStateListener();
            if (listener != null) {
                listener.invoke(Boolean.TRUE);
            }
        }

        /**
         * On failure, falls back to scan-based reconnect with the bound SN and name, but only if a
         * device is still bound and the user did not disconnect manually.
         */
        public static final Unit onPairedConnectResult(BluetoothManager2 manager, boolean success) {
            AppLog.debug("BluetoothManager",
                    success ? "✅ 系统配对后 GATT 连接成功"
                    : "❌ 系统配对后 GATT 连接失败，回退到扫描重连");
            if (!success && manager.hasBoundDevice() && !BluetoothManager2.isManualDisconnect(manager)) {
                manager.startAutoReconnect(manager.getBoundDeviceSn(), manager.getBoundDeviceName());
            }
            return Unit.INSTANCE;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or action is ignored.
            String action = intent != null ? intent.getAction() : null;
            if (action == null) {
                return;
            }
            BluetoothManager2 manager = BluetoothManager2.this;
            switch (action) {
                case "android.bluetooth.adapter.action.STATE_CHANGED": {
                    // 10 and 12 are BluetoothAdapter.STATE_OFF and STATE_ON. The MIN_VALUE default
                    // and the turning-on and turning-off states match neither and are ignored.
                    int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                    if (state == 10) {
                        AppLog.debug("BluetoothManager", "🔵 系统蓝牙已关闭");
                        // Listeners are told on the main thread. Pending scan-timeout and
                        // reconnect tasks are cancelled and cleared, so none fires while the
                        // adapter is off.
                        BluetoothManager2.getMainHandler(manager).post(() -> notifyBluetoothDisabled(manager));
                        BluetoothManager2.setScanning(manager, false);
                        Runnable scanTimeout = BluetoothManager2.getScanTimeoutTask(manager);
                        if (scanTimeout != null) {
                            BluetoothManager2.getMainHandler(manager).removeCallbacks(scanTimeout);
                        }
                        BluetoothManager2.setScanTimeoutTask(manager, null);
                        BluetoothManager2.setScanner(manager, null);
                        Runnable reconnect = BluetoothManager2.getReconnectTask(manager);
                        if (reconnect != null) {
                            BluetoothManager2.getMainHandler(manager).removeCallbacks(reconnect);
                        }
                        BluetoothManager2.setReconnectTask(manager, null);
                        BluetoothManager2.setDeviceName(manager, null);
                        BluetoothManager2.setLastAddress(manager, null);
                        BluetoothManager2.updateConnectionState(manager, ConnectionState.SYSTEM_BLUE_SWITCH_OFF);
                    } else if (state == 12) {
                        AppLog.debug("BluetoothManager", "🔵 系统蓝牙已打开");
                        AppLog.debug("BluetoothManager", "   • hasBoundDevice: " + manager.hasBoundDevice());
                        AppLog.debug("BluetoothManager", "   • boundDeviceSn: " + manager.getBoundDeviceSn());
                        AppLog.debug("BluetoothManager", "   • isManualDisconnect: " + BluetoothManager2.isManualDisconnect(manager));
                        AppLog.debug("BluetoothManager", "   • isConnected: " + manager.isConnected());
                        BluetoothManager2.getMainHandler(manager).post(() -> notifyBluetoothEnabled(manager));
                        // Reconnects only for a bound device that was not manually disconnected
                        // and is not connected. SN and name are captured now, so the delayed task
                        // uses the device bound at switch-on time.
                        if (manager.hasBoundDevice() && !BluetoothManager2.isManualDisconnect(manager) && !manager.isConnected()) {
                            AppLog.debug("BluetoothManager", "🔄 蓝牙重新打开，准备启动自动重连...");
                            BluetoothManager2.updateConnectionState(manager, ConnectionState.DISCONNECTED);
                            String boundSn = manager.getBoundDeviceSn();
                            String boundDeviceName = manager.getBoundDeviceName();
                            BluetoothManager2.getMainHandler(manager)
                                    .postDelayed(() -> autoReconnect(manager, boundDeviceName, boundSn), 400L);
                        }
                    }
                    break;
                }
                case "android.bluetooth.device.action.ACL_CONNECTED": {
                    int sdkInt = Build.VERSION.SDK_INT;
                    BluetoothDevice connectedDevice;
                    // From API 33 the typed getParcelableExtra is used; older releases only have
                    // the untyped form.
                    if (sdkInt >= 33) {
                        connectedDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE",
                                BluetoothDevice.class);
                    } else {
                        connectedDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    }
                    if (connectedDevice == null) {
                        break;
                    }
                    // BLUETOOTH_CONNECT is a runtime permission from API 31, and getName needs it;
                    // 0 is PERMISSION_GRANTED. Without it the name stays "" and no GATT connection
                    // is attempted.
                    boolean hasPermission = !(sdkInt >= 31 && ContextCompat.checkSelfPermission(
                            BluetoothManager2.getContext(manager), "android.permission.BLUETOOTH_CONNECT") != 0);
                    String name = hasPermission ? connectedDevice.getName() : null;
                    if (name == null) {
                        name = "";
                    }
                    AppLog.debug("BluetoothManager", "📡 系统级设备连接 (ACL): " + name + " [" + connectedDevice.getAddress() + "]");
                    if (!manager.isConnected() && manager.hasBoundDevice() && !BluetoothManager2.isManualDisconnect(manager) && hasPermission) {
                        String boundDeviceName = manager.getBoundDeviceName();
                        if (boundDeviceName == null) {
                            boundDeviceName = "";
                        }
                        // 名称包含绑定设备名称的后 8 位即视为匹配
                        boolean matchSuffix = boundDeviceName.length() > 0
                                && StringsKt.contains(name, StringsKt.takeLast(boundDeviceName, 8), false);
                        boolean matchKeyword = false;
                        for (String keyword : Uuids.INSTANCE.getDeviceNameKeywords()) {
                            if (StringsKt.contains(name, keyword, false)) {
                                matchKeyword = true;
                                break;
                            }
                        }
                        if (matchSuffix || matchKeyword) {
                            AppLog.debug("BluetoothManager", "✅ 系统级连接匹配绑定设备，准备建立 GATT 连接: ".concat(name));
                            String matchedName = name;
                            // The connect waits 500 ms after the ACL event.
                            BluetoothManager2.getMainHandler(manager)
                                    .postDelayed(() -> connectAclDevice(manager, connectedDevice, matchedName), 500L);
                        }
                    }
                    break;
                }
                case "android.bluetooth.device.action.ACL_DISCONNECTED": {
                    int sdkInt = Build.VERSION.SDK_INT;
                    BluetoothDevice disconnectedDevice;
                    if (sdkInt >= 33) {
                        disconnectedDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE",
                                BluetoothDevice.class);
                    } else {
                        disconnectedDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    }
                    if (disconnectedDevice != null) {
                        String label;
                        // Without the permission only the address is used as the label, since
                        // getName needs BLUETOOTH_CONNECT from API 31.
                        if (sdkInt >= 31 && ContextCompat.checkSelfPermission(
                                BluetoothManager2.getContext(manager), "android.permission.BLUETOOTH_CONNECT") != 0) {
                            label = disconnectedDevice.getAddress();
                        } else {
                            label = disconnectedDevice.getName();
                            if (label == null) {
                                label = "unknown";
                            }
                        }
                        AppLog.debug("BluetoothManager", "📡 系统级设备断开 (ACL): " + label + " [" + disconnectedDevice.getAddress() + "]");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    final class DeviceScanCallback extends ScanCallback {

        /**
         * The result is ignored. A failed auto-connect from scanning is not acted on here.
         */
        public static Unit onConnectAttemptResult(boolean ok) {
            return Unit.INSTANCE;
        }

        /**
         * Listeners receive a copy of the list, so later additions from scan callbacks do not
         * change what they hold.
         */
        public static void notifyDiscoveredDevices(BluetoothManager2 manager) {
            Function1 listener = manager.getScanResultListener();
            if (listener != null) {
                listener.invoke(CollectionsKt.toList(manager.getDiscoveredDevices()));
            }
        }

        public static void notifyDeviceListUpdated(BluetoothManager2 manager) {
            Function1 listener = manager.getScanResultListener();
            if (listener != null) {
                listener.invoke(CollectionsKt.toList(manager.getDiscoveredDevices()));
            }
        }

        public static Unit onAutoConnectResult(boolean ok) {
            return Unit.INSTANCE;
        }

        @Override
        public void onScanFailed(int errorCode) {
            BluetoothManager2 manager = BluetoothManager2.this;
            AppLog.error("BluetoothManager", "❌ 扫描失败: " + errorCode);
            BluetoothManager2.setScanning(manager, false);
            Runnable task = BluetoothManager2.getScanTimeoutTask(manager);
            if (task != null) {
                BluetoothManager2.getMainHandler(manager).removeCallbacks(task);
            }
            BluetoothManager2.setScanTimeoutTask(manager, null);
            Function2 errorListener = manager.getScanErrorListener();
            if (errorListener != null) {
                errorListener.invoke("scan_failed", "系统蓝牙扫描失败(" + errorCode + ")");
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothManager2 manager = BluetoothManager2.this;
            BluetoothDevice device = result.getDevice();
            ScanRecord scanRecord = result.getScanRecord();
            // The advertised name is preferred. device.getName() is asked only when the scan
            // record has none, and from API 31 only with BLUETOOTH_CONNECT granted.
            String deviceName = scanRecord != null ? scanRecord.getDeviceName() : null;
            if (deviceName == null) {
                if (Build.VERSION.SDK_INT >= 31) {
                    if (ContextCompat.checkSelfPermission(BluetoothManager2.getContext(manager),
                            "android.permission.BLUETOOTH_CONNECT") == 0) {
                        deviceName = device.getName();
                    }
                } else {
                    deviceName = device.getName();
                }
            }

            if (deviceName == null) {
                ScanRecord record = result.getScanRecord();
                SparseArray<byte[]> mfg = record != null ? record.getManufacturerSpecificData() : null;
                // A nameless device survives only if its manufacturer data holds ID 20068. It is
                // then listed under its address.
                if (mfg == null || mfg.get(20068) == null) {
                    return;
                }
                AppLog.warn("BluetoothManager", "⚠️ [HarmonyOS兼容] 收到厂商ID匹配的设备但名称为null，地址: " + device.getAddress() + "，尝试使用地址继续处理");
            }

            String finalName = deviceName == null ? device.getAddress() : deviceName;

            boolean isTargetName = false;
            for (String target : Uuids.INSTANCE.getDeviceNameKeywords()) {
                if (StringsKt.contains(finalName, target, false)) {
                    isTargetName = true;
                    break;
                }
            }

            ScanRecord scanRec = result.getScanRecord();
            SparseArray<byte[]> mfg = scanRec != null ? scanRec.getManufacturerSpecificData() : null;
            boolean hasTargetMfgData = mfg != null && mfg.get(20068) != null;

            // A device is kept if its name contains a keyword, or if it had no name at all but
            // carries manufacturer ID 20068. A named device without a keyword is dropped even when
            // it carries ID 20068.
            if (!isTargetName && (deviceName != null || !hasTargetMfgData)) {
                return;
            }

            ScanRecord scanRecord2 = result.getScanRecord();
            SparseArray<byte[]> mfgData;
            byte[] manufacturerData = null;
            if (scanRecord2 != null && (mfgData = scanRecord2.getManufacturerSpecificData()) != null
                    && mfgData.size() > 0) {
                int size = mfgData.size();
                for (int i = 0; i < size; i++) {
                    int key = mfgData.keyAt(i);
                    byte[] value = mfgData.get(key);
                    if (value != null) {
                        // 厂商 ID（小端）放在前两个字节，后接原始数据
                        byte[] packet = new byte[value.length + 2];
                        packet[0] = (byte) (key & 0xFF);
                        packet[1] = (byte) (key >> 8 & 0xFF);
                        ArraysKt.copyInto(value, packet, 2, 0, value.length);

                        // 优先选择: 20068 或 能成功解析出非空内容的数据
                        if (key == 20068 || DiscoveredDevice.DeviceParser.parseSn$default(
                                DiscoveredDevice.parser, packet, false, 2, null).length() > 0) {
                            manufacturerData = packet;
                            break;
                        }
                        // 备用: 选择长度最长的
                        if (manufacturerData == null || packet.length > manufacturerData.length) {
                            manufacturerData = packet;
                        }
                    }
                }
            }

            SparseArray<byte[]> mfgData2 = scanRecord2 != null ? scanRecord2.getManufacturerSpecificData() : null;

            // 使用选出的厂商数据解析 SN 与设备类型
            DiscoveredDevice.DeviceParser parser = DiscoveredDevice.parser;
            // manufacturerData is null when the record has no manufacturer data, and the parser is
            // then called with null.
            String sn = DiscoveredDevice.DeviceParser.parseSn$default(parser, manufacturerData, false, 2, null);
            String devType = parser.parseScanRecord(manufacturerData, mfgData2);

            // An empty device type triggers a dump of the raw manufacturer data to the log.
            if (devType.length() == 0) {
                BluetoothManager2.logManufacturerData(manager, finalName, mfgData2, manufacturerData);
            }

            int existingIndex = -1;
            int index = 0;
            for (DiscoveredDevice discovered : manager.getDiscoveredDevices()) {
                if (Intrinsics.areEqual(discovered.getAddress(), device.getAddress())) {
                    existingIndex = index;
                    break;
                }
                index++;
            }
            if (existingIndex >= 0) {
                DiscoveredDevice existing = manager.getDiscoveredDevices().get(existingIndex);
                // Only empty fields are filled. Once an entry has an SN or device type, later
                // sightings never overwrite it, and address, name and RSSI stay as first recorded.
                // If neither field goes from empty to known, nothing is posted and no auto-connect
                // is tried.
                boolean snChanged = existing.getSn().length() == 0 && sn.length() > 0;
                boolean devTypeChanged = existing.getDevType().length() == 0 && devType.length() > 0;
                if (snChanged || devTypeChanged) {
                    manager.getDiscoveredDevices().set(existingIndex,
                            DiscoveredDevice.copy$default(existing, null, null, 0,
                                    sn.length() > 0 ? sn : existing.getSn(),
                                    devType.length() > 0 ? devType : existing.getDevType(),
                                    7, null));
                    AppLog.debug("BluetoothManager", "🔄 更新设备信息: " + finalName + " (SN: " + sn + ", devType: " + devType + ")");
                    BluetoothManager2.getMainHandler(manager).post(() -> notifyDeviceListUpdated(manager));
                    CharSequence targetSn = BluetoothManager2.getTargetSn(manager);
                    // For a known address, auto-connect happens only in the same pass that fills
                    // its SN or type, and only when the parsed SN equals the target. An empty
                    // target SN disables auto-connect.
                    if (targetSn != null && targetSn.length() != 0) {
                        if (!Intrinsics.areEqual(sn, targetSn)) {
                            return;
                        }
                        AppLog.debug("BluetoothManager", "✓ 匹配目标设备（SN更新后），自动连接");
                        manager.stopScan();
                        manager.connectDevice(device.getAddress(), given -> onAutoConnectResult((Boolean) given));
                    }
                }
            } else {
                DiscoveredDevice newDevice = new DiscoveredDevice(
                        Objects.requireNonNull(device.getAddress()),
                        Objects.requireNonNull(finalName),
                        result.getRssi(),
                        sn,
                        devType);
                manager.getDiscoveredDevices().add(newDevice);
                // devicesByAddress is filled only for addresses seen for the first time.
                BluetoothManager2.getDevicesByAddress(manager).put(device.getAddress(), device);
                BluetoothManager2.getMainHandler(manager).post(() -> notifyDiscoveredDevices(manager));
                AppLog.debug("BluetoothManager", "🔍 发现新设备: " + finalName + " (SN: " + sn + ", devType: " + devType + "), RSSI: " + result.getRssi());
                CharSequence targetSn = BluetoothManager2.getTargetSn(manager);
                // Auto-connect fires only when a non-empty target SN equals the parsed SN.
                // Scanning is stopped first.
                if (targetSn != null && targetSn.length() != 0 && Intrinsics.areEqual(sn, targetSn)) {
                    AppLog.debug("BluetoothManager", "✓ 匹配目标设备，自动连接");
                    manager.stopScan();
                    manager.connectDevice(device.getAddress(), given -> onConnectAttemptResult((Boolean) given));
                }
            }
        }
    }

    final class GattCallback extends BluetoothGattCallback {

        /**
         * Runs on the main thread after a command write. The result is dropped if the GATT object
         * or init generation changed since the callback fired.
         */
        public static void handleCommandWriteResult(BluetoothGatt gatt, BluetoothManager2 manager, long generation, boolean ok) {
            if (gatt == BluetoothManager2.getGatt(manager) && generation == BluetoothManager2.getInitGeneration(manager)) {
                CommandWriteResult result = BluetoothManager2.getWriteTracker(manager).completeWrite(ok, generation);
                if (result != null) {
                    BluetoothManager2.getWriteResultListener(manager).onWriteResult(
                            result.getRequestId(),
                            result.isSuccessful(),
                            result.getSessionGeneration(),
                            result.getConnectionGeneration());
                }
            }
        }

        /**
         * newState 0 is BluetoothProfile.STATE_DISCONNECTED and 2 is STATE_CONNECTED. The
         * connecting and disconnecting states fall through and do nothing. Status 0 is
         * GATT_SUCCESS.
         */
        public static void handleConnectionState(BluetoothGatt gatt, BluetoothManager2 manager, int status, int newState) {
            if (gatt != BluetoothManager2.getGatt(manager)) {
                AppLog.warn("BluetoothManager", "⏭️ 忽略旧 GATT 连接状态回调: status=" + status + ", newState=" + newState);
                return;
            }
            if (newState != 0) {
                if (newState == 2) {
                    if (status != 0) {
                        BluetoothManager2.failInitialization(manager, gatt, BluetoothManager2.getInitGeneration(manager),
                                "连接回调失败 status=" + status);
                        return;
                    }
                    // A repeated STATE_CONNECTED is ignored, so MTU negotiation and service
                    // discovery start only once per connection.
                    if (BluetoothManager2.isInitStarted(manager)) {
                        AppLog.warn("BluetoothManager", "⏭️ [BLE][init#" + BluetoothManager2.getInitGeneration(manager) + "] 忽略重复 STATE_CONNECTED 回调");
                        return;
                    }
                    AppLog.debug("BluetoothManager", "✅ 设备物理连接成功，开始初始化: " + gatt.getDevice().getName());
                    BluetoothManager2.setConnectTimeoutTask(manager, null);
                    BluetoothManager2.setInitStarted(manager, true);
                    // 517 is the largest ATT MTU Android will request. When requestMtu is
                    // accepted, discovery starts from onMtuChanged. When it returns false no MTU
                    // callback follows, so discovery starts here instead.
                    if (!gatt.requestMtu(517)) {
                        AppLog.warn("BluetoothManager", "⚠️ [BLE][init#" + BluetoothManager2.getInitGeneration(manager) + "] requestMtu 返回 false，使用默认 MTU 继续服务发现");
                        BluetoothManager2.startServiceDiscovery(manager, gatt, BluetoothManager2.getInitGeneration(manager), "requestMtu=false");
                    }
                }
                return;
            }
            AppLog.debug("BluetoothManager", "🔌 设备断开连接");
            BluetoothManager2.setConnectTimeoutTask(manager, null);
            BluetoothManager2.handleDisconnected(manager, gatt);
        }

        public static void handleMtuChanged(BluetoothManager2 manager, BluetoothGatt gatt, long generation, int mtu, int status) {
            if (!BluetoothManager2.isCurrentGatt(manager, gatt, generation)) {
                AppLog.warn("BluetoothManager", "⏭️ 忽略旧 GATT/世代的 MTU 回调: mtu=" + mtu + ", status=" + status);
                return;
            }
            if (status == 0) {
                AppLog.debug("BluetoothManager", "MTU 已更新: " + mtu);
            } else {
                AppLog.warn("BluetoothManager", "⚠️ MTU 更新失败: status=" + status + "，使用默认 MTU 继续");
            }
            // Discovery goes ahead whether or not the MTU change succeeded. A failed status only
            // means the default MTU stays.
            BluetoothManager2.startServiceDiscovery(manager, gatt, generation, "onMtuChanged(status=" + status + ")");
        }

        public static void handleServicesDiscovered(BluetoothManager2 manager, BluetoothGatt gatt, long generation, int status) {
            if (!BluetoothManager2.isCurrentGatt(manager, gatt, generation)) {
                AppLog.warn("BluetoothManager", "⏭️ 忽略旧 GATT/世代的服务发现回调: status=" + status);
                return;
            }
            // This check comes before the status check, so a second callback, even a failing one,
            // never restarts CCCD setup or fails the init.
            if (BluetoothManager2.isServicesDiscovered(manager)) {
                AppLog.warn("BluetoothManager", "⏭️ [BLE][init#" + generation + "] 忽略重复 onServicesDiscovered，CCCD 队列保持不变");
                return;
            }
            if (status != 0) {
                BluetoothManager2.failInitialization(manager, gatt, generation, "服务发现失败 status=" + status);
                return;
            }
            BluetoothManager2.onServicesReady(manager, gatt, generation);
        }

        public static void handleDescriptorWriteResult(BluetoothManager2 manager, BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, long generation) {
            BluetoothManager2.handleDescriptorWrite(manager, gatt, descriptor, status, generation);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BluetoothManager2 manager = BluetoothManager2.this;
            if (gatt != BluetoothManager2.getGatt(manager)) {
                AppLog.warn("BluetoothManager", "⏭️ 忽略旧 GATT 的通知数据(deprecated): " + characteristic.getUuid());
                return;
            }
            // The value is read from the characteristic object. Null or empty values are only
            // logged, never dispatched.
            byte[] data = characteristic.getValue();
            if (data != null && data.length != 0) {
                UUID charUuid = characteristic.getUuid();
                Uuids uuids = Uuids.INSTANCE;
                if (Intrinsics.areEqual(charUuid, uuids.getNotifyUuid())) {
                    BluetoothManager2.handleNotifyData(manager, data);
                    return;
                }
                if (Intrinsics.areEqual(charUuid, uuids.getAckUuid())) {
                    BluetoothManager2.handleAckData(manager, data);
                    return;
                }
                if (Intrinsics.areEqual(charUuid, uuids.getEventUuid())) {
                    BluetoothManager2.handleEventData(manager, data);
                    return;
                }
                // Stream data is dropped unless streaming is enabled.
                if (Intrinsics.areEqual(charUuid, uuids.getStreamUuid()) && BluetoothManager2.isStreamEnabled(manager)) {
                    BluetoothManager2.handleStreamData(manager, data);
                }
                return;
            }
            AppLog.warn("BluetoothManager", "⚠️ [BLE] onCharacteristicChanged(deprecated): value is null/empty, uuid=" + characteristic.getUuid() + " (华为HarmonyOS已知问题，由0x24兜底)");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothManager2 manager = BluetoothManager2.this;
            if (gatt != BluetoothManager2.getGatt(manager)) {
                AppLog.warn("BluetoothManager", "⏭️ 忽略旧 GATT 的特征写入回调: " + characteristic.getUuid());
                return;
            }
            UUID charUuid = characteristic.getUuid();
            Uuids uuids = Uuids.INSTANCE;
            // The write callback is cleared before it is invoked, so it fires at most once per
            // write, and it may install a new callback for a follow-up write. Unlike command
            // writes, it runs directly on the binder thread.
            if (Intrinsics.areEqual(charUuid, uuids.getWriteUuid())) {
                boolean ok = status == 0;
                Function1 callback = BluetoothManager2.getWriteCallback(manager);
                BluetoothManager2.setWriteCallback(manager, null);
                if (callback != null) {
                    callback.invoke(ok);
                }
            } else if (Intrinsics.areEqual(charUuid, uuids.getCommandUuid())) {
                boolean ok = status == 0;
                long generation = BluetoothManager2.getInitGeneration(manager);
                // Command write results go to the main thread with the generation read now, not
                // when the posted task runs.
                BluetoothManager2.getMainHandler(manager).post(() -> handleCommandWriteResult(gatt, manager, generation, ok));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothManager2 manager = BluetoothManager2.this;
            // These two flags change on the binder callback thread, before the main-thread
            // handling posted below runs. Only a disconnect of the current GATT touches them.
            if (newState == 0 && gatt == BluetoothManager2.getGatt(manager)) {
                BluetoothManager2.setBusy(manager, false);
                BluetoothManager2.setWriteInFlight(manager, true);
                manager.logStep("GATT disconnected (Binder boundary)");
            }
            // All state handling moves to the main thread, where handleConnectionState checks
            // again that this gatt is still the current one.
            BluetoothManager2.getMainHandler(manager).post(() -> handleConnectionState(gatt, manager, status, newState));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothManager2 manager = BluetoothManager2.this;
            // The init generation is read at callback time and passed along, so the main-thread
            // handler can drop results that belong to an earlier connection attempt.
            long generation = BluetoothManager2.getInitGeneration(manager);
            BluetoothManager2.getMainHandler(manager).post(() -> handleDescriptorWriteResult(manager, gatt, descriptor, status, generation));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BluetoothManager2 manager = BluetoothManager2.this;
            long generation = BluetoothManager2.getInitGeneration(manager);
            BluetoothManager2.getMainHandler(manager).post(() -> handleMtuChanged(manager, gatt, generation, mtu, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothManager2 manager = BluetoothManager2.this;
            long generation = BluetoothManager2.getInitGeneration(manager);
            BluetoothManager2.getMainHandler(manager).post(() -> handleServicesDiscovered(manager, gatt, generation, status));
        }

        /**
         * Here the value arrives as a parameter. Unlike the other overload, an empty array is not
         * filtered out before dispatch.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
            BluetoothManager2 manager = BluetoothManager2.this;
            if (gatt != BluetoothManager2.getGatt(manager)) {
                AppLog.warn("BluetoothManager", "⏭️ 忽略旧 GATT 的通知数据: " + characteristic.getUuid());
                return;
            }
            UUID charUuid = characteristic.getUuid();
            Uuids uuids = Uuids.INSTANCE;
            if (Intrinsics.areEqual(charUuid, uuids.getNotifyUuid())) {
                BluetoothManager2.handleNotifyData(manager, data);
                return;
            }
            if (Intrinsics.areEqual(charUuid, uuids.getAckUuid())) {
                BluetoothManager2.handleAckData(manager, data);
                return;
            }
            if (Intrinsics.areEqual(charUuid, uuids.getEventUuid())) {
                BluetoothManager2.handleEventData(manager, data);
                return;
            }
            if (Intrinsics.areEqual(charUuid, uuids.getStreamUuid()) && BluetoothManager2.isStreamEnabled(manager)) {
                BluetoothManager2.handleStreamData(manager, data);
            }
        }
    }
}
