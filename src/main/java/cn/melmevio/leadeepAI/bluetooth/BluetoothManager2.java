package cn.melmevio.leadeepAI.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import app.badge.AppLog;
import app.badge.WifiHandler;
import app.bluetooth.CancelReason;
import app.bluetooth.Cancellable;
import app.bluetooth.Command;
import app.bluetooth.CommandResult;
import app.bluetooth.CommandSender;
import app.bluetooth.CommandStatus;
import app.bluetooth.CommandTransactionResult;
import app.bluetooth.CommandWriteResult;
import app.bluetooth.CompletionPolicy;
import app.bluetooth.ConnectionState;
import app.bluetooth.DeviceInfo;
import app.bluetooth.DeviceStatus;
import app.bluetooth.DrainCoordinator;
import app.bluetooth.EntryParser;
import app.bluetooth.FileManager;
import app.bluetooth.FrameValidator;
import app.bluetooth.LifecycleSnapshot;
import app.bluetooth.LifecycleState;
import app.bluetooth.NameHolder;
import app.bluetooth.PairingSession;
import app.bluetooth.Priority;
import app.bluetooth.RecordMode;
import app.bluetooth.Request;
import app.bluetooth.ResponseFactory;
import app.bluetooth.ResponseTimer;
import app.bluetooth.ResultCallback;
import app.bluetooth.Task;
import app.bluetooth.TaskScheduler;
import app.bluetooth.TransactionStatus;
import app.bluetooth.TransferMode;
import app.bluetooth.UploadStage;
import app.bluetooth.Uuids;
import app.bluetooth.WriteController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * 蓝牙管理器 - 负责设备扫描、连接、GATT 通信
 */
public final class BluetoothManager2 {
    /**
     * Read without a lock on the fast path of Companion.getInstance. It is volatile so that an
     * instance published under the lock is seen by other threads.
     */
    public static volatile BluetoothManager2 instance;
    public static final Companion Companion = new Companion(null);
    /**
     * Delays in milliseconds before each retry of startScanAttempt while no LE scanner is
     * available, indexed by the attempt about to run. Entry 0 is never used as a delay, so a
     * scanner that stays missing is retried after 400, 1000 and 1800 ms (3200 ms in all) before
     * scanner_unavailable is reported.
     */
    public static final long[] retryDelays = {0L, 400L, 1000L, 1800L};
    private static final String TAG = "BluetoothManager";
    public final Context context;
    /**
     * Resolves the adapter from the system Bluetooth service through getBluetoothAdapter on first
     * use; getAdapter reads it.
     */
    public final Lazy adapterLazy;
    /**
     * Handler on the main looper. GATT callbacks, timeouts, retries and most listener calls are
     * posted here, so the connection and init state below is mostly changed from that thread.
     */
    public final Handler mainHandler;
    /**
     * Private preferences file bluetooth_prefs. It holds the bound SN and name plus the cached
     * firmware version, storage sizes and file count.
     */
    public final SharedPreferences prefs;
    public final DeviceStatus deviceStatus;
    public final NameHolder uploadName;
    /**
     * Devices accepted by the scan callback, in discovery order, one entry per address. Listeners
     * receive a copy made with toList, and findConnectedDevType looks the connected address up
     * here.
     */
    public final List discoveredDevices;
    /**
     * Address to BluetoothDevice for connectDevice(address, callback). A device must be put here
     * by a scan result or an ACL event before it can be connected; startScan clears it.
     */
    public final ConcurrentHashMap devicesByAddress;
    /**
     * CCCD write requests waiting their turn. writeNextDescriptor moves the head into
     * pendingWrite, so at most one write is submitted at a time.
     */
    public final ArrayDeque descriptorQueue;
    /**
     * Runs a block on the main thread, at once when already there and otherwise by posting it. It
     * is handed to fileManager and taskScheduler.
     */
    public final ResultCallback resultHandler;
    /**
     * Schedules a timeout on mainHandler and returns a Cancellable that removes it. Used by
     * writeController, fileManager and PairingSession.
     */
    public final CommandSender commandSender;
    /**
     * Serializes command writes. It reads generations through currentGenerations and reports
     * results through forwardWriteResult to whichever fileManager is current at that moment.
     */
    public final WriteController writeController;
    /**
     * Command queue for the current connection attempt. It is not final because rebuildFileManager
     * replaces it after each generation change; code that must reach the latest one goes through
     * getFileManager or reads the field at call time.
     */
    public FileManager fileManager;
    /**
     * Hands out OTA tokens and runs finishOta completions. It reaches fileManager through a
     * getter, so it follows rebuilds.
     */
    public final TaskScheduler taskScheduler;
    /**
     * UUIDs whose CCCD write succeeded in this attempt; finishGattInit compares it against
     * Uuids.getNotifyUuids.
     */
    public final Set enabledNotifyUuids;
    /**
     * UUIDs whose notification setup failed; a later success removes the entry. resetGattState
     * clears both sets.
     */
    public final Set failedNotifyUuids;
    /**
     * Wait after init before the 0x1E fallback query runs, unless a 0x00 status push arrives first
     * and cancels it.
     */
    public final long fallbackQueryDelayMs;
    /**
     * Monitor for the upload receive state: dataReady, uploadStream, uploadActive and the byte
     * counters, which the GATT callback thread and other callers both touch.
     */
    public final Object lock;
    public final StateReceiver stateReceiver;
    public boolean receiverRegistered;
    public volatile boolean closing;
    public final DeviceScanCallback scanCallback;
    public final GattCallback gattCallback;
    public RecordMode recordMode;
    public TransferMode transferMode;
    public boolean modeSwitchPending;
    public boolean autoReconnectEnabled;
    public String boundName;
    public long uploadChunkSize;
    public int lastChunkIndex;
    public long lastActivityTime;
    /**
     * Time of the last drain snapshot, written by onDrainSnapshot.
     */
    public volatile long lastSnapshotTime;

    /**
     * GATT of the current attempt. Callbacks carrying any other BluetoothGatt instance are dropped
     * by identity checks against this field.
     */
    public BluetoothGatt gatt;
    public BluetoothLeScanner scanner;
    /**
     * COMMAND characteristic; writeCommand and sendPacket need it. The characteristic fields are
     * filled by setUpServices and cleared together by clearCharacteristics.
     */
    public BluetoothGattCharacteristic commandCharacteristic;
    public BluetoothGattCharacteristic responseCharacteristic;
    public BluetoothGattCharacteristic dataChar;
    public BluetoothGattCharacteristic fileChar;
    public BluetoothGattCharacteristic batteryCharacteristic;
    /**
     * Characteristic used for OTA chunk writes and for the main-chip trigger in writeAndAwaitAck.
     */
    public BluetoothGattCharacteristic configCharacteristic;
    /**
     * Changed through setConnectionState, which also reports the change to connectionListener. The
     * ghost-connection path in connectDevice(sn, name) assigns it directly and reports through
     * notifyDeviceEvent instead.
     */
    public ConnectionState connectionState;
    /**
     * Session stamp handed to fileManager together with gattGeneration. It starts at 1 and is
     * replaced by the lifecycle session generation in onDrainFinished.
     */
    public volatile long sessionId;
    /**
     * Holds the current connection attempt number, set by resetGattState.
     * Requests and watchdogs carry the generation they were created under. Any whose generation no
     * longer matches is dropped.
     */
    public volatile long gattGeneration;
    /**
     * Source of attempt numbers. resetGattState increments it and copies the result into
     * gattGeneration, so a number is not reused within a process.
     */
    public long connectCounter;
    /**
     * Bumped by startScan and stopScan. A startScanAttempt retry carrying an older id reports
     * cancelled instead of starting a scan.
     */
    public volatile long scanRequestId;
    /**
     * Stamp of the latest 0x1E status query; a result whose stamp no longer matches goes to
     * finishQuery. Zero means no query has been issued yet.
     */
    public volatile long statusQueryGeneration;
    /**
     * The CCCD write currently submitted or waiting for a retry. The retry, timeout and callback
     * paths compare it by identity with the request they carry.
     */
    public DescriptorWriteRequest pendingWrite;
    /**
     * True between a submitted writeDescriptor and its callback, timeout or failure;
     * writeNextDescriptor does nothing while it is set.
     */
    public boolean busy;
    /**
     * Delayed retry of pendingWrite scheduled by handleWriteFailure. finishGattInit waits while it
     * is non-null.
     */
    public Runnable descriptorRetryTask;
    /**
     * 1500 ms watchdog for a file-upload CCCD write, set by startCccdTimeout.
     */
    public Runnable cccdTimeoutTask;
    public Runnable retryTask;
    public int retryAttempt;
    public boolean initStarted;
    public boolean discoveryStarted;
    public boolean servicesInitialized;
    /**
     * Set by failConnect for the failed attempt. It stops discovery and setUpServices from going
     * on and lets forceCloseStaleGatt close the GATT if no disconnect callback came.
     */
    public boolean awaitingDisconnect;
    /**
     * Set on the binder thread as soon as the current GATT reports a disconnect, so isCurrentGatt
     * rejects callbacks already queued on mainHandler before handleDisconnect runs there.
     */
    public volatile boolean gattStale;
    /**
     * Set when the primary notify CCCD write succeeds. isCommandReady needs it together with
     * CONNECTED.
     */
    public volatile boolean fileUploadReady;
    /**
     * Set by a 0x00 recording status push; runFallbackQuery then skips the 0x1E query.
     */
    public boolean activeNotified;
    public volatile boolean ready;
    public boolean gattInitialized;
    /**
     * While set, sendWifiControl refuses to close Wi-Fi and onWifiInfo leaves the hotspot open.
     */
    public boolean wifiTransferActive;
    /**
     * Also keeps onWifiInfo from closing the hotspot when the first SSID arrives.
     */
    public volatile boolean dartBusy;
    // 用户是否主动断开
    public boolean manualDisconnect;
    public boolean fastUploadEnabled;
    /**
     * Address passed to the running connectDevice(address) call. It lets a second call for the
     * same address join that attempt.
     */
    public String connectingAddress;
    /**
     * Receives the result of the current connect attempt: true from finishGattInit, false from
     * failConnect, handleDisconnect or manualDisconnect. Each of these clears the field, so a
     * caller is answered once.
     */
    public Function1 connectResultCallback;
    /**
     * 10 s timer started by connectDevice(address); cancelled once the link is up or the attempt
     * ends.
     */
    public Runnable connectTimeoutTask;
    public boolean scanning;
    public Runnable scanTimeoutRunnable;
    public Runnable fallbackQueryTask;
    /**
     * Repeating 5 s auto-connect runnable from connectDevice(sn, name). It reposts itself until
     * stopAutoConnect or a Bluetooth-off broadcast removes it.
     */
    public Runnable autoConnectTask;
    public Runnable scheduledTask;
    /**
     * SN the scan callback connects to as soon as a result carrying it arrives; stopAutoConnect
     * clears it.
     */
    public String targetSn;
    public String targetName;
    /**
     * Caches for the bound device. The getters fill them from prefs on first read and the setters
     * write through to prefs.
     */
    public String boundDeviceName;
    public String boundDeviceSn;

    // ==================== 录音状态 ====================
    public DeviceInfo recordingState;
    /**
     * finishQuery reads this code instead of recordingState while cachedStateValid is true.
     */
    public volatile int recordingStateCode;
    public volatile boolean cachedStateValid;
    public String currentFileName;
    public int currentDuration;
    /**
     * Open file for live recording. While set, ACK-characteristic data and stream notifications
     * are written here, and a 0x04 end signal closes it instead of finishing an upload.
     */
    public FileOutputStream liveRecordingStream;
    public String streamFileName;
    public boolean hardwareLogActive;
    /**
     * Hardware log file opened by startHardwareLogCapture and closed by closeHardwareLog.
     */
    public FileOutputStream logStream;
    public String logFileName;
    /**
     * True while an upload may still finish. The first 0x04 end signal clears it under lock and
     * runs uploadCompletion once; stopUploadReceiving also clears it.
     */
    public volatile boolean uploadActive;
    public volatile Function0 uploadCompletion;
    public volatile boolean forceCancelled;
    public boolean stalePurged;
    public double cachedTimeMs;
    public int cancelProbe;
    /**
     * When false, handleFileResponse drops incoming file data and only counts it.
     */
    public boolean dataReady;
    public FileOutputStream uploadStream;
    public boolean uploadStarted;
    public boolean uploadCancelled;
    public boolean transferPending;
    public boolean released;
    public boolean destroyed;
    /**
     * Declared size of the upload in bytes. 0 means unknown, which turns off clamping and progress
     * reports.
     */
    public double expectedBytes;
    public double receivedSize;
    public long lastProgressTime;
    public double lastProgressSize;
    public boolean sizeOverflow;
    public long lastDropLogTime;
    public volatile long lastPacketTime;
    public int droppedPacketCount;
    public int droppedByteCount;
    public boolean firstUploadPacketLogged;
    /**
     * Next megabyte boundary at which logUploadProgress prints a summary.
     */
    public long nextUploadLogThreshold;
    public int lastUploadProgressStep;
    /**
     * Written together by applyRecordState; the version grows by one per update.
     */
    public volatile long recordStateVersion;
    public volatile boolean recordStateFinished;
    public volatile int recordStateCode;

    // ==================== 监听与回调 ====================
    public Function3 connectionListener;
    public Function1 scanResultListener;
    /**
     * Called as (isRecording, code, fileName, duration) for status pushes, start, stop, pause and
     * resume replies, fragments and 0x1E snapshots.
     */
    public Function4 recordingListener;
    public Function4 uploadProgressListener;
    public Function4 uploadCompleteListener;
    public Function3 uploadFailedListener;
    public Function4 transcodeCompleteListener;
    public Function3 deviceInfoListener;
    public Function0 deviceInitializedListener;
    public Function1 bluetoothStateListener;
    public Function2 scanErrorListener;
    public Function1 hardwareLogCompleteListener;
    public Function0 logStorageFullListener;
    public Function1 fileSavedListener;
    public Function2 otaProgressListener;
    public Function2 transferProgressListener;
    public Function1 resultListener;
    public Function1 resultCallback;
    public Function0 completionAction;
    public Function2 dataListener;
    public Function4 errorListener;
    public volatile Function1 writeCallback;
    public Function0 fastTransferCallback;
    public Function0 pendingTaskCancelAction;
    public Function1 ssidCallback;
    public Function0 fallbackCommand;

