package cn.melmevio.leadeepAI.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;

import bc.l_2;
import bc.p_2;
import bc.q_2;
import bc.r_2;

import cc.b0_2;
import cc.m_2;
import cc.u_2;
import cc.w_2;
import cc.y_2;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import logging.AppLog;

import ob.s_2;

import app.bluetooth.CommandResult;
import app.bluetooth.CommandTransactionResult;
import protocol.CommandWatchdog;
import protocol.CommandWriteTracker;
import app.bluetooth.ConnectionState;
import protocol.DeviceStatus;
import app.bluetooth.RecordMode;
import protocol.ResponseStatus;
import app.bluetooth.Task;
import protocol.WriteStatus;

public final class BluetoothManager2 {
    /**
     * volatile so the double-checked read in Companion.getInstance sees a fully constructed
     * instance.
     */
    public static volatile BluetoothManager2 instance;
    public static final Companion Companion = new Companion(null);
    // Delays in milliseconds between attempts to obtain the LE scanner.
    public static final long[] RETRY_DELAYS_MS = {0L, 400L, 1000L, 1800L};
    public DescriptorWriteRequest pendingWrite;
    public boolean cccdWriteInFlight;
    public q_2 connectionStateCallback;
    public Runnable cccdWriteTask;
    public Runnable cccdTimeoutTask;
    public r_2 recordingStateCallback;
    /**
     * Requests and watchdogs carry the generation they were created under. Any whose generation no
     * longer matches is dropped.
     */
    public volatile long gattGeneration;
    public r_2 dataCallback;
    public boolean autoReconnect;
    public p_2 scanErrorCallback;
    public volatile boolean busy;
    public volatile boolean ready;
    public double expectedBytes;
    public BluetoothLeScanner scanner;
    public boolean gattStale;
    public BluetoothGatt gatt;
    public double lastReceivedBytes;
    public BluetoothGattCharacteristic commandCharacteristic;
    public long lastEventTime;
    public int retryCount;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public int droppedBytes;
    public BluetoothGattCharacteristic fileRxCharacteristic;
    public boolean charsFound;
    public BluetoothGattCharacteristic fileTxCharacteristic;
    public volatile l_2 responseCallback;
    public p_2 progressCallback;
    public boolean scanning;
    public String lastAddress;
    public String deviceName;
    public Runnable scanTimeoutTask;
    public volatile long scanRequestId;
    public String sessionId;
    public final Context context;
    public final ob.d_2 adapterLazy;
    public final Handler mainHandler;
    public volatile long connectionId;
    public CommandWriteTracker commandWriteTracker;
    public final Set pendingNotifyUuids;
    /**
     * Filled when a CCCD write times out. Such a characteristic stays disabled for the rest of
     * this GATT.
     */
    public final Set failedNotifyUuids;
    public final long retryDelayMs;
    public final Object lock;
    public long lastActivityTime;
    public RecordMode recordMode;
    public final GattCallback gattCallback;
    public final DeviceScanCallback scanCallback;
    public final StateReceiver stateReceiver;
    public boolean dataReady;
    public DeviceStatus deviceStatus;

    public static final class Companion {
        public Companion(cc.g_2 marker) {
            this();
        }

