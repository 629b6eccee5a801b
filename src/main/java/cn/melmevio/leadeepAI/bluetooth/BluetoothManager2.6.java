package cn.melmevio.leadeepAI.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;

import bc.l_2;
import bc.p_2;
import bc.q_2;
import bc.r_2;

import cc.u_2;
import cc.w_2;

import device.AudioRunState;
import app.bluetooth.Cancellable;
import device.CommandQueue;
import app.bluetooth.CommandResult;
import device.ConnectionMonitor;
import app.bluetooth.ConnectionState;
import device.DeviceEventType;
import device.DeviceInfoResult;
import app.bluetooth.DeviceStatus;
import device.FrameFilter;
import device.FrameMatcher;
import device.LinkState;
import device.PacketAssembler;
import device.SessionStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import log.AppLog;

import ob.s_2;

import pb.h0_2;

/**
 * 蓝牙管理器 - 统一管理蓝牙连接、文件传输
 */
public final class BluetoothManager2 {
    public static volatile BluetoothManager2 instance;
    /**
     * Delays in milliseconds between attempts. The first attempt runs immediately.
     */
    public static final long[] retryDelays = {0L, 400L, 1000L, 1800L};
    public r_2 recordStateCallback;
    public volatile long lastEventTime;
    public p_2 transferProgressListener;
    public q_2 deviceEventListener;
    public r_2 recordUpdateListener;
    public q_2 batteryListener;
    public l_2 fileSavedListener;
    public l_2 resultListener;
    public bc.a_2 logStorageFullListener;
    public boolean hardwareLogActive;
    public boolean activeNotified;
    public FileOutputStream downloadStream;
    public double expectedSize;
    public double receivedSize;
    public BluetoothLeScanner scanner;
    public long lastProgressTime;
    public BluetoothGatt gatt;
    public double lastProgressSize;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public boolean sizeOverflow;
    public BluetoothGattCharacteristic dataCharacteristic;
    public volatile boolean downloading;
    public BluetoothGattCharacteristic controlCharacteristic;
    public volatile l_2 pendingCallback;
    public p_2 scanResultListener;
    public boolean scanning;
    public FileOutputStream liveStream;
    public String currentFileName;
    public Runnable timeoutRunnable;
    public int recordDuration;
    public volatile long queryGeneration;
    public volatile boolean closing;
    public Runnable fallbackRunnable;
    public String deviceAddress;
    public l_2 connectListener;
    public String deviceName;
    public final Context context;
    public final ob.d_2 lazyDelegate;
    public LinkState linkState;
    public AudioRunState audioRunState;
    public volatile int retryCount;
    public final DeviceStatus deviceStatus;
    public final PacketAssembler packetAssembler;
    public final ConcurrentHashMap deviceCache;
    public final Handler mainHandler;
    public final CommandQueue commandQueue;
    public ConnectionMonitor connectionMonitor;
    public final SessionStore sessionStore;
    public final Object lock;
    public long lastActivityTime;
    public String liveFilePath;
    public final SharedPreferences prefs;
    public final BluetoothStateReceiver stateReceiver;
    public boolean receiverRegistered;
    public FrameFilter frameFilter;

    public static final class Companion {
        public Companion(cc.g_2 marker) {
            this();
        }