    // ==================== 单例实例 ====================
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Double-checked locking on the Companion monitor: the volatile field is read once without
         * the lock and again inside it, so concurrent first callers end up with one manager. The
         * application context is stored whatever context is passed.
         */
        public final BluetoothManager2 getInstance(Context context) {
            BluetoothManager2 current = BluetoothManager2.getInstance();
            if (current == null) {
                BluetoothManager2 created;
                synchronized (this) {
                    created = BluetoothManager2.getInstance();
                    if (created == null) {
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
        // The adapter is looked up only when getAdapter is first called.
        adapterLazy = LazyKt.lazy(() -> getBluetoothAdapter(this));
        connectionState = ConnectionState.NOT_BOUND;
        recordingStateCode = (recordingState = DeviceInfo.IDLE).getCode();
        deviceStatus = new DeviceStatus();
        uploadName = new NameHolder();
        discoveredDevices = new ArrayList<>();
        devicesByAddress = new ConcurrentHashMap<>();
        mainHandler = new Handler(Looper.getMainLooper());
        descriptorQueue = new ArrayDeque<>();
        sessionId = 1L;
        resultHandler = block -> runOnMainThread(this, block);
        commandSender = (timeoutMs, callback) -> scheduleTimeout(this, timeoutMs, callback);
        // The controller learns generations through currentGenerations and hands each completed
        // write to forwardWriteResult, which passes it to the fileManager current at that moment.
        writeController = new WriteController(
                () -> currentGenerations(this),
                new WriteScheduledCommandRef(this),
                commandSender,
                0L,
                result -> forwardWriteResult(this, (CommandWriteResult) result),
                new RecoverCommandWriteRef(this),
                8,
                null);
        // Built after writeController because it captures it, with sessionId 1 and gattGeneration
        // 0 at this point.
        fileManager = createFileManager();
        // fileManager is reached through getFileManager at call time, so rebuilds are seen. The
        // last argument lets the scheduler drop a pending writeCallback.
        taskScheduler = new TaskScheduler(
                () -> getFileManager(this),
                resultHandler,
                () -> clearWriteCallback(this));
        enabledNotifyUuids = new LinkedHashSet<>();
        failedNotifyUuids = new LinkedHashSet<>();
        fallbackQueryDelayMs = 10000L;
        lock = new Object();
        uploadChunkSize = 1048576L;
        lastChunkIndex = -1;
        recordMode = RecordMode.ONLY_RECORD;
        boundName = "";
        prefs = context.getSharedPreferences("bluetooth_prefs", Context.MODE_PRIVATE);
        stateReceiver = new StateReceiver();
        // Hooks UploadManager's completion, failure and transcode events up to the listener fields
        // of this manager.
        registerCallbacks();
        // Bluetooth on/off and ACL broadcasts start arriving once this returns.
        registerStateReceiver();
        AppLog.debug("BluetoothManager", "✅ BluetoothManager 初始化完成");
        // publishInitialState runs 400 ms later on the main looper.
        mainHandler.postDelayed(() -> publishInitialState(this), 400L);
        scanCallback = new DeviceScanCallback();
        gattCallback = new GattCallback();
        this.autoReconnectEnabled = true;
        transferMode = TransferMode.WIFI;
    }

    /**
     * 监听系统蓝牙开关与 ACL 连接/断开广播
     */
    final class StateReceiver extends BroadcastReceiver {

        /**
         * Runs on the main looper and tells bluetoothStateListener that Bluetooth went off.
         */
        public static void notifyBluetoothDisabled(BluetoothManager2 manager) {
            Function1 listener = manager.getBluetoothStateListener();
            if (listener != null) {
                listener.invoke(Boolean.FALSE);
            }
        }

        /**
         * Runs 400 ms after Bluetooth came back on and checks bound, manual-disconnect and
         * connected state again, since any of them can change during the delay.
         */
        public static void autoReconnect(BluetoothManager2 manager, String deviceName, String deviceSn) {
            if (manager.hasBoundDevice() && !BluetoothManager2.isManualDisconnect(manager) && !manager.isConnected()) {
                AppLog.debug("BluetoothManager", "🔄 延迟0.4秒后启动自动重连: " + deviceName + " (" + deviceSn + ")");
                manager.startAutoReconnect(deviceSn, deviceName);
            }
        }

        /**
         * Runs 500 ms after a matching ACL connection. The device is stored under its address so
         * connectDevice(address) can find it, and listed in discoveredDevices once, with a fixed
         * RSSI of -70 and the bound SN. Scanning stops before the GATT connection starts.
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
                manager.connectDevice(device.getAddress(), connected -> onPairedConnectResult(manager, (Boolean) connected));
            }
        }

        public static void notifyBluetoothEnabled(BluetoothManager2 manager) {
            Function1 listener = manager.getBluetoothStateListener();
            if (listener != null) {
                listener.invoke(Boolean.TRUE);
            }
        }

        /**
         * Result of the ACL-triggered GATT connect. On failure, with a bound device and no manual
         * disconnect, it falls back to the SN-based reconnect, which scans.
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
            // Runs on the main thread for the three actions registered in registerStateReceiver;
            // any other action, or a null intent, is ignored.
            String action = intent != null ? intent.getAction() : null;
            if (action == null) {
                return;
            }
            BluetoothManager2 manager = BluetoothManager2.this;
            switch (action) {
                case "android.bluetooth.adapter.action.STATE_CHANGED": {
                    // The MIN_VALUE default and the turning-on and turning-off states match neither
                    // STATE_OFF nor STATE_ON and are ignored.
                    int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                    // Bluetooth off: scanning is marked stopped, its timeout and the scanner
                    // reference are dropped, and the auto-connect loop and its target are cleared,
                    // so no reconnect runs until a connect call sets them again. The state then
                    // becomes SYSTEM_BLUE_SWITCH_OFF.
                    if (state == BluetoothAdapter.STATE_OFF) {
                        AppLog.debug("BluetoothManager", "🔵 系统蓝牙已关闭");
                        BluetoothManager2.getMainHandler(manager).post(() -> notifyBluetoothDisabled(manager));
                        BluetoothManager2.setScanning(manager, false);
                        Runnable scanTimeout = BluetoothManager2.getScanTimeoutTask(manager);
                        if (scanTimeout != null) {
                            BluetoothManager2.getMainHandler(manager).removeCallbacks(scanTimeout);
                        }
                        BluetoothManager2.setScanTimeoutTask(manager, null);
                        BluetoothManager2.setScanner(manager, null);
                        Runnable reconnect = BluetoothManager2.getAutoConnectTask(manager);
                        if (reconnect != null) {
                            BluetoothManager2.getMainHandler(manager).removeCallbacks(reconnect);
                        }
                        BluetoothManager2.setAutoConnectTask(manager, null);
                        BluetoothManager2.setTargetSn(manager, null);
                        BluetoothManager2.setTargetName(manager, null);
                        BluetoothManager2.updateConnectionState(manager, ConnectionState.SYSTEM_BLUE_SWITCH_OFF);
                    } else if (state == BluetoothAdapter.STATE_ON) {
                        AppLog.debug("BluetoothManager", "🔵 系统蓝牙已打开");
                        AppLog.debug("BluetoothManager", "   • hasBoundDevice: " + manager.hasBoundDevice());
                        AppLog.debug("BluetoothManager", "   • boundDeviceSn: " + manager.getBoundDeviceSn());
                        AppLog.debug("BluetoothManager", "   • isManualDisconnect: " + BluetoothManager2.isManualDisconnect(manager));
                        AppLog.debug("BluetoothManager", "   • isConnected: " + manager.isConnected());
                        BluetoothManager2.getMainHandler(manager).post(() -> notifyBluetoothEnabled(manager));
                        // On Bluetooth on, a reconnect is planned only for a bound device that the
                        // user did not disconnect and that is not connected; the state first
                        // becomes DISCONNECTED.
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
                    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                        connectedDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE",
                                BluetoothDevice.class);
                    } else {
                        connectedDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    }
                    if (connectedDevice == null) {
                        break;
                    }
                    // BLUETOOTH_CONNECT is a runtime permission from API 31, and getName needs it.
                    // Without it the name stays "" and no GATT connection is attempted.
                    boolean hasPermission = !(sdkInt >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                            BluetoothManager2.getContext(manager), "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED);
                    String name = hasPermission ? connectedDevice.getName() : null;
                    if (name == null) {
                        name = "";
                    }
                    AppLog.debug("BluetoothManager", "📡 系统级设备连接 (ACL): " + name + " [" + connectedDevice.getAddress() + "]");
                    // The permission is checked again here because without it the name stays empty
                    // and no bound-name rule could match.
                    if (!manager.isConnected() && manager.hasBoundDevice() && !BluetoothManager2.isManualDisconnect(manager) && hasPermission) {
                        String boundDeviceName = manager.getBoundDeviceName();
                        if (boundDeviceName == null) {
                            boundDeviceName = "";
                        }
                        // 名称包含绑定设备名称的后 8 位即视为匹配
                        boolean matchSuffix = boundDeviceName.length() > 0
                                && StringsKt.contains(name, StringsKt.takeLast(boundDeviceName, 8), false);
                        // A name also matches when it contains any keyword from
                        // Uuids.getDeviceNameKeywords, even if it shares nothing with the bound
                        // name.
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
                            BluetoothManager2.getMainHandler(manager)
                                    .postDelayed(() -> connectAclDevice(manager, connectedDevice, matchedName), 500L);
                        }
                    }
                    break;
                }
                // Only logged. Teardown of a GATT link goes through GattCallback, not through this
                // broadcast.
                case "android.bluetooth.device.action.ACL_DISCONNECTED": {
                    int sdkInt = Build.VERSION.SDK_INT;
                    BluetoothDevice disconnectedDevice;
                    if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                        disconnectedDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE",
                                BluetoothDevice.class);
                    } else {
                        disconnectedDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    }
                    if (disconnectedDevice != null) {
                        String label;
                        if (sdkInt >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(
                                BluetoothManager2.getContext(manager), "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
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

    /**
     * Receives LE scan results and failures. Accepted results are merged into discoveredDevices by
     * address, and a result whose SN equals targetSn stops the scan and starts
     * connectDevice(address).
     */
    final class DeviceScanCallback extends ScanCallback {

        /**
         * Ignores the outcome; the connect path reports success or failure through the connection
         * state and its listener.
         */
        public static Unit onConnectAttemptResult(boolean ok) {
            return Unit.INSTANCE;
        }

        public static void notifyDiscoveredDevices(BluetoothManager2 manager) {
            Function1 listener = manager.getScanResultListener();
            if (listener != null) {
                listener.invoke(CollectionsKt.toList(manager.getDiscoveredDevices()));
            }
        }

        /**
         * Same work as notifyDiscoveredDevices, posted when an existing entry was updated rather
         * than added.
         */
        public static void notifyDeviceListUpdated(BluetoothManager2 manager) {
            Function1 listener = manager.getScanResultListener();
            if (listener != null) {
                listener.invoke(CollectionsKt.toList(manager.getDiscoveredDevices()));
            }
        }

        public static Unit onAutoConnectResult(boolean ok) {
            return Unit.INSTANCE;
        }

        /**
         * The platform reports a failed scan start here. Scanning is marked stopped, its timeout
         * cancelled, and scanErrorListener gets scan_failed with the error code in the message.
         */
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
            // The advertised name is preferred. Without one the cached device name is used, which
            // needs BLUETOOTH_CONNECT from API 31.
            String deviceName = scanRecord != null ? scanRecord.getDeviceName() : null;
            if (deviceName == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(BluetoothManager2.getContext(manager),
                            "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
                        deviceName = device.getName();
                    }
                } else {
                    deviceName = device.getName();
                }
            }

            // A result with no name at all is kept only when it carries manufacturer data under id
            // 20068; its address then stands in as the name.
            if (deviceName == null) {
                ScanRecord record = result.getScanRecord();
                SparseArray<byte[]> mfg = record != null ? record.getManufacturerSpecificData() : null;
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

            // Name filter: a result passes when its name contains a keyword, or when it had no
            // real name and the 20068 data is present. A named device without a keyword is dropped
            // even if it carries 20068 data.
            if (!isTargetName && (deviceName != null || !hasTargetMfgData)) {
                return;
            }

            ScanRecord selectionRecord = result.getScanRecord();
            SparseArray<byte[]> mfgData;
            byte[] manufacturerData = null;
            // Each manufacturer entry is rebuilt as id low byte, id high byte, then payload, the
            // same shape logManufacturerData prints. For id 76 with a 3-byte payload the packet is
            // 5 bytes starting 76, 0.
            if (selectionRecord != null && (mfgData = selectionRecord.getManufacturerSpecificData()) != null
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
                        if (key == 20068 || DiscoveredDevice.DeviceParser.parseSnDefault(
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

            SparseArray<byte[]> allMfgData = selectionRecord != null ? selectionRecord.getManufacturerSpecificData() : null;

            // 使用选出的厂商数据解析 SN 与设备类型
            DiscoveredDevice.DeviceParser parser = DiscoveredDevice.parser;
            // manufacturerData stays null when the record has no manufacturer entries; SN and
            // device type are parsed from it either way.
            String sn = DiscoveredDevice.DeviceParser.parseSnDefault(parser, manufacturerData, false, 2, null);
            String devType = parser.parseScanRecord(manufacturerData, allMfgData);

            // An empty device type triggers a dump of every manufacturer entry to the log.
            if (devType.length() == 0) {
                BluetoothManager2.logManufacturerData(manager, finalName, allMfgData, manufacturerData);
            }

            // The list is searched by address; devicesByAddress is not consulted for this.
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
                // An existing entry changes only when it lacked an SN or device type and this
                // result supplies one. A result that adds nothing leaves the entry and the
                // listeners untouched.
                boolean snChanged = existing.getSn().length() == 0 && sn.length() > 0;
                boolean devTypeChanged = existing.getDevType().length() == 0 && devType.length() > 0;
                if (snChanged || devTypeChanged) {
                    manager.getDiscoveredDevices().set(existingIndex,
                            DiscoveredDevice.copyDefault(existing, null, null, 0,
                                    sn.length() > 0 ? sn : existing.getSn(),
                                    devType.length() > 0 ? devType : existing.getDevType(),
                                    7, null));
                    AppLog.debug("BluetoothManager", "🔄 更新设备信息: " + finalName + " (SN: " + sn + ", devType: " + devType + ")");
                    BluetoothManager2.getMainHandler(manager).post(() -> notifyDeviceListUpdated(manager));
                    CharSequence targetSn = BluetoothManager2.getTargetSn(manager);
                    // With a target set, only a matching SN connects; other updates end here after
                    // the list change was already posted.
                    if (targetSn != null && targetSn.length() != 0) {
                        if (!Intrinsics.areEqual(sn, targetSn)) {
                            return;
                        }
                        AppLog.debug("BluetoothManager", "✓ 匹配目标设备（SN更新后），自动连接");
                        manager.stopScan();
                        manager.connectDevice(device.getAddress(), connected -> onAutoConnectResult((Boolean) connected));
                    }
                }
            } else {
                // A new entry takes this result's RSSI and is stored in both collections before
                // listeners are told.
                DiscoveredDevice newDevice = new DiscoveredDevice(
                        Objects.requireNonNull(device.getAddress()),
                        Objects.requireNonNull(finalName),
                        result.getRssi(),
                        sn,
                        devType);
                manager.getDiscoveredDevices().add(newDevice);
                BluetoothManager2.getDevicesByAddress(manager).put(device.getAddress(), device);
                BluetoothManager2.getMainHandler(manager).post(() -> notifyDiscoveredDevices(manager));
                AppLog.debug("BluetoothManager", "🔍 发现新设备: " + finalName + " (SN: " + sn + ", devType: " + devType + "), RSSI: " + result.getRssi());
                CharSequence targetSn = BluetoothManager2.getTargetSn(manager);
                // A new device whose SN equals targetSn ends the scan and connects at once;
                // connectDevice then stops the auto-connect loop.
                if (targetSn != null && targetSn.length() != 0 && Intrinsics.areEqual(sn, targetSn)) {
                    AppLog.debug("BluetoothManager", "✓ 匹配目标设备，自动连接");
                    manager.stopScan();
                    manager.connectDevice(device.getAddress(), connected -> onConnectAttemptResult((Boolean) connected));
                }
            }
        }
    }

    /**
     * Binder-thread GATT callbacks. Connection, MTU, discovery, descriptor and command write
     * callbacks capture gattGeneration on arrival and post to mainHandler, where the handle
     * methods compare it with the current attempt; notification data is handled on the callback
     * thread directly.
     */
    final class GattCallback extends BluetoothGattCallback {

        /**
         * Runs on the main thread. A command write result counts only for the GATT and generation
         * that were current when the callback arrived; a null result from completeWrite forwards
         * nothing to fileManager.
         */
        public static void handleCommandWriteResult(BluetoothGatt gatt, BluetoothManager2 manager, long generation, boolean ok) {
            if (gatt == BluetoothManager2.getGatt(manager) && generation == BluetoothManager2.getInitGeneration(manager)) {
                CommandWriteResult result = BluetoothManager2.getWriteController(manager).completeWrite(ok, generation);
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
         * The connecting and disconnecting states fall through and do nothing.
         */
        public static void handleConnectionState(BluetoothGatt gatt, BluetoothManager2 manager, int status, int newState) {
            if (gatt != BluetoothManager2.getGatt(manager)) {
                AppLog.warn("BluetoothManager", "⏭️ 忽略旧 GATT 连接状态回调: status=" + status + ", newState=" + newState);
                return;
            }
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                // STATE_CONNECTED with a non-success status fails the attempt instead of
                // continuing.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        BluetoothManager2.failInitialization(manager, gatt, BluetoothManager2.getInitGeneration(manager),
                                "连接回调失败 status=" + status);
                        return;
                    }
                    // initStarted guards against a second STATE_CONNECTED for the same attempt
                    // starting MTU and discovery twice.
                    if (BluetoothManager2.isInitStarted(manager)) {
                        AppLog.warn("BluetoothManager", "⏭️ [BLE][init#" + BluetoothManager2.getInitGeneration(manager) + "] 忽略重复 STATE_CONNECTED 回调");
                        return;
                    }
                    AppLog.debug("BluetoothManager", "✅ 设备物理连接成功，开始初始化: " + gatt.getDevice().getName());
                    // The 10 s connect timeout stops here, once the link is up; the init steps
                    // that follow are not covered by it.
                    BluetoothManager2.setConnectTimeoutTask(manager, null);
                    BluetoothManager2.setInitStarted(manager, true);
                    // MTU 517 is requested first and handleMtuChanged starts discovery on the
                    // reply. If the request is refused outright, discovery starts here instead,
                    // and discoveryStarted keeps both paths from starting it.
                    if (!gatt.requestMtu(517)) {
                        AppLog.warn("BluetoothManager", "⚠️ [BLE][init#" + BluetoothManager2.getInitGeneration(manager) + "] requestMtu 返回 false，使用默认 MTU 继续服务发现");
                        BluetoothManager2.startServiceDiscovery(manager, gatt, BluetoothManager2.getInitGeneration(manager), "requestMtu=false");
                    }
                }
                return;
            }
            AppLog.debug("BluetoothManager", "🔌 设备断开连接");
            // The connect timeout is cleared before teardown so it cannot fire against the next
            // attempt.
            BluetoothManager2.setConnectTimeoutTask(manager, null);
            BluetoothManager2.handleDisconnected(manager, gatt);
        }

        /**
         * Discovery follows the MTU reply whatever its status, so a rejected MTU only leaves the
         * default size.
         */
        public static void handleMtuChanged(BluetoothManager2 manager, BluetoothGatt gatt, long generation, int mtu, int status) {
            if (!BluetoothManager2.isCurrentGatt(manager, gatt, generation)) {
                AppLog.warn("BluetoothManager", "⏭️ 忽略旧 GATT/世代的 MTU 回调: mtu=" + mtu + ", status=" + status);
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                AppLog.debug("BluetoothManager", "MTU 已更新: " + mtu);
            } else {
                AppLog.warn("BluetoothManager", "⚠️ MTU 更新失败: status=" + status + "，使用默认 MTU 继续");
            }
            BluetoothManager2.startServiceDiscovery(manager, gatt, generation, "onMtuChanged(status=" + status + ")");
        }

        public static void handleServicesDiscovered(BluetoothManager2 manager, BluetoothGatt gatt, long generation, int status) {
            if (!BluetoothManager2.isCurrentGatt(manager, gatt, generation)) {
                AppLog.warn("BluetoothManager", "⏭️ 忽略旧 GATT/世代的服务发现回调: status=" + status);
                return;
            }
            // A repeated discovery callback is ignored so setUpServices does not queue the CCCD
            // writes a second time.
            if (BluetoothManager2.isServicesDiscovered(manager)) {
                AppLog.warn("BluetoothManager", "⏭️ [BLE][init#" + generation + "] 忽略重复 onServicesDiscovered，CCCD 队列保持不变");
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                BluetoothManager2.failInitialization(manager, gatt, generation, "服务发现失败 status=" + status);
                return;
            }
            BluetoothManager2.onServicesReady(manager, gatt, generation);
        }

        public static void handleDescriptorWriteResult(BluetoothManager2 manager, BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, long generation) {
            BluetoothManager2.handleDescriptorWrite(manager, gatt, descriptor, status, generation);
        }

        /**
         * Both onCharacteristicChanged overloads route by UUID in the same order: notify and event
         * frames to handleResponse, ack frames to handleFileResponse, and stream frames to
         * writeAudioChunk only while a live recording file is open. This overload reads the value
         * from the characteristic.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BluetoothManager2 manager = BluetoothManager2.this;
            if (gatt != BluetoothManager2.getGatt(manager)) {
                AppLog.warn("BluetoothManager", "⏭️ 忽略旧 GATT 的通知数据(deprecated): " + characteristic.getUuid());
                return;
            }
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
                if (Intrinsics.areEqual(charUuid, uuids.getStreamUuid()) && BluetoothManager2.isStreamEnabled(manager)) {
                    BluetoothManager2.handleStreamData(manager, data);
                }
                return;
            }
            // Null or empty values are only logged here.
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
            if (Intrinsics.areEqual(charUuid, uuids.getWriteUuid())) {
                boolean ok = status == BluetoothGatt.GATT_SUCCESS;
                Function1 callback = BluetoothManager2.getWriteCallback(manager);
                BluetoothManager2.setWriteCallback(manager, null);
                if (callback != null) {
                    callback.invoke(ok);
                }
            } else if (Intrinsics.areEqual(charUuid, uuids.getCommandUuid())) {
                boolean ok = status == BluetoothGatt.GATT_SUCCESS;
                long generation = BluetoothManager2.getInitGeneration(manager);
                BluetoothManager2.getMainHandler(manager).post(() -> handleCommandWriteResult(gatt, manager, generation, ok));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothManager2 manager = BluetoothManager2.this;
            // On a disconnect of the current GATT, busy, gattStale and the upload flag change here
            // on the binder thread, ahead of the posted handleConnectionState, so callbacks
            // already queued on mainHandler fail isCurrentGatt.
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == BluetoothManager2.getGatt(manager)) {
                BluetoothManager2.setBusy(manager, false);
                BluetoothManager2.setGattStale(manager, true);
                manager.stopUploadReceiving("GATT disconnected (Binder boundary)");
            }
            BluetoothManager2.getMainHandler(manager).post(() -> handleConnectionState(gatt, manager, status, newState));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothManager2 manager = BluetoothManager2.this;
            // The generation is read when the callback arrives, so onDescriptorWrite drops it if a
            // new attempt started before the post runs.
            long generation = BluetoothManager2.getInitGeneration(manager);
            BluetoothManager2.getMainHandler(manager).post(() -> handleDescriptorWriteResult(manager, gatt, descriptor, status, generation));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BluetoothManager2 manager = BluetoothManager2.this;
            // Captured on arrival for the same reason as the descriptor callback.
            long generation = BluetoothManager2.getInitGeneration(manager);
            BluetoothManager2.getMainHandler(manager).post(() -> handleMtuChanged(manager, gatt, generation, mtu, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothManager2 manager = BluetoothManager2.this;
            // Captured on arrival; handleServicesDiscovered drops the result if the attempt
            // changed meanwhile.
            long generation = BluetoothManager2.getInitGeneration(manager);
            BluetoothManager2.getMainHandler(manager).post(() -> handleServicesDiscovered(manager, gatt, generation, status));
        }

        /**
         * Overload that receives the value as an argument; it is routed like the one reading it
         * from the characteristic.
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

    public BluetoothManager2(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    public static Unit deliverSecondQueryResult(BluetoothManager2 manager, long generation, Function1 callback,
            QuerySnapshot snapshot, CommandResult result) {
        return onSecondQueryResult(manager, generation, callback, snapshot, result);
    }

    public static final ConcurrentHashMap getDevicesByAddress(BluetoothManager2 manager) {
        return manager.devicesByAddress;
    }

    public static final void invokeAction(Function0 action) {
        action.invoke();
    }

    public static Unit deliverWifiOffSent(Function0 action, boolean success) {
        return onWifiOffSent(action, success);
    }

    /**
     * Matches frames whose second byte is 0 and third byte is not 3, whatever the first byte. For
     * example, x 00 01 matches and x 00 03 does not; frames shorter than 3 bytes never match.
     */
    private static boolean isErrorResponseCheck(byte[] data) {
        return data.length >= 3
                && data[1] == (byte) 0x00
                && data[2] != (byte) 0x03;
    }

    public static boolean isErrorResponse(byte[] data) {
        return isErrorResponseCheck(data);
    }

    public static final BluetoothManager2 getInstance() {
        return instance;
    }

    public static final void runFastTransferCallback(Function0 fastTransferCallback) {
        fastTransferCallback.invoke();
    }

    /**
     * Runs on the main thread with the speed computed at post time; the stage is HARDWARE.
     */
    public static final void postProgress(BluetoothManager2 manager, double progress, Ref.IntRef speed) {
        Function4 listener = manager.uploadProgressListener;
        if (listener != null) {
            listener.invoke(manager.uploadName.getName(), UploadStage.HARDWARE, progress, speed.element);
        }
    }

    /**
     * Reports the current connection state with the given bound name and SN without changing the
     * state.
     */
    public static void notifyDeviceEvent(BluetoothManager2 manager, String deviceName, String deviceSn) {
        Function3 callback = manager.connectionListener;
        if (callback != null) {
            callback.invoke(manager.connectionState, deviceName, deviceSn);
        }
    }

    /**
     * Falls back to connectDevice only after a failed GATT connect, when a bound SN is known
     * and the user did not disconnect manually.
     */
    public static Unit onGattConnectionResult(BluetoothManager2 manager, boolean isConnected) {
        AppLog.debug("BluetoothManager", isConnected
                ? "\u2705 \u5df2\u914d\u5bf9\u8bbe\u5907 GATT \u8fde\u63a5\u6210\u529f"
                : "\u274c \u5df2\u914d\u5bf9\u8bbe\u5907 GATT \u8fde\u63a5\u5931\u8d25\uff0c\u56de\u9000\u626b\u63cf");
        // The fallback connect is skipped after a manual disconnect or when no bound SN is
        // known.
        if (!isConnected && manager.hasBoundSn() && !manager.manualDisconnect) {
            manager.connectDevice(manager.getBoundSn(), manager.getBoundDeviceName());
        }
        return Unit.INSTANCE;
    }

    public static final Handler getMainHandler(BluetoothManager2 manager) {
        return manager.mainHandler;
    }

    public static final void cancelRunnable(BluetoothManager2 manager, Runnable task) {
        manager.mainHandler.removeCallbacks(task);
    }

    /**
     * Formats a byte as two uppercase hex digits after 0x. A negative byte prints its unsigned
     * value, so -10 gives 0xF6.
     */
    public static CharSequence formatByte(byte value) {
        return String.format("0x%02X", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    public static final boolean isInitStarted(BluetoothManager2 manager) {
        return manager.initStarted;
    }

    /**
     * Marks a SENT transaction as success and releases the waiting thread.
     */
    public static Unit onSendResult(Ref.BooleanRef flag, CountDownLatch latch, CommandTransactionResult result) {
        flag.element = result.getStatus() == TransactionStatus.SENT;
        latch.countDown();
        return Unit.INSTANCE;
    }

    public static final Function1 getWriteCallback(BluetoothManager2 manager) {
        return manager.writeCallback;
    }

    /**
     * Accepts a 0x02 reply whose second byte equals opcode and whose third byte is not 3.
     * pauseRecording uses opcode 2: 02 02 01 matches, while 02 02 03 and 02 01 01 do not.
     */
    public static boolean isResponseFor(int opcode, byte[] data) {
        return data.length >= 3
                && data[0] == (byte) 0x02
                && (data[1] & 0xFF) == opcode
                && data[2] != (byte) 0x03;
    }

    public static void notifyFastTransferCallback(BluetoothManager2 manager) {
        Function0 action = manager.fastTransferCallback;
        if (action != null) {
            action.invoke();
        }
    }

    public static final Runnable getAutoConnectTask(BluetoothManager2 manager) {
        return manager.autoConnectTask;
    }

    public static Unit invokeCallback(Function1 callback, boolean success) {
        callback.invoke(success);
        return Unit.INSTANCE;
    }

    public static final boolean isServicesDiscovered(BluetoothManager2 manager) {
        return manager.servicesInitialized;
    }

    /**
     * Retries the bound-device connect only if no newer session started meanwhile, Bluetooth is on
     * and nothing is connected.
     */
    public static final void retryIfSessionMatches(BluetoothManager2 manager, long session) {
        if (manager.sessionId == session && manager.isBluetoothEnabled() && !manager.isConnected()) {
            manager.connectDevice(manager.getBoundSn(), manager.getBoundDeviceName());
        }
    }

    public static final String getTargetSn(BluetoothManager2 manager) {
        return manager.targetSn;
    }

    public static final void invokeStringCallback(Function1 callback, String message) {
        callback.invoke(message);
    }

    /**
     * Only the time is recorded; the snapshot content is not kept.
     */
    public static Unit onDrainSnapshot(BluetoothManager2 manager, LifecycleSnapshot snapshot) {
        manager.lastSnapshotTime = System.currentTimeMillis();
        return Unit.INSTANCE;
    }

    /**
     * isRecording is reported only for code 1; code 2 reaches the listener as not recording, with
     * its code and duration.
     */
    public static void notifyRecordingSnapshot(BluetoothManager2 manager, int code, QuerySnapshot snapshot) {
        Function4 callback = manager.recordingListener;
        if (callback != null) {
            callback.invoke(code == 1, code, manager.currentFileName, snapshot.getDuration());
        }
    }

    public static final void handleNotifyData(BluetoothManager2 manager, byte[] data) {
        manager.handleResponse(data);
    }

    /**
     * Fragment reports use state 3 and always pass true as the first argument.
     */
    public static void notifyFragment(BluetoothManager2 manager, String fileName, int duration) {
        Function4 callback = manager.recordingListener;
        if (callback != null) {
            callback.invoke(Boolean.TRUE, 3, fileName, duration);
        }
    }

    public static Unit deliverCallbackResult(Function1 callback, boolean success) {
        return invokeCallback(callback, success);
    }

    public static final void handleDescriptorWrite(BluetoothManager2 manager, BluetoothGatt gatt,
            BluetoothGattDescriptor descriptor, int status, long generation) {
        manager.onDescriptorWrite(gatt, descriptor, status, generation);
    }

    /**
     * The resume report uses state 1 with duration 0.
     */
    public static final void notifyRecordingResumed(BluetoothManager2 manager) {
        Function4 callback = manager.recordingListener;
        if (callback != null) {
            callback.invoke(Boolean.TRUE, 1, manager.currentFileName, 0);
        }
    }

    /**
     * Called once, through adapterLazy.
     */
    public static BluetoothAdapter getBluetoothAdapter(BluetoothManager2 manager) {
        return ((BluetoothManager) manager.context.getSystemService("bluetooth")).getAdapter();
    }

    /**
     * Passed to taskScheduler so it can drop a pending write callback.
     */
    public static Unit clearWriteCallback(BluetoothManager2 manager) {
        manager.writeCallback = null;
        return Unit.INSTANCE;
    }

    public static final void handleDisconnected(BluetoothManager2 manager, BluetoothGatt gatt) {
        manager.handleDisconnect(gatt);
    }

    /**
     * Device info goes to deviceInfoListener first, then deviceInitializedListener runs, then
     * scheduleFallbackQuery.
     */
    public static final void onDeviceInitialized(BluetoothManager2 manager) {
        AppLog.debug("BluetoothManager", "\u2705 \u8bbe\u5907\u521d\u59cb\u5316\u5168\u90e8\u5b8c\u6210");
        Function3 callback = manager.deviceInfoListener;
        if (callback != null) {
            callback.invoke(manager.deviceStatus.getBatteryLevel(), manager.deviceStatus.getFirmwareVersion(),
                    manager.deviceStatus.getFormattedStorageSpace());
        }
        Function0 action = manager.deviceInitializedListener;
        if (action != null) {
            action.invoke();
        }
        manager.scheduleFallbackQuery();
    }

    public static void notifyHardwareLogComplete(BluetoothManager2 manager, String path) {
        Function1 listener = manager.hardwareLogCompleteListener;
        if (listener != null) {
            listener.invoke(path);
        }
    }

    public static final void handleAckData(BluetoothManager2 manager, byte[] data) {
        manager.handleFileResponse(data);
    }

    /**
     * The action runs after logging, whatever success says.
     */
    public static final Unit onWifiOffSent(Function0 action, boolean success) {
        AppLog.debug("BluetoothManager", "\u2705 WiFi\u5173\u95ed\u6307\u4ee4\u5df2\u53d1\u9001");
        action.invoke();
        return Unit.INSTANCE;
    }

    /**
     * Blocks the calling thread on latches and sleeps for up to 65 s at a time, so it must not run
     * on mainHandler's thread. Every exit calls abortOta. Every failure also calls
     * finishOta(token, false, callback), while success posts notifyOtaSuccess instead.
     */
    public static void runSendOtaFile(BluetoothManager2 manager, String filePath, long token, Function1 callback,
            String md5, String chipType, int progressStart, int progressEnd, boolean isFirstGen,
            boolean useNoResponse, BluetoothGattCharacteristic characteristic) {
        TimeUnit unit = TimeUnit.SECONDS;
        // The connection priority is set to balanced before the file is read.
        BluetoothGatt currentGatt = manager.gatt;
        if (currentGatt != null) {
            currentGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
        AppLog.debug("BluetoothManager", "\ud83d\udd27 OTA \u4f7f\u7528 CONNECTION_PRIORITY_BALANCED\uff08default\uff09");
        Exception failure;
        // Labelled block: the catch around abortOta in the rejection branch breaks out to the
        // shared exception exit below instead of returning from inside.
        attempt: {
            try {
                File file = new File(filePath);
                if (!file.exists()) {
                    AppLog.error("BluetoothManager", "\u274c sendOtaFile: \u6587\u4ef6\u4e0d\u5b58\u5728: " + filePath);
                    abortOta(manager);
                    manager.finishOta(token, false, callback);
                    return;
                }
                // The whole file is read into memory before anything is sent.
                byte[] fileBytes = FilesKt.readBytes(file);
                AppLog.debug("BluetoothManager",
                        "\ud83d\udd27 OTA \u6587\u4ef6\u8bfb\u53d6\u5b8c\u6bd5: " + fileBytes.length + " \u5b57\u8282");
                // The MD5 must be exactly 32 hex characters after trimming; its 16 bytes end the
                // prepare command.
                byte[] md5Bytes = manager.hexStringToBytes16(md5);
                if (md5Bytes == null) {
                    AppLog.error("BluetoothManager",
                            "\u274c sendOtaFile: \u670d\u52a1\u7aef MD5 \u975e\u6cd5\uff08\u9700 32 \u4f4d hex\uff09: "
                            + md5);
                    abortOta(manager);
                    manager.finishOta(token, false, callback);
                    return;
                }
                String trimmedMd5 = StringsKt.trim(md5).toString();
                Locale locale = Locale.ROOT;
                String md5Lower = trimmedMd5.toLowerCase(locale);
                AppLog.debug("BluetoothManager", "\ud83d\udd27 OTA \u4f7f\u7528\u670d\u52a1\u7aef MD5: ".concat(md5Lower));
                String fileNameLower = new File(filePath).getName().toLowerCase(locale);
                String chip = StringsKt.trim(chipType).toString().toLowerCase(locale);
                // Chip names are trimmed and lowercased first, so ' WiFi ' is read as wifi. main
                // and 3085 select prepare target 1, wifi and 8711 select 4, and anything else
                // fails the transfer.
                if (!Intrinsics.areEqual(chip, "main") && !Intrinsics.areEqual(chip, "3085")
                        && !Intrinsics.areEqual(chip, "wifi") && !Intrinsics.areEqual(chip, "8711")) {
                    AppLog.error("BluetoothManager",
                            "\u274c sendOtaFile: \u672a\u77e5 chipType=" + chipType + "\uff08\u9700 main/wifi\uff09");
                    abortOta(manager);
                    manager.finishOta(token, false, callback);
                    return;
                }
                int mainChip;
                if (!Intrinsics.areEqual(chip, "main") && !Intrinsics.areEqual(chip, "3085")) {
                    mainChip = 0;
                } else {
                    mainChip = 1;
                }
                int prepareTarget = mainChip != 0 ? 1 : 4;
                AppLog.debug("BluetoothManager",
                        "\ud83d\udd27 OTA \u82af\u7247\u7c7b\u578b: "
                        + (mainChip != 0 ? "\u4e3b\u63a7(\u51c6\u59070x01)" : "WiFi(\u51c6\u59070x04)") + ", \u6587\u4ef6: "
                        + fileNameLower);
                // Prepare command: 0xF6, target chip, then the 16 MD5 bytes
                byte[] prepareCommand = ArraysKt.plus(new byte[]{-10, (byte) prepareTarget}, md5Bytes);
                AppLog.debug("BluetoothManager",
                        "\ud83d\udd27 OTA \u53d1\u9001\u51c6\u5907\u547d\u4ee4: "
                        + ArraysKt.joinToString(prepareCommand, " ", "", "", -1, "...",
                                value -> formatByte(value)));
                // The prepare reply is awaited for 20 s, longer than the 15 s command timeout, so
                // a timed-out command normally reaches onOtaPrepareResult before the latch gives
                // up.
                CountDownLatch prepareLatch = new CountDownLatch(1);
                Ref.BooleanRef prepareAccepted = new Ref.BooleanRef();
                manager.sendCommand(prepareCommand, 15000L, frame -> isOtaPrepareFrame(manager, (byte[]) frame), token,
                        result -> onOtaPrepareResult(manager, prepareAccepted, prepareLatch, (CommandResult) result));
                if (!prepareLatch.await(20L, unit)) {
                    AppLog.error("BluetoothManager", "\u274c OTA \u51c6\u5907\u547d\u4ee4\u8d85\u65f6");
                    abortOta(manager);
                    manager.finishOta(token, false, callback);
                    return;
                }
                // Only a reply starting F6 01 counts as accepted; anything else ends the transfer.
                if (!prepareAccepted.element) {
                    try {
                        AppLog.error("BluetoothManager",
                                "\u274c \u8bbe\u5907\u62d2\u7edd OTA \u51c6\u5907\uff08\u54cd\u5e94\u4e0d\u5339\u914d\uff09");
                        abortOta(manager);
                    } catch (Exception e) {
                        failure = e;
                        break attempt;
                    }
                    manager.finishOta(token, false, callback);
                    return;
                }
                // The progress window is clamped to 0..100 with the end not below the start. Start
                // 120 and end 50 give 100 and 100; start 20 and end 80 stay as given.
                int rangeStart = RangesKt.coerceIn(progressStart, 0, 100);
                int rangeEnd = RangesKt.coerceIn(progressEnd, rangeStart, 100);
                // Second generation with no-response writes: throttled, no per-chunk acknowledgement
                boolean throttled;
                if (!isFirstGen && useNoResponse) {
                    throttled = true;
                } else {
                    throttled = false;
                }
                AppLog.debug("BluetoothManager",
                        "\u2705 OTA \u51c6\u5907\u6210\u529f\uff0c\u5f00\u59cb\u5206\u5757\u53d1\u9001\uff08\u5171 "
                        + fileBytes.length + " \u5b57\u8282\uff09");
                AppLog.debug("BluetoothManager",
                        "\ud83d\udd27 OTA BLE \u7b56\u7565: "
                        .concat(isFirstGen ? "\u4e00\u4ee3(\u975eARP501*) \u2192 DEFAULT + \u4e0d\u53d10xF6 0x07"
                        : throttled
                        ? "\u4e8c\u4ee3ARP501* \u2192 NO_RESPONSE + Android\u9650\u901f100KB/s + 0xF6 0x07(app\u8fdb\u5ea6\u533a\u95f4 "
                        + rangeStart + "-" + rangeEnd + "%)"
                        : "\u4e8c\u4ee3ARP501* \u2192 DEFAULT + \u4e0d\u9650\u901f + 0xF6 0x07(app\u8fdb\u5ea6\u533a\u95f4 "
                        + rangeStart + "-" + rangeEnd + "%)"));
                int length = fileBytes.length;
                long lastReportTime = System.currentTimeMillis();
                Ref.IntRef speed = new Ref.IntRef();
                int writeType;
                // Only the throttled path skips per-chunk acknowledgement.
                if (throttled) {
                    writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                } else {
                    writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                }
                long transferStart = System.currentTimeMillis();
                int lastSentPercent;
                // Second-generation devices get an F6 07 percent report before the first chunk, at
                // the start of the window: 20 for a 20..80 window. First-generation devices get
                // none, and the -1 stays unused.
                if (!isFirstGen) {
                    manager.writeCallback = null;
                    lastSentPercent = computeProgressPercent(rangeStart, rangeEnd, 0.0);
                    manager.writeCommandSync(token, new byte[]{-10, 7, (byte) lastSentPercent});
                } else {
                    lastSentPercent = -1;
                }
                int offset = 0;
                int lastReportedOffset = 0;
                // Chunks are 500 bytes with a shorter tail: a 1234-byte file goes out as 0..500,
                // 500..1000 and 1000..1234.
                while (offset < length) {
                    int end = Math.min(offset + 500, length);
                    byte[] chunk = ArraysKt.copyOfRange(fileBytes, offset, end);
                    int retry = 0;
                    int written;
                    while (true) {
                        // A chunk gets up to 80 tries; reaching 80 leaves written at 0, which
                        // fails the whole transfer.
                        if (retry >= 80) {
                            written = 0;
                            break;
                        }
                        if (throttled) {
                            // Sleeps until the bytes up to this chunk's end fit under 102400 bytes
                            // per second measured from transferStart.
                            throttleSleep(throttled, 102400, transferStart, end);
                        }
                        CountDownLatch ackLatch;
                        if (throttled) {
                            ackLatch = null;
                        } else {
                            ackLatch = new CountDownLatch(1);
                        }
                        if (throttled) {
                            manager.writeCallback = null;
                        } else {
                            // In acknowledged mode the latch is released by the next write
                            // callback for the write UUID.
                            manager.writeCallback = ok -> onChunkWriteResult(ackLatch, (Boolean) ok);
                        }
                        characteristic.setValue(chunk);
                        characteristic.setWriteType(writeType);
                        BluetoothGatt chunkGatt = manager.gatt;
                        boolean accepted = chunkGatt != null ? chunkGatt.writeCharacteristic(characteristic) : false;
                        long baseDelay = 15L;
                        if (accepted) {
                            // In throttled mode a write the stack accepted counts as sent, and no
                            // callback is awaited.
                            if (throttled) {
                                manager.writeCallback = null;
                                written = 1;
                                break;
                            }
                            // Otherwise the write callback must arrive within 5 s; on timeout the
                            // chunk is written again.
                            if (ackLatch != null && ackLatch.await(5L, unit)) {
                                written = 1;
                                break;
                            }
                            manager.writeCallback = null;
                            if (retry % 10 == 0) {
                                AppLog.warn("BluetoothManager",
                                        "\u26a0\ufe0f OTA chunk \u56de\u8c03\u8d85\u65f6\uff0coffset=" + offset
                                        + " \u91cd\u8bd5 (" + (retry + 1) + "/80)");
                            }
                            // Back-off after a missed callback cycles 15, 20, 25, 30, 35 ms with
                            // the retry count.
                            Thread.sleep(retry % 5 * 5L + 15L);
                        } else {
                            manager.writeCallback = null;
                            if (!throttled || retry >= 10 && retry % 10 == 0) {
                                AppLog.warn("BluetoothManager",
                                        "\u26a0\ufe0f OTA writeCharacteristic \u8fd4\u56de false\uff0coffset=" + offset
                                        + " \u91cd\u8bd5 (" + (retry + 1) + "/80)");
                            }
                            long extraDelay;
                            // When the stack refuses the write, throttled mode backs off 3, 5, 7,
                            // 9 ms in turn and acknowledged mode 15 to 35 ms.
                            if (throttled) {
                                extraDelay = retry % 4 * 2L;
                                baseDelay = 3L;
                            } else {
                                extraDelay = retry % 5 * 5L;
                            }
                            Thread.sleep(extraDelay + baseDelay);
                        }
                        retry++;
                    }
                    if (written == 0) {
                        AppLog.error("BluetoothManager",
                                "\u274c OTA \u5206\u5757\u591a\u6b21\u91cd\u8bd5\u4ecd\u5931\u8d25\uff0coffset=" + offset);
                        abortOta(manager);
                        manager.finishOta(token, false, callback);
                        return;
                    }
                    double progress = (double) end / length;
                    long now = System.currentTimeMillis();
                    long elapsed = now - lastReportTime;
                    // Speed is measured over windows of at least 500 ms: 5000 bytes sent since the
                    // last window over 1000 ms gives 5000 B/s.
                    if (elapsed >= 500L) {
                        int bytesPerSecond;
                        if (elapsed > 0L) {
                            bytesPerSecond = (int) ((end - lastReportedOffset) * 1000L / elapsed);
                        } else {
                            bytesPerSecond = 0;
                        }
                        speed.element = bytesPerSecond;
                        AppLog.debug("BluetoothManager",
                                "\ud83d\udce4 OTA \u8fdb\u5ea6: " + end + "/" + length + " (" + (int) (100 * progress) + "%) "
                                + bytesPerSecond / 1024 + " KB/s");
                        lastReportedOffset = end;
                    } else {
                        // A window shorter than 500 ms keeps its start time, so the next chunk
                        // measures from the same point.
                        now = lastReportTime;
                    }
                    // A progress sample is posted after every chunk with the speed of the latest
                    // full window.
                    manager.mainHandler.post(() -> dispatchSample(manager, progress, speed));
                    if (!isFirstGen) {
                        // The device report is floored to tens except at 100. A 20..80 window at
                        // ratio 0.55 maps to 53 and is reported as 50, sent once it is at least 10
                        // above the last value sent.
                        int mappedPercent = computeProgressPercent(rangeStart, rangeEnd, progress);
                        int percent;
                        if (mappedPercent == 100) {
                            percent = 100;
                        } else {
                            percent = mappedPercent / 10 * 10;
                        }
                        // Report progress to the device in steps of 10%
                        if (percent - lastSentPercent >= 10 || percent == 100) {
                            byte percentByte = (byte) percent;
                            manager.writeCommandSync(token, new byte[]{-10, 7, percentByte});
                            lastSentPercent = percent;
                        }
                    }
                    offset = end;
                    lastReportTime = now;
                }
                AppLog.debug("BluetoothManager", "\u23f3 \u7b49\u5f85 BLE \u7f13\u51b2\u533a\u5237\u65b0\uff081s\uff09...");
                // Waits 1 s after the last chunk before the end command is sent.
                Thread.sleep(1000L);
                AppLog.debug("BluetoothManager",
                        "\u2705 OTA \u6587\u4ef6\u53d1\u9001\u5b8c\u6bd5\uff0c\u53d1\u9001\u7ed3\u675f\u547d\u4ee4 [0xF6, 0x02]");
                CountDownLatch endLatch = new CountDownLatch(1);
                Ref.BooleanRef endAccepted = new Ref.BooleanRef();
                // The end command F6 02 has a 60 s response timeout and a 65 s latch; only a reply
                // starting F6 02 passes verification.
                manager.sendCommand(new byte[]{-10, 2}, 60000L, frame -> isOtaEndFrame(manager, (byte[]) frame), token,
                        result -> onOtaEndResult(manager, endAccepted, endLatch, (CommandResult) result));
                if (!endLatch.await(65L, unit)) {
                    AppLog.error("BluetoothManager", "\u274c OTA \u7ed3\u675f\u547d\u4ee4\u8d85\u65f6");
                    abortOta(manager);
                    manager.finishOta(token, false, callback);
                    return;
                }
                if (!endAccepted.element) {
                    AppLog.error("BluetoothManager",
                            "\u274c OTA \u6821\u9a8c\u5931\u8d25\uff08\u8bbe\u5907\u8fd4\u56de\u9519\u8bef\uff09");
                    abortOta(manager);
                    manager.finishOta(token, false, callback);
                    return;
                }
                AppLog.debug("BluetoothManager",
                        "\u2705 OTA \u6587\u4ef6\u4f20\u8f93\u6821\u9a8c\u6210\u529f\uff0c\u7b49\u5f85 Flutter \u5c42\u7edf\u4e00\u89e6\u53d1 OTA");
                abortOta(manager);
                manager.mainHandler.post(() -> notifyOtaSuccess(callback));
                return;
            } catch (Exception e) {
                // Exceptions from reading, waiting or sleeping, interruption included, end in the
                // shared failure exit.
                failure = e;
            }
        }
        AppLog.error("BluetoothManager", "\u274c sendOtaFile \u5f02\u5e38: " + failure);
        abortOta(manager);
        manager.finishOta(token, false, callback);
    }

    public static final void setBusy(BluetoothManager2 manager, boolean busy) {
        manager.busy = busy;
    }

    /**
     * Each set bit in mask replaces one argument with null: 2 drops timeout, 4 drops matcher, 8 drops
     * token. callback is always passed through. For example, mask 6 sends with neither timeout nor
     * matcher.
     */
    public static Long sendPacketDefault(BluetoothManager2 manager, byte[] data, Long timeout, Function1 matcher, Long token,
            Function1 callback, int mask, Object unused) {
        return manager.sendPacket(data, (mask & 2) != 0 ? null : timeout, (mask & 4) != 0 ? null : matcher,
                (mask & 8) != 0 ? null : token, callback);
    }

    public static void onConnectionStateChanged(BluetoothManager2 manager, ConnectionState state, Ref.ObjectRef name,
            Ref.ObjectRef sn) {
        AppLog.debug("BluetoothManager",
                "   \ud83d\udd14 [\u4e3b\u7ebf\u7a0b] \u89e6\u53d1\u8fde\u63a5\u72b6\u6001\u53d8\u5316\u56de\u8c03");
        Function3 callback = manager.connectionListener;
        if (callback != null) {
            callback.invoke(state, name.element, sn.element);
        }
        AppLog.debug("BluetoothManager", "   \u2705 [\u4e3b\u7ebf\u7a0b] \u56de\u8c03\u5df2\u6267\u884c");
    }

    public static final void setReady(BluetoothManager2 manager, boolean ready) {
        manager.ready = ready;
    }

    // Gives up on a file CCCD write whose callback did not arrive in time.
    public static void onCccdTimeout(BluetoothManager2 manager, Ref.ObjectRef timeoutRef, DescriptorWriteRequest request) {
        // Acts only if this runnable is still the registered timeout; a newer startCccdTimeout has
        // replaced the field otherwise.
        Runnable current = manager.cccdTimeoutTask;
        Object value = timeoutRef.element;
        Runnable timeout;
        // The holder is filled before the runnable is posted, so the throwing branch is not
        // reached through startCccdTimeout.
        if (value == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeout");
            timeout = null;
        } else {
            timeout = (Runnable) value;
        }
        if (current == timeout) {
            manager.cccdTimeoutTask = null;
            // And only if the same request is still in flight for the current attempt. Its UUID
            // moves from enabled to failed, no retry is made on this GATT, and the rest of the
            // queue goes on.
            if (manager.pendingWrite == request && manager.busy
                    && request.getGattGeneration() == manager.gattGeneration) {
                UUID uuid = request.getDescriptor().getCharacteristic().getUuid();
                manager.busy = false;
                manager.enabledNotifyUuids.remove(uuid);
                Set failed = manager.failedNotifyUuids;
                uuid.getClass();
                failed.add(uuid);
                manager.pendingWrite = null;
                Runnable writeTask = manager.descriptorRetryTask;
                if (writeTask != null) {
                    manager.mainHandler.removeCallbacks(writeTask);
                }
                manager.descriptorRetryTask = null;
                long generation = request.getGattGeneration();
                int attempt = request.getAttempts();
                AppLog.error("BluetoothManager",
                        "\u274c [BLE][init#" + generation
                        + "] FILE CCCD \u5199\u5165\u5df2\u63d0\u4ea4\u4f46\u56de\u8c03\u8d85\u65f6\uff0c\u4e0d\u5728\u5f53\u524d GATT \u91cd\u8bd5\uff0c\u786c\u4ef6\u6587\u4ef6\u4e0a\u4f20\u4fdd\u6301\u7981\u7528: "
                        + uuid + ", attempt=" + attempt);
                manager.writeNextDescriptor();
            }
        }
    }

    public static Unit deliverTransactionResult(Function1 callback, CommandTransactionResult result) {
        result.getClass();
        callback.invoke(new CommandResult(result));
        return Unit.INSTANCE;
    }

    public static final void setInstance(BluetoothManager2 instance) {
        BluetoothManager2.instance = instance;
    }

    /**
     * Like formatByte without the 0x prefix.
     */
    public static CharSequence plainByteHex(byte value) {
        return String.format("%02X", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    public static final void setDiscoveryStarted(BluetoothManager2 manager, boolean started) {
        manager.discoveryStarted = started;
    }

    public static final boolean checkHeartbeatFrame(BluetoothManager2 manager, byte[] data) {
        data.getClass();
        return manager.isHeartbeatFrame(data);
    }

    public static boolean postDeviceInitialized(BluetoothManager2 manager) {
        return manager.mainHandler.post(() -> onDeviceInitialized(manager));
    }

    /**
     * Runs after the back-off from handleWriteFailure and resubmits only if the same request is
     * still pending for the current attempt.
     */
    public static void retryDescriptorWrite(BluetoothManager2 manager, DescriptorWriteRequest request) {
        if (manager.descriptorRetryTask != null) {
            manager.descriptorRetryTask = null;
        }
        if (manager.pendingWrite == request && request.getGattGeneration() == manager.gattGeneration) {
            manager.writeNotificationDescriptor(request);
        }
    }

    public static final void setWriteCallback(BluetoothManager2 manager, Function1 writeCallback) {
        manager.writeCallback = writeCallback;
    }

    /**
     * An F6 00 reply is logged as a refusal; acceptance needs F6 01.
     */
    public static final Unit onOtaPrepareResult(BluetoothManager2 manager, Ref.BooleanRef success, CountDownLatch latch,
            CommandResult result) {
        result.getClass();
        byte[] response = result.getResponse();
        CommandStatus status = result.getStatus();
        String hex = response != null
                ? ArraysKt.joinToString(response, " ", "", "", -1, "...",
                        value -> formatByte(value.byteValue()))
                : null;
        AppLog.debug("BluetoothManager", "\ud83d\udd27 OTA \u51c6\u5907\u54cd\u5e94: status=" + status + ", data=" + hex);
        if (response != null && manager.isAckFrame(response)) {
            AppLog.error("BluetoothManager", "\u274c \u8bbe\u5907\u8fd4\u56de OTA \u51c6\u5907\u5931\u8d25");
        }
        success.element = result.hasResponse() && response != null && response.length >= 2 && response[0] == -10
                && response[1] == 1;
        latch.countDown();
        return Unit.INSTANCE;
    }

    // One scan start attempt; retries while the LE scanner is not yet available.
    public static Unit startScanAttempt(long requestId, BluetoothManager2 manager, List filters, ScanSettings settings,
            long timeoutMs, Ref.BooleanRef notified, Function3 resultCallback, Ref.ObjectRef retryRef, int attempt) {
        // A stop or a newer scan changed scanRequestId while this attempt waited, so it reports
        // cancelled.
        if (requestId != manager.scanRequestId) {
            notifyOnce(notified, resultCallback, false, "cancelled", "\u626b\u63cf\u8bf7\u6c42\u5df2\u53d6\u6d88");
            return Unit.INSTANCE;
        }
        BluetoothAdapter adapter = manager.getAdapter();
        BluetoothLeScanner leScanner;
        if (adapter != null) {
            leScanner = adapter.getBluetoothLeScanner();
        } else {
            leScanner = null;
        }
        if (leScanner == null) {
            // Delays in milliseconds between attempts to obtain the LE scanner.
            long[] delays = BluetoothManager2.retryDelays;
            // Example: attempt 0 finds no scanner and retries as attempt 1 after 400 ms; attempt 3
            // is the last before giving up.
            if (attempt < ArraysKt.getLastIndex(delays)) {
                int nextAttempt = attempt + 1;
                long delay = delays[nextAttempt];
                AppLog.warn("BluetoothManager",
                        "\u26a0\ufe0f \u84dd\u7259\u626b\u63cf\u5668\u5c1a\u672a\u5c31\u7eea\uff0c" + delay
                        + "ms \u540e\u91cd\u8bd5 (" + nextAttempt + "/" + ArraysKt.getLastIndex(delays) + ")");
                manager.mainHandler.postDelayed(() -> retryScanAttempt(retryRef, nextAttempt), delay);
                return Unit.INSTANCE;
            }
            AppLog.error("BluetoothManager",
                    "\u274c \u84dd\u7259\u626b\u63cf\u5668\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            // This failure is reported twice, to the error listener and to the result callback.
            manager.scanning = false;
            Function2 errorCallback = manager.scanErrorListener;
            if (errorCallback != null) {
                errorCallback.invoke("scanner_unavailable",
                        "\u84dd\u7259\u626b\u63cf\u5668\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            }
            notifyOnce(notified, resultCallback, false, "scanner_unavailable",
                    "\u84dd\u7259\u626b\u63cf\u5668\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            return Unit.INSTANCE;
        }
        // Stored so stopScan can stop this scan.
        manager.scanner = leScanner;
        // A filtered start that throws is retried once without filters; if that throws too,
        // start_failed goes to both scanErrorListener and the result callback.
        try {
            leScanner.startScan(filters, settings, manager.scanCallback);
            if (filters != null) {
                String manufacturerIdHex = Integer.toString(20068, 16).toUpperCase(Locale.ROOT);
                AppLog.debug("BluetoothManager",
                        "\u2705 \u5f00\u59cb\u626b\u63cf\u84dd\u7259\u8bbe\u5907\uff08ScanFilter\u6a21\u5f0f\uff1a\u5382\u5546ID=0x"
                        + manufacturerIdHex + " | ServiceUUID\uff09");
            } else {
                AppLog.debug("BluetoothManager",
                        "\u2705 \u5f00\u59cb\u626b\u63cf\u84dd\u7259\u8bbe\u5907\uff08\u65e0\u8fc7\u6ee4\u6a21\u5f0f\uff09");
            }
        } catch (Exception e) {
            AppLog.warn("BluetoothManager",
                    "\u26a0\ufe0f startScan \u5931\u8d25(" + e.getMessage()
                    + ")\uff0c\u964d\u7ea7\u4e3a\u65e0\u8fc7\u6ee4\u626b\u63cf");
            try {
                leScanner.startScan(null, settings, manager.scanCallback);
                AppLog.debug("BluetoothManager",
                        "\u2705 \u5f00\u59cb\u626b\u63cf\u84dd\u7259\u8bbe\u5907\uff08\u964d\u7ea7\u65e0\u8fc7\u6ee4\u6a21\u5f0f\uff09");
            } catch (Exception fallbackError) {
                String message = fallbackError.getMessage();
                String failure = "\u626b\u63cf\u542f\u52a8\u5931\u8d25: "
                        .concat(message == null ? fallbackError.getClass().getSimpleName() : message);
                AppLog.error("BluetoothManager", "\u274c ".concat(failure));
                manager.scanning = false;
                Function2 errorCallback = manager.scanErrorListener;
                if (errorCallback != null) {
                    errorCallback.invoke("start_failed", failure);
                }
                notifyOnce(notified, resultCallback, false, "start_failed", failure);
                return Unit.INSTANCE;
            }
        }
        // scanning becomes true only after startScan returned, and the new timeout replaces any
        // earlier one.
        manager.scanning = true;
        Runnable previousTimeout = manager.scanTimeoutRunnable;
        if (previousTimeout != null) {
            manager.mainHandler.removeCallbacks(previousTimeout);
        }
        Runnable timeoutTask = manager.scanTimeoutRunnable = () -> onScanTimeout(manager);
        manager.mainHandler.postDelayed(timeoutTask, timeoutMs);
        notifyOnce(notified, resultCallback, true, "started", "\u84dd\u7259\u626b\u63cf\u5df2\u542f\u52a8");
        return Unit.INSTANCE;
    }

    /**
     * The callback gets true in both cases; only the log differs.
     */
    public static final Unit onWifiHotspotClosed(Function1 callback, boolean closed) {
        if (closed) {
            AppLog.debug("BluetoothManager",
                    "\u2705 \u5207\u6362\u84dd\u7259\u540e\u5df2\u5173\u95ed\u786c\u4ef6WiFi\u70ed\u70b9 (F3 00)");
        } else {
            AppLog.warn("BluetoothManager",
                    "\u26a0\ufe0f \u5207\u6362\u84dd\u7259\u540e\u5173\u95ed\u786c\u4ef6WiFi\u5931\u8d25\uff0c\u9700\u786e\u8ba4\u8bbe\u5907\u4fa7\u72b6\u6001");
        }
        callback.invoke(Boolean.TRUE);
        return Unit.INSTANCE;
    }

    public static void notifyRecordingState(boolean isRecording, int code, String fileName, int duration,
            BluetoothManager2 manager) {
        AppLog.debug("BluetoothManager", "\ud83d\udcf9 [BLE][0x00] \u89e6\u53d1 Flutter \u5f55\u97f3\u72b6\u6001\u56de\u8c03:");
        AppLog.debug("BluetoothManager", "   \u2022 isRecording=" + isRecording);
        String hexCode = Integer.toString(code, 16);
        AppLog.debug("BluetoothManager", "   \u2022 code=0x" + StringsKt.padStart(hexCode, 2, '0'));
        AppLog.debug("BluetoothManager", "   \u2022 fileName=" + fileName);
        AppLog.debug("BluetoothManager", "   \u2022 duration=" + duration);
        Function4 callback = manager.recordingListener;
        if (callback != null) {
            callback.invoke(isRecording, code, fileName, duration);
        }
        AppLog.debug("BluetoothManager", "   \u2705 \u56de\u8c03\u5df2\u6267\u884c");
    }

    public static final void setScanTimeoutTask(BluetoothManager2 manager, Runnable scanTimeoutTask) {
        manager.scanTimeoutRunnable = scanTimeoutTask;
    }

    /**
     * The latch is released whatever the write status, so the chunk loop treats any callback as
     * delivery.
     */
    public static final Unit onChunkWriteResult(CountDownLatch latch, boolean success) {
        if (latch != null) {
            latch.countDown();
        }
        return Unit.INSTANCE;
    }

    /**
     * Reported by fileManager when a completion callback throws; only logged.
     */
    public static Unit handleError(Throwable error) {
        error.getClass();
        AppLog.error("BluetoothManager", "Command completion threw: " + error.getMessage());
        return Unit.INSTANCE;
    }

    public static void runAction(Function0 action) {
        if (action != null) {
            action.invoke();
        }
    }

    /**
     * The lifecycle token is released before the caller sees the result.
     */
    public static Unit onLifecycleCommandResult(BluetoothManager2 manager, long commandId, Function1 callback,
            CommandTransactionResult result) {
        result.getClass();
        FileManager.releaseTokenDefault(manager.fileManager, commandId, null, 2, null);
        callback.invoke(result);
        return Unit.INSTANCE;
    }

    public static final void setScanning(BluetoothManager2 manager, boolean scanning) {
        manager.scanning = scanning;
    }

    public static final void dispatchSample(BluetoothManager2 manager, double progress, Ref.IntRef speed) {
        Function2 callback = manager.otaProgressListener;
        if (callback != null) {
            callback.invoke(progress, speed.element);
        }
    }

    public static Unit notifyTranscodeComplete(BluetoothManager2 manager, String fileName, String mp3Path, String recordStartTime,
            String asrPath) {
        fileName.getClass();
        mp3Path.getClass();
        recordStartTime.getClass();
        asrPath.getClass();
        Function4 callback = manager.transcodeCompleteListener;
        if (callback != null) {
            callback.invoke(fileName, mp3Path, recordStartTime, asrPath);
        }
        return Unit.INSTANCE;
    }

    public static final void setTargetSn(BluetoothManager2 manager, String sn) {
        manager.targetSn = sn;
    }

    /**
     * The OTA end matcher accepts F6 02 and F6 03.
     */
    public static final boolean isOtaEndFrame(BluetoothManager2 manager, byte[] data) {
        data.getClass();
        return manager.isStatusFrame(data);
    }

    /**
     * Reply 0E 01 <mode>: 16 is recordAndUpload, 17 realTimeTranscription, any other value
     * onlyRecord. recordMode is updated and the name goes to the callback; other replies give null
     * and leave recordMode alone.
     */
    public static Unit onRecordModeResponse(Function1 callback, BluetoothManager2 manager, CommandResult result) {
        result.getClass();
        byte[] response = result.getResponse();
        if (result.hasResponse() && response != null && response.length >= 3 && response[0] == 14
                && (response[1] & 0xff) == 1) {
            int mode = response[2] & 0xff;
            Pair modePair;
            if (mode != 16) {
                if (mode != 17) {
                    modePair = new Pair("onlyRecord", RecordMode.ONLY_RECORD);
                } else {
                    modePair = new Pair("realTimeTranscription", RecordMode.REAL_TIME_TRANSCRIPTION);
                }
            } else {
                modePair = new Pair("recordAndUpload", RecordMode.RECORD_AND_UPLOAD);
            }
            String modeName = (String) modePair.getFirst();
            manager.recordMode = (RecordMode) modePair.getSecond();
            AppLog.debug("BluetoothManager", "\ud83c\udf99\ufe0f \u67e5\u8be2\u5f55\u97f3\u6a21\u5f0f: " + modeName);
            callback.invoke(modeName);
            return Unit.INSTANCE;
        }
        callback.invoke(null);
        return Unit.INSTANCE;
    }

    public static void notifyFailure(Function1 callback) {
        callback.invoke(Boolean.FALSE);
    }

    public static final void setTargetName(BluetoothManager2 manager, String targetName) {
        manager.targetName = targetName;
    }

    public static void applyRecordStateDefault(BluetoothManager2 manager, int code, String reason, boolean finished,
            int mask, Object unused) {
        // Mask bit 4 forces finished to true regardless of the value passed.
        manager.applyRecordState(code, reason, (mask & 4) != 0 ? true : finished);
    }

    public static final Unit onOtaEndResult(BluetoothManager2 manager, Ref.BooleanRef success, CountDownLatch latch,
            CommandResult result) {
        result.getClass();
        byte[] response = result.getResponse();
        CommandStatus status = result.getStatus();
        String hex = response != null
                ? ArraysKt.joinToString(response, " ", "", "", -1, "...",
                        value -> formatByte(value.byteValue()))
                : null;
        AppLog.debug("BluetoothManager", "\ud83d\udd27 OTA \u7ed3\u675f\u54cd\u5e94: status=" + status + ", data=" + hex);
        if (response != null && manager.isResponseFrame(response)) {
            AppLog.error("BluetoothManager", "\u274c \u8bbe\u5907\u8fd4\u56de OTA \u63a5\u6536\u5931\u8d25");
        }
        success.element = result.hasResponse() && response != null && response.length >= 2 && response[0] == -10
                && response[1] == 2;
        latch.countDown();
        return Unit.INSTANCE;
    }

    // Matches an 0xF3 frame whose second byte is the given sub-command.
    public static boolean isFrameOfType(int command, byte[] data) {
        data.getClass();
        return data.length >= 2 && data[0] == -13 && (data[1] & 0xff) == command;
    }

    /**
     * Stops UploadManager work tied to the task when the drain starts it.
     */
    public static Unit onTaskStarted(BluetoothManager2 manager, Task task) {
        task.getClass();
        UploadManager.Companion.getInstance(manager.context).stopForLifecycle(task);
        return Unit.INSTANCE;
    }

    public static final void startServiceDiscovery(BluetoothManager2 manager, BluetoothGatt gatt,
            long generation, String reason) {
        manager.startServiceDiscovery(gatt, generation, reason);
    }

    // Tears the connection down when a command write callback never arrived for the current GATT generation.
    public static void onCommandWriteWatchdogExpired(Command watchdog, BluetoothManager2 manager) {
        if (watchdog.getConnectionGeneration() != manager.gattGeneration) {
            return;
        }
        AppLog.error("BluetoothManager",
                "Command write callback watchdog expired; resetting GATT generation " + watchdog.getConnectionGeneration());
        // With a GATT, disconnect is tried and handleDisconnect does the full teardown; without
        // one the same reset steps run here and the state becomes DISCONNECTED.
        BluetoothGatt currentGatt = manager.gatt;
        if (currentGatt != null) {
            try {
                currentGatt.disconnect();
            } catch (Exception e) {
                // A failed disconnect is ignored; the GATT is cleaned up below.
            }
            manager.handleDisconnect(currentGatt);
            return;
        }
        manager.fileManager.setSession(manager.sessionId, manager.gattGeneration);
        manager.clearCharacteristics();
        manager.resetGattState("missing Command write callback", true);
        manager.rebuildFileManager();
        manager.setConnectionState(ConnectionState.DISCONNECTED);
    }

    /**
     * Enabled means the reply's second byte is 1; no reply or a short one counts as disabled.
     */
    public static Unit replyEnabled(Function1 callback, CommandResult result) {
        result.getClass();
        boolean enabled;
        if (result.hasResponse()) {
            byte[] response = result.getResponse();
            if (response != null) {
                enabled = true;
                Byte second = ArraysKt.getOrNull(response, 1);
                if (second == null || second.byteValue() != 1) {
                    enabled = false;
                }
            } else {
                enabled = false;
            }
        } else {
            enabled = false;
        }
        callback.invoke(enabled);
        return Unit.INSTANCE;
    }

    public static Unit onTransferModeSwitched(TransferMode targetMode, BluetoothManager2 manager, Long token, Function1 onApplied, CommandResult result) {
        // Reply handler of switchTransferMode; transferMode changes only on success.
        byte[] response = result.getResponse();
        // Success needs both a response and a pass from FrameValidator for the requested
        // mode. A missing response counts as failure.
        boolean success = result.hasResponse() && FrameValidator.INSTANCE.hasValidBody(response, targetMode);
        if (success) {
            TransferMode originalMode = manager.transferMode;
            manager.transferMode = targetMode;
            AppLog.debug("BluetoothManager", "✅ 成功切换到" + targetMode.getLabel() + "模式");
            if (targetMode == TransferMode.BLUETOOTH) {
                // Switching to BLUETOOTH also turns Wi-Fi off if the previous mode was WIFI, a
                // Wi-Fi transfer is active, or the device reports Wi-Fi enabled. transferMode is
                // already updated before this request goes out.
                if (originalMode == TransferMode.WIFI || manager.wifiTransferActive || manager.deviceStatus.isWifiEnabled()) {
                    manager.wifiTransferActive = false;
                    manager.sendWifiControl(false, token, closed -> onWifiHotspotClosed(onApplied, (Boolean) closed));
                    return Unit.INSTANCE;
                }
            }
        } else {
            String responseHex = response != null
                    ? ArraysKt.joinToString(response, " ", "", "", -1, "...", value -> formatByte(value))
                    : null;
            if (responseHex == null) {
                responseHex = "null";
            }
            Number statusByte = response != null ? ArraysKt.getOrNull(response, 2) : null;
            AppLog.debug("BluetoothManager",
                    "❌ 切换模式失败: mode=" + targetMode.getLabel()
                            + ", response=" + responseHex
                            + ", 设备状态字节=" + (statusByte != null ? "0x%02X".formatted(statusByte.byteValue()) : "无"));
        }
        // Reached for failures and for successful switches that need no Wi-Fi change; the
        // Wi-Fi-off path reports through onWifiHotspotClosed instead.
        onApplied.invoke(success);
        return Unit.INSTANCE;
    }

    public static final void runAutoConnect(BluetoothManager2 manager) {
        manager.autoConnect();
    }

    public static final void notifyOtaSuccess(Function1 callback) {
        callback.invoke(Boolean.TRUE);
    }

    public static void cancelPendingTask(BluetoothManager2 manager) {
        Function0 action = manager.pendingTaskCancelAction;
        if (action != null) {
            action.invoke();
        }
    }

    public static Unit onDrainFinished(BluetoothManager2 manager, LifecycleSnapshot snapshot) {
        // Stores the lifecycle's session generation into sessionId. currentGenerations pairs
        // it with gattGeneration.
        manager.sessionId = snapshot.getSessionGeneration();
        return Unit.INSTANCE;
    }

    /**
     * Accepted only for reply 05 01.
     */
    public static Unit onDeleteResponse(Function1 callback, CommandResult result) {
        byte[] response = result.getResponse();
        boolean accepted = result.hasResponse()
                && response != null
                && response.length >= 2
                && response[0] == 5
                && response[1] == 1;
        callback.invoke(accepted);
        return Unit.INSTANCE;
    }

    public static final void updateConnectionState(BluetoothManager2 manager, ConnectionState status) {
        manager.setConnectionState(status);
    }

    /**
     * Maps a 0..1 ratio onto the window and truncates: (20, 80, 0.5) gives 50 and (20, 80, 0.99)
     * gives 79. The result is clamped to 0..100.
     */
    public static final int computeProgressPercent(int startPercent, int endPercent, double progressRatio) {
        return RangesKt.coerceIn((int) (startPercent + (endPercent - startPercent) * progressRatio), 0, 100);
    }

    /**
     * Parses the whole transaction with EntryParser and hands its entries over.
     */
    public static Unit reportFileList(Function1 callback, CommandTransactionResult result) {
        callback.invoke(EntryParser.INSTANCE.parseTransaction(result).getEntries());
        return Unit.INSTANCE;
    }

    /**
     * Write hook for writeController; returns whether the stack accepted the write.
     */
    public static final boolean writeScheduledCommand(BluetoothManager2 manager, byte[] bytes) {
        return manager.writeCommand(bytes);
    }

    /**
     * Requests balanced priority again on the current GATT, if any.
     */
    public static final void abortOta(BluetoothManager2 manager) {
        BluetoothGatt currentGatt = manager.gatt;
        if (currentGatt != null) {
            currentGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
        AppLog.debug("BluetoothManager", "🔧 OTA 结束，连接优先级保持 CONNECTION_PRIORITY_BALANCED");
    }

    /**
     * The trigger succeeds only for reply E6 03 01.
     */
    public static final Unit onOtaTriggerResponse(String label, Ref.BooleanRef success, CountDownLatch latch, CommandResult result) {
        byte[] resp = result.getResponse();
        CommandStatus status = result.getStatus();

        String hex = null;
        if (resp != null) {
            hex = ArraysKt.joinToString(resp, " ", "", "", -1, "...", value -> {
                return formatByte(value.byteValue());
            });
        }

        AppLog.debug("BluetoothManager", "🔧 OTA 触发响应 [" + label + "]: status=" + status + ", data=" + hex);
        boolean ok = result.hasResponse()
                && resp != null
                && resp.length >= 3
                && resp[0] == (byte) 0xE6
                && resp[1] == (byte) 0x03
                && resp[2] == (byte) 0x01;
        success.element = ok;
        latch.countDown();
        return Unit.INSTANCE;
    }

    public static void notifyRecordingStopped(BluetoothManager2 manager, String fileName, int duration) {
        Function4 callback = manager.recordingListener;
        if (callback != null) {
            callback.invoke(Boolean.FALSE, 0, fileName, duration);
        }
    }

    public static final void notifyRecordingPaused(BluetoothManager2 manager) {
        Function4 callback = manager.recordingListener;
        if (callback != null) {
            callback.invoke(Boolean.FALSE, 2, manager.currentFileName, 0);
        }
    }

    /**
     * Example: 204800 bytes at 102400 B/s need 2000 ms; if 1500 ms have passed since startTime it
     * sleeps 500 ms. Nothing happens when throttled is false or nothing was sent yet.
     */
    public static final void throttleSleep(boolean throttled, int bytesPerSecond, long startTime, int bytesSent) throws InterruptedException {
        if (throttled && bytesSent > 0) {
            // 按 bytesPerSecond 计算应耗时长（向上取整），不足部分休眠补齐
            long sleepMs = (bytesSent * 1000L + bytesPerSecond - 1) / bytesPerSecond - (System.currentTimeMillis() - startTime);
            if (sleepMs > 0) {
                Thread.sleep(sleepMs);
            }
        }
    }

    /**
     * Runs on its own thread. The main chip writes E6 02 on the config characteristic and waits
     * for the write callback; wifi sends E6 03 through the command queue and waits for a reply.
     */
    public static void runTriggerOtaChip(String label, byte[] command, boolean usePrivatePath, BluetoothManager2 manager, long token, Function1 onExecuted) {
        try {
            AppLog.debug("BluetoothManager", "🚀 OTA 触发 [" + label + "]: " + ArraysKt.joinToString(command, " ", "", "", -1, "...", value -> {
                return formatByte(value);
            }));

            if (usePrivatePath) {
                boolean success = manager.writeAndAwaitAck(token, command);
                AppLog.debug("BluetoothManager", success ? "✅ 主控芯片 OTA 触发完成，设备将重启" : "❌ 主控芯片 OTA 触发写入失败");
                manager.finishOtaTrigger(token, success, onExecuted);
            } else {
                CountDownLatch latch = new CountDownLatch(1);
                Ref.BooleanRef success = new Ref.BooleanRef();
                long respTimeout = 60000L;
                // Mask 4 passes a null matcher; the 60 s timeout and the token are kept.
                enqueueCommand(manager, command, respTimeout, null,
                        token,
                        (result) -> {
                            return forwardOtaTriggerResponse(label, success, latch, (CommandResult) result);
                        }, 4, null);

                // Blocks the calling thread for up to 65 s (the 60 s response timeout plus 5000
                // ms). finishOtaTrigger runs exactly once on either branch, with false on timeout.
                if (!latch.await(respTimeout + 5000L, TimeUnit.MILLISECONDS)) {
                    AppLog.error("BluetoothManager", "❌ OTA 触发超时 [" + label + "]");
                    manager.finishOtaTrigger(token, false, onExecuted);
                } else {
                    AppLog.debug("BluetoothManager", success.element ? "✅ OTA 触发成功 [" + label + "]" : "❌ OTA 触发失败 [" + label + "]");
                    manager.finishOtaTrigger(token, success.element, onExecuted);
                }
            }
        } catch (Throwable undeclared) {
            // Rethrows any checked exception, such as an interruption, unchanged and without
            // declaring it.
            throw sneakyThrow(undeclared);
        }
    }

    public static Unit forwardOtaTriggerResponse(String label, Ref.BooleanRef success, CountDownLatch latch, CommandResult result) {
        return onOtaTriggerResponse(label, success, latch, result);
    }

    /**
     * Any reply counts as success: the state becomes PAUSED, the record state is updated and
     * listeners are told on the main thread.
     */
    public static Unit onPauseResult(BluetoothManager2 manager, Function1 callback, CommandResult result) {
        if (result.hasResponse()) {
            manager.recordingState = DeviceInfo.PAUSED;
            applyRecordStateDefault(manager, 2, "pause_recording_command_success", false, 4, null);
            AppLog.debug("BluetoothManager", "⏸️ 暂停录音成功，通知状态变化");
            manager.mainHandler.post(() -> {
                notifyRecordingPaused(manager);
            });
        }

        callback.invoke(result.hasResponse());
        return Unit.INSTANCE;
    }

    public static Unit onFactoryInfoResult(Function1 callback, BluetoothManager2 manager, CommandResult result) {
        // The reply must be exactly 18 bytes; bytes 2..17 are read as UTF-8 and trimmed.
        if (!result.hasResponse() || result.getResponse() == null || result.getResponse().length != 18) {
            callback.invoke(false);
            return Unit.INSTANCE;
        }

        byte[] response = result.getResponse();
        byte[] dataPayload = ArraysKt.copyOfRange(response, 2, response.length);
        String factoryInfo = StringsKt.trim(new String(dataPayload, Charsets.UTF_8)).toString();

        if (factoryInfo.length() >= 9) {
            // The colour digit sits at index 8 when the info starts with "A", otherwise at
            // index 7.
            int colorDigitIndex = StringsKt.startsWith(factoryInfo, "A", false)
                    ? 8
                    : 7;

            int rawColorCode = 0;
            Integer parsedDigit = StringsKt.toIntOrNull(String.valueOf(factoryInfo.charAt(colorDigitIndex)));
            if (parsedDigit != null) {
                rawColorCode = parsedDigit;
            }

            // Raw digits 2 and 3 both become colour 2; other values pass through. For info
            // A0000000312 the digit at index 8 is 3, so the colour is 2. A character that is not a
            // digit gives 0.
            int deviceColor = rawColorCode == 2 || rawColorCode == 3 ? 2 : rawColorCode;

            manager.deviceStatus.setDeviceColor(deviceColor);

            AppLog.debug("BluetoothManager", "🎨 [BLE] 设备工厂信息: " + factoryInfo + ", 第" + (colorDigitIndex + 1) + "位=" + rawColorCode + ", 颜色=" + (manager.deviceStatus.getDeviceColor() == 1 ? "黑色" : "银色"));

            manager.mainHandler.post(() -> {
                notifyDeviceInfoChanged(manager);
            });

            callback.invoke(true);
        } else {
            callback.invoke(false);
        }
        return Unit.INSTANCE;
    }

    public static final void notifyDeviceInfoChanged(BluetoothManager2 manager) {
        Function3 callback = manager.deviceInfoListener;
        if (callback != null) {
            int batteryLevel = manager.deviceStatus.getBatteryLevel();
            String firmwareVersion = manager.deviceStatus.getFirmwareVersion();
            String storageSpace = manager.deviceStatus.getFormattedStorageSpace();
            callback.invoke(batteryLevel, firmwareVersion, storageSpace);
        }
    }

    /**
     * Closes the GATT through handleDisconnect only if it is still current and a failure is still
     * waiting for its disconnect callback; otherwise it does nothing.
     */
    public static void forceCloseStaleGatt(BluetoothManager2 manager, BluetoothGatt current, long generation) {
        if (manager.isCurrentGatt(current, generation) && manager.awaitingDisconnect) {
            AppLog.warn("BluetoothManager", "⚠️ 初始化失败后未及时收到断开回调，强制关闭当前 GATT");
            manager.handleDisconnect(current);
        }
    }

    /**
     * Runs the block at once on the main thread, otherwise posts it.
     */
    public static void runOnMainThread(BluetoothManager2 manager, Function0 block) {
        if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            block.invoke();
            return;
        }
        manager.mainHandler.post(() -> {
            invokeAction(block);
        });
    }

    public static Unit notifyUploadComplete(BluetoothManager2 manager, String fileName, boolean success, String mp3Path,
                                       String cosUrl) {
        Function4 listener = manager.uploadCompleteListener;
        if (listener != null) {
            listener.invoke(fileName, success, mp3Path, cosUrl);
        }
        return Unit.INSTANCE;
    }

    /**
     * Any reply counts as resumed.
     */
    public static Unit onResumeResult(BluetoothManager2 manager, Function1 callback, CommandResult result) {
        if (result.hasResponse()) {
            manager.recordingState = DeviceInfo.RECORDING;
            applyRecordStateDefault(manager, 1, "resume_recording_command_success", false, 4, null);
            AppLog.debug("BluetoothManager", "▶️ 继续录音成功，通知状态变化");
            manager.mainHandler.post(() -> {
                notifyRecordingResumed(manager);
            });
        }
        callback.invoke(result.hasResponse());
        return Unit.INSTANCE;
    }

    /**
     * Pairs the two stamps used to tag command writes.
     */
    public static Command currentGenerations(BluetoothManager2 manager) {
        return new Command(manager.sessionId, manager.gattGeneration);
    }

    /**
     * The listener gets isRecording true only if the start reply left the state RECORDING;
     * duration is 0 for a new recording.
     */
    public static void onRecordingStarted(BluetoothManager2 manager, int code) {
        AppLog.debug("BluetoothManager", "📹 触发启动录音回调:");
        AppLog.debug("BluetoothManager", "   • isRecording=" + (manager.recordingState == DeviceInfo.RECORDING));

        // The code is logged in base 16, padded to two characters.
        String hex = Integer.toString(code, CharsKt.checkRadix(16));

        AppLog.debug("BluetoothManager", "   • code=0x" + StringsKt.padStart(hex, 2, '0'));
        AppLog.debug("BluetoothManager", "   • fileName=" + manager.currentFileName);
        AppLog.debug("BluetoothManager", "   • duration=" + 0 + " (新录音)");

        Function4 callback = manager.recordingListener;
        if (callback != null) {
            callback.invoke(manager.recordingState == DeviceInfo.RECORDING, code, manager.currentFileName, 0);
        }
    }

    public static Unit replySent(Function1 callback, CommandTransactionResult result) {
        callback.invoke(result.getStatus() == TransactionStatus.SENT);
        return Unit.INSTANCE;
    }

    public static Unit handleFirstRecordingResult(BluetoothManager2 manager, long generation, Function1 callback, byte[] command, CommandResult result) {
        QuerySnapshot snapshot = parseSnapshot(result);
        // statusQueryGeneration serves as a generation stamp here. If it changed while the query was in
        // flight, the result belongs to an older request and is failed.
        if (manager.statusQueryGeneration != generation) {
            manager.finishQuery(generation, "first_result_state_changed", callback);
        } else {
            // A snapshot with queryOk and a status other than 0 or 2 is confirmed by a second
            // query 1 s later; anything else is applied at once with its own code.
            boolean needConfirm = snapshot.getQueryOk() && snapshot.getStatus() != 0 && snapshot.getStatus() != 2;
            if (needConfirm) {
                AppLog.debug("BluetoothManager", "📋 [0x1E] 第一次返回0x01，1秒后二次查询判定录音/暂停: duration=" + snapshot.getDuration() + "s, file=" + snapshot.getFileName());
                manager.mainHandler.postDelayed(() -> {
                    handleSecondQuery(manager, generation, callback, command, snapshot);
                }, 1000L);
            } else {
                // Mask 8 makes applyRecordingSnapshot use the snapshot's own code.
                applyRecordingSnapshotDefault(callback, manager, snapshot, 0, 8, null);
            }
        }
        return Unit.INSTANCE;
    }

    public static Unit parseFirmwareVersion(BluetoothManager2 manager, boolean silent, Function1 callback, CommandResult result) {
        // No reply or fewer than 2 bytes answers an empty string unless silent.
        if (!result.hasResponse() || result.getResponse() == null || result.getResponse().length < 2) {
            if (!silent) {
                callback.invoke("");
                return Unit.INSTANCE;
            } else {
                return Unit.INSTANCE;
            }
        }

        // 跳过第一个字节，提取剩余字节并过滤不可打印字符
        byte[] response = result.getResponse();
        try {
            // Example: a reply whose bytes after the first are V1.2 and a zero byte yields V1.2,
            // since the zero is not printable.
            byte[] bytesAfterFirst = ArraysKt.copyOfRange(response, 1, response.length);
            String parsedVersion = new String(bytesAfterFirst, Charsets.UTF_8);
            // 过滤掉空格以外的不可打印ASCII字符
            StringBuilder filtered = new StringBuilder();
            for (char c : parsedVersion.toCharArray()) {
                if (c >= ' ' && c < '\u007F') {
                    filtered.append(c);
                }
            }
            String version = StringsKt.trim(filtered.toString()).toString();

            AppLog.debug("BluetoothManager", "📱 [BLE] 获取固件版本: " + version);

            // The version is stored and saveDeviceInfoCache runs only for a non-empty result. An empty
            // result leaves the previous firmware version in place.
            if (version.length() > 0) {
                manager.deviceStatus.setFirmwareVersion(version);
                manager.saveDeviceInfoCache();
                if (!silent) {
                    callback.invoke(version);
                }
            } else if (!silent) {
                callback.invoke("");
            }
        } catch (Exception e) {
            AppLog.error("BluetoothManager", "❌ [BLE] 解析固件版本失败: " + e.getMessage());
            if (!silent) {
                callback.invoke("");
            }
        }
        return Unit.INSTANCE;
    }

    public static Unit completeWithResult(Function1 callback, CommandResult result) {
        callback.invoke(result.hasResponse());
        return Unit.INSTANCE;
    }

    /**
     * Three outcomes: a failed query answers zeros with queryOk false; a code other than 1 or 2
     * answers not recording but keeps an active cached recording; codes 1 and 2 update state,
     * duration and file name and notify the recording listener.
     */
    public static final void applyRecordingSnapshot(Function1 callback, BluetoothManager2 manager, QuerySnapshot snapshot, int code) {
        boolean notRecording = false;
        Integer zero = 0;
        if (!snapshot.isSuccess()) {
            Pair[] entries = new Pair[5];
            Boolean falseValue = Boolean.FALSE;
            entries[0] = TuplesKt.to("isRecording", falseValue);
            entries[1] = TuplesKt.to("code", zero);
            entries[2] = TuplesKt.to("duration", zero);
            entries[3] = TuplesKt.to("fileName", "");
            entries[4] = TuplesKt.to("queryOk", falseValue);
            callback.invoke(MapsKt.mapOf(entries));
            return;
        }
        if (code != 1 && code != 2) {
            DeviceInfo state = manager.recordingState;
            DeviceInfo idle = DeviceInfo.IDLE;
            // Cached state is cleared only when it already says idle with no duration; otherwise
            // the cached recording is kept and only the answer says not recording.
            if (state == idle && manager.currentDuration <= 0) {
                manager.recordingState = idle;
                manager.currentDuration = 0;
                manager.currentFileName = null;
                applyRecordStateDefault(manager, 0, "0x1E_inactive_snapshot", false, 4, null);
                AppLog.debug("BluetoothManager",
                        "\ud83d\udccb [0x1E] \u672a\u5f55\u97f3\uff0c\u5df2\u66f4\u65b0 audioRunState/currentFileName\uff1b\u4e0d\u5e7f\u64adUI\u6e05\u96f6\uff0c\u4ea4\u7531\u67e5\u8be2\u8c03\u7528\u65b9\u88c1\u51b3");
            } else {
                AppLog.debug("BluetoothManager",
                        "\ud83d\udccb [0x1E] \u672a\u5f55\u97f3\uff0c\u4f46\u5df2\u6709active\u5f55\u97f3\u7f13\u5b58\uff0c\u4fdd\u7559 audioRunState/currentFileName\uff1b\u4e0d\u5e7f\u64adUI\u6e05\u96f6");
            }
            callback.invoke(MapsKt.mapOf(TuplesKt.to("isRecording", Boolean.FALSE), TuplesKt.to("code", zero),
                    TuplesKt.to("duration", zero), TuplesKt.to("fileName", ""), TuplesKt.to("queryOk", Boolean.TRUE)));
            return;
        }
        manager.recordingState = code == 2 ? DeviceInfo.PAUSED : DeviceInfo.RECORDING;
        manager.currentDuration = snapshot.getDuration();
        // An empty file name in the snapshot keeps the previous one in currentFileName.
        if (snapshot.getFileName().length() > 0) {
            manager.currentFileName = snapshot.getFileName();
        }
        applyRecordStateDefault(manager, code, "0x1E_active_snapshot", false, 4, null);
        String hex = Integer.toString(code, 16);
        AppLog.debug("BluetoothManager",
                "\ud83d\udccb [0x1E] \u6700\u7ec8\u72b6\u6001 code=0x" + StringsKt.padStart(hex, 2, '0')
                + "\uff0c\u5df2\u66f4\u65b0 audioRunState/currentFileName\uff0c\u65f6\u957f=" + snapshot.getDuration()
                + "s\uff0c\u6587\u4ef6\u540d=" + manager.currentFileName);
        manager.mainHandler.post(() -> notifyRecordingSnapshot(manager, code, snapshot));
        // The answer carries the snapshot's own file name, which may be empty, rather than the one
        // kept in currentFileName.
        callback.invoke(MapsKt.mapOf(TuplesKt.to("isRecording", code == 1 ? true : notRecording), TuplesKt.to("code", code),
                TuplesKt.to("duration", snapshot.getDuration()), TuplesKt.to("fileName", snapshot.getFileName()),
                TuplesKt.to("queryOk", Boolean.TRUE)));
    }

    /**
     * Runs fallbackQueryDelayMs after init unless cancelled; it also stops if the link dropped or
     * a status push already arrived.
     */
    public static void runFallbackQuery(BluetoothManager2 manager) {
        if (!manager.isConnected()) {
            AppLog.debug("BluetoothManager",
                    "\u23ed\ufe0f [BLE][Fallback] \u8bbe\u5907\u672a\u8fde\u63a5\uff0c\u8df3\u8fc7 0x1E \u515c\u5e95\u67e5\u8be2");
            return;
        }
        if (manager.activeNotified) {
            AppLog.debug("BluetoothManager",
                    "\u23ed\ufe0f [BLE][Fallback] \u5df2\u6536\u5230 0x00 \u4e3b\u52a8\u901a\u77e5\uff0c\u8df3\u8fc7 0x1E \u515c\u5e95\u67e5\u8be2");
            return;
        }
        AppLog.warn("BluetoothManager",
                "\u26a0\ufe0f [BLE][Fallback] \u8fde\u63a510s\u4ecd\u672a\u6536\u52300x00\uff0c\u89e6\u53d10x1E\u67e5\u8be2");
        manager.queryRecordingStatus(result -> deliverFallbackQueryResult(manager, (Map) result));
    }

    public static void applyRecordingSnapshotDefault(Function1 callback, BluetoothManager2 manager, QuerySnapshot snapshot, int code, int mask, Object unused) {
        applyRecordingSnapshot(callback, manager, snapshot, (mask & 8) != 0 ? snapshot.getCode() : code);
    }

    public static Unit deliverFallbackQueryResult(BluetoothManager2 manager, Map result) {
        return onFallbackQueryResult(manager, result);
    }

    public static final QuerySnapshot emptySnapshot(boolean success) {
        return new QuerySnapshot(success, 0, 0, "");
    }

    public static final long getInitGeneration(BluetoothManager2 manager) {
        return manager.gattGeneration;
    }

    /**
     * Mask 1 forces success. parseSnapshot uses this for a valid reply with a code other than 1 or
     * 2, so reply 1E 00 reads as a successful not-recording snapshot, while a missing reply stays
     * a failure.
     */
    public static QuerySnapshot emptySnapshotDefault(boolean success, int mask, Object unused) {
        return emptySnapshot((mask & 1) != 0 ? true : success);
    }

    public static void notifyStreamFileReady(BluetoothManager2 manager, File file) {
        Function1 listener = manager.fileSavedListener;
        if (listener != null) {
            listener.invoke(file.getAbsolutePath());
        }
    }

    public static void notifyRecordingStarted(BluetoothManager2 manager) {
        Function4 listener = manager.recordingListener;
        if (listener != null) {
            listener.invoke(Boolean.TRUE, 1, manager.currentFileName, 0);
        }
    }

    public static final Runnable getScanTimeoutTask(BluetoothManager2 manager) {
        return manager.scanTimeoutRunnable;
    }

    /**
     * Runs 1 s after the first reply; a lost connection ends the query through finishQuery. The
     * same command bytes go out again with no timeout, matcher or token.
     */
    public static final void handleSecondQuery(BluetoothManager2 manager, long generation, Function1 callback, byte[] command, QuerySnapshot first) {
        if (!manager.isConnected()) {
            AppLog.warn("BluetoothManager",
                    "\u26a0\ufe0f [0x1E] \u4e8c\u6b21\u67e5\u8be2\u524d\u8bbe\u5907\u5df2\u65ad\u5f00\uff0c\u4e0d\u518d\u6309\u7b2c\u4e00\u6b210x01\u7ed3\u679c\u5904\u7406");
            manager.finishQuery(generation, "second_query_disconnected", callback);
            return;
        }
        enqueueCommand(manager, command, null, null, null,
                result -> deliverSecondQueryResult(manager, generation, callback, first, (CommandResult) result), 14, null);
    }

    public static void publishInitialState(BluetoothManager2 manager) {
        manager.publishInitialState();
    }

    public static final BluetoothGatt getGatt(BluetoothManager2 manager) {
        return manager.gatt;
    }

    public static final Unit onSecondQueryResult(BluetoothManager2 manager, long generation, Function1 callback, QuerySnapshot first, CommandResult result) {
        QuerySnapshot second = parseSnapshot(result);
        if (manager.statusQueryGeneration != generation) {
            manager.finishQuery(generation, "second_result_state_changed", callback);
            return Unit.INSTANCE;
        }
        if (!second.isSuccess()) {
            AppLog.warn("BluetoothManager",
                    "\u26a0\ufe0f [0x1E] \u4e8c\u6b21\u67e5\u8be2\u5931\u8d25\uff0c\u4e0d\u518d\u6309\u7b2c\u4e00\u6b210x01\u7ed3\u679c\u5904\u7406");
            manager.finishQuery(generation, "second_query_failed", callback);
            return Unit.INSTANCE;
        }
        if (second.getCode() != 0 && second.getCode() != 2) {
            // A duration that did not advance between the two queries means the recording is paused
            int code;
            // Example: first 120 s and second 120 s give paused (2); a second reading of 121 s
            // gives recording (1).
            if (second.getDuration() == first.getDuration()) {
                code = 2;
            } else {
                code = 1;
            }
            int firstDuration = first.getDuration();
            int secondDuration = second.getDuration();
            String hex = Integer.toString(code, 16);
            AppLog.debug("BluetoothManager",
                    "\ud83d\udccb [0x1E] \u4e8c\u6b21\u67e5\u8be2\u5b8c\u6210: first=" + firstDuration + "s, second=" + secondDuration
                    + "s, final=0x" + StringsKt.padStart(hex, 2, '0'));
            applyRecordingSnapshot(callback, manager, second, code);
            return Unit.INSTANCE;
        }
        // A second reply with code 0 or 2 is applied with its own code.
        applyRecordingSnapshotDefault(callback, manager, second, 0, 8, null);
        return Unit.INSTANCE;
    }

    /**
     * Runs 2 s after a disconnect and reconnects through the SN path only if Bluetooth is still
     * on.
     */
    public static void reconnectIfNeeded(BluetoothManager2 manager) {
        if (manager.isBluetoothEnabled()) {
            manager.connectDevice(manager.getBoundSn(), manager.getBoundDeviceName());
            return;
        }
        AppLog.debug("BluetoothManager",
                "   \u26a0\ufe0f \u84dd\u7259\u5df2\u5173\u95ed\uff0c\u53d6\u6d88\u81ea\u52a8\u91cd\u8fde");
    }

    public static boolean isTransferModeResponse(TransferMode mode, byte[] frame) {
        return FrameValidator.INSTANCE.hasValidHeader(frame, mode);
    }

    /**
     * Returns fileManager, which receives command write results.
     */
    public static final FileManager getWriteResultListener(BluetoothManager2 manager) {
        return manager.fileManager;
    }

    public static final QuerySnapshot parseSnapshot(CommandResult result) {
        byte[] data = result.getResponse();
        if (result.hasResponse() && data != null && data.length >= 2) {
            // Layout: [1] code, [2..3] duration (big endian), [4] name length, [5..] file name
            int code = data[1] & 0xff;
            if (code != 1 && code != 2 || data.length < 5) {
                return emptySnapshotDefault(false, 1, null);
            }
            // Example: 1E 01 00 3C 05 followed by abcde gives code 1, 60 s and name abcde. A name
            // length running past the frame gives an empty name; a code other than 1 or 2, or
            // fewer than 5 bytes, gives a successful code-0 snapshot.
            int duration = (data[2] & 0xff) << 8 | data[3] & 0xff;
            int nameLength = data[4] & 0xff;
            String fileName = nameLength > 0 && data.length >= nameLength + 5 ? new String(data, 5, nameLength, Charsets.UTF_8) : "";
            return new QuerySnapshot(true, code, duration, fileName);
        }
        return emptySnapshot(false);
    }

    /**
     * Reply E1 <level> [<charging>]. The device info listener is called on the calling thread
     * here, not posted. A missing or short reply answers 0 and leaves the cached level alone.
     */
    public static Unit onBatteryResponse(BluetoothManager2 manager, Function1 callback, CommandResult result) {
        if (result.hasResponse() && result.getResponse() != null && result.getResponse().length >= 2) {
            byte[] data = result.getResponse();
            manager.deviceStatus.setBatteryLevel(data[1] & 0xff);
            if (data.length > 2) {
                manager.deviceStatus.setChargingStatus(data[2] & 0xff);
            }
            notifyDeviceInfoChanged(manager);
            callback.invoke(manager.deviceStatus.getBatteryLevel());
        } else {
            callback.invoke(0);
        }
        return Unit.INSTANCE;
    }

    public static final WriteController getWriteController(BluetoothManager2 manager) {
        return manager.writeController;
    }

    public static Unit notifyUploadFailed(BluetoothManager2 manager, String fileName, UploadStage stage, String error) {
        Function3 listener = manager.uploadFailedListener;
        if (listener != null) {
            listener.invoke(fileName, stage, error);
        }
        return Unit.INSTANCE;
    }

    /**
     * The returned Cancellable removes exactly the runnable posted here.
     */
    public static Cancellable scheduleTimeout(BluetoothManager2 manager, long delayMs, Function0 action) {
        Runnable runnable = () -> runAction(action);
        manager.mainHandler.postDelayed(runnable, delayMs);
        return () -> cancelRunnable(manager, runnable);
    }

    public static final Context getContext(BluetoothManager2 manager) {
        return manager.context;
    }

    public static boolean enqueueCccd(BluetoothManager2 manager, BluetoothGattCharacteristic characteristic, long generation,
            boolean isRequired, boolean isInitializationWrite, int mask, Object unused) {
        // Mask bit 8 forces isInitializationWrite to true.
        return manager.enableNotification(characteristic, generation, isRequired, (mask & 8) != 0 ? true : isInitializationWrite);
    }

    /**
     * Routes ACK-characteristic data: first to an open live recording file, else, under lock, to
     * the upload file while dataReady, else it is counted as late data and dropped.
     */
    public final void handleFileResponse(byte[] data) {
        byte[] payload = data;
        FileOutputStream liveStream = this.liveRecordingStream;
        if (liveStream != null) {
            try {
                liveStream.write(data);
                AppLog.debug("BluetoothManager",
                        "\ud83d\udce6 \u8fb9\u5f55\u8fb9\u4f20\u5199\u5165 " + data.length + " \u5b57\u8282 \u2192 " + streamFileName);
                return;
            } catch (Exception e) {
                AppLog.error("BluetoothManager", "\u274c \u8fb9\u5f55\u8fb9\u4f20\u5199\u5165\u5931\u8d25: " + e);
                return;
            }
        }
        // Taking the lock keeps this write in step with clearFileUploadState and isReady on other
        // threads.
        synchronized (lock) {
            if (dataReady) {
                FileOutputStream stream = uploadStream;
                if (stream == null) {
                    onUploadStreamMissing(data.length);
                    return;
                }
                int length = data.length;
                // Strip the 4-byte 0xFF 0xAA frame header
                if (data.length > 4 && data[0] == -1 && data[1] == -86 && data[3] == 0) {
                    payload = ArraysKt.copyOfRange(data, 4, data.length);
                    length = payload.length;
                }
                double expected = this.expectedBytes;
                if (expected > 0.0) {
                    double received = receivedSize;
                    // A chunk that would pass expectedBytes is cut to the bytes still missing. For
                    // example, expected 1000, received 900 and a 200-byte chunk means only 100 are
                    // written. If nothing is missing, length drops to zero or below and the write
                    // is skipped, but sizeOverflow still records the overrun.
                    if (length + received > expected) {
                        sizeOverflow = true;
                        int remaining = (int) (expected - received);
                        AppLog.warn("BluetoothManager",
                                "\u26a0\ufe0f \u68c0\u6d4b\u5230\u6570\u636e\u8d85\u51fa\u671f\u671b\u5927\u5c0f\uff0c\u53ea\u5199\u5165\u5269\u4f59 "
                                + remaining + " \u5b57\u8282");
                        AppLog.warn("BluetoothManager", "   \u2022 \u5df2\u63a5\u6536: " + receivedSize + " \u5b57\u8282");
                        AppLog.warn("BluetoothManager", "   \u2022 \u672c\u6b21\u6536\u5230: " + length + " \u5b57\u8282");
                        AppLog.warn("BluetoothManager", "   \u2022 \u671f\u671b\u5927\u5c0f: " + this.expectedBytes + " \u5b57\u8282");
                        if (remaining > 0) {
                            payload = ArraysKt.copyOfRange(payload, 0, remaining);
                        }
                        length = remaining;
                    }
                }
                // A failed write is logged and its bytes are not counted.
                if (length > 0) {
                    try {
                        stream.write(payload);
                        receivedSize += (double) length;
                        Function2 listener = transferProgressListener;
                        if (listener != null) {
                            listener.invoke(length, receivedSize);
                        }
                        logUploadProgress(length);
                        if (this.expectedBytes > 0.0) {
                            long now = System.currentTimeMillis();
                            long lastTime = this.lastProgressTime;
                            double elapsed = (now - lastTime) / 1000.0;
                            // Progress is posted at most every 200 ms, plus once on the first
                            // chunk.
                            if (elapsed > 0.2 || lastTime == 0L) {
                                double progress = receivedSize / this.expectedBytes;
                                Ref.IntRef speed = new Ref.IntRef();
                                if (this.lastProgressTime > 0L) {
                                    // Example: 50000 bytes since the last sample over 0.5 s gives
                                    // 100000 B/s; the first sample reports 0.
                                    speed.element = (int) ((receivedSize - lastProgressSize) / elapsed);
                                }
                                this.lastProgressTime = now;
                                lastProgressSize = receivedSize;
                                mainHandler.post(() -> postProgress(this, progress, speed));
                            }
                        }
                    } catch (Exception e) {
                        AppLog.error("BluetoothManager", "\u274c \u5199\u5165\u6587\u4ef6\u5931\u8d25: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
                return;
            }
            onLateUploadData(data.length);
        }
    }

    /**
     * Matcher for 0x02 replies to one operation; see isResponseFor.
     */
    public final Function1 responseMatcher(int code) {
        return response -> isResponseFor(code, (byte[]) response);
    }

    public final void setResultListener(Function1 listener) {
        resultListener = listener;
    }

    public final void postConnectionState(ConnectionState state) {
        mainHandler.post(() -> updateConnectionState(this, state));
    }

    public final void setHardwareLogStorageFullListener(Function0 listener) {
        logStorageFullListener = listener;
    }

    /**
     * F8 frames: status 1 with byte 2 equal to 1 opens a new log file, status 1 otherwise is a
     * refused start, 2 closes the file, 4 reports full storage. Other frames are appended from
     * byte 1 on while a log is active, so F8 05 AA BB appends 05 AA BB.
     */
    public final void handleHardwareLog(byte[] data) {
        if (data.length >= 2) {
            int status = data[1] & 0xff;
            if (status == 1) {
                Byte started = ArraysKt.getOrNull(data, 2);
                if (started != null && started.byteValue() == 1) {
                    AppLog.debug("BluetoothManager", "\ud83d\udccb \u786c\u4ef6\u65e5\u5fd7\u4f20\u8f93\u5f00\u59cb");
                    hardwareLogActive = true;
                    startHardwareLogCapture();
                    return;
                }
                AppLog.warn("BluetoothManager", "\u26a0\ufe0f \u786c\u4ef6\u65e5\u5fd7\u4e0a\u4f20\u5931\u8d25");
                return;
            }
            if (status == 2) {
                AppLog.debug("BluetoothManager", "\ud83d\udccb \u786c\u4ef6\u65e5\u5fd7\u4f20\u8f93\u5b8c\u6210");
                closeHardwareLog();
                return;
            }
            if (status == 4) {
                AppLog.warn("BluetoothManager", "\u26a0\ufe0f \u786c\u4ef6\u65e5\u5fd7\u5b58\u50a8\u5df2\u6ee1");
                mainHandler.post(() -> notifyLogStorageFull(this));
                return;
            }
            if (hardwareLogActive && data.length > 1) {
                appendHardwareLog(ArraysKt.sliceArray(data, RangesKt.until(1, data.length)));
            }
        }
    }

    public final void registerStateReceiver() {
        IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        // Registered on the stored context with no handler, so onReceive runs on the main thread.
        context.registerReceiver(stateReceiver, filter);
        AppLog.debug("BluetoothManager",
                "\u2705 \u5df2\u6ce8\u518c\u84dd\u7259\u72b6\u6001\u76d1\u542c\u5668\uff08\u542b ACL \u8fde\u63a5\u4e8b\u4ef6\uff09");
    }

    /** Parses a recording status push (0x00): status byte, optional duration and file name. */
    public final void handleRecordingStatus(byte[] bytes) {
        if (bytes.length < 2) {
            return;
        }
        // A push makes the pending 0x1E fallback query unnecessary, so it is cancelled and
        // runFallbackQuery will skip.
        activeNotified = true;
        cancelFallbackQuery();
        int status = bytes[1] & 0xff;
        String raw = ArraysKt.joinToString(bytes, " ", "", "", -1, "...", value -> formatByte(value));
        AppLog.debug("BluetoothManager", "\ud83d\udcf9 [BLE][0x00] \u539f\u59cb\u5f55\u97f3\u72b6\u6001\u901a\u77e5:");
        AppLog.debug("BluetoothManager", "   \u2022 raw=" + raw);
        AppLog.debug("BluetoothManager", "   \u2022 length=" + bytes.length);
        String statusHex = Integer.toString(status, 16);
        AppLog.debug("BluetoothManager", "   \u2022 statusByte=0x" + StringsKt.padStart(statusHex, 2, '0'));
        final int duration;
        // Bytes 2 and 3 are the duration in seconds, big endian: 01 2C gives 300.
        if (bytes.length >= 4) {
            int high = bytes[2] & 0xff;
            int low = bytes[3] & 0xff;
            duration = high << 8 | low;
            String highHex = Integer.toString(high, 16);
            AppLog.debug("BluetoothManager", "   \u2022 durationHigh=0x" + StringsKt.padStart(highHex, 2, '0') + " (" + high + ")");
            String lowHex = Integer.toString(low, 16);
            AppLog.debug("BluetoothManager", "   \u2022 durationLow=0x" + StringsKt.padStart(lowHex, 2, '0') + " (" + low + ")");
            AppLog.debug("BluetoothManager", "   \u2022 parsedDuration=(" + high + " << 8) | " + low + " = " + duration + "s");
        } else {
            AppLog.warn("BluetoothManager",
                    "\u26a0\ufe0f [BLE][0x00] \u6570\u636e\u957f\u5ea6\u4e0d\u8db3\uff0c\u65e0\u6cd5\u89e3\u6790 duration: length="
                    + bytes.length);
            duration = 0;
        }
        // Bytes 4 onward are the file name; a blank name keeps currentFileName.
        if (bytes.length > 4) {
            byte[] nameBytes = ArraysKt.sliceArray(bytes, RangesKt.until(4, bytes.length));
            String parsedName = StringsKt.trim(new String(nameBytes, Charsets.UTF_8)).toString();
            AppLog.debug("BluetoothManager",
                    "   \u2022 fileNameBytes="
                    + ArraysKt.joinToString(nameBytes, " ", "", "", -1, "...", value -> formatByte(value)));
            AppLog.debug("BluetoothManager", "   \u2022 parsedFileName='" + parsedName + "'");
            if (parsedName.length() > 0) {
                currentFileName = parsedName;
                AppLog.debug("BluetoothManager", "   \u2022 updatedCurrentFileName=" + parsedName);
            } else {
                AppLog.warn("BluetoothManager",
                        "\u26a0\ufe0f [BLE][0x00] \u6587\u4ef6\u540d\u5b57\u8282\u89e3\u6790\u4e3a\u7a7a\uff0c\u4fdd\u7559 currentFileName="
                        + currentFileName);
            }
        } else {
            AppLog.warn("BluetoothManager",
                    "\u26a0\ufe0f [BLE][0x00] \u65e0\u6587\u4ef6\u540d\u6570\u636e\uff0c\u4fdd\u7559 currentFileName="
                    + currentFileName);
        }
        // Status 3 marks a fragment boundary: the device keeps recording into a new file.
        boolean fragment = status == 3;
        String fileName = currentFileName;
        DeviceInfo state;
        // Status 1 and 3 map to RECORDING, 2 to PAUSED, anything else to IDLE.
        if (status != 1) {
            if (status == 2) {
                state = DeviceInfo.PAUSED;
            } else if (status != 3) {
                state = DeviceInfo.IDLE;
            } else {
                state = DeviceInfo.RECORDING;
            }
        } else {
            state = DeviceInfo.RECORDING;
        }
        recordingState = state;
        boolean recording = state == DeviceInfo.RECORDING;
        // A fragment starts the next file, so duration and name reset, and the record state reads
        // as recording (1).
        currentDuration = fragment ? 0 : duration;
        if (fragment) {
            currentFileName = null;
        }
        applyRecordStateDefault(this, fragment ? 1 : status, "0x00_recording_status", false, 4, null);
        AppLog.debug("BluetoothManager", "\ud83d\udcf9 [BLE][0x00] \u5f55\u97f3\u72b6\u6001\u89e3\u6790\u7ed3\u679c:");
        String paddedStatus = StringsKt.padStart(Integer.toString(status, 16), 2, '0');
        String statusText;
        if (status != 0) {
            statusText = status != 1 ? status != 2 ? status != 3 ? "\u672a\u77e5" : "\u5206\u7247" : "\u6682\u505c" : "\u5f55\u97f3\u4e2d";
        } else {
            statusText = "\u505c\u6b62";
        }
        AppLog.debug("BluetoothManager", "   \u2022 status=0x" + paddedStatus + " (" + statusText + ")");
        AppLog.debug("BluetoothManager", "   \u2022 audioRunState=" + recordingState);
        AppLog.debug("BluetoothManager", "   \u2022 duration=" + duration + "\u79d2");
        AppLog.debug("BluetoothManager", "   \u2022 currentFileName=" + currentFileName);
        AppLog.debug("BluetoothManager",
                "   \u2022 \u56de\u8c03\u76d1\u542c\u5668: onRecordingStateChanged=" + (recordingListener != null));
        // The listener gets the name captured before a fragment cleared it, so it names the file
        // just finished.
        mainHandler.post(() -> notifyRecordingState(recording, status, fileName, duration, this));
    }

    /**
     * Result for a command that never reached the queue, with request id 0 and the given status.
     */
    public final CommandTransactionResult unsentResult(byte[] bytes, TransactionStatus status) {
        byte firstByte;
        // An empty frame yields first byte 0. The session and GATT generation are read at call time.
        Byte first = ArraysKt.firstOrNull(bytes);
        if (first != null) {
            firstByte = first.byteValue();
        } else {
            firstByte = 0;
        }
        return new CommandTransactionResult(0L, firstByte, sessionId, gattGeneration, status, null, null, null, 0L, 0L, 0L, false, 4064, null);
    }

    public final void finishQuery(long queryVersion, String reason, Function1 callback) {
        Integer zero = 0;
        String fileName = "";
        // A zero statusQueryGeneration means no recording state has been confirmed yet. The caller then
        // gets all-zero values with queryOk false.
        if (statusQueryGeneration == 0L) {
            AppLog.warn("BluetoothManager",
                    "\u26a0\ufe0f [0x1E] \u65e0\u5df2\u786e\u8ba4\u5f55\u97f3\u72b6\u6001\uff0c\u5ffd\u7565\u7b2c\u4e00\u6b210x01\u7ed3\u679c: reason="
                    + reason);
            Pair[] entries = new Pair[5];
            Boolean falseValue = Boolean.FALSE;
            entries[0] = TuplesKt.to("isRecording", falseValue);
            entries[1] = TuplesKt.to("code", zero);
            entries[2] = TuplesKt.to("duration", zero);
            entries[3] = TuplesKt.to("fileName", "");
            entries[4] = TuplesKt.to("queryOk", falseValue);
            callback.invoke(MapsKt.mapOf(entries));
            return;
        }
        int code;
        // Without a valid cached code recordingState decides; anything but 1 or 2 is reported as 0
        // with no duration or name.
        if (cachedStateValid) {
            code = recordingStateCode;
        } else {
            code = recordingState.getCode();
        }
        if (code != 1 && code != 2) {
            code = 0;
        }
        int duration;
        if (code == 0) {
            duration = 0;
        } else {
            duration = currentDuration;
        }
        if (code != 0) {
            String name = currentFileName;
            if (name != null) {
                fileName = name;
            }
        }
        // queryVersion and statusQueryGeneration appear only in the log here and are not compared.
        long currentVersion = statusQueryGeneration;
        String codeHex = Integer.toString(code, 16);
        AppLog.warn("BluetoothManager",
                "\u26a0\ufe0f [0x1E] 0x1E\u7ed3\u679c\u5df2\u8fc7\u671f\uff0c\u5ffd\u7565\u7b2c\u4e00\u6b210x01\u7ed3\u679c: reason="
                + reason + ", queryVersion=" + queryVersion + ", currentVersion=" + currentVersion + ", code=0x" + StringsKt.padStart(codeHex, 2, '0'));
        callback.invoke(MapsKt.mapOf(TuplesKt.to("isRecording", code == 1), TuplesKt.to("code", code), TuplesKt.to("duration", duration),
                TuplesKt.to("fileName", fileName), TuplesKt.to("queryOk", Boolean.TRUE)));
    }

    /** Dispatches a response frame from the device by its first byte. */
    public final void handleResponse(byte[] bytes) {
        if (bytes.length == 0) {
            return;
        }
        Command command = writeController.getLastCommand();
        // Each non-empty frame is recorded against the current command's session and GATT generation.
        // When no command is current, the manager's own values are used instead.
        fileManager.recordResponse(bytes, command != null ? command.getSessionGeneration() : sessionId,
                command != null ? command.getConnectionGeneration() : gattGeneration, null);
        // Frames are checked type by type and more than one branch may see the same frame; F4
        // Wi-Fi info, 0x00 pushes and fragment replies return early.
        byte type = bytes[0];
        AppLog.debug("BluetoothManager",
                "\ud83d\udce5 \u6536\u5230\u54cd\u5e94: "
                + ArraysKt.joinToString(bytes, " ", "", "", -1, "...", value -> formatByte(value)));
        // F3 (-13) is the Wi-Fi switch reply or query answer; its state is cached before the F3 00
        // 01 check below.
        if (type == -13) {
            onWifiSwitchResponse(bytes);
        }
        if (type == -13 && bytes.length >= 3) {
            int first = bytes[1] & 0xff;
            int second = bytes[2] & 0xff;
            if (first == 0 && second == 1) {
                AppLog.warn("BluetoothManager",
                        "\ud83e\uddea \u6536\u5230 F3 00 01 WiFi\u5173\u95ed\u72b6\u6001: fastTransferCallback="
                        + (fastTransferCallback != null));
                mainHandler.post(() -> notifyFastTransferCallback(this));
            }
        }
        // 0x04: 0x01/0x31 start a file upload, 0x02/0x32 end it.
        if (bytes.length >= 2 && type == 4) {
            int code = bytes[1] & 0xff;
            if (code == 2 || code == 50) {
                String codeHex = Integer.toString(code, 16).toUpperCase(Locale.ROOT);
                AppLog.debug("BluetoothManager",
                        "\u2705 \u68c0\u6d4b\u5230\u6587\u4ef6\u4f20\u8f93\u7ed3\u675f\u4fe1\u53f7 (0x04 0x"
                        + codeHex + ")");
                // While a live-recording stream is open, the end signal finishes that recording
                // and the upload completion path is skipped.
                if (liveRecordingStream != null) {
                    closeStreamFile(true);
                } else {
                    Pair pending;
                    // The flag is tested and cleared under the lock together with the read of
                    // uploadCompletion, so only the first end signal runs the completion. Repeats
                    // fall into the ignored branch.
                    synchronized (lock) {
                        if (!uploadActive) {
                            pending = TuplesKt.to(Boolean.FALSE, null);
                        } else {
                            uploadActive = false;
                            pending = TuplesKt.to(Boolean.TRUE, uploadCompletion);
                        }
                    }
                    boolean active = (Boolean) pending.getFirst();
                    Function0 completion = (Function0) pending.getSecond();
                    if (active) {
                        mainHandler.post(() -> runAction(completion));
                    } else {
                        AppLog.warn("BluetoothManager",
                                "\u26a0\ufe0f \u5ffd\u7565\u672a\u6fc0\u6d3b\u6216\u5df2\u7ed3\u675f\u4e0a\u4f20\u7684 0x04 0x"
                                + Integer.toString(code, 16));
                    }
                }
            } else if (code == 1 || code == 49) {
                String codeHex = Integer.toString(code, 16).toUpperCase(Locale.ROOT);
                AppLog.debug("BluetoothManager", "\ud83d\udce4 \u6587\u4ef6\u4e0a\u4f20\u5f00\u59cb (0x04 0x" + codeHex + ")");
            }
        }
        // F8 (-8) frames carry the hardware log.
        if (type == -8 && bytes.length >= 2) {
            handleHardwareLog(bytes);
        }
        // F4 (-12) frames carry SSID and version text.
        if (type == -12) {
            onWifiInfo(bytes);
            return;
        }
        // Types 01, 02 and 00 are recording control; byte 1 is the operation or status.
        if (bytes.length >= 2 && (type == 1 || type == 2 || type == 0)) {
            int operation = bytes[1] & 0xff;
            if (type == 1) {
                AppLog.debug("BluetoothManager", "\ud83d\udcf9 \u6536\u5230\u542f\u52a8\u5f55\u97f3\u54cd\u5e94:");
                AppLog.debug("BluetoothManager", "   \u2022 \u6570\u636e\u957f\u5ea6: " + bytes.length + " \u5b57\u8282");
                AppLog.debug("BluetoothManager",
                        "   \u2022 \u539f\u59cb\u5b57\u8282: "
                        + ArraysKt.joinToString(bytes, " ", "", "", -1, "...", value -> formatByte(value)));
                // Reply 01 <result> <state> [name]: result 1 is success; state 1 is recording, 2
                // paused, else idle. State and name are applied whatever the result byte says, and
                // duration restarts at 0.
                if (bytes.length >= 3) {
                    boolean success = operation == 1;
                    int state = bytes[2] & 0xff;
                    String operationHex = Integer.toString(operation, 16);
                    AppLog.debug("BluetoothManager",
                            "   \u2022 \u6210\u529f\u6807\u5fd7: 0x" + StringsKt.padStart(operationHex, 2, '0') + " ("
                            + (success ? "\u6210\u529f" : "\u5931\u8d25") + ")");
                    String stateHex = Integer.toString(state, 16);
                    AppLog.debug("BluetoothManager",
                            "   \u2022 \u5f55\u97f3\u72b6\u6001: 0x" + StringsKt.padStart(stateHex, 2, '0') + " (" + (state != 0
                            ? state != 1 ? state != 2 ? "\u672a\u77e5" : "\u6682\u505c" : "\u5f55\u97f3\u4e2d"
                            : "\u505c\u6b62") + ")");
                    if (bytes.length > 3) {
                        byte[] nameBytes = ArraysKt.sliceArray(bytes, RangesKt.until(3, bytes.length));
                        String name = StringsKt.trim(new String(nameBytes, Charsets.UTF_8)).toString();
                        AppLog.debug("BluetoothManager", "   \u2022 \u6587\u4ef6\u540d: '" + name + "'");
                        if (name.length() > 0) {
                            currentFileName = name;
                        }
                    }
                    recordingState = state != 1 ? state != 2 ? DeviceInfo.IDLE : DeviceInfo.PAUSED : DeviceInfo.RECORDING;
                    currentDuration = 0;
                    applyRecordStateDefault(this, state, "start_recording_response", false, 4, null);
                    mainHandler.post(() -> onRecordingStarted(this, state));
                }
            } else if (type == 2) {
                AppLog.debug("BluetoothManager", "\ud83d\udcf9 \u6536\u5230\u505c\u6b62\u5f55\u97f3\u54cd\u5e94:");
                AppLog.debug("BluetoothManager", "   \u2022 \u6570\u636e\u957f\u5ea6: " + bytes.length + " \u5b57\u8282");
                AppLog.debug("BluetoothManager",
                        "   \u2022 \u539f\u59cb\u5b57\u8282: "
                        + ArraysKt.joinToString(bytes, " ", "", "", -1, "...", value -> formatByte(value)));
                // Reply 02 <operation> <result> [duration hi, lo, name]: result 1 is success for
                // stop (0), resume (1) or pause (2). Operation 0 with result 2 means the file was
                // empty, with result 3 an automatic fragment.
                if (bytes.length >= 3) {
                    int result = bytes[2] & 0xff;
                    boolean success = result == 1;
                    boolean emptyFile = operation == 0 && result == 2;
                    boolean fragment = operation == 0 && result == 3;
                    String operationHex = StringsKt.padStart(Integer.toString(operation, 16), 2, '0');
                    String resultHex = Integer.toString(result, 16);
                    AppLog.debug("BluetoothManager",
                            "   \u2022 operation: 0x" + operationHex + ", resultCode: 0x" + StringsKt.padStart(resultHex, 2, '0') + ", success: "
                            + success);
                    // An empty-file reply resets state and is reported as a stop of the old file
                    // with duration 0.
                    if (emptyFile) {
                        String emptyName = currentFileName;
                        recordingState = DeviceInfo.IDLE;
                        currentFileName = null;
                        currentDuration = 0;
                        applyRecordStateDefault(this, 0, "stop_recording_empty_file", false, 4, null);
                        AppLog.warn("BluetoothManager",
                                "\u26a0\ufe0f \u7ed3\u675f\u5f55\u97f3\u5931\u8d25\uff1a\u6587\u4ef6\u4e3a\u7a7a\uff0cfileName="
                                + emptyName);
                        mainHandler.post(() -> notifyFailure(this, emptyName));
                    } else {
                        // A fragment keeps recording; the finished fragment is reported with the
                        // reply's duration and name, or the cached name when the reply has none.
                        if (fragment) {
                            int fragmentDuration;
                            if (bytes.length >= 5) {
                                fragmentDuration = (bytes[3] & 0xff) << 8 | bytes[4] & 0xff;
                            } else {
                                fragmentDuration = 0;
                            }
                            String fragmentName;
                            if (bytes.length > 5) {
                                fragmentName = StringsKt.trim(new String(ArraysKt.sliceArray(bytes, RangesKt.until(5, bytes.length)), Charsets.UTF_8)).toString();
                            } else {
                                fragmentName = "";
                            }
                            if (fragmentName.length() == 0) {
                                fragmentName = currentFileName;
                                if (fragmentName == null) {
                                    fragmentName = "";
                                }
                            }
                            recordingState = DeviceInfo.RECORDING;
                            currentDuration = 0;
                            currentFileName = null;
                            applyRecordStateDefault(this, 1, "stop_recording_fragment", false, 4, null);
                            AppLog.warn("BluetoothManager",
                                    "\u2139\ufe0f \u6536\u5230\u81ea\u52a8\u5206\u7247\u72b6\u6001\uff0c\u8f6c\u53d1 Flutter \u6301\u4e45\u5316\u4e0a\u4e00\u5206\u7247 \u2014 duration:"
                                    + fragmentDuration + "s, fileName:" + fragmentName);
                            String savedName = fragmentName;
                            mainHandler.post(() -> notifyFragment(this, savedName, fragmentDuration));
                            return;
                        }
                        if (success) {
                            if (operation != 0) {
                                if (operation != 1) {
                                    if (operation != 2) {
                                        AppLog.warn("BluetoothManager",
                                                "\u26a0\ufe0f \u672a\u77e5\u5f55\u97f3\u63a7\u5236\u64cd\u4f5c: 0x"
                                                + Integer.toString(operation, 16));
                                    } else {
                                        recordingState = DeviceInfo.PAUSED;
                                        applyRecordStateDefault(this, 2, "pause_recording_success", false, 4, null);
                                        AppLog.debug("BluetoothManager", "\u23f8\ufe0f \u6682\u505c\u5f55\u97f3\u6210\u529f");
                                        mainHandler.post(() -> notifyRecordingPaused(this));
                                    }
                                } else {
                                    recordingState = DeviceInfo.RECORDING;
                                    applyRecordStateDefault(this, 1, "resume_recording_success", false, 4, null);
                                    AppLog.debug("BluetoothManager", "\u25b6\ufe0f \u7ee7\u7eed\u5f55\u97f3\u6210\u529f");
                                    mainHandler.post(() -> notifyRecordingResumed(this));
                                }
                            } else {
                                // Stop success reports the name and duration from the reply; the
                                // cached ones are cleared.
                                recordingState = DeviceInfo.IDLE;
                                int stopDuration;
                                if (bytes.length >= 5) {
                                    stopDuration = (bytes[3] & 0xff) << 8 | bytes[4] & 0xff;
                                } else {
                                    stopDuration = 0;
                                }
                                String stopName = bytes.length > 5
                                        ? StringsKt.trim(new String(ArraysKt.sliceArray(bytes, RangesKt.until(5, bytes.length)), Charsets.UTF_8))
                                        .toString() : "";
                                currentFileName = null;
                                currentDuration = 0;
                                applyRecordStateDefault(this, 0, "stop_recording_success", false, 4, null);
                                AppLog.debug("BluetoothManager",
                                        "\u23f9\ufe0f \u505c\u6b62\u5f55\u97f3\u6210\u529f \u2014 duration:" + stopDuration
                                        + "s, fileName:" + stopName);
                                mainHandler.post(() -> notifyRecordingStopped(this, stopName, stopDuration));
                            }
                        } else {
                            AppLog.error("BluetoothManager",
                                    "\u274c \u5f55\u97f3\u63a7\u5236\u547d\u4ee4\u5931\u8d25 \u2014 operation: 0x"
                                    + Integer.toString(operation, 16));
                        }
                    }
                }
            } else if (type == 0 && operation <= 3) {
                AppLog.debug("BluetoothManager",
                        "\ud83d\udd14 [BLE][0x00] \u6536\u5230\u8bbe\u5907\u4e3b\u52a8\u63a8\u9001\u5f55\u97f3\u72b6\u6001\u901a\u77e5");
                handleRecordingStatus(bytes);
                return;
            }
        }
        // E1 (-31) pushes the battery level and, when present, the charging status.
        if (type == -31 && bytes.length >= 2) {
            deviceStatus.setBatteryLevel(bytes[1] & 0xff);
            if (bytes.length > 2) {
                deviceStatus.setChargingStatus(bytes[2] & 0xff);
            }
            mainHandler.post(() -> notifyDeviceInfoChanged(this));
        }
    }

    /** Sends command 0x06 carrying two length-prefixed UTF-8 strings. */
    public final void renameFile(String oldName, String newName, Function1 callback) {
        Charset utf8 = Charsets.UTF_8;
        byte[] oldBytes = oldName.getBytes(utf8);
        byte[] newBytes = newName.getBytes(utf8);
        // Example: a.asr and b.asr (5 bytes each) give a 13-byte packet 06 05 a.asr 05 b.asr. Each
        // length is stored in one byte.
        byte[] packet = new byte[oldBytes.length + 3 + newBytes.length];
        packet[0] = 6;
        packet[1] = (byte) oldBytes.length;
        System.arraycopy(oldBytes, 0, packet, 2, oldBytes.length);
        packet[oldBytes.length + 2] = (byte) newBytes.length;
        System.arraycopy(newBytes, 0, packet, oldBytes.length + 3, newBytes.length);
        // Mask 14 sends with no timeout, matcher or token; any reply counts as success.
        enqueueCommand(this, packet, null, null, null, result -> completeWithResult(callback, (CommandResult) result), 14, null);
    }

    public final void setRecordingListener(Function4 listener) {
        recordingListener = listener;
    }

    /**
     * Connects to an address found by a scan or an ACL event. The same address already connected
     * answers true, one already connecting is joined, and anything else tears down the old GATT,
     * bumps the generation, rebuilds fileManager and starts a new connection under a 10 s timeout.
     */
    public final void connectDevice(String deviceAddress, Function1 resultCallback) {
        // Only devices already in devicesByAddress can be connected. An unknown key answers false at
        // once.
        BluetoothDevice device = (BluetoothDevice) devicesByAddress.get(deviceAddress);
        if (device == null) {
            AppLog.error("BluetoothManager", "❌ 找不到设备: " + deviceAddress);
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
            if (Intrinsics.areEqual(address, deviceAddress)) {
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
            if (Intrinsics.areEqual(address, deviceAddress) || Intrinsics.areEqual(this.connectingAddress, deviceAddress)) {
                AppLog.info("BluetoothManager", "ℹ️ 设备正在连接中，复用当前连接");
                // The earlier caller's callback is replaced by this one.
                this.connectResultCallback = resultCallback;
                return;
            }
        }

        // Stopping the auto-connect loop also clears targetSn, so a scan still running will not
        // start a second connect.
        this.stopAutoConnect();
        this.cancelFallbackQuery();

        this.manualDisconnect = false;
        this.connectingAddress = deviceAddress;
        setConnectionState(ConnectionState.CONNECTING);
        this.connectResultCallback = resultCallback;

        // Close any leftover GATT before creating a new connection
        this.stopUploadReceiving("new connectGatt boundary");
        BluetoothGatt oldGatt = this.gatt;
        if (oldGatt != null) {
            AppLog.warn("BluetoothManager", "⚠️ 创建新连接前关闭遗留 GATT: " + oldGatt.getDevice().getAddress());
            try {
                oldGatt.disconnect();
            } catch (Exception ignored) { }
            oldGatt.close();
        }
        this.gatt = null;
        // Runs before resetGattState, so the outgoing file manager is handed the previous
        // attempt number.
        fileManager.setSession(sessionId, gattGeneration);
        this.clearCharacteristics();

        this.resetGattState("new connectGatt(" + deviceAddress + ")", true);
        this.rebuildFileManager();

        // The timeout carries this attempt's number and does nothing once a newer attempt has
        // started.
        final long connectionId = this.gattGeneration;

        this.cancelConnectTimeout();
        Runnable runnable = this.connectTimeoutTask = () -> onConnectTimeout(this, connectionId);
        this.mainHandler.postDelayed(runnable, 10000L);
        // autoConnect false asks for a direct connection over LE; callbacks arrive in
        // gattCallback.
        this.gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * F3 <state> [<result>]: state 0 is closed, 1 open, other values are ignored. A two-byte frame
     * answers a query and is applied; a three-byte one is applied only when result is 1, so F3 01
     * 01 marks Wi-Fi on and F3 01 00 changes nothing.
     */
    public final void onWifiSwitchResponse(byte[] data) {
        if (data.length < 2) {
            return;
        }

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

        if (data.length < 3) {
            applyWifiState(enabled, "0xF3 query");
            return;
        }

        int result = data[2] & 255;
        if (result == 1) {
            applyWifiState(enabled, "0xF3 success");
        }
    }

    public final void rebuildFileManager() {
        // Releases the task scheduler and resets the write controller before the new file manager is created.
        this.taskScheduler.release();
        this.writeController.reset();
        this.fileManager = this.createFileManager();
    }

    public final void setTranscodeCompleteListener(Function4 listener) {
        this.transcodeCompleteListener = listener;
    }

    /**
     * F4 <length> <text>: the text must fit in the frame, so length 5 needs at least 7 bytes, or
     * the frame is rejected.
     */
    public final void onWifiInfo(byte[] data) {
        if (data.length < 2) {
            return;
        }

        int length = data[1] & 255;
        int end = length + 2;
        if (data.length < end) {
            AppLog.error("BluetoothManager", "❌ WiFi信息数据不完整");
            return;
        }

        byte[] payload = ArraysKt.copyOfRange(data, 2, Math.min(end, data.length));
        StringBuilder builder = new StringBuilder();

        // The text ends at the first zero byte and is UTF-8, so a name in any script stays whole.
        int textLength = 0;
        for (byte value : payload) {
            if (value == 0) {
                break;
            }
            textLength++;
        }
        builder.append(new String(payload, 0, textLength, Charsets.UTF_8));

        String info = builder.toString();
        AppLog.debug("BluetoothManager", "📶 收到WiFi信息: " + info);
        // Expected format: "ssid:<name>:ver:<version>"
        int ssidIndex = StringsKt.indexOf(info, "ssid:", 0, false);
        int versionIndex = StringsKt.indexOf(info, ":ver:", 0, false);
        if (ssidIndex != -1 && versionIndex != -1) {
            // Example: ssid:Home:ver:1.0 gives SSID Home and version 1.0; text ending right after
            // :ver: leaves the version null.
            String ssid = info.substring(ssidIndex + 5, versionIndex);
            String version = null;

            if (versionIndex + 5 < info.length()) {
                version = info.substring(versionIndex + 5);
            }

            AppLog.debug("BluetoothManager", "📶 WiFi SSID: " + ssid + ", 版本: " + (version == null ? "未知" : version));
            boolean firstSsid = deviceStatus.getSsid().length() == 0;
            deviceStatus.setSsid(ssid);

            // A caller waiting for the SSID is answered once and then detached.
            Function1 callback = this.ssidCallback;
            boolean hadCallback = callback != null;

            if (callback != null) {
                this.ssidCallback = null;
                mainHandler.post(() -> invokeStringCallback(callback, ssid));
            }

            // Runs only for the first non-empty SSID when no caller is waiting. An active upload
            // is moved to WiFi. Otherwise the hotspot is closed unless wifiTransferActive or dartBusy
            // keeps it open.
            if (firstSsid && ssid.length() > 0 && !hadCallback) {
                AppLog.debug("BluetoothManager", "📶 首次获取到SSID");
                UploadManager uploadManager = UploadManager.Companion.getInstance(context);
                if (uploadManager.isTransferring()) {
                    AppLog.debug("BluetoothManager", "📶 正在蓝牙传输，通知UploadManager尝试切换到WiFi快传");
                    uploadManager.switchToWifi();
                    return;
                }
                if (!wifiTransferActive && !dartBusy) {
                    AppLog.debug("BluetoothManager", "📶 当前未在WiFi快传中，自动关闭WiFi热点");
                    queueWifiCommand(this, false, null, result -> onWifiHotspotClosed(closed -> Unit.INSTANCE, (Boolean) result), 2, null);
                    return;
                }
                AppLog.debug("BluetoothManager", "📶 WiFi快传进行中或 Dart 层等待中，保持WiFi开启");
            }
        } else {
            AppLog.error("BluetoothManager", "❌ WiFi信息格式错误: " + info);
        }
    }

    /**
     * Clears per-attempt init state and pending CCCD work without touching gatt, the
     * characteristics or fileManager; callers handle those around it.
     */
    public final void resetGattState(String reason, boolean newAttempt) {
        if (newAttempt) {
            // Each new attempt takes the next number from connectCounter and stores it in
            // gattGeneration. Logs print it as init#N, and the file manager and the connect
            // timeout capture it.
            gattGeneration = connectCounter += 1L;
        }

        // Pending retry and timeout runnables are removed so none fires into the next attempt.
        Runnable task = this.descriptorRetryTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }

        descriptorRetryTask = null;
        Runnable cccdTimeout = this.cccdTimeoutTask;
        if (cccdTimeout != null) {
            mainHandler.removeCallbacks(cccdTimeout);
        }

        cccdTimeoutTask = null;
        descriptorQueue.clear();
        pendingWrite = null;
        busy = false;
        initStarted = false;
        discoveryStarted = false;
        servicesInitialized = false;
        gattInitialized = false;
        awaitingDisconnect = false;
        enabledNotifyUuids.clear();
        failedNotifyUuids.clear();
        fileUploadReady = false;
        gattStale = false;
        activeNotified = false;
        AppLog.debug("BluetoothManager", "🧹 [BLE][init#" + gattGeneration + "] 重置 GATT 初始化状态: " + reason);
    }

    public final void setUploadCompleteListener(Function4 listener) {
        this.uploadCompleteListener = listener;
    }

    /**
     * Opens or closes the device's Wi-Fi with F3 01 or F3 00. A disconnected link, a cached state
     * that already matches, or a close during a Wi-Fi transfer each answer at once without
     * sending.
     */
    public final void sendWifiControl(boolean open, Long token, Function1 callback) {
        if (connectionState != ConnectionState.CONNECTED) {
            AppLog.warn("BluetoothManager", "📡 设备未连接，无法发送WiFi控制命令");
            if (!open) {
                WifiHandler.TransferState.updateStateDefault(
                        WifiHandler.transferState,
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
        // The cached state comes from the last F3 frame seen in onWifiSwitchResponse.
        if (cachedState == (open ? 1 : 0)) {
            AppLog.debug("BluetoothManager", "📡 WiFi开关内存缓存已是" + (open ? "开启" : closedLabel) + "，跳过重复0xF3");
            if (!open) {
                WifiHandler.TransferState.updateStateDefault(
                        WifiHandler.transferState,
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
        boolean transferring = this.wifiTransferActive;
        // Closing is refused while wifiTransferActive is set. Opening is not blocked here.
        if (!open && transferring) {
            AppLog.debug("BluetoothManager", "⚠️ WiFi快传进行中，无法关闭WiFi");
            WifiHandler.TransferState.updateStateDefault(
                    WifiHandler.transferState,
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
        byte[] command = new byte[]{(byte) 243, state};

        AppLog.debug("BluetoothManager", "📡 发送WiFi控制命令: " + (open ? "开启" : closedLabel));
        // The matcher wants an F3 frame echoing the requested state; mask 2 drops the timeout and
        // keeps matcher and token.
        enqueueCommand(
                this,
                command,
                null,
                response -> isFrameOfType(open ? 1 : 0, (byte[]) response),
                token,
                result -> onWifiControlResponse(open ? 1 : 0, this, open, callback, (CommandResult) result),
                2,
                null
        );
    }

    public final void resetCounters() {
        this.lastDropLogTime = 0L;
        this.droppedPacketCount = 0;
        this.droppedByteCount = 0;
    }

    public final void setDeviceListener(Function2 listener) {
        this.dataListener = listener;
    }

    public final boolean isReady() {
        // Read under the same lock that guards the rest of the upload state.
        synchronized (lock) {
            return this.dataReady;
        }
    }

    /**
     * Sends 02 01 and waits for a 02 01 reply; mask 10 drops timeout and token and keeps the
     * matcher.
     */
    public final void resumeRecording(Function1 callback) {
        enqueueCommand(
                this,
                new byte[]{2, 1},
                null,
                responseMatcher(1),
                null,
                result -> onResumeResult(this, callback, (CommandResult) result),
                10,
                null
        );
    }

    public final void setUploadFailedListener(Function3 listener) {
        this.uploadFailedListener = listener;
    }

    /**
     * Runs after GATT init: cached info first, then command 48 for all info, then time sync and
     * the firmware version through runInitSteps, whether or not the info read succeeded.
     */
    public final void startDeviceInit() {
        AppLog.debug("BluetoothManager", "🔧 开始设备初始化（串行执行）...");
        loadCachedDeviceInfo();
        // Handed to the device info result handler instead of running here, after
        // loadCachedDeviceInfo and the read.
        Function0 initCallback = () -> runInitSteps(this);
        readDeviceInfo(fetched -> onDeviceInfoFetched(this, initCallback, (Boolean) fetched));
    }

    public final void setUploadProgressListener(Function4 listener) {
        this.uploadProgressListener = listener;
    }

    /**
     * The file manager captures sessionId and gattGeneration when it is built, so it has to be
     * rebuilt after every counter bump.
     */
    public final FileManager createFileManager() {
        return new FileManager(
                CurrentTimeMillisRef.INSTANCE,
                resultHandler,
                commandSender,
                writeController,
                sessionId,
                gattGeneration,
                error -> handleError((Throwable) error)
        );
    }

    public final void onDescriptorWritten(BluetoothGatt gatt, long attempt) {
        // Acts only for the current GATT and attempt, and only once GATT initialization completed.
        if (isCurrentGatt(gatt, attempt) && this.gattInitialized) {
            BluetoothGattCharacteristic responseCharacteristic = this.responseCharacteristic;
            if (responseCharacteristic != null) {
                AppLog.warn("BluetoothManager", "🔄 [BLE] 华为兜底：重新写入 RESPONSE CCCD 触发设备重发 0x00 录音状态通知");
                // writeNextDescriptor runs only when the RESPONSE CCCD rewrite was accepted.
                if (this.enableNotification(responseCharacteristic, attempt, false, false)) {
                    this.writeNextDescriptor();
                }
            }
        }
    }

    public final void setInitStep(Function0 step) {
        this.fallbackCommand = step;
    }

    public final void deleteFile(String fileName, Function1 callback) {
        byte[] bytes = fileName.getBytes(Charsets.UTF_8);
        // Frame: [0x05, length, bytes...]
        byte[] payload = new byte[bytes.length + 2];
        payload[0] = 5;
        payload[1] = (byte) bytes.length;
        System.arraycopy(bytes, 0, payload, 2, bytes.length);
        enqueueCommand(this, payload, null, null, null,
                result -> onDeleteResponse(callback, (CommandResult) result), 14, null);
    }

    /**
     * Both values are written through to prefs.
     */
    public final void saveBinding(String sn, String name) {
        this.setBoundDeviceSn(sn);
        this.setBoundDeviceName(name);
        AppLog.debug("BluetoothManager", "✅ 保存绑定信息: " + name + " (" + sn + ")");
    }

    /**
     * Sends 0D <mode value>; recordMode changes only on a 0D 01 reply.
     */
    public final void setRecordMode(RecordMode mode, Function1 callback) {
        enqueueCommand(
                this,
                new byte[]{13, mode.getValue()},
                null,
                null,
                null,
                result -> handleSettingResponse(this, mode, callback, (CommandResult) result),
                14,
                null
        );
    }

    /**
     * User disconnect: sets manualDisconnect so no reconnect follows, drops scan, upload and log
     * state, finishes the given task, bumps the generation and rebuilds fileManager, then
     * disconnects and closes the old GATT. A pending connect callback gets false, and the state
     * ends as NOT_BOUND either way.
     */
    public final void manualDisconnect(Task task) {
        this.manualDisconnect = true;
        this.deviceStatus.setBatteryAcquiredFromAllInfo(false);
        this.stopUploadReceiving("manual disconnect");
        this.cancelConnectTimeout();

        this.cancelFallbackQuery();
        this.cleanupConnection();
        if (task != null) {
            FileManager.finishTaskDefault(this.fileManager, task, null, null, 6, null);
        }

        // The outgoing fileManager is told the session and generation before resetGattState
        // changes them.
        this.fileManager.setSession(this.sessionId, this.gattGeneration);

        String connectingName = this.connectingAddress;
        Function1 pendingConnectCallback = this.connectResultCallback;
        boolean wasConnecting = this.connectionState == ConnectionState.CONNECTING
                || connectingName != null || pendingConnectCallback != null;

        this.connectingAddress = null;
        this.connectResultCallback = null;

        // Kept so it can be closed after the reset.
        BluetoothGatt oldGatt = this.gatt;
        this.resetGattState("manual disconnect", true);
        this.rebuildFileManager();

        if (oldGatt != null) {
            oldGatt.disconnect();
        }

        if (oldGatt != null) {
            oldGatt.close();
        }

        this.gatt = null;
        this.clearCharacteristics();

        if (wasConnecting) {
            if (pendingConnectCallback != null) {
                pendingConnectCallback.invoke(Boolean.FALSE);
            }
            this.setConnectionState(ConnectionState.NOT_BOUND);
            AppLog.debug("BluetoothManager", "用户主动取消连接中的设备: " + connectingName);
            return;
        }
        this.setConnectionState(ConnectionState.NOT_BOUND);
        AppLog.debug("BluetoothManager", "用户主动断开连接");
    }

    /**
     * Only a non-empty firmware version and a positive total size are written, so an unknown value
     * does not erase the cache.
     */
    public final void saveDeviceInfoCache() {
        if (this.deviceStatus.getFirmwareVersion().length() > 0) {
            this.setFirmwareVersion(this.deviceStatus.getFirmwareVersion());
            AppLog.debug("BluetoothManager", "💾 [缓存] 已保存固件版本: " + this.deviceStatus.getFirmwareVersion());
        }

        if (this.deviceStatus.getTotalStorage() > 0) {
            this.setStorageTotal(this.deviceStatus.getTotalStorage());
            this.setStorageUsed(this.deviceStatus.getUsedStorage());
            this.setDeviceFileCount(this.deviceStatus.getFileCount());
            AppLog.debug("BluetoothManager", "💾 [缓存] 已保存存储空间: " + this.deviceStatus.getFormattedStorageSpace());
        }
    }

    public final void registerCallbacks() {
        UploadManager uploadManager = UploadManager.Companion.getInstance(context);
        uploadManager.setUploadCompleteListener((fileName, success, mp3Path, cosUrl) -> notifyUploadComplete(this, (String) fileName, (Boolean) success, (String) mp3Path, (String) cosUrl));
        uploadManager.setUploadFailedListener((fileName, stage, error) -> notifyUploadFailed(this, (String) fileName, (UploadStage) stage, (String) error));
        uploadManager.setTranscodeCompleteListener((fileName, mp3Path, recordStartTime, asrPath) -> notifyTranscodeComplete(this, (String) fileName, (String) mp3Path, (String) recordStartTime, (String) asrPath));
    }

    /**
     * Only records the flag; the callback always gets true.
     */
    public final void setFastUpload(boolean open, Function1 resultCallback) {
        this.fastUploadEnabled = open;
        AppLog.debug("BluetoothManager", "WiFi快传: " + (open ? "启用" : "禁用"));
        resultCallback.invoke(Boolean.TRUE);
    }

    /**
     * Reached from handleServicesDiscovered. Finds the service, stores its characteristics and
     * queues the CCCD writes.
     */
    public final void setUpServices(BluetoothGatt gatt, long attempt) {
        // Ignore callbacks from a replaced GATT or after initialization was stopped
        if (!isCurrentGatt(gatt, attempt) || awaitingDisconnect) {
            return;
        }

        if (servicesInitialized) {
            AppLog.warn("BluetoothManager", "⏭️ [BLE][init#" + attempt + "] 服务已经初始化，忽略重复初始化");
            return;
        }

        // Leftover CCCD work at this point fails the attempt rather than being mixed with the new
        // writes.
        if (pendingWrite != null || !descriptorQueue.isEmpty() || busy) {
            failConnect(gatt, attempt, "服务初始化前 CCCD 队列非空");
            return;
        }

        servicesInitialized = true;
        discoveryStarted = true;

        Uuids uuids = Uuids.INSTANCE;
        BluetoothGattService service = gatt.getService(uuids.getServiceUuid());
        if (service == null) {
            failConnect(gatt, attempt, "未找到目标服务");
            return;
        }

        this.commandCharacteristic = service.getCharacteristic(uuids.getCommandUuid());
        this.responseCharacteristic = service.getCharacteristic(uuids.getResponseUuid());
        this.dataChar = service.getCharacteristic(uuids.getDataUuid());
        this.fileChar = service.getCharacteristic(uuids.getFileUuid());
        this.batteryCharacteristic = service.getCharacteristic(uuids.getBatteryUuid());
        this.configCharacteristic = service.getCharacteristic(uuids.getConfigUuid());

        // COMMAND and RESPONSE are required; FILE is optional
        if (commandCharacteristic == null) {
            failConnect(gatt, attempt, "缺少 COMMAND characteristic");
            return;
        }
        if (responseCharacteristic == null) {
            failConnect(gatt, attempt, "缺少 RESPONSE characteristic");
            return;
        }
        // FILE is optional. The connection goes on, but fileUploadReady stays false and hardware file
        // upload is unavailable.
        if (fileChar == null) {
            fileUploadReady = false;
            AppLog.warn("BluetoothManager", "⚠️ [BLE][init#" + attempt + "] 缺少 FILE characteristic，硬件文件上传不可用");
        }

        // Reset so the 0x00 push is awaited afresh for this connection.
        this.activeNotified = false;
        // RESPONSE notifications are enabled first, and the rest are queued only if that succeeds.
        // Then writeNextDescriptor runs, followed by finishGattInit.
        if (enqueueCccd(this, responseCharacteristic, attempt, true, false, 8, null)) {
            enqueueCccd(this, dataChar, attempt, false, false, 8, null);
            enqueueCccd(this, fileChar, attempt, false, false, 8, null);
            enqueueCccd(this, batteryCharacteristic, attempt, false, false, 8, null);
            this.writeNextDescriptor();
            this.finishGattInit(gatt, attempt);
        }
    }

    /**
     * Writes only while a capture is active and a file is open; the first 8 bytes are logged.
     */
    public final void appendHardwareLog(byte[] data) {
        if (this.hardwareLogActive && this.logStream != null) {
            String preview = CollectionsKt.joinToString(ArraysKt.take(data, 8), " ", "", "", -1, "...",
                    value -> formatByte(value));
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

    /**
     * SN-based connect used for reconnects. It clears a connection that exists only in this
     * object's state, saves the target, runs one auto-connect round at once and then one every 5
     * s.
     */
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
                        // Connected counts only if BluetoothManager reports STATE_CONNECTED for
                        // this device on the GATT profile; a SecurityException keeps the initial
                        // true.
                        systemConnected = bluetoothManager != null
                                && bluetoothManager.getConnectionState(
                                currentGatt.getDevice(),
                                BluetoothProfile.GATT
                        ) == BluetoothProfile.STATE_CONNECTED;
                    } catch (SecurityException ignore) {

                    }
                    if (systemConnected) {
                        AppLog.debug("BluetoothManager", "设备已连接，无需自动连接，主动同步状态至Flutter防止双端不同步");
                        final String boundSn = this.getBoundSn();
                        final String boundName = this.getBoundDeviceName();
                        mainHandler.post(() -> notifyDeviceEvent(this, boundName, boundSn));
                        return;
                    }
                }
                // 幽灵连接检测：内部状态为connected但系统GATT实际已断开
                AppLog.warn("BluetoothManager", "⚠️ 幽灵连接检测：内部状态为已连接，但系统GATT实际已断开，强制重置后重新连接");
                stopUploadReceiving("ghost GATT close");
                BluetoothGatt connectedGatt = this.gatt;
                if (connectedGatt != null) {
                    connectedGatt.close();
                }

                this.gatt = null;
                this.clearCharacteristics();
                // The session is reset on the outgoing fileManager before the generation bump.
                this.fileManager.resetSession(this.sessionId, this.gattGeneration);
                this.resetGattState("ghost connection", true);
                this.rebuildFileManager();
                // Assigned directly, then reported through notifyDeviceEvent on the main thread.
                this.connectionState = ConnectionState.DISCONNECTED;
                final String boundSn = this.getBoundSn();
                final String boundName = this.getBoundDeviceName();
                mainHandler.post(() -> notifyDeviceEvent(this, boundName, boundSn));
            }

            this.targetSn = deviceSn;
            this.targetName = deviceName;
            this.manualDisconnect = false;
            // The target SN becomes the bound SN when it differs; a name is saved only when
            // non-empty.
            if (!Intrinsics.areEqual(this.getBoundSn(), deviceSn)) {
                this.setBoundDeviceSn(deviceSn);
                AppLog.debug("BluetoothManager", "   ✅ 已同步 boundDeviceSn 到 SharedPreferences: " + deviceSn);
            }

            if (deviceName != null && deviceName.length() != 0 && !Intrinsics.areEqual(this.getBoundDeviceName(), deviceName)) {
                this.setBoundDeviceName(deviceName);
                AppLog.debug("BluetoothManager", "   ✅ 已同步 boundDeviceName 到 SharedPreferences: " + deviceName);
            }

            AppLog.debug("BluetoothManager", "🔄 启动自动连接: " + deviceName + " (" + deviceSn + ")" + ", hasBoundDevice=" + this.hasBoundSn());
            // One round runs now; the repeating task below runs further rounds every 5 s and keeps
            // rescheduling itself until removed.
            this.autoConnect();
            Runnable previous = this.autoConnectTask;
            if (previous != null) {
                this.mainHandler.removeCallbacks(previous);
            }

            // 每 5 秒重复执行一次自动连接检查
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    BluetoothManager2.runAutoConnect(BluetoothManager2.this);
                    BluetoothManager2.getMainHandler(BluetoothManager2.this)
                            .postDelayed(this, 5000L);
                }
            };

            this.autoConnectTask = task;
            this.mainHandler.postDelayed(task, 5000L);
        }
    }

    public final void startWatchdog(long delayMs) {
        FileManager.startWatchdogDefault(this.fileManager, delayMs, null, 2, null);
    }

    /**
     * 关闭file功能。
     */
    public final void disableFileUpload(String reason) {
        this.fileUploadReady = false;
        this.stopUploadReceiving(reason);
        AppLog.warn("BluetoothManager", this.gattGeneration + "] FILE 上传能力已失效: " + reason + "；其他蓝牙能力保持不变");
    }

    /**
     * Replaces any pending fallback query with one fallbackQueryDelayMs from now.
     */
    public final void scheduleFallbackQuery() {
        cancelFallbackQuery();
        Runnable task = this.fallbackQueryTask = () -> runFallbackQuery(this);
        this.mainHandler.postDelayed(task, this.fallbackQueryDelayMs);
    }

    /**
     * Sends 01. When recordMode.isRecording() is true, a live recording file named by the current
     * time is opened first, so streamed bytes have a file to go to.
     */
    public final void startRecording(Function1 callback) {
        if (recordMode.isRecording()) {
            this.prepareRecordingFile(this.newRecordingFileName());
        }
        enqueueCommand(this, new byte[]{1}, null, null, null, result -> completeWithResult(callback, (CommandResult) result), 14, null);

    }

    /**
     * Runs the unbind steps through PairingSession on the current fileManager.
     */
    public final void executeUnbindSequence(boolean keepRecordings, Function1 callback) {
        new PairingSession(this.fileManager, this.commandSender).runUnbindSequence(keepRecordings, callback);
    }

    /**
     * False without BLUETOOTH_CONNECT on API 31 and later, without an adapter, or when the adapter
     * throws SecurityException.
     */
    public final boolean isBluetoothEnabled() {
        // 检查运行时权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int permission = ContextCompat.checkSelfPermission(this.context, "android.permission.BLUETOOTH_CONNECT");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                AppLog.warn("BluetoothManager", "");
                return false;
            }
        }

        try {
            BluetoothAdapter adapter = this.getAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            AppLog.warn("BluetoothManager", "" + e.getMessage());
            return false;
        }
    }

    public final void startScan(long scanTimeoutMs, boolean balancedMode, Function3 callback) {
        AppLog.debug("BluetoothManager", "调用 startScan()");
        // Shared with every retry so the caller is answered exactly once.
        Ref.BooleanRef callbackOnce = new Ref.BooleanRef();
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
        this.scanRequestId = this.scanRequestId + 1L;
        long requestId = this.scanRequestId;
        this.discoveredDevices.clear();
        this.devicesByAddress.clear();
        this.scanning = false;
        // 定位权限
        boolean hasFineLocation = ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        if (!hasFineLocation) {
            AppLog.warn("BluetoothManager", "⚠️ [HarmonyOS兼容] ACCESS_FINE_LOCATION 未授权，华为/HarmonyOS 设备可能无法收到 BLE 扫描结果！");
        }
        // 系统定位服务
        Object locationService = this.context.getSystemService("location");
        LocationManager locationManager = locationService instanceof LocationManager ? (LocationManager) locationService : null;
        boolean isLocationServiceEnabled;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isLocationServiceEnabled = locationManager != null && locationManager.isLocationEnabled();
        } else {
            try {
                isLocationServiceEnabled = Settings.Secure.getInt(this.context.getContentResolver(), "location_mode", Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Exception e) {
                isLocationServiceEnabled = true;
            }
        }
        if (!isLocationServiceEnabled) {
            AppLog.warn("BluetoothManager", "⚠️ [HarmonyOS兼容] 系统位置服务（GPS开关）已关闭，华为/HarmonyOS 设备 BLE 扫描可能返回空结果！请用户开启系统定位。");
        }

        AppLog.debug("BluetoothManager", "" + hasFineLocation + "" + isLocationServiceEnabled);
        // 构造 ScanSettings
        int scanModeValue = balancedMode ? ScanSettings.SCAN_MODE_BALANCED : ScanSettings.SCAN_MODE_LOW_LATENCY;
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(scanModeValue)
                .setReportDelay(0L)
                .build();
        // 缺少定位能力时改用 ScanFilter 扫描
        boolean hasLocationPermissions = hasFineLocation && isLocationServiceEnabled;
        if (!hasLocationPermissions) {
            AppLog.warn("BluetoothManager", "" + hasFineLocation + "" + isLocationServiceEnabled + "");
        }
        // Without fine location and location services the scan uses two filters, manufacturer id
        // 20068 or the service UUID, and a result matching either is delivered. With both
        // available it scans unfiltered and onScanResult filters by name.
        List<ScanFilter> scanFilters = hasLocationPermissions ? null : CollectionsKt.listOf(new ScanFilter[]{
                new ScanFilter.Builder()
                        .setManufacturerData(20068, new byte[0], new byte[0])
                        .build(),
                new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(Uuids.INSTANCE.getServiceUuid()))
                        .build(),
        });

        Ref.ObjectRef attemptHolder = new Ref.ObjectRef();
        // The holder lets a retry posted by startScanAttempt call the same function with the next
        // attempt number.
        attemptHolder.element = (Function1) attempt -> startScanAttempt(requestId, this, scanFilters, scanSettings, scanTimeoutMs, callbackOnce, callback, attemptHolder, (Integer) attempt);
        ((Function1) attemptHolder.element).invoke(0);
    }

    /**
     * Sends E9 00 to keep recordings or E9 FF to erase them; success is a reply whose second byte
     * is 1.
     */
    public final void factoryReset(boolean keepRecordings, Function1 callback) {
        enqueueCommand(this, new byte[]{-23, (byte) (keepRecordings ? 0 : -1)}, null, null, null, result -> replySuccess(callback, (CommandResult) result), 14, null);
    }

    public final boolean isConnected() {
        return this.connectionState == ConnectionState.CONNECTED;
    }

    // CCCD 写入失败：未达 3 次时延迟重试，否则放弃该特征
    public final void handleWriteFailure(DescriptorWriteRequest request, String reason) {
        // Acts only on the request still pending for the current attempt.
        if (this.pendingWrite == request && request.getGattGeneration() == this.gattGeneration) {
            UUID uuid = request.getDescriptor().getCharacteristic().getUuid();
            if (Intrinsics.areEqual(uuid, Uuids.INSTANCE.getFileUuid())) {
                Runnable previous = this.cccdTimeoutTask;
                if (previous != null) {
                    this.mainHandler.removeCallbacks(previous);
                }

                this.cccdTimeoutTask = null;
            }

            // attempts is raised before each write, so three failed writes end the request. The
            // UUID is marked failed and the file UUID turns upload off; a required init write
            // fails the connection, any other moves the queue on.
            if (request.getAttempts() >= 3) {
                this.descriptorRetryTask = null;
                this.pendingWrite = null;
                this.busy = false;
                this.failedNotifyUuids.add(uuid);
                if (Intrinsics.areEqual(uuid, Uuids.INSTANCE.getFileUuid())) {
                    this.fileUploadReady = false;
                }
                long currentGeneration = request.getGattGeneration();
                int attemptCount = request.getAttempts();
                AppLog.error("BluetoothManager", "" + currentGeneration + "" + uuid + ", attempts=" + attemptCount + ", reason=" + reason);
                BluetoothGatt currentGatt = this.gatt;
                if (request.isInitializationWrite() && request.isRequired() && currentGatt != null) {
                    this.failConnect(currentGatt, request.getGattGeneration(), "" + uuid + " (" + reason + ")");
                } else {
                    this.writeNextDescriptor();
                }
            } else {
                // Back-off grows with attempts: 150 ms after the first failure, 300 ms after the
                // second.
                long delay = request.getAttempts() * 150L;
                long currentGeneration = request.getGattGeneration();
                int attemptCount = request.getAttempts();
                AppLog.warn("BluetoothManager", "" + currentGeneration + "" + delay + "" + uuid + ", attempt=" + attemptCount + "/3, reason=" + reason);
                Runnable task = () -> retryDescriptorWrite(this, request);
                Runnable previous = this.descriptorRetryTask;
                if (previous != null) {
                    this.mainHandler.removeCallbacks(previous);
                }

                this.descriptorRetryTask = task;
                this.mainHandler.postDelayed(task, delay);
            }
        }
    }

    /**
     * Ends a connect attempt that has not finished init. awaitingDisconnect lets it run once per
     * attempt; pending CCCD work is dropped, the connect callback gets false, the state becomes
     * CONNECT_FAILED and the GATT is disconnected.
     */
    public final void failConnect(BluetoothGatt targetGatt, long generation, String reason) {
        if (isCurrentGatt(targetGatt, generation)) {
            if (!this.gattInitialized && !this.awaitingDisconnect) {
                this.awaitingDisconnect = true;
                this.fileUploadReady = false;
                this.cancelConnectTimeout();
                Runnable previous = this.descriptorRetryTask;
                if (previous != null) {
                    this.mainHandler.removeCallbacks(previous);
                }

                this.descriptorRetryTask = null;
                this.descriptorQueue.clear();
                this.pendingWrite = null;
                this.busy = false;
                AppLog.error("BluetoothManager", "" + generation + "" + reason);
                this.connectingAddress = null;
                Function1 callback = this.connectResultCallback;
                if (callback != null) {
                    callback.invoke(Boolean.FALSE);
                }
                this.connectResultCallback = null;
                this.setConnectionState(ConnectionState.CONNECT_FAILED);
                try {
                    targetGatt.disconnect();
                } catch (Exception e) {
                    AppLog.error("BluetoothManager", "❌ GATT 初始化失败后断开异常: " + e.getMessage());
                    // If disconnect throws, teardown runs at once.
                    this.handleDisconnect(targetGatt);
                    return;
                }
                // If the disconnect callback has not torn things down after 1.5 s,
                // forceCloseStaleGatt does it.
                this.mainHandler.postDelayed(() -> forceCloseStaleGatt(this, targetGatt, generation), 1500L);
            }
        }
    }

    /**
     * Current means the same GATT object, the same attempt number, and no disconnect seen on the
     * binder thread yet.
     */
    public final boolean isCurrentGatt(BluetoothGatt targetGatt, long generation) {
        return targetGatt == this.gatt && generation == this.gattGeneration && !this.gattStale;
    }

    // CCCD 写入超时检测
    public final void startCccdTimeout(DescriptorWriteRequest request) {
        Runnable previous = this.cccdTimeoutTask;
        if (previous != null) {
            this.mainHandler.removeCallbacks(previous);
        }
        Ref.ObjectRef timeoutHolder = new Ref.ObjectRef();
        // The holder gives the runnable its own identity so onCccdTimeout can tell whether it was
        // replaced.
        this.cccdTimeoutTask = (Runnable) (timeoutHolder.element = (Runnable) () -> onCccdTimeout(this, timeoutHolder, request));

        this.mainHandler.postDelayed((Runnable) timeoutHolder.element, 1500L);
    }

    public final void finishLifecycle(Task task, Function1 callback) {
        this.fileManager.finishLifecycle(task);
        this.fileManager.requestSnapshot(callback);
    }

    public final boolean isCommandReady() {
        return this.fileUploadReady && this.connectionState == ConnectionState.CONNECTED;
    }

    /**
     * Sends with the WRITE_ACK policy; the callback gets true when the transaction ends SENT. A
     * link that is not connected or an empty payload answers false at once.
     */
    public final void sendCommand(byte[] payload, Function1 callback) {
        if (this.connectionState != ConnectionState.CONNECTED || payload.length == 0) {
            callback.invoke(Boolean.FALSE);
        } else {
            Request request = Request.copyDefault(
                    ResponseFactory.buildResponseDefault(
                            ResponseFactory.INSTANCE,
                            payload, null, 2, null
                    ),
                    CompletionPolicy.WRITE_ACK,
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
            this.fileManager.enqueue(payload, request, result ->
                    replySent(callback, (CommandTransactionResult) result)
            );
        }
    }

    public final String toHexString(byte[] bytes) {
        return ArraysKt.joinToString(
                bytes,
               " ",
                  "",
                  "",
                -1,
                  "...",
                value -> formatByte(value)
               );
    }

    // 检查是否为状态帧
    public final boolean isStatusFrame(byte[] data) {
        return data.length >= 2 && data[0] == -10 && (data[1] == 2 || data[1] == 3);
    }

    /**
     * Like sendPacket, but the callback receives a CommandResult built from the transaction.
     */
    public final void sendCommand(byte[] data, Long timeout, Function1 matcher, Long token, Function1 callback) {
        sendPacket(data, timeout, matcher, token, result -> deliverTransactionResult(callback, (CommandTransactionResult) result));
    }

    /**
     * Fourteen digits of local time to the second plus .asr; two calls within the same second give
     * the same name.
     */
    public final String newRecordingFileName() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".asr";
    }

    // 检查是否为应答帧
    public final boolean isAckFrame(byte[] data) {
        return data.length >= 2 && data[0] == -10 && data[1] == 0;
    }

    /**
     * Starts discovery once per attempt and not after a failure; a refused discoverServices fails
     * the attempt.
     */
    public final void startServiceDiscovery(BluetoothGatt targetGatt, long generation, String reason) {
        if (this.isCurrentGatt(targetGatt, generation)) {
            if (!this.awaitingDisconnect) {
                if (this.discoveryStarted) {
                    AppLog.warn("BluetoothManager", "" + generation + "] 服务发现已启动，忽略重复触发: " + reason);
                } else {
                    this.discoveryStarted = true;
                    AppLog.debug("BluetoothManager", "" + generation + "] 启动服务发现: " + reason);
                    if (!targetGatt.discoverServices()) {
                        this.failConnect(targetGatt, generation, "discoverServices 返回 false");
                    }

                }
            }
        }
    }

    /**
     * Sends 48 (72) and parseAllInfo fills deviceStatus. The battery flag is reset first so it
     * reflects this read.
     */
    public final void readDeviceInfo(Function1 callback) {
        this.deviceStatus.setBatteryAcquiredFromAllInfo(false);

        enqueueCommand(this, new byte[]{72}, null, null, null, result -> parseAllInfo(callback, this, (CommandResult) result), 14, null);

    }

    public final boolean isResponseFrame(byte[] data) {
        return data.length >= 2 && data[0] == -10 && (data[1] == 1 || data[1] == 0);
    }

    /**
     * Returns the queued request id, or null when nothing was queued. A link without GATT or
     * command characteristic, or an empty payload, calls back at once with DISCONNECTED or
     * REJECTED. The bytes are copied, so the caller may reuse the array.
     */
    public final Long sendPacket(byte[] data, Long timeout, Function1 matcher, Long token, Function1 callback) {
        if (this.connectionState == ConnectionState.CONNECTED && this.gatt != null && this.commandCharacteristic != null) {
            if (data.length == 0) {
                callback.invoke(this.unsentResult(data, TransactionStatus.REJECTED));
                return null;
            } else {
                Request request = ResponseTimer.INSTANCE.withTimeout(data, matcher, timeout);
                return token == null
                        ? this.fileManager.enqueue(Arrays.copyOf(data, data.length), request, callback)
                        : this.fileManager.enqueueWithToken(token, Arrays.copyOf(data, data.length), request, callback);
            }
        } else {
            callback.invoke(this.unsentResult(data, TransactionStatus.DISCONNECTED));
            return null;
        }
    }

    // 停止接收设备主动上传的数据
    public final void stopUploadReceiving(String reason) {
        synchronized (this.lock) {
            this.uploadActive = false;
            AppLog.debug("BluetoothManager", "🧹 停止接收主动上传数据: " + reason);
        }
    }

    public final void queryBatteryLevel(Function1 callback) {
        enqueueCommand(this, new byte[]{-31}, null, null, null, result -> onBatteryResponse(this, callback, (CommandResult) result), 14, null);
    }

    // 检查是否为心跳帧
    public final boolean isHeartbeatFrame(byte[] data) {
        return data.length >= 2 && data[0] == -10 && data[1] == 3;
    }

    /**
     * 停止自动连接
     */
    public final void stopAutoConnect() {
        Runnable previous = this.autoConnectTask;
        if (previous != null) {
            this.mainHandler.removeCallbacks(previous);
        }

        this.autoConnectTask = null;
        this.targetSn = null;
        this.targetName = null;
        AppLog.debug("BluetoothManager", "停止自动连接");
    }

    public final BluetoothAdapter getAdapter() {
        return (BluetoothAdapter) this.adapterLazy.getValue();
    }

    /**
     * Trimmed and uppercased first, so ' arp501x ' counts as second generation; null or blank does
     * not.
     */
    public final boolean isSecondGenDevType(String devType) {
        if (devType == null || StringsKt.isBlank(devType)) {
            return false;
        }
        String normalized = StringsKt.trim(devType).toString().toUpperCase(Locale.ROOT);
        return StringsKt.startsWith(normalized, "ARP501", false);
    }

    /**
     * The blocking transfer runs on a new thread; the token from taskScheduler is passed on to
     * finishOta.
     */
    public final void sendOtaFile(String filePath, String md5, String chipType, boolean isFirstGen, boolean useNoResponse, int progressStart, int progressEnd, Function1 callback) {
        if (!isConnected() || this.gatt == null) {
            AppLog.error(TAG, "");
            notifyFailure(callback);
            return;
        }
        BluetoothGattCharacteristic characteristic = this.configCharacteristic;
        if (characteristic == null) {
            AppLog.error(TAG, "");
            notifyFailure(callback);
        } else {
            long token = this.taskScheduler.acquireToken();
            new Thread(() -> {
                runSendOtaFile(this, filePath, token, callback, md5, chipType, progressStart, progressEnd, isFirstGen, useNoResponse, characteristic);
            }).start();
        }
    }

    /**
     * Sends 02 00 and waits for a 02 00 reply; mask 10 drops timeout and token.
     */
    public final void stopRecording(Function1 callback) {
        enqueueCommand(this, new byte[]{2, 0}, null, responseMatcher(0), null, result -> completeWithResult(callback, (CommandResult) result), 10, null);
    }

    /**
     * While no name is saved, prefs are read again on every call.
     */
    public final String getBoundDeviceName() {
        String name = this.boundDeviceName;
        if (name != null) {
            return name;
        }
        return this.boundDeviceName = this.prefs.getString("bound_bluetooth_device_name", null);
    }

    public final boolean isConnectedSecondGen() {
        return isSecondGenDevType(findConnectedDevType());
    }

    /**
     * Stop command queued with LIFECYCLE_CRITICAL priority under its own token; the reply must
     * match 02 00, and onLifecycleCommandResult releases the token.
     */
    public final void stopRecordingForLogout(Function1 callback) {
        long token = this.fileManager.nextToken(true);
        byte[] command = {2, 0};
        Request request = Request.copyDefault(ResponseFactory.INSTANCE.buildResponse(command, frame -> isLifecycleAck((byte[]) frame)), null, null, null, null, null, null, null,
                Priority.LIFECYCLE_CRITICAL, null, 383, null);
        this.fileManager.enqueueWithToken(token, command, request, result -> onLifecycleCommandResult(this, token, callback, (CommandTransactionResult) result));
    }

    public final String getBoundDeviceSn() {
        String sn = this.boundDeviceSn;
        if (sn != null) {
            return sn;
        }
        return this.boundDeviceSn = this.prefs.getString("bound_bluetooth_device_sn", null);
    }

    /**
     * Copies cached firmware and storage into deviceStatus before the device answers; storage is
     * taken only when the cached total is positive.
     */
    public final void loadCachedDeviceInfo() {
        String firmwareVersion = getFirmwareVersion();
        if (firmwareVersion != null) {
            this.deviceStatus.setFirmwareVersion(firmwareVersion);
        }
        int totalStorage = getTotalStorage();
        int usedStorage = getUsedStorage();
        int fileCount = getFileCount();
        if (totalStorage > 0) {
            this.deviceStatus.setTotalStorage(totalStorage);
            this.deviceStatus.setUsedStorage(usedStorage);
            this.deviceStatus.setFileCount(fileCount);
            AppLog.debug(TAG, "" + this.deviceStatus.getFormattedStorageSpace());
        }
        if (this.deviceStatus.getFirmwareVersion().length() > 0) {
            AppLog.debug(TAG, "\ud83d\udce6 [\u7f13\u5b58] \u5df2\u52a0\u8f7d\u56fa\u4ef6\u7248\u672c\u7f13\u5b58: " + this.deviceStatus.getFirmwareVersion());
        }
    }

    /**
     * Bumps scanRequestId so a pending start retry cancels itself. Each path clears scanning and
     * the timeout; the platform stop is skipped when there is no scanner or Bluetooth is off, and
     * its exceptions are only logged.
     */
    public final void stopScan() {
        this.scanRequestId += 1L;
        BluetoothLeScanner leScanner = this.scanner;
        if (leScanner == null) {
            this.scanning = false;
            Runnable timeout = this.scanTimeoutRunnable;
            if (timeout != null) {
                this.mainHandler.removeCallbacks(timeout);
            }
            this.scanTimeoutRunnable = null;
            AppLog.debug(TAG, "\u505c\u6b62\u626b\u63cf\uff08scanner\u4e3a\u7a7a\uff09");
            return;
        }
        if (!isBluetoothEnabled()) {
            this.scanning = false;
            Runnable timeout = this.scanTimeoutRunnable;
            if (timeout != null) {
                this.mainHandler.removeCallbacks(timeout);
            }
            this.scanTimeoutRunnable = null;
            AppLog.warn(TAG, "\u84dd\u7259\u672a\u5f00\u542f\uff0c\u8df3\u8fc7 stopScan");
            return;
        }
        try {
            leScanner.stopScan(this.scanCallback);
        } catch (IllegalStateException e) {
            AppLog.warn(TAG, "" + e.getMessage());
        } catch (SecurityException e) {
            AppLog.warn(TAG, "stopScan \u6743\u9650\u4e0d\u8db3\uff0c\u5df2\u5ffd\u7565: " + e.getMessage());
        }
        this.scanning = false;
        Runnable timeout = this.scanTimeoutRunnable;
        if (timeout != null) {
            this.mainHandler.removeCallbacks(timeout);
        }
        this.scanTimeoutRunnable = null;
        AppLog.debug(TAG, "");
    }

    /**
     * Built from prefs only. Sizes are divided by 1048576 for the GB text: total 2097152 and used
     * 1048576 print used:1.00GB,total:2.00GB.
     */
    public final Map getDeviceStorageInfo() {
        Map map = new LinkedHashMap();
        String firmwareVersion = getFirmwareVersion();
        if (firmwareVersion != null) {
            if (firmwareVersion.length() <= 0) {
                firmwareVersion = null;
            }
            if (firmwareVersion != null) {
                map.put("firmwareVersion", firmwareVersion);
            }
        }
        if (getTotalStorage() > 0) {
            map.put("totalStorage", Integer.valueOf(getTotalStorage()));
            map.put("usedStorage", Integer.valueOf(getUsedStorage()));
            map.put("fileCount", Integer.valueOf(getFileCount()));
            double totalGb = getTotalStorage() / 1048576.0d;
            double usedGb = getUsedStorage() / 1048576.0d;
            String storageSpace = String.format("used:%.2fGB,total:%.2fGB", Arrays.copyOf(new Object[]{Double.valueOf(usedGb), Double.valueOf(totalGb)}, 2));
            map.put("storageSpace", storageSpace);
        }
        AppLog.debug(TAG, "" + map);
        return map;
    }

    /**
     * Log dump used when no device type could be parsed.
     */
    public final void logManufacturerData(String deviceName, SparseArray manufacturerData, byte[] selectedData) {
        AppLog.debug(TAG, "" + deviceName);
        AppLog.debug(TAG,
                "   selectedManufacturerData(len=" + (selectedData != null ? selectedData.length : 0) + ") ascii="
                + (selectedData != null ? toAsciiString(selectedData) : null) + " hex=" + (selectedData != null ? toHexString(selectedData) : null));
        if (manufacturerData != null && manufacturerData.size() != 0) {
            int size = manufacturerData.size();
            for (int index = 0; index < size; index++) {
                int companyId = manufacturerData.keyAt(index);
                byte[] payload = (byte[]) manufacturerData.get(companyId);
                if (payload != null) {
                    // Company id in little-endian order followed by the payload
                    int combinedLength = payload.length + 2;
                    byte[] combined = new byte[combinedLength];
                    combined[0] = (byte) (companyId & 0xff);
                    combined[1] = (byte) (companyId >> 8 & 0xff);
                    ArraysKt.copyInto(payload, combined, 2, 0, payload.length);
                    String companyHex = Integer.toString(companyId, 16).toUpperCase(Locale.ROOT);
                    AppLog.debug(TAG,
                            "" + index + "" + companyHex + " payloadLen=" + payload.length + " payloadAscii=" + toAsciiString(payload)
                            + " payloadHex=" + toHexString(payload) + " combinedLen=" + combinedLength + " combinedAscii=" + toAsciiString(combined)
                            + " combinedHex=" + toHexString(combined));
                }
            }
            return;
        }
        AppLog.debug(TAG, "   manufacturerSpecificData: empty");
    }

    /**
     * Sends 0A <mode code>; the matcher checks the header for the mode and onTransferModeSwitched
     * checks the body.
     */
    public final void switchTransferMode(TransferMode mode, Long token, Function1 callback) {
        byte[] command = {10, mode.getCode()};
        AppLog.debug(TAG, "\ud83d\udd04 \u5207\u6362\u4f20\u8f93\u6a21\u5f0f\u5230: " + mode.getDisplayName());
        enqueueCommand(this, command, null, frame -> isTransferModeResponse(mode, (byte[]) frame), token,
                result -> onTransferModeSwitched(mode, this, token, callback, (CommandResult) result), 2, null);
    }

    public final int getFileCount() {
        return this.prefs.getInt("device_file_count", 0);
    }

    // Counts late upload data and logs it at most once every two seconds
    public final void onLateUploadData(int size) {
        this.droppedPacketCount++;
        this.droppedByteCount += size;
        long currentTimeMillis = System.currentTimeMillis();
        long lastLogTime = this.lastDropLogTime;
        if (lastLogTime != 0L && currentTimeMillis - lastLogTime < 2000L) {
            return;
        }
        AppLog.warn(TAG,
                "\u26a0\ufe0f \u5df2\u505c\u6b62\u63a5\u6536\u4e3b\u52a8\u4e0a\u4f20\u6587\u4ef6\u6570\u636e\uff0c\u5ffd\u7565\u8fdf\u5230\u6570\u636e: "
                + this.droppedPacketCount + "" + this.droppedByteCount + "");
        this.lastDropLogTime = currentTimeMillis;
        this.droppedPacketCount = 0;
        this.droppedByteCount = 0;
    }

    public final String getFirmwareVersion() {
        return this.prefs.getString("device_firmware_version", null);
    }

    /**
     * Example: at 1,500,000 bytes received the summary prints and the next threshold becomes
     * 2,097,152. With 1,000,000 expected and 230,000 received the step is 4, logged as 20%.
     */
    public final void logUploadProgress(int packetSize) {
        long received = (long) this.receivedSize;
        if (!this.firstUploadPacketLogged) {
            this.firstUploadPacketLogged = true;
            AppLog.info(TAG,
                    "\ud83d\udce6 \u4e3b\u52a8\u4e0a\u4f20\u9996\u5305\u5230\u8fbe: packet=" + packetSize + "B, received=" + received
                    + "B, expected=" + (long) this.expectedBytes + "");
        }
        // Summary once per received megabyte
        if (received >= this.nextUploadLogThreshold) {
            AppLog.info(TAG,
                    "\ud83d\udce6 \u4e3b\u52a8\u4e0a\u4f20\u6570\u636e\u6c47\u603b: received=" + received + ""
                    + (long) this.expectedBytes + "");
            this.nextUploadLogThreshold = (received / 1048576L + 1L) * 1048576L;
        }
        double expected = this.expectedBytes;
        if (expected > 0.0) {
            // Progress in 5% steps
            int step = RangesKt.coerceIn((int) (this.receivedSize / expected * 100.0), 0, 100) / 5;
            if (step > this.lastUploadProgressStep) {
                this.lastUploadProgressStep = step;
                AppLog.info(TAG,
                        "\ud83d\udce6 \u4e3b\u52a8\u4e0a\u4f20\u8fdb\u5ea6\u6c47\u603b: " + step * 5 + "%, received=" + received
                        + "");
            }
        }
    }

    public final int getTotalStorage() {
        return this.prefs.getInt("device_total_storage", 0);
    }

    // Counts upload data dropped for lack of a stream and logs it at most once every two seconds
    public final void onUploadStreamMissing(int size) {
        this.droppedPacketCount++;
        this.droppedByteCount += size;
        long currentTimeMillis = System.currentTimeMillis();
        long lastLogTime = this.lastDropLogTime;
        if (lastLogTime != 0L && currentTimeMillis - lastLogTime < 2000L) {
            return;
        }
        AppLog.warn(TAG,
                "\u26a0\ufe0f uploadFileStream \u4e3a null\uff0c\u5df2\u4e22\u5f03\u4e3b\u52a8\u4e0a\u4f20\u6587\u4ef6\u6570\u636e: "
                + this.droppedPacketCount + "" + this.droppedByteCount + "");
        this.lastDropLogTime = currentTimeMillis;
        this.droppedPacketCount = 0;
        this.droppedByteCount = 0;
    }

    /**
     * Sends E7 followed by the Unix time in seconds as four big-endian bytes; success is a SUCCESS
     * status with a second reply byte of 1.
     */
    public final void syncTime(Function1 callback) {
        int seconds = (int) (System.currentTimeMillis() / 1000);
        byte[] command = {-25, (byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds};
        AppLog.debug(TAG, "" + seconds + " (" + new Date() + ")");
        Request request = ResponseFactory.buildResponseDefault(ResponseFactory.INSTANCE, command, null, 2, null);
        this.fileManager.enqueue(command, request, result -> onTimeSyncResult(callback, (CommandTransactionResult) result));
    }

    public final int getUsedStorage() {
        return this.prefs.getInt("device_used_storage", 0);
    }

    /**
     * Every call in this class goes through applyRecordStateDefault with mask 4, so finished
     * arrives as true.
     */
    public final void applyRecordState(int code, String reason, boolean finished) {
        // Unknown codes are treated as 0
        if (code != 1 && code != 2) {
            code = 0;
        }
        this.recordStateCode = code;
        this.recordStateFinished = finished || code == 0;
        this.recordStateVersion += 1L;
        String codeHex = Integer.toString(code, 16);
        AppLog.debug(TAG,
                "" + reason + ", code=0x"
                + StringsKt.padStart(codeHex, 2, '0') + ", version=" + this.recordStateVersion);
    }

    public final void finishOta(long token, boolean success, Function1 callback) {
        this.taskScheduler.scheduleRun(token, success, callback);
    }

    /**
     * Device type of the connected address as seen by the last scan; empty when nothing is
     * connected or the address was not scanned.
     */
    public final String findConnectedDevType() {
        BluetoothDevice device;
        String address;
        BluetoothGatt currentGatt = this.gatt;
        if (currentGatt != null && (device = currentGatt.getDevice()) != null && (address = device.getAddress()) != null) {
            Object found;
            Iterator iterator = this.discoveredDevices.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    found = null;
                    break;
                }
                Object next = iterator.next();
                if (Intrinsics.areEqual(((DiscoveredDevice) next).getAddress(), address)) {
                    found = next;
                    break;
                }
            }
            DiscoveredDevice match = (DiscoveredDevice) found;
            return match == null ? "" : match.getDevType();
        }
        return "";
    }

    /**
     * Printable ASCII is kept and every other byte becomes a dot.
     */
    public final String toAsciiString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length);
        for (byte value : bytes) {
            int code = value & 255;
            builder.append(32 <= code && code < 127 ? (char) code : '.');
        }
        return builder.toString();
    }

    public final ConnectionState getConnectionState() {
        return this.connectionState;
    }

    // Completes GATT setup once discovery is done and no descriptor write is pending
    public final void finishGattInit(BluetoothGatt targetGatt, long generation) {
        if (isCurrentGatt(targetGatt, generation) && this.servicesInitialized && !this.gattInitialized && !this.awaitingDisconnect && !this.busy
                && this.pendingWrite == null && this.descriptorQueue.isEmpty() && this.descriptorRetryTask == null) {
            // Every UUID in Uuids.getNotifyUuids must have been enabled in this attempt, or the
            // attempt fails.
            Collection missing = new LinkedHashSet(Uuids.INSTANCE.getNotifyUuids());
            missing.removeAll(this.enabledNotifyUuids);
            if (!missing.isEmpty()) {
                failConnect(targetGatt, generation, "" + missing);
                return;
            }
            // From here the attempt counts as connected: upload state is cleared, CONNECTED is
            // published, the connect callback gets true and device init starts.
            this.gattInitialized = true;
            cancelConnectTimeout();
            startPostInitTasks();
            setConnectionState(ConnectionState.CONNECTED);
            Function1 callback = this.connectResultCallback;
            if (callback != null) {
                callback.invoke(Boolean.TRUE);
            }
            this.connectResultCallback = null;
            AppLog.debug(TAG,
                    "" + generation + "] GATT \u521d\u59cb\u5316\u5b8c\u6210\uff1bfileUploadReady=" + this.fileUploadReady
                    + "" + this.enabledNotifyUuids);
            onGattInitialized();
        }
    }

    public final DeviceStatus getDeviceInfoCache() {
        return this.deviceStatus;
    }

    /**
     * Sends E5 01 or E5 00 through the WRITE_ACK path.
     */
    public final void sendBindingResult(boolean success, Function1 callback) {
        sendCommand(new byte[]{-27, (byte) (success ? 1 : 0)}, callback);
    }

    /**
     * main and wifi are the only chip names accepted; the trigger runs on a new thread because it
     * blocks.
     */
    public final void triggerOtaChip(String chipType, Function1 callback) {
        byte[] command;
        boolean usePrivatePath;
        if (!isConnected()) {
            AppLog.error(TAG, "");
            notifyFailure(callback);
            return;
        }
        if (Intrinsics.areEqual(chipType, "wifi")) {
            command = new byte[]{-26, 3};
            usePrivatePath = false;
        } else {
            if (!Intrinsics.areEqual(chipType, "main")) {
                AppLog.error(TAG, "" + chipType);
                notifyFailure(callback);
                return;
            }
            command = new byte[]{-26, 2};
            usePrivatePath = true;
        }
        long token = this.taskScheduler.acquireToken();
        new Thread(() -> {
            runTriggerOtaChip(chipType, command, usePrivatePath, this, token, callback);
        }).start();
    }

    public final String getDefaultVersion() {
        return "";
    }

    // Parses a 32-character hex string into 16 bytes; null when malformed
    public final byte[] hexStringToBytes16(String hex) {
        String normalized = StringsKt.trim(hex).toString().toLowerCase(Locale.ROOT);
        if (normalized.length() != 32) {
            return null;
        }
        int length = normalized.length();
        for (int i = 0; i < length; i++) {
            char ch = normalized.charAt(i);
            // Each character must be 0-9 or a-f after lowercasing; pairs are then parsed, so
            // 0a1B... begins with bytes 10 and 27.
            if (('0' > ch || ch >= ':') && ('a' > ch || ch >= 'g')) {
                return null;
            }
        }
        byte[] bytes = new byte[16];
        for (int index = 0; index < 16; index++) {
            int offset = index * 2;
            bytes[index] = (byte) Integer.parseInt(normalized.substring(offset, offset + 2), 16);
        }
        return bytes;
    }

    public final String getCachedSsid() {
        return deviceStatus.getSsid().length() > 0 ? deviceStatus.getSsid() : "";
    }

    public final void pauseRecording(Function1 callback) {
        enqueueCommand(this, new byte[]{2, 2}, null, responseMatcher(2), null, result -> onPauseResult(this, callback, (CommandResult) result), 10, null);
    }

    /**
     * Submits pendingWrite: counts the attempt, marks busy, and starts the 1500 ms watchdog for
     * the file upload UUID. A refused write goes to handleWriteFailure; a request for an outdated
     * GATT is dropped and the queue moves on.
     */
    public final void writeNotificationDescriptor(DescriptorWriteRequest request) {
        BluetoothGatt currentGatt = this.gatt;
        if (this.pendingWrite != request) {
            AppLog.warn(TAG, "" + request.getDescriptor().getCharacteristic().getUuid());
            return;
        }
        if (currentGatt != null && isCurrentGatt(currentGatt, request.getGattGeneration())) {
            request.setAttempts(request.getAttempts() + 1);
            request.getDescriptor().setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            this.busy = true;
            if (!currentGatt.writeDescriptor(request.getDescriptor())) {
                this.busy = false;
                handleWriteFailure(request, "writeDescriptor \u8fd4\u56de false");
                return;
            }
            long generation = request.getGattGeneration();
            UUID uuid = request.getDescriptor().getCharacteristic().getUuid();
            int attempts = request.getAttempts();
            AppLog.debug(TAG, "" + generation + "" + uuid + ", attempt=" + attempts + "/3");
            if (Intrinsics.areEqual(request.getDescriptor().getCharacteristic().getUuid(), Uuids.INSTANCE.getFileUploadUuid())) {
                startCccdTimeout(request);
            }
            return;
        }
        AppLog.warn(TAG, "" + request.getDescriptor().getCharacteristic().getUuid());
        this.pendingWrite = null;
        this.busy = false;
        writeNextDescriptor();
    }

    public final List<DiscoveredDevice> getDiscoveredDevices() {
        return this.discoveredDevices;
    }

    /**
     * Drains fileManager for the task; snapshots update lastSnapshotTime and the final one sets
     * sessionId.
     */
    public final void beginLifecycle(Task task, Function1 callback) {
        new DrainCoordinator(this.fileManager, startedTask -> onTaskStarted(this, (Task) startedTask))
                .drain(task, callback, snapshot -> onDrainSnapshot(this, (LifecycleSnapshot) snapshot), snapshot -> onDrainFinished(this, (LifecycleSnapshot) snapshot));
    }

    /**
     * Sends F9 01; onFactoryInfoResult reads the colour from the reply.
     */
    public final void requestFactoryInfo(Function1 callback) {
        enqueueCommand(this, new byte[]{-7, 1}, null, null, null, result -> onFactoryInfoResult(callback, this, (CommandResult) result), 14, null);
    }

    /**
     * Resets the upload receive state under the lock; uploadActive is left alone.
     */
    public final void clearFileUploadState() {
        synchronized (lock) {
            dataReady = false;
            uploadStream = null;
            uploadStarted = false;
            uploadCancelled = false;
            this.uploadChunkSize = 1048576L;
            lastChunkIndex = -1;
            this.expectedBytes = 0.0;
            this.receivedSize = 0.0;
            this.lastProgressTime = 0L;
            this.lastProgressSize = 0.0;
            resetCounters();
            AppLog.debug("BluetoothManager", "🧹 清理文件上传状态");
        }
    }

    public final Function4 getErrorListener() {
        return this.errorListener;
    }

    public final void setDeviceInitializedListener(Function0 listener) {
        this.deviceInitializedListener = listener;
    }

    /**
     * 清除绑定信息
     */
    public final void clearBinding() {
        stopAutoConnect();

        setBoundDeviceSn(null);
        setBoundDeviceName(null);
        boundDeviceSn = null;
        boundDeviceName = null;

        // ✅ 清除设备信息缓存
        clearDeviceCache();

        setConnectionState(ConnectionState.NOT_BOUND);

        AppLog.debug("BluetoothManager", "🧹 清除绑定信息");
    }

    /**
     * isRecording is true for paused too, since it only tests for IDLE.
     */
    public final Map buildStatusMap() {
        return MapsKt.mapOf(TuplesKt.to("isRecording", recordingState != DeviceInfo.IDLE),
                TuplesKt.to("code", recordingState.getCode()), TuplesKt.to("fileName", currentFileName),
                TuplesKt.to("duration", currentDuration));
    }

    public final void setDeviceInfoListener(Function3 listener) {
        this.deviceInfoListener = listener;
    }

    /**
     * Clears firmware and storage totals in prefs and the battery level in memory.
     */
    public final void clearDeviceCache() {
        setFirmwareVersion(null);
        deviceStatus.setBatteryLevel(0);
        setStorageTotal(0);
        setStorageUsed(0);
        AppLog.debug("BluetoothManager", "🧹 [缓存] 已清除设备信息缓存");
    }

    /**
     * With a cached total the caller is answered at once and the device reply only refreshes the
     * cache; without one the caller waits for the reply.
     */
    public final void queryStorageSpace(Function1 callback) {
        boolean hasCache = deviceStatus.getTotalStorage() > 0;
        if (hasCache) {
            AppLog.debug("BluetoothManager", "📦 [缓存] 返回存储空间缓存: " + deviceStatus.getFormattedStorageSpace());
            callback.invoke(deviceStatus.getFormattedStorageSpace());
        }
        // 向设备请求最新的存储空间信息
        enqueueCommand(this, new byte[]{-24}, null, null, null,
                result -> onStorageInfoResponse(this, hasCache, callback, (CommandResult) result), 14, null);
    }

    public final void clearCharacteristics() {
        commandCharacteristic = null;
        responseCharacteristic = null;
        dataChar = null;
        fileChar = null;
        batteryCharacteristic = null;
        configCharacteristic = null;
    }

    public final void writeAudioChunk(byte[] chunk) {
        FileOutputStream stream = this.liveRecordingStream;
        if (stream == null) {
            return;
        }
        if (chunk.length == 0) {
            return;
        }
        try {
            stream.write(chunk);
            AppLog.debug("BluetoothManager", "🎵 音频流写入 " + chunk.length + " 字节 → " + this.streamFileName);
        } catch (Exception e) {
            AppLog.error("BluetoothManager", "❌ 音频流写入失败: " + e);
        }
    }

    public final void setScanErrorListener(Function2 listener) {
        this.scanErrorListener = listener;
    }

    /**
     * Flushes and closes the log, then reports its path under app_flutter/hardware_log beside the
     * files directory, where startHardwareLogCapture opened it.
     */
    public final void closeHardwareLog() {
        try {
            OutputStream toFlush = this.logStream;
            if (toFlush != null) {
                toFlush.flush();
            }
            FileOutputStream toClose = this.logStream;
            if (toClose != null) {
                toClose.close();
            }
        } catch (Exception ignored) {
        }
        this.logStream = null;
        this.hardwareLogActive = false;
        String fileName = this.logFileName;
        this.logFileName = null;
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        File baseDir = this.context.getFilesDir();
        File flutterDir = new File(baseDir.getParentFile(), "app_flutter");
        File dir = new File(flutterDir, "hardware_log");
        File file = new File(dir, fileName);
        String filePath = file.getAbsolutePath();
        AppLog.debug("BluetoothManager", "📋 硬件日志文件已保存: " + filePath);
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                BluetoothManager2.notifyHardwareLogComplete(BluetoothManager2.this, filePath);
            }
        });
    }

    /**
     * Posted from the binder thread with the generation seen then. The callback must match
     * pendingWrite by generation, descriptor UUID and characteristic UUID before it changes
     * anything.
     */
    public final void onDescriptorWrite(BluetoothGatt eventGatt,
                                         BluetoothGattDescriptor descriptor,
                                         int status,
                                         long sourceGeneration) {

        if (!isCurrentGatt(eventGatt, sourceGeneration)) {
            AppLog.warn("BluetoothManager",
                    "⏭️ 忽略旧 GATT/世代 CCCD 回调: "
                            + descriptor.getCharacteristic().getUuid()
                            + ", status=" + status);
            return;
        }

        DescriptorWriteRequest active = pendingWrite;
        if (active == null ||
                active.getGattGeneration() != sourceGeneration) {

            AppLog.warn("BluetoothManager",
                    "⏭️ 忽略无匹配在途请求的 CCCD 回调: "
                            + descriptor.getCharacteristic().getUuid()
                            + ", status=" + status);
            return;
        }

        // ==========================================
        // 2. 双重确认请求匹配
        // ==========================================
        if (!Intrinsics.areEqual(descriptor.getUuid(), active.getDescriptor().getUuid()) ||
                !Intrinsics.areEqual(
                        descriptor.getCharacteristic().getUuid(),
                        active.getDescriptor().getCharacteristic().getUuid())) {

            UUID activeUuid = active.getDescriptor()
                    .getCharacteristic()
                    .getUuid();

            AppLog.warn("BluetoothManager",
                    "⏭️ 忽略与当前在途项不匹配的 CCCD 回调: callback="
                            + descriptor.getCharacteristic().getUuid()
                            + ", active=" + activeUuid);
            return;
        }

        // ==========================================
        // 3. 清理超时任务与锁定态
        // ==========================================
        if (Intrinsics.areEqual(
                descriptor.getCharacteristic().getUuid(),
                Uuids.INSTANCE.getPrimaryNotifyUuid())) {
            // cccdTimeoutTask is cancelled for the primary notify characteristic even when the write
            // failed, because this runs before the status check.
            Runnable timeout = cccdTimeoutTask;
            if (timeout != null) {
                mainHandler.removeCallbacks(timeout);
            }
            cccdTimeoutTask = null;
        }
        busy = false;
        UUID uuid = descriptor.getCharacteristic().getUuid();

        // ==========================================
        // 4. 处理底层写入失败情况
        // ==========================================
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // pendingWrite and descriptorRetryTask are still set when handleWriteFailure runs. Only the
            // success path clears them.
            handleWriteFailure(active, "onDescriptorWrite status=" + status);
            return;
        }

        // ==========================================
        // 5. 处理底层写入成功情况
        // ==========================================
        Runnable task = descriptorRetryTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        descriptorRetryTask = null;

        pendingWrite = null;

        failedNotifyUuids.remove(uuid);
        enabledNotifyUuids.add(uuid);

        if (Intrinsics.areEqual(uuid, Uuids.INSTANCE.getPrimaryNotifyUuid())) {
            this.fileUploadReady = true;
        }

        int attempts = active.getAttempts();
        AppLog.debug("BluetoothManager",
                "✅ [BLE][init#" + sourceGeneration + "] CCCD 写入成功: "
                        + uuid
                        + ", attempt=" + attempts);

        // After the status notify write of init succeeds, forceCloseStaleGatt checks again in 500
        // ms; it acts only if a failure is waiting for its disconnect.
        if (active.isInitializationWrite() &&
                Intrinsics.areEqual(uuid, Uuids.INSTANCE.getStatusNotifyUuid())) {
            mainHandler.postDelayed(() ->
                    forceCloseStaleGatt(this, eventGatt, sourceGeneration), 500L);
        }

        // writeNextDescriptor runs after every matched successful write, not only after the last one.
        writeNextDescriptor();
    }

    /**
     * Turns notifications on locally and queues the CCCD write. Returns false when the GATT is
     * missing or outdated, or when a required characteristic is missing or its init setup fails;
     * optional failures are recorded and return true.
     */
    public final boolean enableNotification(BluetoothGattCharacteristic characteristic, long generation, boolean isRequired, boolean isInitializationWrite) {
        BluetoothGatt currentGatt = gatt;
        if (currentGatt == null) {
            return false;
        }
        if (!isCurrentGatt(currentGatt, generation)) {
            return false;
        }
        if (characteristic == null) {
            if (isRequired) {
                failConnect(currentGatt, generation, "缺少必要通知 characteristic");
                return false;
            }
            AppLog.warn("BluetoothManager", "⚠️ [BLE][init#" + generation + "] 可选通知 characteristic 不存在，跳过");
            return true;
        }
        UUID uuid = characteristic.getUuid();
        if (!currentGatt.setCharacteristicNotification(characteristic, true)) {
            failedNotifyUuids.add(uuid);
            String msg = "setCharacteristicNotification 返回 false: " + uuid;
            if (isRequired && isInitializationWrite) {
                failConnect(currentGatt, generation, msg);
                return false;
            }
            AppLog.warn("BluetoothManager", "⚠️ [BLE][init#" + generation + "] " + msg);
            // 可选特征设置失败不影响init流程，返回 true 继续
            return true;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Uuids.INSTANCE.getCccdUuid());
        if (descriptor == null) {
            failedNotifyUuids.add(uuid);
            String msg = "缺少 CCCD: " + uuid;
            if (isRequired && isInitializationWrite) {
                failConnect(currentGatt, generation, msg);
                return false;
            }
            AppLog.warn("BluetoothManager", "⚠️ [BLE][init#" + generation + "] " + msg);
            return true;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        descriptorQueue.addLast(new DescriptorWriteRequest(descriptor, generation, isInitializationWrite, isRequired, 0, 16, null));
        return true;
    }

    public final void setScanResultListener(Function1 listener) {
        this.scanResultListener = listener;
    }

    /**
     * Closes the live recording file. With notify set, a non-empty file under files/asr is
     * reported to fileSavedListener; an empty one is not.
     */
    public final void closeStreamFile(boolean notify) {
        FileOutputStream stream = this.liveRecordingStream;
        if (stream == null) {
            return;
        }
        try {
            stream.flush();
            stream.close();
        } catch (Exception ignored) {
        }
        this.liveRecordingStream = null;
        String streamName = this.streamFileName;
        this.streamFileName = "";
        if (!notify || streamName.length() == 0) {
            return;
        }
        File asrDir = new File(this.context.getFilesDir(), "asr");
        File file = new File(asrDir, streamName);
        long fileSize = file.length();
        AppLog.debug("BluetoothManager", "✅ 边录边传文件关闭: " + streamName + " (" + fileSize + " 字节)");
        if (fileSize == 0) {
            AppLog.warn("BluetoothManager", "⚠️ 边录边传文件为空，跳过回调: " + streamName);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                BluetoothManager2.notifyStreamFileReady(BluetoothManager2.this, file);
            }
        });
    }

    /**
     * Teardown for the current GATT only: closes it, clears characteristics and init state under a
     * new generation, fails a pending connect, then picks DISCONNECTED with a reconnect in 2 s,
     * SYSTEM_BLUE_SWITCH_OFF, or NOT_BOUND.
     */
    public final void handleDisconnect(final BluetoothGatt disconnectedGatt) {
        if (disconnectedGatt != this.gatt) {
            AppLog.warn("BluetoothManager", "⏭️ 忽略旧 GATT 的断开处理");
            return;
        }
        cancelConnectTimeout();
        deviceStatus.setBatteryAcquiredFromAllInfo(false);
        stopUploadReceiving("gatt disconnected");
        disconnectedGatt.close();
        this.gatt = null;
        clearCharacteristics();
        if (hardwareLogActive) {
            closeHardwareLog();
        }
        Function1 callback = this.connectResultCallback;
        if (callback != null) {
            AppLog.debug("BluetoothManager", "   ⚠️ 连接阶段断开，通知 Flutter 连接失败");
            callback.invoke(false);
            this.connectResultCallback = null;
        }
        // sessionId and gattGeneration are passed before resetGattState and rebuildFileManager run.
        this.fileManager.onGattDisconnected(this.sessionId, this.gattGeneration);
        resetGattState("gatt disconnected", true);

        rebuildFileManager();
        cancelFallbackQuery();
        AppLog.debug("BluetoothManager", "🔌 handleDisconnect 处理断开连接:");
        AppLog.debug("BluetoothManager", "   • hasBoundDevice: " + hasBoundSn());
        AppLog.debug("BluetoothManager", "   • boundDeviceSn: " + getBoundSn());
        AppLog.debug("BluetoothManager", "   • boundDeviceName: " + getBoundDeviceName());
        AppLog.debug("BluetoothManager", "   • isManualDisconnect: " + manualDisconnect);
        AppLog.debug("BluetoothManager", "   • isBluetoothEnabled: " + isBluetoothEnabled());
        AppLog.debug("BluetoothManager", "   • _cachedBoundDeviceSn: " + boundDeviceSn);
        AppLog.debug("BluetoothManager", "   • _cachedBoundDeviceName: " + boundDeviceName);
        AppLog.debug("BluetoothManager", "   • batteryLevel: " + deviceStatus.getBatteryLevel() + "%");

        if (!isBluetoothEnabled()) {
            AppLog.debug("BluetoothManager", "   ⚠️ 系统蓝牙已关闭，更新状态为 SYSTEM_BLUE_SWITCH_OFF");
            if (hasBoundSn() && !manualDisconnect) {
                setConnectionState(ConnectionState.SYSTEM_BLUE_SWITCH_OFF);
            } else {
                setConnectionState(ConnectionState.NOT_BOUND);
            }
        } else {
            boolean shouldReconnect = hasBoundSn() && !manualDisconnect;

            if (shouldReconnect) {
                setConnectionState(ConnectionState.DISCONNECTED);
                AppLog.debug("BluetoothManager", "   ✅ 状态更新为: DISCONNECTED（将自动重连）");

                this.mainHandler.postDelayed(
                        () -> reconnectIfNeeded(this), 2000L
                );

            } else {
                AppLog.warn("BluetoothManager", "   ⚠️ 状态更新为: NOT_BOUND");
                if (!hasBoundSn()) {
                    AppLog.error("BluetoothManager", "   ❌ hasBoundDevice=false，可能是绑定信息丢失！");
                }
                if (manualDisconnect) {
                    AppLog.debug("BluetoothManager", "   ℹ️  isManualDisconnect=true，用户主动断开");
                }
                setConnectionState(ConnectionState.NOT_BOUND);
            }
        }
    }

    public final void setUploadCompletion(Function0 completion) {
        this.uploadCompletion = completion;
    }

    /**
     * Name and SN are read on the calling thread; the listener runs on the main thread.
     */
    public final void setConnectionState(ConnectionState state) {
        this.connectionState = state;
        Ref.ObjectRef name = new Ref.ObjectRef();
        name.element = getBoundDeviceName();
        Ref.ObjectRef sn = new Ref.ObjectRef();
        sn.element = getBoundDeviceSn();
        runOnMainThread(this, () -> {
            onConnectionStateChanged(this, state, name, sn);
            return Unit.INSTANCE;
        });
    }

    // Dart learns at start whether a device is bound and whether Bluetooth is on.
    public final void publishInitialState() {
        if (!isConnected() && connectionState != ConnectionState.CONNECTING) {
            setConnectionState(!hasBoundSn() ? ConnectionState.NOT_BOUND
                    : isBluetoothEnabled() ? ConnectionState.DISCONNECTED : ConnectionState.SYSTEM_BLUE_SWITCH_OFF);
        }
    }

    /**
     * The first call wins; later calls do nothing.
     */
    public static void notifyOnce(Ref.BooleanRef notified, Function3 callback, boolean started, String code, String message) {
        if (!notified.element) {
            notified.element = true;
            callback.invoke(started, code, message);
        }
    }

    public static void retryScanAttempt(Ref.ObjectRef retryRef, int attempt) {
        ((Function1) retryRef.element).invoke(attempt);
    }

    /**
     * The field is cleared before stopScan runs, since this runnable has already fired.
     */
    public static void onScanTimeout(BluetoothManager2 manager) {
        manager.scanTimeoutRunnable = null;
        AppLog.debug("BluetoothManager", "⏱️ 扫描超时，停止扫描");
        manager.stopScan();
    }

    /**
     * Mask 2 forces low-latency mode.
     */
    public static void startScanDefault(BluetoothManager2 manager, long scanTimeoutMs, boolean balancedMode, Function3 callback, int mask, Object unused) {
        manager.startScan(scanTimeoutMs, (mask & 2) != 0 ? false : balancedMode, callback);
    }

    /**
     * Each mask bit nulls one argument: 2 the timeout, 4 the matcher, 8 the token. So 14 sends
     * with none, 10 keeps only the matcher, and 2 keeps matcher and token.
     */
    public static void enqueueCommand(BluetoothManager2 manager, byte[] data, Long timeout, Function1 matcher, Long token, Function1 callback, int mask, Object unused) {
        manager.sendCommand(data, (mask & 2) != 0 ? null : timeout, (mask & 4) != 0 ? null : matcher, (mask & 8) != 0 ? null : token, callback);
    }

    public static void queueWifiCommand(BluetoothManager2 manager, boolean open, Long token, Function1 callback, int mask, Object unused) {
        manager.sendWifiControl(open, (mask & 2) != 0 ? null : token, callback);
    }

    /**
     * Cancels a queued command by its id with reason CALLER.
     */
    public final void cancelCommand(Long commandId) {
        fileManager.cancel(commandId, CancelReason.CALLER);
    }

    /**
     * Scan and connect permissions from API 31; fine location before that.
     */
    public final boolean hasBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    // A device is bound while its SN is saved.
    public final boolean hasBoundSn() {
        String sn = getBoundDeviceSn();
        return sn != null && sn.length() > 0;
    }

    public final boolean hasBoundDevice() {
        return hasBoundSn();
    }

    public final String getBoundSn() {
        return getBoundDeviceSn();
    }

    public static boolean isManualDisconnect(BluetoothManager2 manager) {
        return manager.manualDisconnect;
    }

    public final void startAutoReconnect(String deviceSn, String deviceName) {
        connectDevice(deviceSn, deviceName);
    }

    // One auto-connect round: while the target is neither connected nor connecting, a scan looks
    // for it and DeviceScanCallback connects once its SN shows up.
    public final void autoConnect() {
        String sn = this.targetSn;
        if (sn == null || sn.length() == 0 || isConnected() || connectionState == ConnectionState.CONNECTING || scanning) {
            return;
        }
        // A 10 s low-latency scan; the scan callback connects when targetSn shows up.
        startScan(10000L, false, (started, code, message) -> Unit.INSTANCE);
    }

    public final void setBoundDeviceSn(String sn) {
        this.boundDeviceSn = sn;
        prefs.edit().putString("bound_bluetooth_device_sn", sn).apply();
    }

    public final void setBoundDeviceName(String name) {
        this.boundDeviceName = name;
        prefs.edit().putString("bound_bluetooth_device_name", name).apply();
    }

    public final void setFirmwareVersion(String version) {
        prefs.edit().putString("device_firmware_version", version).apply();
    }

    public final void setStorageTotal(int total) {
        prefs.edit().putInt("device_total_storage", total).apply();
    }

    public final void setStorageUsed(int used) {
        prefs.edit().putInt("device_used_storage", used).apply();
    }

    public final void setDeviceFileCount(int count) {
        prefs.edit().putInt("device_file_count", count).apply();
    }

    public final void cancelConnectTimeout() {
        Runnable task = this.connectTimeoutTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        this.connectTimeoutTask = null;
    }

    /**
     * Cancels the running timeout first, so passing null just stops it.
     */
    public static void setConnectTimeoutTask(BluetoothManager2 manager, Runnable task) {
        manager.cancelConnectTimeout();
        manager.connectTimeoutTask = task;
    }

    /**
     * Fails the attempt only if it is still the same attempt and still connecting.
     */
    public static void onConnectTimeout(BluetoothManager2 manager, long connectionId) {
        manager.connectTimeoutTask = null;
        BluetoothGatt current = manager.gatt;
        if (current != null && connectionId == manager.gattGeneration && manager.connectionState == ConnectionState.CONNECTING) {
            AppLog.warn("BluetoothManager", "⏱️ [BLE][init#" + connectionId + "] 连接超时");
            manager.failConnect(current, connectionId, "连接超时");
        }
    }

    // The fallback 0x1E query is the only task a status push or a new connection makes needless.
    public final void cancelFallbackQuery() {
        Runnable task = this.fallbackQueryTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        this.fallbackQueryTask = null;
    }

    public final void cleanupConnection() {
        stopScan();
        clearFileUploadState();
        if (hardwareLogActive) {
            closeHardwareLog();
        }
    }

    // Starts the next queued CCCD write; once none is left the GATT setup is checked for completion.
    public final void writeNextDescriptor() {
        BluetoothGatt current = this.gatt;
        if (current == null || busy || pendingWrite != null) {
            return;
        }
        DescriptorWriteRequest next = (DescriptorWriteRequest) descriptorQueue.pollFirst();
        if (next != null) {
            pendingWrite = next;
            writeNotificationDescriptor(next);
            return;
        }
        finishGattInit(current, gattGeneration);
    }

    public final void startPostInitTasks() {
        clearFileUploadState();
    }

    public final void onGattInitialized() {
        startDeviceInit();
    }

    /**
     * Init goes on whether the info read succeeded or not.
     */
    public static Unit onDeviceInfoFetched(BluetoothManager2 manager, Function0 next, Boolean fetched) {
        AppLog.debug("BluetoothManager", "🔧 设备信息读取" + (fetched ? "成功" : "失败") + "，继续初始化");
        next.invoke();
        return Unit.INSTANCE;
    }

    // After the device info: the clock is set, the firmware version read, then init is reported.
    public static Unit runInitSteps(BluetoothManager2 manager) {
        manager.syncTime(synced -> {
            // Sends F2 (-14) for the firmware version; init is reported even when the time sync or
            // the version read failed.
            enqueueCommand(manager, new byte[]{-14}, null, null, null, result -> {
                parseFirmwareVersion(manager, true, version -> Unit.INSTANCE, (CommandResult) result);
                postDeviceInitialized(manager);
                return Unit.INSTANCE;
            }, 14, null);
            return Unit.INSTANCE;
        });
        return Unit.INSTANCE;
    }

    // Reply 48 battery charging wifi usb recordingStatus total(u32 KB) used(u32 KB) fileCount(u16).
    public static Unit parseAllInfo(Function1 callback, BluetoothManager2 manager, CommandResult result) {
        byte[] data = result.getResponse();
        if (!result.hasResponse() || data == null || data.length < 16) {
            callback.invoke(Boolean.FALSE);
            return Unit.INSTANCE;
        }
        DeviceStatus status = manager.deviceStatus;
        status.setBatteryLevel(data[1] & 0xff);
        status.setBatteryAcquiredFromAllInfo(true);
        status.setChargingStatus(data[2] & 0xff);
        status.setWifiEnabled(data[3] == 1);
        status.setUsbEnabled(data[4] == 1);
        status.setRecordingStatus(data[5] & 0xff);
        // Example: bytes 6..9 of 00 00 10 00 give a total of 4096.
        status.setTotalStorage(readInt(data, 6));
        status.setUsedStorage(readInt(data, 10));
        status.setFileCount((data[14] & 0xff) << 8 | data[15] & 0xff);
        manager.saveDeviceInfoCache();
        manager.mainHandler.post(() -> notifyDeviceInfoChanged(manager));
        callback.invoke(Boolean.TRUE);
        return Unit.INSTANCE;
    }

    /**
     * Big-endian 32-bit read: 00 01 00 00 gives 65536.
     */
    public static int readInt(byte[] data, int at) {
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
    }

    // Reply E8 total(u32 KB) used(u32 KB). A caller already answered from the cache is not answered again.
    public static Unit onStorageInfoResponse(BluetoothManager2 manager, boolean hasCache, Function1 callback, CommandResult result) {
        byte[] data = result.getResponse();
        if (result.hasResponse() && data != null && data.length >= 9) {
            manager.deviceStatus.setTotalStorage(readInt(data, 1));
            manager.deviceStatus.setUsedStorage(readInt(data, 5));
            manager.saveDeviceInfoCache();
            manager.mainHandler.post(() -> notifyDeviceInfoChanged(manager));
        }
        if (!hasCache) {
            callback.invoke(manager.deviceStatus.getFormattedStorageSpace());
        }
        return Unit.INSTANCE;
    }

    /**
     * Success needs a SUCCESS status and a second reply byte of 1.
     */
    public static Unit onTimeSyncResult(Function1 callback, CommandTransactionResult result) {
        byte[] response = result.getResponse();
        callback.invoke(result.getStatus() == TransactionStatus.SUCCESS && response != null && response.length >= 2 && response[1] == 1);
        return Unit.INSTANCE;
    }

    // Reply E9 01 (factory reset).
    public static Unit replySuccess(Function1 callback, CommandResult result) {
        byte[] response = result.getResponse();
        callback.invoke(result.hasResponse() && response != null && response.length >= 2 && response[1] == 1);
        return Unit.INSTANCE;
    }

    // Reply 0B <sub-command> 01 (bind or unbind).
    public static Unit onBindResponse(Function1 callback, CommandResult result) {
        byte[] response = result.getResponse();
        callback.invoke(result.hasResponse() && response != null && response.length >= 3 && response[2] == 1);
        return Unit.INSTANCE;
    }

    public final void sendBindCommand(Function1 callback) {
        enqueueCommand(this, new byte[]{11, 1}, null, null, null, result -> onBindResponse(callback, (CommandResult) result), 14, null);
    }

    public final void sendUnbindCommand(Function1 callback) {
        enqueueCommand(this, new byte[]{11, 0}, null, null, null, result -> onBindResponse(callback, (CommandResult) result), 14, null);
    }

    public final void requestFirmwareVersion(Function1 callback) {
        enqueueCommand(this, new byte[]{-14}, null, null, null, result -> parseFirmwareVersion(this, false, callback, (CommandResult) result), 14, null);
    }

    /**
     * Uses sendPacket directly so EntryParser sees the raw transaction.
     */
    public final void requestFileList(Function1 callback) {
        sendPacket(new byte[]{3}, null, null, null, result -> reportFileList(callback, (CommandTransactionResult) result));
    }

    public final void queryRecordMode(Function1 callback) {
        enqueueCommand(this, new byte[]{14}, null, null, null, result -> onRecordModeResponse(callback, this, (CommandResult) result), 14, null);
    }

    // Reply 0D 01: the device took the mode.
    public static Unit handleSettingResponse(BluetoothManager2 manager, RecordMode mode, Function1 callback, CommandResult result) {
        byte[] response = result.getResponse();
        boolean ok = result.hasResponse() && response != null && response.length >= 2 && response[1] == 1;
        if (ok) {
            manager.recordMode = mode;
        }
        callback.invoke(ok);
        return Unit.INSTANCE;
    }

    // The 0x1E recording status query; the generation lets a later query supersede this one.
    public final void queryRecordingStatus(Function1 callback) {
        long generation = ++statusQueryGeneration;
        byte[] command = {30};
        enqueueCommand(this, command, null, null, null, result -> handleFirstRecordingResult(this, generation, callback, command, (CommandResult) result), 14, null);
    }

    public static Unit onFallbackQueryResult(BluetoothManager2 manager, Map result) {
        AppLog.debug("BluetoothManager", "📋 [BLE][Fallback] 0x1E 兜底查询结果: " + result);
        return Unit.INSTANCE;
    }

    public final void abortLifecycle(Task task, Function1 callback) {
        fileManager.finishTask(task, LifecycleState.ABORTED, callback);
    }

    /**
     * Matches 02 00 replies whose third byte is not 3.
     */
    public static boolean isLifecycleAck(byte[] data) {
        return isResponseFor(0, data);
    }

    public final void finishOtaTrigger(long token, boolean success, Function1 callback) {
        finishOta(token, success, callback);
    }

    /**
     * An empty-file stop is reported as a stop with duration 0.
     */
    public static void notifyFailure(BluetoothManager2 manager, String fileName) {
        notifyRecordingStopped(manager, fileName, 0);
    }

    public static boolean isOtaPrepareFrame(BluetoothManager2 manager, byte[] data) {
        return manager.isResponseFrame(data);
    }

    // The main chip trigger goes the private path: the OTA characteristic, waiting up to 5 s for
    // its write callback.
    public final boolean writeAndAwaitAck(long token, byte[] frame) throws InterruptedException {
        BluetoothGatt current = this.gatt;
        BluetoothGattCharacteristic characteristic = this.configCharacteristic;
        if (current == null || characteristic == null) {
            return false;
        }
        CountDownLatch latch = new CountDownLatch(1);
        Ref.BooleanRef written = new Ref.BooleanRef();
        this.writeCallback = ok -> {
            written.element = (Boolean) ok;
            latch.countDown();
            return Unit.INSTANCE;
        };
        characteristic.setValue(frame);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!current.writeCharacteristic(characteristic) || !latch.await(5L, TimeUnit.SECONDS)) {
            this.writeCallback = null;
            return false;
        }
        return written.element;
    }

    // OTA progress (F6 07) has no reply to wait for, so it is written past the command queue.
    public final void writeCommandSync(long token, byte[] frame) {
        writeCommand(frame);
    }

    /**
     * Writes straight to the COMMAND characteristic with a response expected; the write result
     * returns through onCharacteristicWrite to writeController.
     */
    public final boolean writeCommand(byte[] bytes) {
        BluetoothGatt current = this.gatt;
        BluetoothGattCharacteristic characteristic = this.commandCharacteristic;
        if (current == null || characteristic == null) {
            return false;
        }
        characteristic.setValue(bytes);
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        return current.writeCharacteristic(characteristic);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Closes any open live file without reporting, then opens files/asr/<name>; on failure the
     * stream stays null and nothing is captured.
     */
    public final void prepareRecordingFile(String fileName) {
        closeStreamFile(false);
        File dir = new File(context.getFilesDir(), "asr");
        dir.mkdirs();
        try {
            this.liveRecordingStream = new FileOutputStream(new File(dir, fileName));
            this.streamFileName = fileName;
            AppLog.debug("BluetoothManager", "🎵 边录边传文件打开: " + fileName);
        } catch (FileNotFoundException e) {
            AppLog.error("BluetoothManager", "❌ 边录边传文件打开失败: " + e);
        }
    }

    /**
     * Opens a log file named by the current time under app_flutter/hardware_log; on failure
     * capture turns off.
     */
    public final void startHardwareLogCapture() {
        String name = "hardware_log_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".log";
        File dir = new File(new File(context.getFilesDir().getParentFile(), "app_flutter"), "hardware_log");
        dir.mkdirs();
        try {
            this.logStream = new FileOutputStream(new File(dir, name));
            this.logFileName = name;
        } catch (FileNotFoundException e) {
            AppLog.error("BluetoothManager", "📋 硬件日志文件打开失败: " + e);
            this.hardwareLogActive = false;
        }
    }

    public static void notifyLogStorageFull(BluetoothManager2 manager) {
        Function0 listener = manager.logStorageFullListener;
        if (listener != null) {
            listener.invoke();
        }
    }

    // Byte 1 of a 0xF3 frame: 1 open, 0 closed.
    public final void applyWifiState(int enabled, String source) {
        deviceStatus.setWifiSwitchState(enabled);
        deviceStatus.setWifiEnabled(enabled == 1);
        AppLog.debug("BluetoothManager", "📡 WiFi开关状态(" + source + "): " + (enabled == 1 ? "开启" : "关闭"));
        mainHandler.post(() -> notifyDeviceInfoChanged(this));
    }

    // Reply F3 <state> [01]: a third byte other than 1 is a refusal.
    public static Unit onWifiControlResponse(int state, BluetoothManager2 manager, boolean open, Function1 callback, CommandResult result) {
        byte[] response = result.getResponse();
        callback.invoke(result.hasResponse() && response != null && (response.length < 3 || response[2] == 1));
        return Unit.INSTANCE;
    }

    public static void setScanner(BluetoothManager2 manager, BluetoothLeScanner scanner) {
        manager.scanner = scanner;
    }

    public static void setAutoConnectTask(BluetoothManager2 manager, Runnable task) {
        manager.autoConnectTask = task;
    }

    public static void setInitStarted(BluetoothManager2 manager, boolean started) {
        manager.initStarted = started;
    }

    public static void setGattStale(BluetoothManager2 manager, boolean stale) {
        manager.gattStale = stale;
    }

    public static boolean isStreamEnabled(BluetoothManager2 manager) {
        return manager.liveRecordingStream != null;
    }

    public static void handleStreamData(BluetoothManager2 manager, byte[] data) {
        manager.writeAudioChunk(data);
    }

    public static void handleEventData(BluetoothManager2 manager, byte[] data) {
        manager.handleResponse(data);
    }

    public static boolean isCurrentGatt(BluetoothManager2 manager, BluetoothGatt gatt, long generation) {
        return manager.isCurrentGatt(gatt, generation);
    }

    public static void logManufacturerData(BluetoothManager2 manager, String deviceName, SparseArray manufacturerData, byte[] selectedData) {
        manager.logManufacturerData(deviceName, manufacturerData, selectedData);
    }

    public static void failInitialization(BluetoothManager2 manager, BluetoothGatt gatt, long generation, String reason) {
        manager.failConnect(gatt, generation, reason);
    }

    public static void onServicesReady(BluetoothManager2 manager, BluetoothGatt gatt, long generation) {
        manager.setUpServices(gatt, generation);
    }

    public static FileManager getFileManager(BluetoothManager2 manager) {
        return manager.fileManager;
    }

    public static Unit forwardWriteResult(BluetoothManager2 manager, CommandWriteResult result) {
        manager.fileManager.onWriteResult(result.getRequestId(), result.isSuccessful(), result.getSessionGeneration(), result.getConnectionGeneration());
        return Unit.INSTANCE;
    }

    public final Function1 getBluetoothStateListener() {
        return bluetoothStateListener;
    }

    public final Function2 getScanErrorListener() {
        return scanErrorListener;
    }

    public final Function1 getScanResultListener() {
        return scanResultListener;
    }

    public final Function4 getUploadProgressListener() {
        return uploadProgressListener;
    }

    public final void setConnectionListener(Function3 listener) {
        this.connectionListener = listener;
    }

    public final void setBluetoothStateListener(Function1 listener) {
        this.bluetoothStateListener = listener;
    }

    public final void setHardwareLogCompleteListener(Function1 listener) {
        this.hardwareLogCompleteListener = listener;
    }

    public final void setFileSavedListener(Function1 listener) {
        this.fileSavedListener = listener;
    }

    public final void setOtaProgressListener(Function2 listener) {
        this.otaProgressListener = listener;
    }

    /**
     * One CCCD write with its attempt count. Equality compares every field, but the manager
     * matches requests by identity (pendingWrite == request).
     */
    public static final class DescriptorWriteRequest {
        // 代数(Generation)防护：标记此请求发出时对应的连接实例代数
        public final long gattGeneration;

        // 身份标记：标记此请求是否属于连接建立时的初始化流程
        public final boolean isInitializationWrite;

        // 必需性配置：标记该 Descriptor 是否为必需项
        public final boolean isRequired;

        // 已尝试写入的次数
        public int attempts;
        public final BluetoothGattDescriptor descriptor;

        public DescriptorWriteRequest(BluetoothGattDescriptor descriptor, long gattGeneration, boolean isInitializationWrite, boolean isRequired, int attempts) {
            this.descriptor = descriptor;
            this.gattGeneration = gattGeneration;
            this.isInitializationWrite = isInitializationWrite;
            this.isRequired = isRequired;
            this.attempts = attempts;
        }

        public final int getAttempts() {
            return this.attempts;
        }

        public final BluetoothGattDescriptor getDescriptor() {
            return this.descriptor;
        }

        public final long getGattGeneration() {
            return this.gattGeneration;
        }

        public final boolean isInitializationWrite() {
            return this.isInitializationWrite;
        }

        public final boolean isRequired() {
            return this.isRequired;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof DescriptorWriteRequest)) {
                return false;
            }
            DescriptorWriteRequest otherDescriptorWriteRequest = (DescriptorWriteRequest)other;
            if (!Intrinsics.areEqual(this.descriptor, otherDescriptorWriteRequest.descriptor)) {
                return false;
            }
            if (this.gattGeneration != otherDescriptorWriteRequest.gattGeneration) {
                return false;
            }
            if (this.isInitializationWrite != otherDescriptorWriteRequest.isInitializationWrite) {
                return false;
            }
            if (this.isRequired != otherDescriptorWriteRequest.isRequired) {
                return false;
            }
            return this.attempts == otherDescriptorWriteRequest.attempts;
        }

        public final void setAttempts(int attempts) {
            this.attempts = attempts;
        }

        @Override
        public int hashCode() {
            return ((((this.descriptor.hashCode() * 31 + Long.hashCode(this.gattGeneration)) * 31 + Boolean.hashCode(this.isInitializationWrite)) * 31 + Boolean.hashCode(this.isRequired)) * 31 + Integer.hashCode(this.attempts));
        }

        @Override
        public String toString() {
            BluetoothGattDescriptor descriptor = this.descriptor;
            long generation = this.gattGeneration;
            boolean isInit = this.isInitializationWrite;
            boolean isReq = this.isRequired;
            int attemptCount = this.attempts;
            return "DescriptorWriteRequest(descriptor=" + descriptor + ", gattGeneration=" + generation + ", isInitializationWrite=" + isInit + ", isRequired=" + isReq + ", attempts=" + attemptCount + ")";
        }

        /**
         * Bit 0x10 of defaultsMask sets attempts to 0; enableNotification passes 16, so every
         * queued request starts at 0.
         */
        public DescriptorWriteRequest(BluetoothGattDescriptor descriptor, long gattGeneration, boolean isInitializationWrite, boolean isRequired, int attempts, int defaultsMask, DefaultConstructorMarker marker) {
            this(descriptor, gattGeneration, isInitializationWrite, isRequired, (defaultsMask & 0x10) != 0 ? 0 : attempts);
        }
    }
}