        /**
         * Double-checked creation: the unsynchronized read is the fast path, and the second read
         * under the lock ensures only one instance is ever created. The application context is
         * stored, so the singleton does not keep an Activity alive.
         */
        public final BluetoothManager2 getInstance(Context context) {
            context.getClass();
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

    public static final void setBusy(BluetoothManager2 manager, boolean busy) {
        manager.busy = busy;
    }

    /**
     * Each set bit in mask replaces one argument with null: 2 drops id, 4 drops callback, 8 drops
     * altId. altCallback is always passed through. For example, mask 6 sends with neither id nor
     * callback.
     */
    public static Long sendPacketDefault(BluetoothManager2 manager, byte[] data, Long id, l_2 callback, Long altId,
            l_2 altCallback, int mask, Object unused) {
        return manager.sendPacket(data, (mask & 2) != 0 ? null : id, (mask & 4) != 0 ? null : callback,
                (mask & 8) != 0 ? null : altId, altCallback);
    }

    /**
     * Both ref arguments are unwrapped before the call. Without a registered callback, only the
     * log lines are written.
     */
    public static void onConnectionStateChanged(BluetoothManager2 manager, ConnectionState state, y_2 first,
            y_2 second) {
        AppLog.debug("BluetoothManager",
                "   \ud83d\udd14 [\u4e3b\u7ebf\u7a0b] \u89e6\u53d1\u8fde\u63a5\u72b6\u6001\u53d8\u5316\u56de\u8c03");
        q_2 callback = manager.connectionStateCallback;
        if (callback != null) {
            callback.e(state, first.b, second.b);
        }
        AppLog.debug("BluetoothManager", "   \u2705 [\u4e3b\u7ebf\u7a0b] \u56de\u8c03\u5df2\u6267\u884c");
    }

    public static s_2 replyHasResponse(l_2 callback, CommandResult result) {
        // result must not be null; only whether a response arrived is passed on.
        result.getClass();
        callback.a(result.hasResponse());
        return s_2.a;
    }

    public static final void setReady(BluetoothManager2 manager, boolean ready) {
        manager.ready = ready;
    }

    // Gives up on a file CCCD write whose callback did not arrive in time.
    public static void onCccdWriteTimeout(BluetoothManager2 manager, y_2 timeoutRef, DescriptorWriteRequest request) {
        Runnable current = manager.cccdTimeoutTask;
        Object value = timeoutRef.b;
        Runnable timeout;
        if (value == null) {
            m_2.g("timeout");
            timeout = null;
        } else {
            timeout = (Runnable) value;
        }
        if (current == timeout) {
            manager.cccdTimeoutTask = null;
            if (manager.pendingWrite == request && manager.cccdWriteInFlight
                    && request.getGeneration() == manager.gattGeneration) {
                UUID uuid = request.getDescriptor().getCharacteristic().getUuid();
                manager.cccdWriteInFlight = false;
                manager.busy = false;
                // The characteristic moves from pending to failed and is not retried on this GATT.
                // Init then finishes without it instead of waiting forever.
                manager.pendingNotifyUuids.remove(uuid);
                Set failed = manager.failedNotifyUuids;
                uuid.getClass();
                failed.add(uuid);
                manager.pendingWrite = null;
                // Any queued write run is cancelled, so a late callback cannot resend the write
                // this timeout gave up on.
                Runnable writeTask = manager.cccdWriteTask;
                if (writeTask != null) {
                    manager.mainHandler.removeCallbacks(writeTask);
                }
                manager.cccdWriteTask = null;
                long generation = request.getGeneration();
                int attempt = request.getAttempt();
                AppLog.error("BluetoothManager",
                        "\u274c [BLE][init#" + generation
                        + "] FILE CCCD \u5199\u5165\u5df2\u63d0\u4ea4\u4f46\u56de\u8c03\u8d85\u65f6\uff0c\u4e0d\u5728\u5f53\u524d GATT \u91cd\u8bd5\uff0c\u786c\u4ef6\u6587\u4ef6\u4e0a\u4f20\u4fdd\u6301\u7981\u7528: "
                        + uuid + ", attempt=" + attempt);
                manager.finishInit();
            }
        }
    }

    public static s_2 replyWithEvent(l_2 callback, CommandTransactionResult result) {
        result.getClass();
        callback.a(new CommandResult(result));
        return s_2.a;
    }

    public static final void setInstance(BluetoothManager2 instance) {
        BluetoothManager2.instance = instance;
    }

    /**
     * %X on a Byte formats negative values as unsigned, so (byte) -10 prints as "0xF6", not a
     * sign-extended value.
     */
    public static final CharSequence packetByteHex(byte value) {
        return String.format("0x%02X", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    /**
     * Same as the prefixed form without "0x": (byte) -13 prints as "F3".
     */
    public static CharSequence plainByteHex(byte value) {
        b0_2 companion = b0_2.a;
        return String.format("%02X", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    public static final void setAutoReconnect(BluetoothManager2 manager, boolean autoReconnect) {
        manager.autoReconnect = autoReconnect;
    }

    public static final boolean checkHeartbeatFrame(BluetoothManager2 manager, byte[] data) {
        data.getClass();
        return manager.isHeartbeatFrame(data);
    }

    public static boolean postDeviceInitialized(BluetoothManager2 manager) {
        return manager.mainHandler.post(() -> onDeviceInitialized(manager));
    }

    /**
     * The task is running now, so its field reference is dropped. The write goes out only if this
     * request is still pending and no new GATT generation has started since it was queued.
     */
    public static void runCccdWrite(BluetoothManager2 manager, DescriptorWriteRequest request) {
        if (manager.cccdWriteTask != null) {
            manager.cccdWriteTask = null;
        }
        if (manager.pendingWrite == request && request.getGeneration() == manager.gattGeneration) {
            manager.writeNotificationDescriptor(request);
        }
    }

    public static final void setResponseCallback(BluetoothManager2 manager, l_2 responseCallback) {
        manager.responseCallback = responseCallback;
    }

    public static final s_2 onOtaPrepareResponse(BluetoothManager2 manager, u_2 success, CountDownLatch latch,
            CommandResult result) {
        result.getClass();
        byte[] response = result.getResponse();
        ResponseStatus status = result.getStatus();
        String hex = response != null
                ? pb.m_2.R(response, " ", null, null, 0, null,
                        value -> otaPrepareDataByteHex(((Byte) value).byteValue()), 30, null)
                : null;
        AppLog.debug("BluetoothManager", "\ud83d\udd27 OTA \u51c6\u5907\u54cd\u5e94: status=" + status + ", data=" + hex);
        if (response != null && manager.isAckFrame(response)) {
            AppLog.error("BluetoothManager", "\u274c \u8bbe\u5907\u8fd4\u56de OTA \u51c6\u5907\u5931\u8d25");
        }
        // Success requires at least two bytes starting 0xF6 0x01 (-10 is 0xF6 as a signed byte).
        // The ack-frame log above does not affect the result.
        success.b = result.hasResponse() && response != null && response.length >= 2 && response[0] == -10
                && response[1] == 1;
        // The latch is counted down on every path, so a waiting thread wakes even when preparation
        // failed.
        latch.countDown();
        return s_2.a;
    }

    public static CharSequence prefixedByteHex(byte value) {
        b0_2 companion = b0_2.a;
        return String.format("0x%02X", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    // One scan start attempt; retries while the LE scanner is not yet available.
    public static s_2 startScanAttempt(long requestId, BluetoothManager2 manager, List filters, ScanSettings settings,
            long timeoutMs, u_2 notified, q_2 resultCallback, y_2 retryRef, int attempt) {
        if (requestId != manager.scanRequestId) {
            notifyOnce(notified, resultCallback, false, "cancelled", "\u626b\u63cf\u8bf7\u6c42\u5df2\u53d6\u6d88");
            return s_2.a;
        }
        BluetoothAdapter adapter = manager.getAdapter2();
        BluetoothLeScanner leScanner;
        if (adapter != null) {
            leScanner = adapter.getBluetoothLeScanner();
        } else {
            leScanner = null;
        }
        if (leScanner == null) {
            long[] delays = BluetoothManager2.RETRY_DELAYS_MS;
            if (attempt < pb.m_2.F(delays)) {
                int nextAttempt = attempt + 1;
                // The delay for the next try comes from index attempt + 1. Attempt 0 waits 400 ms,
                // attempt 1 waits 1000 ms, attempt 2 waits 1800 ms.
                long delay = delays[nextAttempt];
                AppLog.warn("BluetoothManager",
                        "\u26a0\ufe0f \u84dd\u7259\u626b\u63cf\u5668\u5c1a\u672a\u5c31\u7eea\uff0c" + delay
                        + "ms \u540e\u91cd\u8bd5 (" + nextAttempt + "/" + pb.m_2.F(delays) + ")");
                manager.mainHandler.postDelayed(() -> deliverResult(retryRef, nextAttempt), delay);
                return s_2.a;
            }
            AppLog.error("BluetoothManager",
                    "\u274c \u84dd\u7259\u626b\u63cf\u5668\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            // This failure is reported twice, to scanErrorCallback and to the result callback.
            manager.scanning = false;
            p_2 errorCallback = manager.scanErrorCallback;
            if (errorCallback != null) {
                errorCallback.invoke("scanner_unavailable",
                        "\u84dd\u7259\u626b\u63cf\u5668\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            }
            notifyOnce(notified, resultCallback, false, "scanner_unavailable",
                    "\u84dd\u7259\u626b\u63cf\u5668\u5c1a\u672a\u5c31\u7eea\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            return s_2.a;
        }
        manager.scanner = leScanner;
        // If startScan with filters throws, one retry without filters follows. Only when that also
        // throws is the scan reported as "start_failed".
        try {
            leScanner.startScan(filters, settings, manager.scanCallback);
            if (filters != null) {
                String hexString = Integer.toString(20068, lc.a_2.a(16));
                hexString.getClass();
                String upperCase = hexString.toUpperCase(Locale.ROOT);
                upperCase.getClass();
                AppLog.debug("BluetoothManager",
                        "\u2705 \u5f00\u59cb\u626b\u63cf\u84dd\u7259\u8bbe\u5907\uff08ScanFilter\u6a21\u5f0f\uff1a\u5382\u5546ID=0x"
                        + upperCase + " | ServiceUUID\uff09");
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
                p_2 errorCallback = manager.scanErrorCallback;
                if (errorCallback != null) {
                    errorCallback.invoke("start_failed", failure);
                }
                notifyOnce(notified, resultCallback, false, "start_failed", failure);
                return s_2.a;
            }
        }
        // scanning is set only after one startScan call returned without throwing.
        manager.scanning = true;
        // Only one scan timeout may be pending, so the previous one is removed before the new one
        // is posted.
        Runnable previousTimeout = manager.scanTimeoutTask;
        if (previousTimeout != null) {
            manager.mainHandler.removeCallbacks(previousTimeout);
        }
        // The field is assigned together with the local, so the next start can find and remove
        // this task.
        Runnable timeoutTask = manager.scanTimeoutTask = () -> onScanTimeout(manager);
        manager.mainHandler.postDelayed(timeoutTask, timeoutMs);
        notifyOnce(notified, resultCallback, true, "started", "\u84dd\u7259\u626b\u63cf\u5df2\u542f\u52a8");
        return s_2.a;
    }

    public static final void setSessionId(BluetoothManager2 manager, String sessionId) {
        manager.sessionId = sessionId;
    }

    public static final CharSequence otaPrepareByteHex(byte value) {
        return String.format("0x%02X", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    public static final s_2 onWifiHotspotClosed(l_2 callback, boolean closed) {
        if (closed) {
            AppLog.debug("BluetoothManager",
                    "\u2705 \u5207\u6362\u84dd\u7259\u540e\u5df2\u5173\u95ed\u786c\u4ef6WiFi\u70ed\u70b9 (F3 00)");
        } else {
            AppLog.warn("BluetoothManager",
                    "\u26a0\ufe0f \u5207\u6362\u84dd\u7259\u540e\u5173\u95ed\u786c\u4ef6WiFi\u5931\u8d25\uff0c\u9700\u786e\u8ba4\u8bbe\u5907\u4fa7\u72b6\u6001");
        }
        // The callback always receives TRUE. A failure to close the hotspot is only logged.
        callback.a(Boolean.TRUE);
        return s_2.a;
    }

    public static CharSequence formatPacketByte(byte value) {
        return packetByteHex(value);
    }

    public static void notifyRecordingState(boolean isRecording, int code, String fileName, int duration,
            BluetoothManager2 manager) {
        AppLog.debug("BluetoothManager", "\ud83d\udcf9 [BLE][0x00] \u89e6\u53d1 Flutter \u5f55\u97f3\u72b6\u6001\u56de\u8c03:");
        AppLog.debug("BluetoothManager", "   \u2022 isRecording=" + isRecording);
        String hexCode = Integer.toString(code, lc.a_2.a(16));
        hexCode.getClass();
        AppLog.debug("BluetoothManager", "   \u2022 code=0x" + lc.b0_2.k0(hexCode, 2, '0'));
        AppLog.debug("BluetoothManager", "   \u2022 fileName=" + fileName);
        AppLog.debug("BluetoothManager", "   \u2022 duration=" + duration);
        r_2 callback = manager.recordingStateCallback;
        if (callback != null) {
            callback.i(isRecording, code, fileName, duration);
        }
        AppLog.debug("BluetoothManager", "   \u2705 \u56de\u8c03\u5df2\u6267\u884c");
    }

    public static final void setScanTimeoutTask(BluetoothManager2 manager, Runnable scanTimeoutTask) {
        manager.scanTimeoutTask = scanTimeoutTask;
    }

    /**
     * success is not used. A null latch is allowed.
     */
    public static final s_2 releaseLatch(CountDownLatch latch, boolean success) {
        if (latch != null) {
            latch.countDown();
        }
        return s_2.a;
    }

    public static final CharSequence wifiByteHex(byte value) {
        return String.format("0x%02X", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    /**
     * The error is logged and swallowed, so a throwing completion does not propagate.
     */
    public static s_2 handleError(Throwable error) {
        error.getClass();
        AppLog.error("BluetoothManager", "Command completion threw: " + error.getMessage());
        return s_2.a;
    }

    public static void invokeIfPresent(bc.a_2 action) {
        if (action != null) {
            action.b();
        }
    }

    public static s_2 completeCommand(BluetoothManager2 manager, long commandId, l_2 callback,
            CommandTransactionResult result) {
        result.getClass();
        // The tracker entry is completed before the caller sees the result.
        CommandWriteTracker.completeWithDefaults(manager.commandWriteTracker, commandId, null, 2, null);
        callback.a(result);
        return s_2.a;
    }

    public static final void setScanning(BluetoothManager2 manager, boolean scanning) {
        manager.scanning = scanning;
    }

    public static final void notifyProgress(BluetoothManager2 manager, double progress, w_2 valueRef) {
        p_2 callback = manager.progressCallback;
        if (callback != null) {
            callback.invoke(progress, valueRef.b);
        }
    }

    /**
     * All four strings must be non-null; getClass throws on null before the callback is reached.
     */
    public static s_2 notifyDataCallback(BluetoothManager2 manager, String fileName, String status, String format,
            String extra) {
        fileName.getClass();
        status.getClass();
        format.getClass();
        extra.getClass();
        r_2 callback = manager.dataCallback;
        if (callback != null) {
            callback.i(fileName, status, format, extra);
        }
        return s_2.a;
    }

    public static CharSequence commandByteHex(byte value) {
        return String.format("0x%02X", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    public static final void setDeviceName(BluetoothManager2 manager, String deviceName) {
        manager.deviceName = deviceName;
    }

    public static final boolean checkStatusFrame(BluetoothManager2 manager, byte[] data) {
        data.getClass();
        return manager.isStatusFrame(data);
    }

    public static s_2 replySent(l_2 callback, CommandTransactionResult result) {
        result.getClass();
        // Only WriteStatus.SENT counts as success. Every other status reports false.
        callback.a(result.getStatus() == WriteStatus.SENT);
        return s_2.a;
    }

    public static s_2 onRecordModeResponse(l_2 callback, BluetoothManager2 manager, CommandResult result) {
        result.getClass();
        byte[] response = result.getResponse();
        // The reply needs at least three bytes, the first 0x0E and the second 0x01. The third byte
        // holds the mode.
        if (result.hasResponse() && response != null && response.length >= 3 && response[0] == 14
                && (response[1] & 0xff) == 1) {
            int mode = response[2] & 0xff;
            ob.h_2 modePair;
            // 16 maps to recordAndUpload and 17 to realTimeTranscription. Any other value falls
            // back to onlyRecord rather than failing.
            if (mode != 16) {
                if (mode != 17) {
                    modePair = new ob.h_2("onlyRecord", RecordMode.ONLY_RECORD);
                } else {
                    modePair = new ob.h_2("realTimeTranscription", RecordMode.REAL_TIME_TRANSCRIPTION);
                }
            } else {
                modePair = new ob.h_2("recordAndUpload", RecordMode.RECORD_AND_UPLOAD);
            }
            String modeName = (String) modePair.a();
            // recordMode is updated before the callback runs. A reply that does not match leaves
            // it unchanged and passes null.
            manager.recordMode = (RecordMode) modePair.b();
            AppLog.debug("BluetoothManager", "\ud83c\udf99\ufe0f \u67e5\u8be2\u5f55\u97f3\u6a21\u5f0f: " + modeName);
            callback.a(modeName);
            return s_2.a;
        }
        callback.a(null);
        return s_2.a;
    }

    public static void replyFailure(l_2 callback) {
        callback.a(Boolean.FALSE);
    }

    public static final void setLastAddress(BluetoothManager2 manager, String lastAddress) {
        manager.lastAddress = lastAddress;
    }

    public static void applyRecordStateDefault(BluetoothManager2 manager, int code, String fileName, boolean enable,
            int mask, Object unused) {
        // Mask bit 4 forces enable to true regardless of the value passed.
        manager.applyRecordState(code, fileName, (mask & 4) != 0 ? true : enable);
    }

    public static final s_2 onOtaEndResponse(BluetoothManager2 manager, u_2 success, CountDownLatch latch,
            CommandResult result) {
        result.getClass();
        byte[] response = result.getResponse();
        ResponseStatus status = result.getStatus();
        String hex = response != null
                ? pb.m_2.R(response, " ", null, null, 0, null,
                        value -> otaEndDataByteHex(((Byte) value).byteValue()), 30, null)
                : null;
        AppLog.debug("BluetoothManager", "\ud83d\udd27 OTA \u7ed3\u675f\u54cd\u5e94: status=" + status + ", data=" + hex);
        if (response != null && manager.isResponseFrame(response)) {
            AppLog.error("BluetoothManager", "\u274c \u8bbe\u5907\u8fd4\u56de OTA \u63a5\u6536\u5931\u8d25");
        }
        // Success requires a reply starting 0xF6 0x02. The latch is always released, as in the
        // prepare handler.
        success.b = result.hasResponse() && response != null && response.length >= 2 && response[0] == -10
                && response[1] == 2;
        latch.countDown();
        return s_2.a;
    }

    // Matches an 0xF3 frame whose second byte is the given sub-command.
    public static boolean matchesF3Frame(int command, byte[] data) {
        data.getClass();
        // -13 is 0xF3 as a signed byte. command is compared with the unsigned second byte, so it
        // should be 0..255. Frames shorter than two bytes never match.
        return data.length >= 2 && data[0] == -13 && (data[1] & 0xff) == command;
    }

    public static CharSequence responseByteHex(byte value) {
        return String.format("0x%02X", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    public static s_2 forwardToStore(BluetoothManager2 manager, Task task) {
        task.getClass();
        UploadManager.Companion.getInstance(manager.context).addTask(task);
        return s_2.a;
    }

    public static final void callStartServiceDiscovery(BluetoothManager2 manager, BluetoothGatt gatt,
            long generation, String reason) {
        manager.startServiceDiscovery(gatt, generation, reason);
    }

    public static final CharSequence otaEndByteHex(byte value) {
        return String.format("0x%02X", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    // Tears the connection down when a command write callback never arrived for the current GATT generation.
    public static void onCommandWriteWatchdogExpired(CommandWatchdog watchdog, BluetoothManager2 manager) {
        // A watchdog armed on an older GATT generation is ignored, so it cannot tear down a newer
        // connection.
        if (watchdog.getGeneration() != manager.gattGeneration) {
            return;
        }
        AppLog.error("BluetoothManager",
                "Command write callback watchdog expired; resetting GATT generation " + watchdog.getGeneration());
        BluetoothGatt currentGatt = manager.gatt;
        // With a live GATT, teardown is left to handleDisconnect. The steps below run only when no
        // GATT object is left.
        if (currentGatt != null) {
            try {
                currentGatt.disconnect();
            } catch (Exception e) {
                // A failed disconnect is ignored; the GATT is cleaned up below.
            }
            manager.handleDisconnect(currentGatt);
            return;
        }
        manager.commandWriteTracker.resetGeneration(manager.connectionId, manager.gattGeneration);
        manager.clearCharacteristics();
        manager.resetGattState("missing Command write callback", true);
        manager.rebuildUploader();
        manager.setConnectionState(ConnectionState.DISCONNECTED);
    }

    public static s_2 replyEnabled(l_2 callback, CommandResult result) {
        result.getClass();
        boolean enabled;
        // Enabled only when a response is present and its second byte is 1. A missing second byte
        // counts as disabled.
        if (result.hasResponse()) {
            byte[] response = result.getResponse();
            if (response != null) {
                enabled = true;
                Byte second = pb.m_2.H(response, 1);
                if (second == null || second.byteValue() != 1) {
                    enabled = false;
                }
            } else {
                enabled = false;
            }
        } else {
            enabled = false;
        }
        callback.a(enabled);
        return s_2.a;
    }
}