        /**
         * Double-checked creation on the volatile instance: the second read inside the lock stops
         * two threads from each building a manager. Only the application context is kept, so the
         * singleton holds no Activity or other short-lived context.
         */
        public final BluetoothManager2 getInstance(Context context) {
            BluetoothManager2 current = BluetoothManager2.getInstanceOrNull();
            if (current == null) {
                BluetoothManager2 created;
                synchronized (this) {
                    created = BluetoothManager2.getInstanceOrNull();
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

    public static final void applyRecordingSnapshot(l_2 callback, BluetoothManager2 manager, RecordingSnapshot snapshot, int code) {
        boolean notRecording = false;
        Integer zero = 0;
        // The callback always gets the same five keys. queryOk false tells the caller the device
        // could not be read, as opposed to answering "not recording".
        if (!snapshot.isSuccess()) {
            ob.h_2[] entries = new ob.h_2[5];
            Boolean falseValue = Boolean.FALSE;
            entries[0] = ob.l_2.a("isRecording", falseValue);
            entries[1] = ob.l_2.a("code", zero);
            entries[2] = ob.l_2.a("duration", zero);
            entries[3] = ob.l_2.a("fileName", "");
            entries[4] = ob.l_2.a("queryOk", falseValue);
            callback.a(h0_2.j(entries));
            return;
        }
        if (code != 1 && code != 2) {
            AudioRunState state = manager.audioRunState;
            AudioRunState idle = AudioRunState.IDLE;
            // Cached state is cleared only when it already shows idle with no duration. A
            // recording the app still considers active is kept, so one inactive answer cannot wipe
            // it.
            if (state == idle && manager.recordDuration <= 0) {
                manager.audioRunState = idle;
                manager.recordDuration = 0;
                manager.currentFileName = null;
                updateRecordStateDefault(manager, 0, "0x1E_inactive_snapshot", false, 4, null);
                AppLog.debug("BluetoothManager",
                        "\ud83d\udccb [0x1E] \u672a\u5f55\u97f3\uff0c\u5df2\u66f4\u65b0 audioRunState/currentFileName\uff1b\u4e0d\u5e7f\u64adUI\u6e05\u96f6\uff0c\u4ea4\u7531\u67e5\u8be2\u8c03\u7528\u65b9\u88c1\u51b3");
            } else {
                AppLog.debug("BluetoothManager",
                        "\ud83d\udccb [0x1E] \u672a\u5f55\u97f3\uff0c\u4f46\u5df2\u6709active\u5f55\u97f3\u7f13\u5b58\uff0c\u4fdd\u7559 audioRunState/currentFileName\uff1b\u4e0d\u5e7f\u64adUI\u6e05\u96f6");
            }
            callback.a(h0_2.j(ob.l_2.a("isRecording", Boolean.FALSE), ob.l_2.a("code", zero),
                    ob.l_2.a("duration", zero), ob.l_2.a("fileName", ""), ob.l_2.a("queryOk", Boolean.TRUE)));
            return;
        }
        // Any code other than 2 reaching here is treated as recording.
        manager.audioRunState = code == 2 ? AudioRunState.PAUSED : AudioRunState.RECORDING;
        manager.recordDuration = snapshot.getDuration();
        // An empty name in the snapshot keeps the previously known file name.
        if (snapshot.getFileName().length() > 0) {
            manager.currentFileName = snapshot.getFileName();
        }
        updateRecordStateDefault(manager, code, "0x1E_active_snapshot", false, 4, null);
        // Formats the code as two hex digits, so 2 is logged as 0x02.
        String hex = Integer.toString(code, lc.a_2.a(16));
        AppLog.debug("BluetoothManager",
                "\ud83d\udccb [0x1E] \u6700\u7ec8\u72b6\u6001 code=0x" + lc.b0_2.k0(hex, 2, '0')
                + "\uff0c\u5df2\u66f4\u65b0 audioRunState/currentFileName\uff0c\u65f6\u957f=" + snapshot.getDuration()
                + "s\uff0c\u6587\u4ef6\u540d=" + manager.currentFileName);
        manager.mainHandler.post(() -> notifyRecordingSnapshot(manager, code, snapshot));
        // isRecording is true only for code 1. A paused recording reports false, and code 2 tells
        // the caller it is paused.
        callback.a(h0_2.j(ob.l_2.a("isRecording", code == 1 ? true : notRecording), ob.l_2.a("code", code),
                ob.l_2.a("duration", snapshot.getDuration()), ob.l_2.a("fileName", snapshot.getFileName()),
                ob.l_2.a("queryOk", Boolean.TRUE)));
    }

    public static void runFallbackQuery(BluetoothManager2 manager) {
        if (!manager.isConnected()) {
            AppLog.debug("BluetoothManager",
                    "\u23ed\ufe0f [BLE][Fallback] \u8bbe\u5907\u672a\u8fde\u63a5\uff0c\u8df3\u8fc7 0x1E \u515c\u5e95\u67e5\u8be2");
            return;
        }
        // The fallback 0x1E query only runs when no 0x00 active notification has arrived since
        // connecting.
        if (manager.activeNotified) {
            AppLog.debug("BluetoothManager",
                    "\u23ed\ufe0f [BLE][Fallback] \u5df2\u6536\u5230 0x00 \u4e3b\u52a8\u901a\u77e5\uff0c\u8df3\u8fc7 0x1E \u515c\u5e95\u67e5\u8be2");
            return;
        }
        AppLog.warn("BluetoothManager",
                "\u26a0\ufe0f [BLE][Fallback] \u8fde\u63a510s\u4ecd\u672a\u6536\u52300x00\uff0c\u89e6\u53d10x1E\u67e5\u8be2");
        manager.queryRecordingStatus(result -> fallbackQueryLambda(manager, (Map) result));
    }

    public static s_2 latchResultLambda(CountDownLatch latch, boolean success) {
        return onLatchResult(latch, success);
    }

    public static void applyRecordingSnapshotDefault(l_2 callback, BluetoothManager2 manager, RecordingSnapshot snapshot, int code, int mask, Object unused) {
        // Mask bit 8 replaces the passed code with the snapshot's own code.
        applyRecordingSnapshot(callback, manager, snapshot, (mask & 8) != 0 ? snapshot.getCode() : code);
    }

    public static s_2 deliverInfo(l_2 callback, DeviceInfoResult result) {
        callback.a(result.getInfo());
        return s_2.a;
    }

    public static s_2 fallbackQueryLambda(BluetoothManager2 manager, Map result) {
        return onFallbackQueryResult(manager, result);
    }

    public static final void callCompleteConnection(BluetoothManager2 manager, BluetoothGatt gatt, long token, String reason) {
        manager.completeConnection(gatt, token, reason);
    }

    public static final RecordingSnapshot emptySnapshot(boolean success) {
        return new RecordingSnapshot(success, 0, 0, "");
    }

    public static s_2 statusQueryLambda(BluetoothManager2 manager, u_2 holder, CountDownLatch latch, CommandResult result) {
        return onStatusQueryResult(manager, holder, latch, result);
    }

    public static final long readLastEventTime(BluetoothManager2 manager) {
        return manager.lastEventTime;
    }

    public static RecordingSnapshot emptySnapshotDefault(boolean success, int mask, Object unused) {
        // Mask bit 1 forces success to true, whatever was passed.
        return emptySnapshot((mask & 1) != 0 ? true : success);
    }

    public static void notifyFileSaved(BluetoothManager2 manager, File file) {
        l_2 listener = manager.fileSavedListener;
        if (listener != null) {
            String absolutePath = file.getAbsolutePath();
            listener.a(absolutePath);
        }
    }

    public static void notifyRecordingStarted(BluetoothManager2 manager) {
        r_2 listener = manager.recordStateCallback;
        if (listener != null) {
            // Reports recording (code 1) with duration 0 for the current file name.
            listener.i(Boolean.TRUE, 1, manager.currentFileName, 0);
        }
    }

    public static final Runnable readTimeoutRunnable(BluetoothManager2 manager) {
        return manager.timeoutRunnable;
    }

    public static final void runSecondQuery(BluetoothManager2 manager, long generation, l_2 callback, byte[] command, RecordingSnapshot first) {
        // The link is checked again before the second query, because it may have dropped during
        // the gap after the first one.
        if (!manager.isConnected()) {
            AppLog.warn("BluetoothManager",
                    "\u26a0\ufe0f [0x1E] \u4e8c\u6b21\u67e5\u8be2\u524d\u8bbe\u5907\u5df2\u65ad\u5f00\uff0c\u4e0d\u518d\u6309\u7b2c\u4e00\u6b210x01\u7ed3\u679c\u5904\u7406");
            manager.finishQuery(generation, "second_query_disconnected", callback);
            return;
        }
        sendCommandDefault(manager, command, null, null, null,
                result -> secondQueryLambda(manager, generation, callback, first, (CommandResult) result), 14, null);
    }

    public static void callResetConnection(BluetoothManager2 manager) {
        manager.resetConnection();
    }

    public static final BluetoothGatt readGatt(BluetoothManager2 manager) {
        return manager.gatt;
    }

    public static final s_2 onSecondQueryResult(BluetoothManager2 manager, long generation, l_2 callback, RecordingSnapshot first, CommandResult result) {
        RecordingSnapshot second = parseSnapshot(result);
        // A generation that moved on while the second query was in flight makes this result stale.
        // It is then dropped without touching recording state.
        if (manager.queryGeneration != generation) {
            manager.finishQuery(generation, "second_result_state_changed", callback);
            return s_2.a;
        }
        // When the second query fails, the first query's 0x01 is not used as a fallback.
        if (!second.isSuccess()) {
            AppLog.warn("BluetoothManager",
                    "\u26a0\ufe0f [0x1E] \u4e8c\u6b21\u67e5\u8be2\u5931\u8d25\uff0c\u4e0d\u518d\u6309\u7b2c\u4e00\u6b210x01\u7ed3\u679c\u5904\u7406");
            manager.finishQuery(generation, "second_query_failed", callback);
            return s_2.a;
        }
        if (second.getCode() != 0 && second.getCode() != 2) {
            // A duration that did not advance between the two queries means the recording is paused
            int code;
            // parseSnapshot only yields codes 0, 1 or 2, so this branch handles code 1. A duration
            // equal to the first query's is reported as paused (0x02), for example 42 s then 42 s.
            // Any change is reported as recording (0x01).
            if (second.getDuration() == first.getDuration()) {
                code = 2;
            } else {
                code = 1;
            }
            int firstDuration = first.getDuration();
            int secondDuration = second.getDuration();
            String hex = Integer.toString(code, lc.a_2.a(16));
            AppLog.debug("BluetoothManager",
                    "\ud83d\udccb [0x1E] \u4e8c\u6b21\u67e5\u8be2\u5b8c\u6210: first=" + firstDuration + "s, second=" + secondDuration
                    + "s, final=0x" + lc.b0_2.k0(hex, 2, '0'));
            applyRecordingSnapshot(callback, manager, second, code);
            return s_2.a;
        }
        // Mask bit 8 makes applyRecordingSnapshot use the second snapshot's own code, 0 or 2.
        applyRecordingSnapshotDefault(callback, manager, second, 0, 8, null);
        return s_2.a;
    }

    public static void autoReconnect(BluetoothManager2 manager) {
        // With the adapter off, the reconnect is skipped instead of calling connect with the saved
        // address.
        if (manager.isBluetoothEnabled()) {
            manager.connect(manager.getSavedDeviceAddress(), manager.getSavedDeviceName());
            return;
        }
        AppLog.debug("BluetoothManager",
                "   \u26a0\ufe0f \u84dd\u7259\u5df2\u5173\u95ed\uff0c\u53d6\u6d88\u81ea\u52a8\u91cd\u8fde");
    }

    public static boolean matchesFrame(FrameFilter filter, byte[] frame) {
        return FrameMatcher.INSTANCE.matches(frame, filter);
    }

    public static final ConnectionMonitor readConnectionMonitor(BluetoothManager2 manager) {
        return manager.connectionMonitor;
    }

    public static final RecordingSnapshot parseSnapshot(CommandResult result) {
        byte[] data = result.getData();
        // The device answering with any code other than 1 or 2, or with fewer than 5 bytes, still
        // counts as a successful "not recording" answer with code 0. Only a failed command or
        // fewer than 2 bytes gives success false.
        if (result.isSuccess() && data != null && data.length >= 2) {
            // Layout: [1] code, [2..3] duration (big endian), [4] name length, [5..] file name
            int code = data[1] & 0xff;
            if (code != 1 && code != 2 || data.length < 5) {
                return emptySnapshotDefault(false, 1, null);
            }
            // Example: bytes 0x00 0x3C in [2..3] give 60 seconds.
            int duration = (data[2] & 0xff) << 8 | data[3] & 0xff;
            int nameLength = data[4] & 0xff;
            // The file name is read only when its length byte is non-zero and the frame holds all
            // of it. Otherwise it is empty.
            String fileName = nameLength > 0 && data.length >= nameLength + 5 ? new String(data, 5, nameLength, lc.c_2.b) : "";
            return new RecordingSnapshot(true, code, duration, fileName);
        }
        return emptySnapshot(false);
    }

    public static s_2 deliverSuccess(l_2 callback, CommandResult result) {
        callback.a(result.isSuccess());
        return s_2.a;
    }

    public static s_2 onBatteryResult(BluetoothManager2 manager, l_2 callback, CommandResult result) {
        // Byte 1 is the battery level and optional byte 2 is the charge state. The listener is
        // only told on a successful read.
        if (result.isSuccess() && result.getData() != null && result.getData().length >= 2) {
            byte[] data = result.getData();
            manager.deviceStatus.setBatteryLevel(data[1] & 0xff);
            if (data.length > 2) {
                manager.deviceStatus.setChargeState(data[2] & 0xff);
            }
            q_2 listener = manager.batteryListener;
            if (listener != null) {
                listener.e(manager.deviceStatus.getBatteryLevel(), manager.deviceStatus.getChargeState(),
                        manager.deviceStatus.getStatusFlags());
            }
            callback.a(manager.deviceStatus.getBatteryLevel());
        } else {
            // A failed or short reply is reported as level 0.
            callback.a(0);
        }
        return s_2.a;
    }

    public static final CommandQueue readCommandQueue(BluetoothManager2 manager) {
        return manager.commandQueue;
    }

    public static s_2 notifyDeviceEvent(BluetoothManager2 manager, String name, DeviceEventType type, String detail) {
        q_2 listener = manager.deviceEventListener;
        if (listener != null) {
            listener.e(name, type, detail);
        }
        return s_2.a;
    }

    public static Cancellable scheduleDelayed(BluetoothManager2 manager, long delayMs, bc.a_2 action) {
        // The same runnable instance is kept so that the returned Cancellable can remove exactly
        // this pending post from mainHandler.
        Runnable runnable = () -> runAction(action);
        manager.mainHandler.postDelayed(runnable, delayMs);
        return () -> cancelRunnable(manager, runnable);
    }

    public static final Context readContext(BluetoothManager2 manager) {
        return manager.context;
    }

    public static boolean enableNotificationsDefault(BluetoothManager2 manager, BluetoothGattCharacteristic characteristic, long delayMs,
            boolean enable, boolean required, int mask, Object unused) {
        // Mask bit 8 forces required to true.
        return manager.enableNotifications(characteristic, delayMs, enable, (mask & 8) != 0 ? true : required);
    }

    public final void onAudioData(byte[] data) {
        byte[] payload = data;
        FileOutputStream liveStream = this.liveStream;
        // The live-recording stream takes priority over a download. Its chunks are written raw,
        // with no header stripping, no size limit and no byte counters, and a failed write drops
        // that chunk.
        if (liveStream != null) {
            try {
                liveStream.write(data);
                AppLog.debug("BluetoothManager",
                        "\ud83d\udce6 \u8fb9\u5f55\u8fb9\u4f20\u5199\u5165 " + data.length + " \u5b57\u8282 \u2192 " + liveFilePath);
                return;
            } catch (Exception e) {
                AppLog.error("BluetoothManager", "\u274c \u8fb9\u5f55\u8fb9\u4f20\u5199\u5165\u5931\u8d25: " + e);
                return;
            }
        }
        // Download state is read and updated under lock, so the stream, the size fields and the
        // progress fields stay consistent with each other.
        synchronized (lock) {
            if (downloading) {
                FileOutputStream stream = downloadStream;
                if (stream == null) {
                    // Data that arrives while downloading but before a stream is open is counted
                    // as lost rather than buffered.
                    countLostBytes(data.length);
                    return;
                }
                int length = data.length;
                // Strip the 4-byte 0xFF 0xAA frame header
                if (data.length > 4 && data[0] == -1 && data[1] == -86 && data[3] == 0) {
                    payload = pb.l_2.k(data, 4, data.length);
                    length = payload.length;
                }
                double expected = this.expectedSize;
                if (expected > 0.0) {
                    double received = receivedSize;
                    // A chunk that would pass expectedSize is cut to the bytes still missing. For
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
                        AppLog.warn("BluetoothManager", "   \u2022 \u671f\u671b\u5927\u5c0f: " + this.expectedSize + " \u5b57\u8282");
                        if (remaining > 0) {
                            payload = pb.l_2.k(payload, 0, remaining);
                        }
                        length = remaining;
                    }
                }
                if (length > 0) {
                    try {
                        stream.write(payload);
                        // receivedSize only grows after a successful write. A chunk whose write
                        // throws is logged and dropped without advancing the count.
                        receivedSize += (double) length;
                        p_2 listener = transferProgressListener;
                        if (listener != null) {
                            listener.invoke(length, receivedSize);
                        }
                        countWrittenBytes(length);
                        if (this.expectedSize > 0.0) {
                            long now = System.currentTimeMillis();
                            long lastTime = this.lastProgressTime;
                            double elapsed = (now - lastTime) / 1000.0;
                            // Progress is posted at most once per 200 ms, plus once right away for
                            // the first chunk. That first post carries the default speed, because
                            // no earlier sample exists.
                            if (elapsed > 0.2 || lastTime == 0L) {
                                double progress = receivedSize / this.expectedSize;
                                w_2 speed = new w_2();
                                if (this.lastProgressTime > 0L) {
                                    // Bytes per second since the last posted sample. For example,
                                    // 4096 bytes over 0.25 s gives 16384.
                                    speed.b = (int) ((receivedSize - lastProgressSize) / elapsed);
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
                s_2 unit = s_2.a;
                return;
            }
            countIdleBytes(data.length);
        }
    }

    public final l_2 responseMatcher(int code) {
        return response -> isResponseFor(code, (byte[]) response);
    }

    public final void setResultListener(l_2 listener) {
        resultListener = listener;
    }

    public final void postConnectionState(ConnectionState state) {
        mainHandler.post(() -> dispatchConnectionState(state, this));
    }

    public final void setLogStorageFullListener(bc.a_2 listener) {
        logStorageFullListener = listener;
    }

    public final void handleHardwareLog(byte[] data) {
        // Frames shorter than 2 bytes are ignored. Byte 1 selects start (1), finish (2) or storage
        // full (4). Any other value is log payload.
        if (data.length >= 2) {
            int status = data[1] & 0xff;
            if (status == 1) {
                Byte started = pb.m_2.H(data, 2);
                // The start only counts when the byte after the status reads 1. Anything else is
                // logged as an upload failure, and capture stays off.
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
                finishHardwareLog();
                return;
            }
            if (status == 4) {
                AppLog.warn("BluetoothManager", "\u26a0\ufe0f \u786c\u4ef6\u65e5\u5fd7\u5b58\u50a8\u5df2\u6ee1");
                // The storage-full listener is called on the main thread.
                mainHandler.post(() -> notifyLogStorageFull(this));
                return;
            }
            // Log bytes from index 1 onward are kept only between a successful start and the
            // finish.
            if (hardwareLogActive && data.length > 1) {
                appendHardwareLog(pb.m_2.W(data, ic.e_2.l(1, data.length)));
            }
        }
    }

    public final void registerStateReceiver() {
        IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        // ACL connect and disconnect are watched along with adapter on/off changes.
        filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        context.registerReceiver(stateReceiver, filter);
        AppLog.debug("BluetoothManager",
                "\u2705 \u5df2\u6ce8\u518c\u84dd\u7259\u72b6\u6001\u76d1\u542c\u5668\uff08\u542b ACL \u8fde\u63a5\u4e8b\u4ef6\uff09");
    }

    public final void setScanResultListener(p_2 listener) {
        scanResultListener = listener;
    }

    public final void querySession(l_2 callback) {
        Long sessionId = sessionStore.getActiveSessionId();
        if (sessionId == null) {
            // With no active session the callback is still posted to the main thread, so callers
            // always get the answer asynchronously.
            mainHandler.post(() -> deliverNoSession(callback));
            return;
        }
        querySessionStatus(sessionId, false, callback);
    }
}
