package cn.melmevio.leadeepAI.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import app.bluetooth.CommandSender;
import ble.DeviceSession;
import ble.DeviceSnapshot;
import app.bluetooth.DeviceStatus;
import app.bluetooth.FileManager;
import ble.FrameDecoder;
import ble.FrameEncoder;
import ble.PendingTransfer;
import app.bluetooth.RecordMode;
import app.bluetooth.TaskScheduler;
import app.bluetooth.TransferMode;
import callbacks.Action;
import callbacks.Callback;
import callbacks.DeviceInfoCallback;
import callbacks.ErrorCallback;
import callbacks.FailureCallback;
import internal.ConstructorMarker;
import services.ServiceHolder;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BluetoothManager2 {

    public static final class Companion {
        /**
         * The marker argument is ignored. This constructor only delegates to the no-arg one.
         */
        public Companion(ConstructorMarker marker) {
            this();
        }

        // Lazily creates the shared instance using double-checked locking.
        public final BluetoothManager2 getInstance(Context context) {
            // Fast path: once the instance exists, callers return it here without taking the lock.
            BluetoothManager2 bluetoothManager2 = BluetoothManager2.getInstance();
            if (bluetoothManager2 == null) {
                BluetoothManager2 created;
                // Locks on this Companion, so every caller going through the static Companion
                // field shares one monitor.
                synchronized (this) {
                    // Checks again under the lock, because another thread may have created and
                    // stored the instance between the unlocked read and entering the monitor.
                    // Without this check two managers could be built, and one would overwrite the
                    // other.
                    created = BluetoothManager2.getInstance();
                    if (created == null) {
                        // Stores the application context rather than the caller's context, so the
                        // long-lived singleton never keeps an Activity or another short-lived
                        // context reachable.
                        created = new BluetoothManager2(context.getApplicationContext(), null);
                        BluetoothManager2.setInstance(created);
                    }
                }
                return created;
            }
            return bluetoothManager2;
        }

        public Companion() {}
    }
    /**
     * Must stay volatile. The unlocked read in getInstance relies on this to see a fully
     * constructed manager, not just a published reference to one still being built.
     */
    public static volatile BluetoothManager2 instance;
    public static final Companion Companion = new Companion(null);
    public static final long[] DELAY_STEPS_MS = {0L, 400L, 1000L, 1800L};
    public DescriptorWriteRequest descriptorWriteRequest;
    public String deviceAddress;
    public boolean scanning;
    public ErrorCallback errorCallback;
    public Runnable scanTimeoutTask;
    public Callback dataCallback;
    public Runnable connectTimeoutTask;
    public FailureCallback failureCallback;
    public long lastScanTime;
    public FailureCallback retryFailureCallback;
    public volatile long lastWriteTime;
    public DeviceInfoCallback infoUpdateCallback;
    public FailureCallback writeFailureCallback;
    public ErrorCallback warningCallback;
    public FailureCallback readFailureCallback;
    public ErrorCallback alertCallback;
    public Action onConnected;
    public Callback progressCallback;
    public boolean connecting;
    public DeviceInfoCallback detailCallback;
    public boolean connected;
    public volatile Action onDisconnected;
    public boolean servicesDiscovered;
    public Callback statusCallback;
    public boolean notificationsEnabled;
    public Callback messageCallback;
    public boolean authenticated;
    public Action onReady;
    public Callback completionCallback;
    public Action onTimeout;
    public volatile boolean transferActive;
    public volatile boolean recording;
    public volatile boolean cancelRequested;
    public boolean streaming;
    public boolean reconnectPending;
    public FileOutputStream dataStream;
    public Runnable retryTask;
    public String outputPath;
    public FileOutputStream logStream;
    public double currentValue;
    public double averageValue;
    public BluetoothLeScanner scanner;
    public long startTime;
    public boolean released;
    public BluetoothGatt gatt;
    public double peakValue;
    public BluetoothGattCharacteristic writeCharacteristic;
    public long elapsedTime;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public int packetIndex;
    public BluetoothGattCharacteristic controlCharacteristic;
    public int packetCount;
    public BluetoothGattCharacteristic dataCharacteristic;
    public boolean paused;
    public BluetoothGattCharacteristic statusCharacteristic;
    public volatile boolean writeInProgress;
    public BluetoothGattCharacteristic audioCharacteristic;
    public boolean syncing;
    public volatile Callback activeCallback;
    public DeviceInfoCallback deviceInfoCallback;
    public boolean initialized;
    public FileOutputStream audioStream;
    public String deviceName;
    public Runnable heartbeatTask;
    public int statusCode;
    public String lastResponse;
    public volatile long lastHeartbeatTime;
    public String pendingRequest;
    public boolean uploading;
    public volatile boolean disconnecting;
    public Runnable flushTask;
    public volatile long lastActivityTime;
    public Runnable reconnectTask;
    public String currentLabel;
    public Callback scanResultCallback;
    public String savedLabel;
    public final Context context;
    public final ServiceHolder serviceHolder;
    public DeviceSession deviceSession;
    public RecordMode recordMode;
    public volatile int pendingWrites;
    public final TaskScheduler taskScheduler;
    public final FileManager fileManager;
    public final List listeners;
    public final ConcurrentHashMap deviceCache;
    public final Handler mainHandler;
    public final ArrayDeque writeQueue;
    public volatile long lastReceiveTime;
    public final FrameDecoder frameDecoder;
    public final FrameEncoder frameEncoder;
    public final DeviceStatus deviceStatus;
    public PendingTransfer pendingTransfer;
    public final CommandSender commandSender;
    public final Set ignoredAddresses;
    public final Set connectedAddresses;
    public final long timeoutMs;
    public final Object lock;
    public long bytesWritten;
    public int retryCount;
    public TransferMode transferMode;
    public String sessionId;
    public final SharedPreferences prefs;
    public final ManagerListener listener;
    public final ManagerReceiver receiver;
    public final ManagerObserver observer;
    public boolean autoReconnect;
    public DeviceSnapshot deviceSnapshot;
}
