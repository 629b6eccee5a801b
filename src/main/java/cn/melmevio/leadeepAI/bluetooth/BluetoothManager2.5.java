package cn.melmevio.leadeepAI.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.badge.AppLog;
import app.bluetooth.Command;
import app.bluetooth.CommandResult;
import app.bluetooth.CommandStatus;
import app.bluetooth.CommandTransactionResult;
import app.bluetooth.ConnectionState;
import app.bluetooth.DeviceInfo;
import app.bluetooth.DeviceStatus;
import app.bluetooth.EntryParser;
import app.bluetooth.LifecycleSnapshot;
import app.bluetooth.RecordMode;
import app.bluetooth.TransactionManager;
import app.bluetooth.TransactionState;
import app.bluetooth.TransferMode;
import app.bluetooth.TransferModeValidator;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

import lc.b0_2;
import lc.c_2;
import lc.x_2;

import ob.d_2;

import java.io.FileOutputStream;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class BluetoothManager2 {

    /**
     * Delays in milliseconds. The first entry is 0, so it adds no delay.
     */
    public static final long[] retryDelays = {0L, 400L, 1000L, 1800L};
    public Function4 recordCallback;
    public volatile long bytesWritten;
    public Function4 disconnectListener;
    public Function3 bondCallback;
    public boolean awaitingDisconnect;
    public Function0 dataSink2;
    public BluetoothLeScanner scanner;
    public boolean scanRequested;
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic configCharacteristic;
    public BluetoothGattCharacteristic commandCharacteristic;
    public BluetoothGattCharacteristic fileChar;
    public volatile boolean uploadActive;
    public BluetoothGattCharacteristic batteryCharacteristic;
    public volatile Function1 responseCallback;
    public FileOutputStream fileOutputStream;
    public String fileName;
    public Runnable pendingRunnable;
    public int currentDuration;
    public String deviceName;
    public volatile long connectStartTime;
    public String boundDeviceName;
    public boolean manualDisconnect;
    public final Context context;
    public final d_2 adapterLazy;
    public DeviceInfo recordingState;
    public final DeviceStatus deviceStatus;
    public final Handler mainHandler;
    public volatile long sessionId;
    public final TransactionManager transactionManager;
    public final Set pendingCommands;
    public long lastActivityTime;
    public int retryAttempt;
    public RecordMode recordMode;
    public String boundName;
    public TransferMode session;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final BluetoothManager2 getInstance(Context context) {
            BluetoothManager2 instance = BluetoothManager2.getSharedInstance();
            if (instance != null) {
                return instance;
            }
            // The second check inside the lock keeps two racing first callers from creating two
            // instances.
            synchronized (this) {
                BluetoothManager2 instance2 = BluetoothManager2.getSharedInstance();
                if (instance2 != null) {
                    return instance2;
                }
                // The application context is stored, so the singleton does not keep the caller's
                // context alive.
                BluetoothManager2 manager = new BluetoothManager2(context.getApplicationContext(), null);
                BluetoothManager2.setInstance(manager);
                return manager;
            }
        }

        public Companion() {
        }
    }

    public static Unit applyWorkMode(TransferMode targetMode, BluetoothManager2 this$0, Long timeoutMs, Function1 onApplied, CommandResult result) {
        byte[] response = result.getResponse();
        // Success needs both a response and a pass from TransferModeValidator for the requested
        // mode. A missing response counts as failure.
        boolean success = result.hasResponse() && TransferModeValidator.INSTANCE.validate(response, targetMode);
        if (success) {
            TransferMode originalMode = this$0.session;
            this$0.session = targetMode;
            AppLog.debug("BluetoothManager", "✅ 成功切换到" + targetMode.getLabel() + "模式");
            if (targetMode == TransferMode.BLUETOOTH) {
                // Switching to BLUETOOTH also turns Wi-Fi off if the previous mode was WIFI, a
                // scan was requested, or the device reports Wi-Fi enabled. session is already
                // updated before this request goes out.
                if (originalMode == TransferMode.WIFI || this$0.scanRequested || this$0.deviceStatus.isWifiEnabled()) {
                    this$0.scanRequested = false;
                    // Early return: onApplied is then reached only through the Wi-Fi control
                    // result, not with the mode-switch result.
                    this$0.sendWifiControl(false, timeoutMs, (v) -> forwardWifiControlResult(onApplied, (Boolean) v));
                    return Unit.INSTANCE;
                }
            }
        } else {
            String responseHex = response != null
                    ? ArraysKt.joinToString(response, " ", "", "", -1, "...", (b) -> formatModeResponseByte((Byte) b))
                    : null;
            if (responseHex == null) {
                responseHex = "null";
            }
            // Byte index 2 is logged as the device status byte. A response shorter than 3 bytes
            // logs "无" instead.
            Number numOrNull = response != null ? ArraysKt.getOrNull(response, 2) : null;
            AppLog.debug("BluetoothManager",
                    "❌ 切换模式失败: mode=" + targetMode.getLabel()
                            + ", response=" + responseHex
                            + ", 设备状态字节=" + (numOrNull != null ? "0x%02X".formatted(numOrNull.byteValue()) : "无"));
        }
        onApplied.invoke(success);
        return Unit.INSTANCE;
    }

    public static final void resumeStateMachine(BluetoothManager2 this$0) {
        this$0.autoConnect();
    }

    public static final void notifyOtaSuccess(Function1 callback) {
        callback.invoke(Boolean.TRUE);
    }

    public static void cancelPendingTask(BluetoothManager2 this$0) {
        Function0 fn = this$0.dataSink2;
        if (fn != null) {
            fn.invoke();
        }
    }

    public static Unit setRecordingDuration(BluetoothManager2 this$0, LifecycleSnapshot it) {
        // Stores the lifecycle's session generation into sessionId. snapshotRecordingStatus pairs
        // it with bytesWritten.
        this$0.sessionId = it.getSessionGeneration();
        return Unit.INSTANCE;
    }

    public static Unit onStringResponse(Function1 callback, CommandResult __) {
        byte[] response = __.getResponse();
        // True only when there are at least two bytes and they are 5 then 1.
        boolean z = __.hasResponse()
                && response != null
                && response.length >= 2
                && response[0] == 5
                && response[1] == 1;
        callback.invoke(z);
        return Unit.INSTANCE;
    }

    public static final void handleStatusUpdate(BluetoothManager2 this$0, ConnectionState status) {
        this$0.setConnectionState(status);
    }

    public static final int computeProgressPercent(int startPercent, int endPercent, double progressRatio) {
        // The cast truncates before clamping. Examples: start 20, end 80, ratio 0.33 gives 39;
        // ratio 1.5 gives 110, clamped to 100.
        return RangesKt.coerceIn((int) (startPercent + (endPercent - startPercent) * progressRatio), 0, 100);
    }

    public static final CharSequence formatHexByte2(byte b) {
        return "0x%02X".formatted(b);
    }

    public static CharSequence toHexByte(byte b) {
        return "0x%02X".formatted(b);
    }

    public static Unit reportPacketOk(Function1 callback, CommandTransactionResult it) {
        callback.invoke(EntryParser.INSTANCE.parseTransaction(it));
        return Unit.INSTANCE;
    }

    public static final boolean writeBytes2(BluetoothManager2 this$0, byte[] bytes) {
        return this$0.writeCommand(bytes);
    }

    public static final void abortOta(BluetoothManager2 this$0) {
        BluetoothGatt g = this$0.gatt;
        if (g != null) {
            // After OTA the connection priority goes back to balanced. This only happens when a
            // GATT is still held.
            g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
        AppLog.debug("BluetoothManager", "🔧 OTA 结束，连接优先级保持 CONNECTION_PRIORITY_BALANCED");
    }

    public static final Unit onOtaTriggerResponse(String label, Ref.BooleanRef success, CountDownLatch latch, CommandResult result) {
        byte[] resp = result.getResponse();
        CommandStatus status = result.getStatus();

        String hex = null;
        if (resp != null) {
            hex = ArraysKt.joinToString(resp, " ", "", "", -1, "...", (b) -> {
                return formatOtaResponseByte(((Byte) b).byteValue());
            });
        }

        AppLog.debug("BluetoothManager", "🔧 OTA 触发响应 [" + label + "]: status=" + status + ", data=" + hex);
        // Ok only for at least 3 bytes starting E6 03 01. Shorter or different responses count as
        // failure.
        boolean ok = result.hasResponse()
                && resp != null
                && resp.length >= 3
                && resp[0] == (byte) 0xE6
                && resp[1] == (byte) 0x03
                && resp[2] == (byte) 0x01;
        success.element = ok;
        // Counted down on every response, so the waiting thread wakes on failure too and not only
        // on success.
        latch.countDown();
        return Unit.INSTANCE;
    }

    public static void notifyCallbackFailure(BluetoothManager2 this$0, String fileName, int errorCode) {
        Function4 cb = this$0.recordCallback;
        if (cb != null) {
            cb.invoke(Boolean.FALSE, 0, fileName, errorCode);
        }
    }

    public static Unit onBluetoothEnabled(BluetoothManager2 this$0, boolean it) {
        AppLog.debug("BluetoothManager", it ? "✅ 系统已连接设备 GATT 接入成功" : "❌ 系统已连接设备 GATT 接入失败，回退扫描");
        // The fallback connect is skipped after a manual disconnect or when no device name is
        // known.
        if (!it && this$0.hasDeviceName() && !this$0.manualDisconnect) {
            this$0.connectDevice(this$0.getDeviceName(), this$0.getBoundDeviceName());
        }
        return Unit.INSTANCE;
    }

    public static Unit forwardOtaPrepareResponse(BluetoothManager2 bluetoothManager2, Ref.BooleanRef onceFlag, CountDownLatch countDownLatch, CommandResult commandResult) {
        return onOtaPrepareResponse(bluetoothManager2, onceFlag, countDownLatch, commandResult);
    }

    public static final void notifyStateFailure(BluetoothManager2 this$0) {
        Function4 cb = this$0.recordCallback;
        if (cb != null) {
            cb.invoke(Boolean.FALSE, 2, this$0.fileName, 0);
        }
    }

    public static final void throttleSleep(boolean littleEndian, int count, long startTime, int duration) throws InterruptedException {
        if (littleEndian && duration > 0) {
            // 按 count 计算应耗时长（向上取整），不足部分休眠补齐
            long intervalMs = (duration * 1000L + ((long) count) - 1) / ((long) count) - (System.currentTimeMillis() - startTime);
            if (intervalMs > 0) {
                Thread.sleep(intervalMs);
            }
        }
    }

    public static final CharSequence byteToHex3(byte b) {
        return "0x%02X".formatted(b);
    }

    public static boolean forwardSendBytes(BluetoothManager2 bluetoothManager2, byte[] bytes) {
        return sendBytes(bluetoothManager2, bytes);
    }

    public static void triggerOta(String label, byte[] command, boolean usePrivatePath, BluetoothManager2 this$0, long timeoutMs, Function1 onExecuted) {
        try {
            AppLog.debug("BluetoothManager", "🚀 OTA 触发 [" + label + "]: " + ArraysKt.joinToString(command, " ", "", "", -1, "...", (b) -> {
                return formatOtaTriggerByte((Byte) b);
            }));

            if (usePrivatePath) {
                boolean success = this$0.writeAndAwaitAck(timeoutMs, command);
                AppLog.debug("BluetoothManager", success ? "✅ 主控芯片 OTA 触发完成，设备将重启" : "❌ 主控芯片 OTA 触发写入失败");
                this$0.queryStatus(timeoutMs, success, onExecuted);
            } else {
                CountDownLatch latch = new CountDownLatch(1);
                Ref.BooleanRef success = new Ref.BooleanRef();
                long respTimeout = 60000L;
                enqueueCommand(this$0, command, respTimeout, null,
                        timeoutMs,
                        (result) -> {
                            return forwardOtaTriggerResponse(label, success, latch, (CommandResult) result);
                        }, 4, null);

                // Blocks the calling thread for up to 65 s (the 60 s response timeout plus 5000
                // ms). queryStatus runs exactly once on either branch, with false on timeout.
                if (!latch.await(respTimeout + 5000L, TimeUnit.MILLISECONDS)) {
                    AppLog.error("BluetoothManager", "❌ OTA 触发超时 [" + label + "]");
                    this$0.queryStatus(timeoutMs, false, onExecuted);
                } else {
                    AppLog.debug("BluetoothManager", success.element ? "✅ OTA 触发成功 [" + label + "]" : "❌ OTA 触发失败 [" + label + "]");
                    this$0.queryStatus(timeoutMs, success.element, onExecuted);
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public static boolean forwardSendFrameB(BluetoothManager2 bluetoothManager2, byte[] bytes) {
        return sendFrameB(bluetoothManager2, bytes);
    }

    public static Unit forwardOtaTriggerResponse(String str, Ref.BooleanRef onceFlag, CountDownLatch countDownLatch, CommandResult commandResult) {
        return onOtaTriggerResponse(str, onceFlag, countDownLatch, commandResult);
    }

    public static Unit onPauseRecordingResponse(BluetoothManager2 this$0, Function1 callback, CommandResult __) {
        // State change and notifications happen only when a response arrived. The callback below
        // fires in both cases.
        if (__.hasResponse()) {
            this$0.recordingState = DeviceInfo.PAUSED;
            notifyStateChanged(this$0, 2, "pause_recording_command_success", false, 4, null);
            AppLog.debug("BluetoothManager", "⏸️ 暂停录音成功，通知状态变化");
            // Posts the record callback with (false, 2, fileName, 0) on the main thread after the
            // pause.
            this$0.mainHandler.post(() -> {
                notifyStateFailure(this$0);
            });
        }

        callback.invoke(__.hasResponse());
        return Unit.INSTANCE;
    }

    public static Unit parseFactoryInfo(Function1 callback, BluetoothManager2 this$0, CommandResult it) {
        // Only an 18-byte response is accepted. Dropping the first 2 bytes leaves a 16-byte
        // payload.
        if (!it.hasResponse() || it.getResponse() == null || it.getResponse().length != 18) {
            callback.invoke(false);
            return Unit.INSTANCE;
        }

        byte[] response = it.getResponse();
        byte[] dataPayload = ArraysKt.copyOfRange(response, 2, response.length);
        String factoryInfo = b0_2.Q0(new String(dataPayload, c_2.b)).toString();

        // Nine characters guarantee that index 8, the larger of the two possible digit positions,
        // is in range.
        if (factoryInfo.length() >= 9) {
            // The colour digit sits at index 8 when the x_2.H check for "A" holds, otherwise at
            // index 7.
            int colorDigitIndex = x_2.H(factoryInfo, "A", false, 2, null)
                    ? 8
                    : 7;

            int rawColorCode = 0;
            // A non-digit character leaves the code at 0.
            Integer parsedDigit = StringsKt.toIntOrNull(String.valueOf(factoryInfo.charAt(colorDigitIndex)));
            if (parsedDigit != null) {
                rawColorCode = parsedDigit;
            }

            // Codes 2 and 3 both map to 2, and every other value passes through unchanged. The log
            // below prints black only for colour 1.
            int deviceColor = rawColorCode == 2 || rawColorCode == 3 ? 2 : rawColorCode;

            this$0.deviceStatus.setDeviceColor(deviceColor);

            AppLog.debug("BluetoothManager", "🎨 [BLE] 设备工厂信息: " + factoryInfo + ", 第" + (colorDigitIndex + 1) + "位=" + rawColorCode + ", 颜色=" + (this$0.deviceStatus.getDeviceColor() == 1 ? "黑色" : "银色"));

            // The listener runs on the main thread, after the colour has been stored.
            this$0.mainHandler.post(() -> {
                notifyDeviceInfoChanged(this$0);
            });

            callback.invoke(true);
        } else {
            callback.invoke(false);
        }
        return Unit.INSTANCE;
    }

    public static final void notifyDeviceInfoChanged(BluetoothManager2 this$0) {
        Function3 cb = this$0.bondCallback;
        if (cb != null) {
            int batteryLevel = this$0.deviceStatus.getBatteryLevel();
            String firmwareVersion = this$0.deviceStatus.getFirmwareVersion();
            String formatStorage = this$0.deviceStatus.formatStorage();
            cb.invoke(batteryLevel, firmwareVersion, formatStorage);
        }
    }

    public static void forceCloseStaleGatt(BluetoothManager2 this$0, BluetoothGatt current, long mySeq) {
        // Both checks must hold, so that a delayed run cannot close a newer connection or one
        // whose disconnect callback already arrived.
        if (this$0.isCurrentGatt(current, mySeq) && this$0.awaitingDisconnect) {
            AppLog.warn("BluetoothManager", "⚠️ 初始化失败后未及时收到断开回调，强制关闭当前 GATT");
            this$0.handleDisconnect(current);
        }
    }

    public static void runOnMainThread(BluetoothManager2 this$0, Function0 block) {
        // Runs inline when already on the main looper, otherwise later via mainHandler. Callers
        // cannot rely on either ordering.
        if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            block.invoke();
            return;
        }
        this$0.mainHandler.post(() -> {
            invokeAction(block);
        });
    }

    public static long getFreeSpaceDefault(BluetoothManager2 this$0, boolean z, int i, Object obj) {
        // Bit 0 of the mask means z was omitted; it then defaults to false.
        if ((i & 1) != 0) {
            z = false;
        }
        return this$0.getFreeSpace(z);
    }

    public static CharSequence formatOtaTriggerByte(byte b) {
        return formatHexByte2(b);
    }

    public static Unit notifyOtaStatus(BluetoothManager2 this$0, String status, boolean success, String fileName,
                                       String reason) {
        Function4 listener = this$0.disconnectListener;
        if (listener != null) {
            listener.invoke(status, success, fileName, reason);
        }
        return Unit.INSTANCE;
    }

    public static Unit forwardRtcSynced(boolean it) {
        return onRtcSynced(it);
    }

    public static CharSequence formatByteHex(byte b) {
        return byteToHex(b);
    }

    public static Unit onQueryResponse(BluetoothManager2 this$0, Function1 callback, CommandResult it) {
        // Recording state is set only on a response. The callback still receives false when none
        // arrived.
        if (it.hasResponse()) {
            this$0.recordingState = DeviceInfo.RECORDING;
            notifyStateChanged(this$0, 1, "resume_recording_command_success", false, 4, null);
            AppLog.debug("BluetoothManager", "▶️ 继续录音成功，通知状态变化");
            this$0.mainHandler.post(() -> {
                notifyReady(this$0);
            });
        }
        callback.invoke(it.hasResponse());
        return Unit.INSTANCE;
    }

    public static Command snapshotRecordingStatus(BluetoothManager2 this$0) {
        return new Command(this$0.sessionId, this$0.bytesWritten);
    }

    public static void onRecordingStarted(BluetoothManager2 this$0, int errorCode) {
        AppLog.debug("BluetoothManager", "📹 触发启动录音回调:");
        AppLog.debug("BluetoothManager", "   • isRecording=" + (this$0.recordingState == DeviceInfo.RECORDING));

        // The error code is logged in base 16, padded to two characters by b0_2.k0.
        String hex = Integer.toString(errorCode, CharsKt.checkRadix(16));

        AppLog.debug("BluetoothManager", "   • code=0x" + b0_2.k0(hex, 2, '0'));
        AppLog.debug("BluetoothManager", "   • fileName=" + this$0.fileName);
        AppLog.debug("BluetoothManager", "   • duration=" + 0 + " (新录音)");

        Function4 cb = this$0.recordCallback;
        if (cb != null) {
            // Duration is always 0 here, and the first argument is true only while recordingState
            // is RECORDING.
            cb.invoke(this$0.recordingState == DeviceInfo.RECORDING, errorCode, this$0.fileName, 0);
        }
    }

    public static Unit isSentStatus(Function1 callback, CommandTransactionResult it) {
        callback.invoke(it.getStatus() == TransactionState.SENT);
        return Unit.INSTANCE;
    }

    public static Unit handleFirstRecordingResult(BluetoothManager2 this$0, long myGen, Function1 callback, byte[] cmd, CommandResult it) {
        QuerySnapshot snapshot = parseStatusResponse(it);
        // connectStartTime serves as a generation stamp here. If it changed while the query was in
        // flight, the result belongs to an older request and is failed.
        if (this$0.connectStartTime != myGen) {
            this$0.failQuery(myGen, "first_result_state_changed", callback);
        } else {
            // A failed query, status 0 or status 2 is final. Any other status is queried again
            // after 1000 ms before recording versus paused is decided.
            boolean needConfirm = snapshot.getQueryOk() && snapshot.getStatus() != 0 && snapshot.getStatus() != 2;
            if (needConfirm) {
                AppLog.debug("BluetoothManager", "📋 [0x1E] 第一次返回0x01，1秒后二次查询判定录音/暂停: duration=" + snapshot.getDuration() + "s, file=" + snapshot.getFileName());
                this$0.mainHandler.postDelayed(() -> {
                    handleSecondQuery(this$0, myGen, callback, cmd, snapshot);
                }, 1000L);
            } else {
                applyQueryResultDefault(callback, this$0, snapshot, 0, 8, null);
            }
        }
        return Unit.INSTANCE;
    }

    public static Unit completeWithFlag(Function1 callback, CommandResult it) {
        callback.invoke(it.hasResponse());
        return Unit.INSTANCE;
    }

    public static Unit parseFirmwareVersion(BluetoothManager2 this$0, boolean silent, Function1 callback, CommandResult it) {
        // In silent mode the callback is never invoked, not even on failure, so a silent caller
        // gets no completion signal.
        if (!it.hasResponse() || it.getResponse() == null || it.getResponse().length < 2) {
            if (!silent) {
                callback.invoke("");
                return Unit.INSTANCE;
            } else {
                return Unit.INSTANCE;
            }
        }

        // 跳过第一个字节，提取剩余字节并过滤不可打印字符
        byte[] response = it.getResponse();
        try {
            // The first byte is skipped, so a 2-byte response yields at most one version
            // character.
            byte[] bytesAfterFirst = ArraysKt.copyOfRange(response, 1, response.length);
            String parsedVersion = new String(bytesAfterFirst, c_2.b);
            // 过滤掉空格以外的不可打印ASCII字符
            StringBuilder filtered = new StringBuilder();
            for (char c : parsedVersion.toCharArray()) {
                // Only 0x20..0x7E survive. For example, bytes "V1.2\0\n" become "V1.2".
                if (c >= ' ' && c < '\u007F') {
                    filtered.append(c);
                }
            }
            String version = b0_2.Q0(filtered.toString()).toString();

            AppLog.debug("BluetoothManager", "📱 [BLE] 获取固件版本: " + version);

            // The version is stored and restoreCache runs only for a non-empty result. An empty
            // result leaves the previous firmware version in place.
            if (version.length() > 0) {
                this$0.deviceStatus.setFirmwareVersion(version);
                this$0.restoreCache();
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

    public static Unit completeWithResult(Function1 callback, CommandResult commandResult) {
        callback.invoke(commandResult.hasResponse());
        return Unit.INSTANCE;
    }
}
