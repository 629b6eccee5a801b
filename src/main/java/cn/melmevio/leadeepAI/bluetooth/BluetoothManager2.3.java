package cn.melmevio.leadeepAI.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import device.CommandBuilder;
import app.bluetooth.CommandResult;
import app.bluetooth.CommandSender;
import app.bluetooth.CommandTransactionResult;
import app.bluetooth.ConnectionState;
import app.bluetooth.DeviceStatus;
import device.FrameParser;
import app.bluetooth.LifecycleSnapshot;
import app.bluetooth.NameHolder;
import device.SendStatus;
import app.bluetooth.TaskScheduler;
import device.TransferSource;
import device.WifiSpecifierBuilder;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import logging.AppLog;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BluetoothManager2 {

    /**
     * Read outside the lock by getInstance, hence volatile.
     */
    public static volatile BluetoothManager2 instance;
    public Function3 connectCallback;
    public Runnable retryTask;
    public Function1 readCallback;
    public Runnable timeoutTask;
    public Function4 recordCallback;
    public long connectCounter;
    public Function4 connectedListener;
    /**
     * Compared by delayed tasks to drop work left over from an earlier session.
     */
    public volatile long sessionId;
    public Function2 statusListener;
    public Function3 deviceInfoCallback;
    public Function4 transferCallback;
    public Function3 bondCallback;
    public Function0 initDoneAction;
    public Function1 resultCallback;
    public boolean charsFound;
    public boolean isPaired;
    public Function1 disconnectListener;
    public Function0 completionAction;
    public Function0 finishAction;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic commandCharacteristic;
    public BluetoothGattCharacteristic batteryCharacteristic;
    public BluetoothGattCharacteristic fileChar;
    /**
     * Swapped for each OTA chunk while another thread may invoke it, hence volatile.
     */
    public volatile Function1 responseCallback;
    public String fileName;
    public String deviceName;
    public boolean manualDisconnect;
    public Runnable pendingTask;
    public final Context context;
    public final Lazy adapterLazy$delegate;
    public ConnectionState connectionState;
    public final DeviceStatus deviceStatus;
    public final NameHolder commandQueue;
    public final ConcurrentHashMap deviceCache;
    public final Handler mainHandler;
    public volatile long lastSnapshotTime;
    public final CommandSender commandSender;
    public final CommandBuilder commandBuilder;
    public TaskScheduler taskScheduler;
    public final FrameParser frameParser;
    public final Set pending;
    public WifiSpecifierBuilder wifiSpecifierBuilder;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Double-checked locking. The volatile instance makes a second thread see a fully built
         * object, and only the application context is kept.
         */
        public final BluetoothManager2 getInstance(Context context) {
            BluetoothManager2 instance = BluetoothManager2.getInstance();
            if (instance == null) {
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
            return instance;
        }

        public Companion() {
        }
    }

    public static Unit queryResultLambda(BluetoothManager2 $this, long session, Function1 callback,
            QuerySnapshot snapshot, CommandResult result) {
        return onQueryResult($this, session, callback, snapshot, result);
    }

    public static final ConcurrentHashMap accessDeviceCache(BluetoothManager2 $this) {
        return $this.deviceCache;
    }

    public static final void invokeAction(Function0 action) {
        action.invoke();
    }

    public static Unit wifiOffSentLambda(Function0 action, boolean success) {
        return onWifiOffSent(action, success);
    }

    /**
     * Frames shorter than 3 bytes never count as errors. Otherwise byte 1 must be 0x00 and byte 2
     * anything but 0x03.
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

    public static final void runFinishAction(Function0 finishAction) {
        finishAction.invoke();
    }

    public static final void reportProgress(BluetoothManager2 $this, double progress, Ref.IntRef otaSpeedKBps) {
        Function4 listener = $this.connectedListener;
        if (listener != null) {
            listener.invoke($this.commandQueue.getName(), TransferSource.HARDWARE, progress, otaSpeedKBps.element);
        }
    }

    public static void notifyDeviceEvent(BluetoothManager2 $this, String deviceName, String status) {
        Function3 callback = $this.connectCallback;
        if (callback != null) {
            callback.invoke($this.connectionState, deviceName, status);
        }
    }

    /**
     * Falls back to connectDevice only after a failed GATT connect, when a device name is known
     * and the user did not disconnect manually.
     */
    public static Unit onGattConnectionResult(BluetoothManager2 $this, boolean isConnected) {
        AppLog.debug("BluetoothManager", isConnected
                ? "\u2705 \u5df2\u914d\u5bf9\u8bbe\u5907 GATT \u8fde\u63a5\u6210\u529f"
                : "\u274c \u5df2\u914d\u5bf9\u8bbe\u5907 GATT \u8fde\u63a5\u5931\u8d25\uff0c\u56de\u9000\u626b\u63cf");
        if (!isConnected && $this.hasDeviceName() && !$this.manualDisconnect) {
            $this.connectDevice($this.getDeviceName(), $this.getBoundDeviceName());
        }
        return Unit.INSTANCE;
    }

    public static final Handler accessMainHandler(BluetoothManager2 $this) {
        return $this.mainHandler;
    }

    public static final void cancelTask(BluetoothManager2 $this, Runnable task) {
        $this.mainHandler.removeCallbacks(task);
    }

    /**
     * %02X on a negative byte prints its unsigned value, so -10 gives "0xF6".
     */
    public static CharSequence formatByte(byte value) {
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        return String.format("0x%02X", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    public static final boolean accessCharsFound(BluetoothManager2 $this) {
        return $this.charsFound;
    }

    /**
     * The flag is set before countDown so the thread released from await reads the final value.
     */
    public static Unit onSendResult(Ref.BooleanRef flag, CountDownLatch latch, CommandTransactionResult result) {
        flag.element = result.getStatus() == SendStatus.SENT;
        latch.countDown();
        return Unit.INSTANCE;
    }

    public static final Function1 accessResponseCallback(BluetoothManager2 $this) {
        return $this.responseCallback;
    }

    /**
     * Byte 1 is masked to 0..255 so an opcode above 0x7F, such as 0xF6 (246), can match. Frames
     * shorter than 3 bytes never match.
     */
    public static boolean isResponseFor(int opcode, byte[] data) {
        return data.length >= 3
                && data[0] == (byte) 0x02
                && (data[1] & 0xFF) == opcode
                && data[2] != (byte) 0x03;
    }

    public static void notifyFinish(BluetoothManager2 $this) {
        Function0 action = $this.finishAction;
        if (action != null) {
            action.invoke();
        }
    }

    public static final Runnable accessPendingTask(BluetoothManager2 $this) {
        return $this.pendingTask;
    }

    public static Unit invokeCallback(Function1 callback, boolean success) {
        callback.invoke(success);
        return Unit.INSTANCE;
    }

    public static CharSequence hexOfByteLambda(byte value) {
        return hexOfByte(value);
    }

    public static final boolean accessPaired(BluetoothManager2 $this) {
        return $this.isPaired;
    }

    /**
     * A retry scheduled under an older session does nothing once sessionId has moved on. It also
     * does nothing when Bluetooth is off or the device is already connected.
     */
    public static final void retryIfSessionMatches(BluetoothManager2 $this, long session) {
        if ($this.sessionId == session && $this.isBluetoothEnabled() && !$this.isConnected()) {
            $this.connectDevice($this.getDeviceName(), $this.getBoundDeviceName());
        }
    }

    public static CharSequence hexLabelOfByteLambda(byte value) {
        return hexLabelOfByte(value);
    }

    public static CharSequence formatByteValue(byte value) {
        return String.format("0x%02X", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    public static final String accessDeviceName(BluetoothManager2 $this) {
        return $this.deviceName;
    }

    public static final void deliverMessage(Function1 callback, String message) {
        callback.invoke(message);
    }

    public static Unit onLifecycleSnapshot(BluetoothManager2 $this, LifecycleSnapshot snapshot) {
        $this.lastSnapshotTime = snapshot.getTimestamp();
        return Unit.INSTANCE;
    }

    /**
     * The first argument is true only for status 1. The raw status is passed as well.
     */
    public static void notifyStatus(BluetoothManager2 $this, int isWorking, QuerySnapshot snapshot) {
        Function4 callback = $this.recordCallback;
        if (callback != null) {
            callback.invoke(isWorking == 1, isWorking, $this.fileName, snapshot.getDuration());
        }
    }

    public static final void dispatchResponse(BluetoothManager2 $this, byte[] data) {
        $this.handleResponse(data);
    }

    /**
     * Bit 2 of mask means requestId was not supplied and is replaced by null.
     */
    public static void requestStatusWithDefaults(BluetoothManager2 $this, boolean flag, Long requestId,
            Function1 callback, int mask, Object marker) {
        $this.requestStatus(flag, (mask & 2) != 0 ? null : requestId, callback);
    }

    /**
     * Error reports use state 3 and always pass true as the first argument.
     */
    public static void notifyError(BluetoothManager2 $this, String errorMsg, int code) {
        Function4 callback = $this.recordCallback;
        if (callback != null) {
            callback.invoke(Boolean.TRUE, 3, errorMsg, code);
        }
    }

    public static Unit completeCallbackLambda(Function1 callback, boolean success) {
        return completeCallback(callback, success);
    }

    public static final void dispatchDescriptorWrite(BluetoothManager2 $this, BluetoothGatt gatt,
            BluetoothGattDescriptor descriptor, int status, long session) {
        $this.onDescriptorWrite(gatt, descriptor, status, session);
    }

    public static final CharSequence formatByteCode(byte value) {
        return String.format("0x%02X", Arrays.copyOf(new Object[]{Byte.valueOf(value)}, 1));
    }

    /**
     * The ready report uses state 1 with duration 0.
     */
    public static final void notifyReady(BluetoothManager2 $this) {
        Function4 callback = $this.recordCallback;
        if (callback != null) {
            callback.invoke(Boolean.TRUE, 1, $this.fileName, 0);
        }
    }

    /**
     * "bluetooth" is Context.BLUETOOTH_SERVICE. The cast assumes the service is a
     * BluetoothManager.
     */
    public static BluetoothAdapter createAdapter(BluetoothManager2 $this) {
        Object systemService = $this.context.getSystemService("bluetooth");
        return ((BluetoothManager) systemService).getAdapter();
    }

    public static Unit clearResponseCallback(BluetoothManager2 $this) {
        $this.responseCallback = null;
        return Unit.INSTANCE;
    }

    public static final void dispatchDisconnect(BluetoothManager2 $this, BluetoothGatt gatt) {
        $this.handleDisconnect(gatt);
    }

    /**
     * Device info goes to bondCallback first, then initDoneAction runs, then scheduleReconnect.
     */
    public static final void onDeviceInitialized(BluetoothManager2 $this) {
        AppLog.debug("BluetoothManager", "\u2705 \u8bbe\u5907\u521d\u59cb\u5316\u5168\u90e8\u5b8c\u6210");
        Function3 callback = $this.bondCallback;
        if (callback != null) {
            callback.invoke($this.deviceStatus.getBatteryLevel(), $this.deviceStatus.getFirmwareVersion(),
                    $this.deviceStatus.formatStorage());
        }
        Function0 action = $this.initDoneAction;
        if (action != null) {
            action.invoke();
        }
        $this.scheduleReconnect();
    }

    public static void notifyVersionInfo(BluetoothManager2 $this) {
        Function3 callback = $this.bondCallback;
        if (callback != null) {
            callback.invoke($this.deviceStatus.getBatteryLevel(), $this.deviceStatus.getFirmwareVersion(),
                    $this.deviceStatus.formatStorage());
        }
    }

    public static void notifyErrorMessage(BluetoothManager2 $this, String message) {
        Function1 listener = $this.disconnectListener;
        if (listener != null) {
            listener.invoke(message);
        }
    }

    public static final void dispatchFileResponse(BluetoothManager2 $this, byte[] data) {
        $this.handleFileResponse(data);
    }

    public static final Unit onWifiOffSent(Function0 action, boolean success) {
        AppLog.debug("BluetoothManager", "\u2705 WiFi\u5173\u95ed\u6307\u4ee4\u5df2\u53d1\u9001");
        action.invoke();
        return Unit.INSTANCE;
    }

    /**
     * Blocks the calling thread on latches and sleeps for up to 65 s at a time, so it must not run
     * on mainHandler's thread. Every exit calls abortOta. Every failure also calls
     * finishOta(session, false, callback), while success posts notifyOtaSuccess instead.
     */
    public static void sendOtaFile(BluetoothManager2 $this, String filePath, long session, Function1 callback,
            String md5, String chipType, int progressStart, int progressEnd, boolean isFirstGen,
            boolean useNoResponse, BluetoothGattCharacteristic characteristic) {
        TimeUnit unit = TimeUnit.SECONDS;
        BluetoothGatt currentGatt = $this.gatt;
        if (currentGatt != null) {
            // 0 is BluetoothGatt.CONNECTION_PRIORITY_BALANCED.
            currentGatt.requestConnectionPriority(0);
        }
        AppLog.debug("BluetoothManager", "\ud83d\udd27 OTA \u4f7f\u7528 CONNECTION_PRIORITY_BALANCED\uff08default\uff09");
        Exception failure;
        attempt: {
            try {
                File file = new File(filePath);
                if (!file.exists()) {
                    AppLog.error("BluetoothManager", "\u274c sendOtaFile: \u6587\u4ef6\u4e0d\u5b58\u5728: " + filePath);
                    abortOta($this);
                    $this.finishOta(session, false, callback);
                    return;
                }
                byte[] fileBytes = FilesKt.readBytes(file);
                AppLog.debug("BluetoothManager",
                        "\ud83d\udd27 OTA \u6587\u4ef6\u8bfb\u53d6\u5b8c\u6bd5: " + fileBytes.length + " \u5b57\u8282");
                // A null result rejects the MD5 before anything is sent to the device.
                byte[] md5Bytes = $this.hexStringToBytes16(md5);
                if (md5Bytes == null) {
                    AppLog.error("BluetoothManager",
                            "\u274c sendOtaFile: \u670d\u52a1\u7aef MD5 \u975e\u6cd5\uff08\u9700 32 \u4f4d hex\uff09: "
                            + md5);
                    abortOta($this);
                    $this.finishOta(session, false, callback);
                    return;
                }
                String trimmedMd5 = StringsKt.trim(md5).toString();
                Locale locale = Locale.ROOT;
                String md5Lower = trimmedMd5.toLowerCase(locale);
                AppLog.debug("BluetoothManager", "\ud83d\udd27 OTA \u4f7f\u7528\u670d\u52a1\u7aef MD5: ".concat(md5Lower));
                String name = new File(filePath).getName();
                String fileNameLower = name.toLowerCase(locale);
                String chip = StringsKt.trim(chipType).toString().toLowerCase(locale);
                // Chip types are matched after trimming and lower-casing. main and 3085 select
                // prepare target 1, wifi and 8711 select 4, and anything else aborts before any
                // command is sent.
                if (!Intrinsics.areEqual(chip, "main") && !Intrinsics.areEqual(chip, "3085")
                        && !Intrinsics.areEqual(chip, "wifi") && !Intrinsics.areEqual(chip, "8711")) {
                    AppLog.error("BluetoothManager",
                            "\u274c sendOtaFile: \u672a\u77e5 chipType=" + chipType + "\uff08\u9700 main/wifi\uff09");
                    abortOta($this);
                    $this.finishOta(session, false, callback);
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
                        + ArraysKt.joinToString$default(prepareCommand, " ", null, null, 0, null,
                                given0 -> otaByteToHex((Byte) given0), 30, null));
                CountDownLatch prepareLatch = new CountDownLatch(1);
                Ref.BooleanRef prepareAccepted = new Ref.BooleanRef();
                // The 20 s latch wait leaves room beyond the 15000 ms passed to sendCommand.
                $this.sendCommand(prepareCommand, 15000L, given0 -> isOtaPrepareFrame($this, (byte[]) given0), session,
                        given0 -> onOtaPrepareResult($this, prepareAccepted, prepareLatch, (CommandResult) given0));
                if (!prepareLatch.await(20L, unit)) {
                    AppLog.error("BluetoothManager", "\u274c OTA \u51c6\u5907\u547d\u4ee4\u8d85\u65f6");
                    abortOta($this);
                    $this.finishOta(session, false, callback);
                    return;
                }
                if (!prepareAccepted.element) {
                    // If abortOta throws here, the catch after the try block calls abortOta again
                    // and then finishOta.
                    try {
                        AppLog.error("BluetoothManager",
                                "\u274c \u8bbe\u5907\u62d2\u7edd OTA \u51c6\u5907\uff08\u54cd\u5e94\u4e0d\u5339\u914d\uff09");
                        abortOta($this);
                    } catch (Exception e) {
                        failure = e;
                        break attempt;
                    }
                    $this.finishOta(session, false, callback);
                    return;
                }
                // Clamped so that 0 <= rangeStart <= rangeEnd <= 100. For example, start 60 and
                // end 40 become 60..60, and -5..150 becomes 0..100.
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
                // 1 is BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE and 2 is
                // WRITE_TYPE_DEFAULT. Only the throttled path skips per-chunk acknowledgement.
                if (throttled) {
                    writeType = 1;
                } else {
                    writeType = 2;
                }
                long transferStart = System.currentTimeMillis();
                int lastSentPercent;
                // Only second-generation devices get 0xF6 0x07 progress frames. The first one maps
                // progress 0.0 into the range. The -1 set for first-generation devices is never
                // read.
                if (!isFirstGen) {
                    $this.responseCallback = null;
                    lastSentPercent = computeProgressPercent(rangeStart, rangeEnd, 0.0);
                    $this.writeCommandSync(session, new byte[]{-10, 7, (byte) lastSentPercent});
                } else {
                    lastSentPercent = -1;
                }
                int offset = 0;
                int lastReportedOffset = 0;
                while (offset < length) {
                    // Chunks are 500 bytes with a shorter last one. For example, a 1234-byte file
                    // goes as 500, 500 and 234.
                    int end = Math.min(offset + 500, length);
                    byte[] chunk = ArraysKt.copyOfRange(fileBytes, offset, end);
                    int retry = 0;
                    int written;
                    while (true) {
                        // At most 80 attempts per chunk. An accepted write that never gets its
                        // acknowledgement costs 5 s per attempt, so one chunk can take about 400 s
                        // before the upload fails.
                        if (retry >= 80) {
                            written = 0;
                            break;
                        }
                        if (throttled) {
                            // 102400 is 100 × 1024 bytes per second. end is the total sent once
                            // this chunk is written, counted from transferStart.
                            throttleSleep(throttled, 102400, transferStart, end);
                        }
                        CountDownLatch ackLatch;
                        if (throttled) {
                            ackLatch = null;
                        } else {
                            ackLatch = new CountDownLatch(1);
                        }
                        if (throttled) {
                            $this.responseCallback = null;
                        } else {
                            CountDownLatch writeLatch = ackLatch;
                            // The acknowledgement callback is installed before writeCharacteristic
                            // so a fast completion cannot be missed. Each attempt waits on its own
                            // fresh latch.
                            $this.responseCallback = given0 -> onChunkWriteResult(writeLatch, (Boolean) given0);
                        }
                        characteristic.setValue(chunk);
                        characteristic.setWriteType(writeType);
                        BluetoothGatt chunkGatt = $this.gatt;
                        // A null gatt counts as a rejected write and goes through the same retry
                        // and backoff.
                        boolean accepted = chunkGatt != null ? chunkGatt.writeCharacteristic(characteristic) : false;
                        long baseDelay = 15L;
                        if (accepted) {
                            // Throttled writes count as delivered as soon as the stack accepts
                            // them.
                            if (throttled) {
                                $this.responseCallback = null;
                                written = 1;
                                break;
                            }
                            if (ackLatch != null && ackLatch.await(5L, unit)) {
                                written = 1;
                                break;
                            }
                            // Cleared after a 5 s timeout. The next attempt installs a new latch,
                            // so a late acknowledgement cannot release a later attempt's wait.
                            $this.responseCallback = null;
                            if (retry % 10 == 0) {
                                AppLog.warn("BluetoothManager",
                                        "\u26a0\ufe0f OTA chunk \u56de\u8c03\u8d85\u65f6\uff0coffset=" + offset
                                        + " \u91cd\u8bd5 (" + (retry + 1) + "/80)");
                            }
                            // The backoff cycles through 15, 20, 25, 30 and 35 ms by retry % 5.
                            Thread.sleep(retry % 5 * 5L + 15L);
                        } else {
                            $this.responseCallback = null;
                            // Throttled rejections are logged only on attempts 11, 21, 31 and so
                            // on. Unthrottled ones are logged every time.
                            if (!throttled || retry >= 10 && retry % 10 == 0) {
                                AppLog.warn("BluetoothManager",
                                        "\u26a0\ufe0f OTA writeCharacteristic \u8fd4\u56de false\uff0coffset=" + offset
                                        + " \u91cd\u8bd5 (" + (retry + 1) + "/80)");
                            }
                            long extraDelay;
                            if (throttled) {
                                // Rejected throttled writes back off only 3, 5, 7 or 9 ms.
                                // Unthrottled rejections wait 15 to 35 ms.
                                extraDelay = retry % 4 * 2L;
                                baseDelay = 3L;
                            } else {
                                extraDelay = retry % 5 * 5L;
                            }
                            Thread.sleep(extraDelay + baseDelay);
                        }
                        retry++;
                    }
                    // written stays 0 only when all 80 attempts failed.
                    if (written == 0) {
                        AppLog.error("BluetoothManager",
                                "\u274c OTA \u5206\u5757\u591a\u6b21\u91cd\u8bd5\u4ecd\u5931\u8d25\uff0coffset=" + offset);
                        abortOta($this);
                        $this.finishOta(session, false, callback);
                        return;
                    }
                    // progress is the fraction of file bytes written, greater than 0 and at most
                    // 1.
                    double progress = (double) end / length;
                    long now = System.currentTimeMillis();
                    long elapsed = now - lastReportTime;
                    if (elapsed >= 500L) {
                        int bytesPerSecond;
                        if (elapsed > 0L) {
                            // Speed covers the bytes since the last sample. For example, 25600
                            // bytes over 500 ms gives 51200 B/s, logged as 50 KB/s.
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
                        // Keeping now at lastReportTime leaves the reference time unchanged at the
                        // end of the loop, so the speed window keeps growing across chunks until
                        // it spans at least 500 ms.
                        now = lastReportTime;
                    }
                    Ref.IntRef speedHolder = speed;
                    // A sample is posted after every chunk, but speed is one shared holder, so
                    // each runnable reads the newest speed when it runs, not the value it had at
                    // post time.
                    $this.mainHandler.post(() -> dispatchSample($this, progress, speedHolder));
                    if (!isFirstGen) {
                        int mappedPercent = computeProgressPercent(rangeStart, rangeEnd, progress);
                        int percent;
                        // Floors to a multiple of 10 except at 100, so a mapped 57 becomes 50.
                        // Because 100 bypasses the 10-point step, every chunk that maps to 100
                        // resends it, for example every chunk when rangeStart is 100.
                        if (mappedPercent == 100) {
                            percent = 100;
                        } else {
                            percent = mappedPercent / 10 * 10;
                        }
                        // Report progress to the device in steps of 10%
                        if (percent - lastSentPercent >= 10 || percent == 100) {
                            // percent is in 0..100, so it fits the signed byte unchanged.
                            byte percentByte = (byte) percent;
                            $this.writeCommandSync(session, new byte[]{-10, 7, percentByte});
                            lastSentPercent = percent;
                        }
                    }
                    offset = end;
                    lastReportTime = now;
                }
                AppLog.debug("BluetoothManager", "\u23f3 \u7b49\u5f85 BLE \u7f13\u51b2\u533a\u5237\u65b0\uff081s\uff09...");
                // Pauses before the end command so writes still queued can drain first.
                Thread.sleep(1000L);
                AppLog.debug("BluetoothManager",
                        "\u2705 OTA \u6587\u4ef6\u53d1\u9001\u5b8c\u6bd5\uff0c\u53d1\u9001\u7ed3\u675f\u547d\u4ee4 [0xF6, 0x02]");
                CountDownLatch endLatch = new CountDownLatch(1);
                Ref.BooleanRef endAccepted = new Ref.BooleanRef();
                // Likewise, 60000 ms is passed for the end command against a 65 s wait.
                $this.sendCommand(new byte[]{-10, 2}, 60000L, given0 -> isOtaEndFrame($this, (byte[]) given0), session,
                        given0 -> onOtaEndResult($this, endAccepted, endLatch, (CommandResult) given0));
                if (!endLatch.await(65L, unit)) {
                    AppLog.error("BluetoothManager", "\u274c OTA \u7ed3\u675f\u547d\u4ee4\u8d85\u65f6");
                    abortOta($this);
                    $this.finishOta(session, false, callback);
                    return;
                }
                if (!endAccepted.element) {
                    AppLog.error("BluetoothManager",
                            "\u274c OTA \u6821\u9a8c\u5931\u8d25\uff08\u8bbe\u5907\u8fd4\u56de\u9519\u8bef\uff09");
                    abortOta($this);
                    $this.finishOta(session, false, callback);
                    return;
                }
                AppLog.debug("BluetoothManager",
                        "\u2705 OTA \u6587\u4ef6\u4f20\u8f93\u6821\u9a8c\u6210\u529f\uff0c\u7b49\u5f85 Flutter \u5c42\u7edf\u4e00\u89e6\u53d1 OTA");
                // abortOta runs on success too. The callback is posted to the main thread.
                abortOta($this);
                $this.mainHandler.post(() -> notifyOtaSuccess(callback));
                return;
            } catch (Exception e) {
                failure = e;
            }
        }
        // Reached for any exception, including InterruptedException from the latch waits and
        // sleeps.
        AppLog.error("BluetoothManager", "\u274c sendOtaFile \u5f02\u5e38: " + failure);
        abortOta($this);
        $this.finishOta(session, false, callback);
    }
}
