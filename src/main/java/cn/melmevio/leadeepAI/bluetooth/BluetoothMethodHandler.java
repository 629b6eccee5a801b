/*
 * Bridges a Flutter MethodChannel to a Bluetooth device manager. onMethodCall reads each call's
 * argument map, checks the required values and forwards the request to BluetoothManager2 or
 * UploadManager. It answers the Result either at once or from a callback the manager runs later.
 * The manager is created lazily, and the first incoming call also registers listeners that turn
 * manager events into outbound invokeMethod calls on the same channel. attachToMessenger must run
 * before any event can reach Flutter, because every send helper skips its call while the channel
 * is null. Raw sendCommand requests can be cancelled by a caller-chosen correlationId, which
 * pendingCommandIds tracks until the reply arrives or cancelCommand removes it.
 */
package cn.melmevio.leadeepAI.bluetooth;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.text.StringsKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import app.badge.AppLog;

import app.bluetooth.CommandResultMapper;
import app.bluetooth.CommandTransactionResult;
import app.bluetooth.BluetoothUnbindResult;
import app.bluetooth.ConnectionState;
import app.bluetooth.DeviceFile;
import app.bluetooth.LifecycleSnapshot;
import app.bluetooth.RecordMode;
import app.bluetooth.Task;
import app.bluetooth.UploadStage;

/**
 * Implements the Flutter handler interface so the channel created in attachToMessenger can route
 * every incoming call to onMethodCall.
 */
public final class BluetoothMethodHandler implements MethodChannel.MethodCallHandler {
    /**
     * Holds no state and no members besides its constructors.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Used to obtain the manager and the upload manager and to read the system location settings.
     */
    public final Context context;
    /**
     * May be null; when set, requestPermissions hands it the pending Result, and it must then
     * answer that Result itself.
     */
    public final Function1 permissionHandler;
    /**
     * Defers creating the manager until getBluetoothManager first reads it; Kotlin's lazy in its
     * default mode computes the value once even when several threads ask for it.
     */
    public final Lazy bluetoothManagerLazy;
    /**
     * Null until attachToMessenger runs; every send helper reads it and drops its event while it
     * is null.
     */
    public MethodChannel channel;
    /**
     * Set to true before registration begins, so the listeners are attached only on the first call
     * of ensureCallbacksRegistered.
     */
    public boolean callbacksRegistered;
    /**
     * Maps a caller's correlationId to the command id returned for a sendCommand, so cancelCommand
     * can find the id; cancelCommand or the command's own reply removes the entry.
     */
    public final ConcurrentHashMap pendingCommandIds;

    public BluetoothMethodHandler(Context context, Function1 permissionHandler) {
        // Throws NullPointerException when context is null, before any field is set.
        context.getClass();
        this.context = context;
        this.permissionHandler = permissionHandler;
        // The lambda captures this only to read context when the value is first needed, so
        // constructing the handler does not create the manager.
        this.bluetoothManagerLazy = LazyKt.lazy(() -> BluetoothMethodHandler.createBluetoothManager(this));
        this.pendingCommandIds = new ConcurrentHashMap<>();
    }

    // Responses to 0xF8 commands are matched by their second byte.
    public final Function1 buildFrameMatcher(final byte[] expected) {
        // Commands shorter than two bytes get no matcher, because the second byte is what a
        // response is compared with; a single 0xF8 byte, for example, yields null, which is passed
        // on to the manager as the matcher.
        if (expected.length < 2) {
            return null;
        }
        // Only commands whose first byte is 0xF8 get a predicate; for F8 05 the returned function
        // accepts any response that begins F8 05 and rejects F8 06 or 05 05.
        if (expected[0] == (byte) 0xF8) {
            return value -> BluetoothMethodHandler.isValidFrame(expected, (byte[]) value);
        }
        // Any other first byte also yields null, so such commands are sent without a response
        // matcher.
        return null;
    }

    public final void ensureCallbacksRegistered() {
        // onMethodCall calls this for every incoming call, so after the first call the guard makes
        // each repeat a no-op.
        if (this.callbacksRegistered) {
            return;
        }
        this.callbacksRegistered = true;
        this.registerManagerCallbacks();
    }

    /**
     * The first call runs createBluetoothManager through the lazy holder; later calls return that
     * same object.
     */
    public final BluetoothManager2 getBluetoothManager() {
        return (BluetoothManager2) this.bluetoothManagerLazy.getValue();
    }

    /**
     * Matching is exact and case-sensitive: "unbind" and "logout" map to tasks, while "Unbind", a
     * number or null all give null, which the lifecycle calls reject and disconnect passes on.
     */
    public final Task parseLifecycleReason(final Object reason) {
        if (Intrinsics.areEqual(reason, "unbind")) {
            return Task.UNBIND;
        }
        if (Intrinsics.areEqual(reason, "logout")) {
            return Task.LOGOUT;
        }
        return null;
    }

    public final void registerManagerCallbacks() {
        // Each listener casts the manager's arguments and calls a static send helper that forwards
        // them as a named channel event; a null Boolean, Integer or Double throws
        // NullPointerException when it is unboxed into the helper's primitive parameter.
        this.getBluetoothManager().setConnectionListener((status, deviceName, sn) -> BluetoothMethodHandler.sendConnectionStateChanged(this, (ConnectionState) status, (String) deviceName, (String) sn));
        this.getBluetoothManager().setScanResultListener(devices -> BluetoothMethodHandler.sendDeviceDiscovered(this, (List) devices));
        this.getBluetoothManager().setRecordingListener((recording, code, fileName, duration) -> BluetoothMethodHandler.sendRecordingStateChanged(this, (Boolean) recording, (Integer) code, (String) fileName, (Integer) duration));
        this.getBluetoothManager().setUploadProgressListener((fileName, stage, progress, speed) -> BluetoothMethodHandler.sendUploadProgress(this, (String) fileName, (UploadStage) stage, (Double) progress, (Integer) speed));
        this.getBluetoothManager().setUploadCompleteListener((fileName, success, mp3Path, cosUrl) -> BluetoothMethodHandler.sendUploadComplete(this, (String) fileName, (Boolean) success, (String) mp3Path, (String) cosUrl));
        this.getBluetoothManager().setUploadFailedListener((fileName, stage, error) -> BluetoothMethodHandler.sendUploadFailed(this, (String) fileName, (UploadStage) stage, (String) error));
        this.getBluetoothManager().setTranscodeCompleteListener((fileName, mp3Path, recordStartTime, asrPath) -> BluetoothMethodHandler.sendTranscodeComplete(this, (String) fileName, (String) mp3Path, (String) recordStartTime, (String) asrPath));
        this.getBluetoothManager().setDeviceInfoListener((batteryLevel, firmwareVersion, storageSpace) -> BluetoothMethodHandler.sendDeviceInfoUpdated(this, (Integer) batteryLevel, (String) firmwareVersion, (String) storageSpace));
        this.getBluetoothManager().setDeviceInitializedListener(() -> BluetoothMethodHandler.sendDeviceInitialized(this));
        this.getBluetoothManager().setBluetoothStateListener(enabled -> BluetoothMethodHandler.sendBluetoothStateChanged(this, (Boolean) enabled));
        // Scan errors reach Flutter as generic onError events carrying the manager's code and
        // message.
        this.getBluetoothManager().setScanErrorListener((code, message) -> BluetoothMethodHandler.sendError(this, (String) code, (String) message));
        this.getBluetoothManager().setHardwareLogCompleteListener(path -> BluetoothMethodHandler.sendHardwareLogComplete(this, (String) path));
        this.getBluetoothManager().setHardwareLogStorageFullListener(() -> BluetoothMethodHandler.sendHardwareLogStorageFull(this));
        // Saved recording files are reported to Flutter as onRecordingFileComplete with the path.
        this.getBluetoothManager().setFileSavedListener(path -> BluetoothMethodHandler.sendRecordingFileComplete(this, (String) path));
        this.getBluetoothManager().setOtaProgressListener((progress, speed) -> BluetoothMethodHandler.sendOtaProgress(this, (Double) progress, (Integer) speed));
    }

    /**
     * Throws on a null messenger; creating the channel here does not touch the manager, so the
     * manager and its listeners are created only when the first call arrives.
     */
    public final void attachToMessenger(final BinaryMessenger messenger) {
        messenger.getClass();
        // The Dart side must open a channel with exactly this name, or no calls reach this
        // handler.
        this.channel = new MethodChannel(messenger, "cn.melmevio.leadeepai/bluetooth");
        MethodChannel methodChannel = this.channel;
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(this);
        }

        AppLog.debug("BluetoothHandler", "✅ MethodChannel 已初始化（BluetoothManager 将在首次调用时再创建）");
    }

    /**
     * Each branch either answers result at once, answers it from a manager callback, answers an
     * error such as INVALID_PARAM, or passes result to the permission handler; a null or unknown
     * method name answers notImplemented.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        call.getClass();
        result.getClass();
        // Registering here rather than in attachToMessenger means manager events raised before
        // Flutter's first call are not forwarded.
        this.ensureCallbacksRegistered();
        Object arguments = call.arguments;
        // Arguments that are not a map, including null, leave args null, so every lookup below
        // takes its missing-value path.
        Map args = arguments instanceof Map ? (Map) arguments : null;
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "startScan":
                    {
                        Object timeoutValue = args != null ? args.get("timeout") : null;
                        // Only an Integer counts; a missing, floating-point or Long timeout falls
                        // back to 30 seconds.
                        Integer timeout = timeoutValue instanceof Integer ? (Integer) timeoutValue : null;
                        // Converts seconds to milliseconds: a timeout of 10 gives 10000 and a
                        // missing one gives 30000; multiplying by 1000L does the arithmetic in
                        // long.
                        long timeoutMs = (timeout != null ? timeout : 30) * 1000L;
                        // The scan outcome is always answered as a success map with started, code
                        // and message, even when the scan does not start.
                        BluetoothManager2.startScanDefault(this.getBluetoothManager(), timeoutMs, false, (started, errorCode, message) -> BluetoothMethodHandler.replyStartScan(result, (Boolean) started, (String) errorCode, (String) message), 2, null);
                        break;
                    }
                case "cancelCommand":
                    Object correlationIdValue = args != null ? args.get("correlationId") : null;
                    String correlationId = correlationIdValue instanceof String ? (String) correlationIdValue : null;
                    if (correlationId == null) {
                        result.error("INVALID_PARAM", "Missing correlationId", null);
                        break;
                    } else {
                        // remove reads and clears the entry in one step, so a second cancel for
                        // the same id answers false.
                        Long commandId = (Long) this.pendingCommandIds.remove(correlationId);
                        if (commandId == null) {
                            // False means nothing is pending under that id: it was never
                            // registered, its reply already came, or it was already cancelled.
                            result.success(false);
                        } else {
                            this.getBluetoothManager().cancelCommand(commandId);
                            result.success(true);
                        }

                        break;
                    }
                case "factoryReset":
                    Object keepValue = args != null ? args.get("keepRecordings") : null;
                    Boolean keepFlag = keepValue instanceof Boolean ? (Boolean) keepValue : null;
                    // A missing or non-Boolean keepRecordings counts as true; only an explicit
                    // false passes false to factoryReset.
                    boolean keep = keepFlag != null ? keepFlag : true;
                    this.getBluetoothManager().factoryReset(keep, (value) -> BluetoothMethodHandler.replyFactoryReset(result, (Boolean) value));
                    break;
                case "notifyBindingResult":
                    {
                        Object successValue = args != null ? args.get("success") : null;
                        Boolean success = successValue instanceof Boolean ? (Boolean) successValue : null;
                        // A missing flag is rejected instead of defaulted, because it decides what
                        // binding result is sent to the device.
                        if (success == null) {
                            result.error("INVALID_PARAM", "Missing success", null);
                            return;
                        }

                        this.getBluetoothManager().sendBindingResult(success, (value) -> BluetoothMethodHandler.replyBindingResult(result, (Boolean) value));
                        break;
                    }
                case "getStorageSpace":
                    // Answers with the string that the manager's callback supplies;
                    // replyStorageSpace throws if that string is null.
                    this.getBluetoothManager().queryStorageSpace((value) -> BluetoothMethodHandler.replyStorageSpace(result, (String) value));
                    break;
                case "cancelUpload":
                    // Goes to the upload manager, not the Bluetooth manager, and answers null
                    // without waiting for the cancel to finish.
                    UploadManager.Companion.getInstance(this.context).cancelUpload();
                    result.success(null);
                    break;
                case "syncRTC":
                    this.getBluetoothManager().syncTime((value) -> BluetoothMethodHandler.replySyncRTC(result, (Boolean) value));
                    break;
                case "unbindDevice":
                    this.getBluetoothManager().sendUnbindCommand((value) -> BluetoothMethodHandler.replyUnbind(result, (Boolean) value));
                    break;
                case "enableWiFiFastUpload":
                    {
                        Object enableValue = args != null ? args.get("enable") : null;
                        Boolean enableFlag = enableValue instanceof Boolean ? (Boolean) enableValue : null;
                        // Defaults to false, so a missing or non-Boolean flag passes false to
                        // setFastUpload.
                        boolean enable = enableFlag != null ? enableFlag : false;
                        this.getBluetoothManager().setFastUpload(enable, (value) -> BluetoothMethodHandler.replyEnableWiFiFastUpload(result, (Boolean) value));
                        break;
                    }
                case "startAutoConnect":
                    Object targetSnValue = args != null ? args.get("targetSn") : null;
                    String targetSn = targetSnValue instanceof String ? (String) targetSnValue : null;
                    Object targetNameValue = args != null ? args.get("targetName") : null;
                    // Both target values may be null and are passed on as they are; the call
                    // answers null at once, and any resulting state changes reach Flutter through
                    // the connection listener.
                    this.getBluetoothManager().connectDevice(targetSn, targetNameValue instanceof String ? (String) targetNameValue : null);
                    result.success(null);
                    break;
                case "isBluetoothEnabled":
                    // Answered synchronously from the manager, with no device round trip or
                    // callback.
                    result.success(this.getBluetoothManager().isBluetoothEnabled());
                    break;
                case "pauseRecording":
                    this.getBluetoothManager().pauseRecording((value) -> BluetoothMethodHandler.replyPauseRecording(result, (Boolean) value));
                    break;
                case "sendOtaFile":
                    Object filePathValue = args != null ? args.get("filePath") : null;
                    String filePath = filePathValue instanceof String ? (String) filePathValue : null;
                    Object serverMd5Value = args != null ? args.get("serverMd5") : null;
                    String serverMd5 = serverMd5Value instanceof String ? (String) serverMd5Value : null;
                    Object chipTypeValue = args != null ? args.get("chipType") : null;
                    String chipType = chipTypeValue instanceof String ? (String) chipTypeValue : null;
                    Object firstGenValue = args != null ? args.get("otaFirstGenArp301") : null;
                    Boolean firstGenFlag = firstGenValue instanceof Boolean ? (Boolean) firstGenValue : null;
                    // The two OTA flags default to false and the progress window to 0 through 100
                    // when absent or of another type; the window values are passed on without
                    // range checks.
                    boolean firstGenOtaArp301 = firstGenFlag != null ? firstGenFlag : false;
                    Object noResponseWriteValue = args != null ? args.get("enableSecondGenOtaNoResponseWrite") : null;
                    Boolean noResponseWriteFlag = noResponseWriteValue instanceof Boolean ? (Boolean) noResponseWriteValue : null;
                    boolean enableSecondGenOtaNoResponseWrite = noResponseWriteFlag != null ? noResponseWriteFlag : false;
                    Object progressStartPercentValue = args != null ? args.get("progressStartPercent") : null;
                    Integer progressStartPercent = progressStartPercentValue instanceof Integer ? (Integer) progressStartPercentValue : null;
                    int progressStartPercentOrDefault = progressStartPercent != null ? progressStartPercent : 0;
                    Object progressEndPercentValue = args != null ? args.get("progressEndPercent") : null;
                    Integer progressEndPercent = progressEndPercentValue instanceof Integer ? (Integer) progressEndPercentValue : null;
                    int progressEndPercentOrDefault = progressEndPercent != null ? progressEndPercent : 100;
                    // Only the three strings are required; if any one is missing, the call fails
                    // with INVALID_PARAM and nothing is sent.
                    if (filePath != null && serverMd5 != null && chipType != null) {
                        AppLog.debug("BluetoothHandler", "🔧 sendOtaFile: filePath=" + filePath + ", chipType=" + chipType + ", firstGen=" + firstGenOtaArp301 + ", secondGenNoResponseWrite=" + enableSecondGenOtaNoResponseWrite + ", serverMd5=" + serverMd5 + ", progress=" + progressStartPercentOrDefault + "-" + progressEndPercentOrDefault);
                        this.getBluetoothManager().sendOtaFile(filePath, serverMd5, chipType, firstGenOtaArp301, enableSecondGenOtaNoResponseWrite, progressStartPercentOrDefault, progressEndPercentOrDefault, (value) -> BluetoothMethodHandler.replySendOtaFile(result, (Boolean) value));
                        break;
                    }

                    result.error("INVALID_PARAM", "Missing filePath/serverMd5/chipType", null);
                    break;
                case "renameFile":
                    Object oldNameValue = args != null ? args.get("oldName") : null;
                    String oldName = oldNameValue instanceof String ? (String) oldNameValue : null;
                    Object newNameValue = args != null ? args.get("newName") : null;
                    String newName = newNameValue instanceof String ? (String) newNameValue : null;
                    // Both names must be strings; otherwise the call fails before the manager is
                    // asked.
                    if (oldName != null && newName != null) {
                        this.getBluetoothManager().renameFile(oldName, newName, (value) -> BluetoothMethodHandler.replyRenameFile(result, (Boolean) value));
                        break;
                    }

                    result.error("INVALID_PARAM", "Missing oldName or newName", null);
                    break;
                case "stopRecording":
                    this.getBluetoothManager().stopRecording((value) -> BluetoothMethodHandler.replyStopRecording(result, (Boolean) value));
                    break;
                case "stopAutoConnect":
                    this.getBluetoothManager().stopAutoConnect();
                    result.success(null);
                    break;
                case "triggerOtaChip":
                    Object otaChipTypeValue = args != null ? args.get("chipType") : null;
                    String otaChipType = otaChipTypeValue instanceof String ? (String) otaChipTypeValue : null;
                    // A missing chip type fails before anything is logged or sent.
                    if (otaChipType == null) {
                        result.error("INVALID_PARAM", "Missing chipType", null);
                        return;
                    }

                    AppLog.debug("BluetoothHandler", "🔧 triggerOtaChip: chipType=" + otaChipType);
                    this.getBluetoothManager().triggerOtaChip(otaChipType, (value) -> BluetoothMethodHandler.replyTriggerOtaChip(result, (Boolean) value));
                    break;
                case "getAllDeviceInfo":
                    // The callback's boolean only selects the reply: true answers with a map of
                    // the device info cache, and false answers null.
                    this.getBluetoothManager().readDeviceInfo((value) -> BluetoothMethodHandler.replyAllDeviceInfo(result, this, (Boolean) value));
                    break;
                case "queryRecordingStatus":
                    this.getBluetoothManager().queryRecordingStatus((value) -> BluetoothMethodHandler.replyRecordingStatus(result, (Map) value));
                    break;
                case "getConnectionStatus":
                    // Answers the state's value rather than the enum, because the standard channel
                    // codec carries only plain values.
                    result.success(this.getBluetoothManager().getConnectionState().getValue());
                    break;
                case "abortBluetoothLifecycle":
                    // A missing or unknown reason fails before the manager is touched; the same
                    // check guards the finish and begin lifecycle calls.
                    Task abortReason = this.parseLifecycleReason(args != null ? args.get("reason") : null);
                    if (abortReason == null) {
                        result.error("INVALID_PARAM", "reason must be unbind or logout", null);
                        return;
                    }

                    this.getBluetoothManager().abortLifecycle(abortReason, (value) -> BluetoothMethodHandler.replyAbortLifecycle(result, (LifecycleSnapshot) value));
                    break;
                case "finishBluetoothLifecycle":
                    Task finishReason = this.parseLifecycleReason(args != null ? args.get("reason") : null);
                    if (finishReason == null) {
                        result.error("INVALID_PARAM", "reason must be unbind or logout", null);
                        return;
                    }

                    this.getBluetoothManager().finishLifecycle(finishReason, (value) -> BluetoothMethodHandler.replyFinishLifecycle(result, (LifecycleSnapshot) value));
                    break;
                case "getRecordingState":
                    // Answered synchronously with the manager's status map.
                    result.success(this.getBluetoothManager().buildStatusMap());
                    break;
                case "executeUnbindSequence":
                    Object keepRecordingsValue = args != null ? args.get("keepRecordings") : null;
                    Boolean keepRecordingsFlag = keepRecordingsValue instanceof Boolean ? (Boolean) keepRecordingsValue : null;
                    // As with factoryReset, keepRecordings defaults to true unless an explicit
                    // false is sent.
                    boolean keepRecordings = keepRecordingsFlag != null ? keepRecordingsFlag : true;
                    this.getBluetoothManager().executeUnbindSequence(keepRecordings, (value) -> BluetoothMethodHandler.replyExecuteUnbind(result, (BluetoothUnbindResult) value));
                    break;
                case "uploadFile":
                    {
                        Object fileNameValue = args != null ? args.get("fileName") : null;
                        String fileName = fileNameValue instanceof String ? (String) fileNameValue : null;
                        Object fileIndexValue = args != null ? args.get("fileIndex") : null;
                        Integer fileIndex = fileIndexValue instanceof Integer ? (Integer) fileIndexValue : null;
                        Object durationValue = args != null ? args.get("duration") : null;
                        Integer duration = durationValue instanceof Integer ? (Integer) durationValue : null;
                        Object fileSizeValue = args != null ? args.get("fileSize") : null;
                        Integer fileSize = fileSizeValue instanceof Integer ? (Integer) fileSizeValue : null;
                        // All four values must be present with exactly these types; a Dart int too
                        // large for 32 bits arrives as a Long and is treated as missing.
                        if (fileName != null && fileIndex != null && duration != null && fileSize != null) {
                            // The suffix check lowercases with Locale.ROOT, so REC_01.ASR passes
                            // whatever the device locale is, while rec_01.wav, a zero duration or
                            // a zero size answers INVALID_UPLOAD_FILE.
                            if (duration <= 0 || fileSize <= 0 || !StringsKt.endsWith(fileName.toLowerCase(Locale.ROOT), ".asr", false)) {
                                result.error("INVALID_UPLOAD_FILE", "Invalid hardware upload file metadata", null);
                                return;
                            }

                            Object useFastUploadValue = args != null ? args.get("useFastUpload") : null;
                            Boolean useFastUploadFlag = useFastUploadValue instanceof Boolean ? (Boolean) useFastUploadValue : null;
                            boolean useFastUpload = useFastUploadFlag != null ? useFastUploadFlag : false;
                            DeviceFile deviceFile = new DeviceFile(fileIndex, duration, fileName, fileSize);
                            AppLog.debug("BluetoothHandler", "📤 开始上传文件: " + fileName + " (index=" + fileIndex + ", duration=" + duration + "s, size=" + fileSize + "字节)");
                            AppLog.debug("BluetoothHandler", "   上传方式: " + (useFastUpload ? "WiFi快传" : "蓝牙上传"));
                            // Answers null as soon as startUpload returns, so the reply says
                            // nothing about whether the upload itself succeeds.
                            UploadManager.Companion.getInstance(this.context).startUpload(deviceFile, useFastUpload);
                            result.success(null);
                            break;
                        }

                        result.error("INVALID_PARAM", "Missing required parameters", null);
                        return;
                    }
                case "checkPermissions":
                    // Reports the manager's current permission state without requesting anything.
                    result.success(this.getBluetoothManager().hasBluetoothPermission());
                    break;
                case "getBatteryLevel":
                    this.getBluetoothManager().queryBatteryLevel((value) -> BluetoothMethodHandler.replyBatteryLevel(result, (Integer) value));
                    break;
                case "getCachedDeviceInfo":
                    // Answers the cached storage info directly, with no callback and no device
                    // query.
                    result.success(this.getBluetoothManager().getDeviceStorageInfo());
                    break;
                case "getFactoryBlueTooth":
                    this.getBluetoothManager().requestFactoryInfo((value) -> BluetoothMethodHandler.replyFactoryBluetooth(result, this, (Boolean) value));
                    break;
                case "getFirmwareVersion":
                    this.getBluetoothManager().requestFirmwareVersion((value) -> BluetoothMethodHandler.replyFirmwareVersion(result, (String) value));
                    break;
                case "isLocationServiceEnabled":
                    {
                        boolean enabled = true;
                        Object locationService = this.context.getSystemService(Context.LOCATION_SERVICE);
                        LocationManager locationManager = locationService instanceof LocationManager ? (LocationManager) locationService : null;
                        // API 28 and newer ask the location manager directly; a missing location
                        // service counts as disabled.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            enabled = locationManager != null ? locationManager.isLocationEnabled() : false;
                        } else {
                            try {
                                // Older versions read the secure location mode, which defaults to
                                // off when unset, so any mode other than off counts as enabled.
                                enabled = Settings.Secure.getInt(this.context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
                            } catch (Exception exception) {
                                // If the setting cannot be read, the check reports enabled instead
                                // of failing the call.
                                enabled = true;
                            }
                        }

                        result.success(enabled);
                        break;
                    }
                case "saveBindingInfo":
                    {
                        Object snValue = args != null ? args.get("sn") : null;
                        String sn = snValue instanceof String ? (String) snValue : null;
                        Object nameValue = args != null ? args.get("name") : null;
                        String deviceName = nameValue instanceof String ? (String) nameValue : null;
                        // Both sn and name are required; the binding is saved synchronously and
                        // the call answers true.
                        if (sn != null && deviceName != null) {
                            this.getBluetoothManager().saveBinding(sn, deviceName);
                            result.success(true);
                            break;
                        }

                        result.error("INVALID_PARAM", "Missing sn or name", null);
                        return;
                    }
                case "bindDevice":
                    this.getBluetoothManager().sendBindCommand((value) -> BluetoothMethodHandler.replyBindDevice(result, (Boolean) value));
                    break;
                case "getDeviceInfo":
                    // Unlike getAllDeviceInfo, this answers the current cache at once without
                    // asking the manager to read the device first.
                    result.success(this.getBluetoothManager().getDeviceInfoCache().toMap());
                    break;
                case "disconnect":
                    // The reason is optional here; an unrecognized one becomes null and is still
                    // passed on, whereas the lifecycle calls reject it.
                    Task disconnectReason = args != null ? this.parseLifecycleReason(args.get("reason")) : null;
                    this.getBluetoothManager().manualDisconnect(disconnectReason);
                    result.success(null);
                    break;
                case "startRecording":
                    this.getBluetoothManager().startRecording((value) -> BluetoothMethodHandler.replyStartRecording(result, (Boolean) value));
                    break;
                case "sendCommand":
                    String commandCorrelationId = null;
                    Object commandValue = args != null ? args.get("command") : null;
                    List byteList = commandValue instanceof List ? (List) commandValue : null;
                    // A missing or non-list command fails, but an empty list is accepted and
                    // passed on as an empty byte array.
                    if (byteList == null) {
                        result.error("INVALID_PARAM", "Missing command", null);
                        return;
                    }

                    // Non-integer entries are skipped; integers are truncated to bytes.
                    Collection commandBytes = new ArrayList();
                    for (Object element : byteList) {
                        Integer intValue = element instanceof Integer ? (Integer) element : null;
                        Byte byteValue = intValue != null ? (byte) intValue.intValue() : null;
                        if (byteValue != null) {
                            commandBytes.add(byteValue);
                        }
                    }
                    // Example: [248, 1, "x", 300] yields F8 01 2C, because "x" is skipped and 300
                    // keeps only its low byte, 44.
                    byte[] bytes = CollectionsKt.toByteArray(commandBytes);
                    Object timeoutArg = args != null ? args.get("timeoutMs") : null;
                    Number timeoutNumber = timeoutArg instanceof Number ? (Number) timeoutArg : null;
                    // Any Number is accepted and truncated to long, so 1500.9 becomes 1500; when
                    // the value is absent, null is passed on.
                    Long timeoutMs = timeoutNumber != null ? Long.valueOf(timeoutNumber.longValue()) : null;
                    Object correlationIdArg = args != null ? args.get("correlationId") : null;
                    // A correlationId of any other type is ignored, which leaves the command
                    // impossible to cancel through cancelCommand.
                    if (correlationIdArg instanceof String) {
                        commandCorrelationId = (String) correlationIdArg;
                    }

                    // Holder shared with the reply lambda; its element stays null until the send
                    // call returns.
                    Ref.ObjectRef commandIdRef = new Ref.ObjectRef();
                    // The lambda below can capture only effectively final locals.
                    // commandCorrelationId is assigned twice, so this single-assignment copy is
                    // captured instead.
                    String capturedCorrelationId = commandCorrelationId;
                    // The command id is known only once this call returns, so it is stored in
                    // commandIdRef.element afterwards, and the reply callback reads it from there to
                    // drop its own pending entry. A correlationId is registered only when both it
                    // and the returned id are non-null, so cancelCommand can find only commands
                    // that were given a correlationId.
                    Long commandId = BluetoothManager2.sendPacketDefault(this.getBluetoothManager(), bytes, timeoutMs, this.buildFrameMatcher(bytes), null, (value) -> BluetoothMethodHandler.replySendCommand(capturedCorrelationId, result, commandIdRef, this, (CommandTransactionResult) value), 8, null);
                    commandIdRef.element = commandId;
                    if (commandCorrelationId != null && commandId != null) {
                        this.pendingCommandIds.put(commandCorrelationId, commandId);
                    }
                    // Nothing answers here; the reply comes only from replySendCommand when the
                    // manager reports the transaction.
                    break;
                case "connect":
                    Object deviceIdValue = args != null ? args.get("deviceId") : null;
                    String deviceId = deviceIdValue instanceof String ? (String) deviceIdValue : null;
                    if (deviceId == null) {
                        result.error("INVALID_PARAM", "Missing deviceId", null);
                        return;
                    }

                    // This overload takes a callback, so the reply waits for the connect outcome,
                    // unlike startAutoConnect, which answers at once.
                    this.getBluetoothManager().connectDevice(deviceId, (value) -> BluetoothMethodHandler.replyConnect(result, (Boolean) value));
                    break;
                case "resumeRecording":
                    this.getBluetoothManager().resumeRecording((value) -> BluetoothMethodHandler.replyResumeRecording(result, (Boolean) value));
                    break;
                case "setRecordMode":
                    {
                        Object modeValue = args != null ? args.get("mode") : null;
                        String mode = modeValue instanceof String ? (String) modeValue : null;
                        if (mode == null) {
                            result.error("INVALID_PARAM", "Missing mode", null);
                            return;
                        }

                        // Mode strings map exactly: "recordAndUpload" and "realTimeTranscription"
                        // pick their modes, and any other string, such as "record", falls back to
                        // ONLY_RECORD.
                        RecordMode recordMode = Intrinsics.areEqual(mode, "recordAndUpload") ? RecordMode.RECORD_AND_UPLOAD : (Intrinsics.areEqual(mode, "realTimeTranscription") ? RecordMode.REAL_TIME_TRANSCRIPTION : RecordMode.ONLY_RECORD);
                        this.getBluetoothManager().setRecordMode(recordMode, (value) -> BluetoothMethodHandler.replySetRecordMode(result, (Boolean) value));
                        break;
                    }
                case "getFileList":
                    this.getBluetoothManager().requestFileList((value) -> BluetoothMethodHandler.replyFileList(result, (List) value));
                    break;
                case "queryRecordMode":
                    this.getBluetoothManager().queryRecordMode((value) -> BluetoothMethodHandler.replyRecordMode(result, (String) value));
                    break;
                case "clearBindingInfo":
                    // Clears synchronously and always answers true.
                    this.getBluetoothManager().clearBinding();
                    result.success(true);
                    break;
                case "stopRecordingForLogout":
                    this.getBluetoothManager().stopRecordingForLogout((value) -> BluetoothMethodHandler.replyStopRecordingForLogout(result, (CommandTransactionResult) value));
                    break;
                case "beginBluetoothLifecycle":
                    Task beginReason = this.parseLifecycleReason(args != null ? args.get("reason") : null);
                    if (beginReason == null) {
                        result.error("INVALID_PARAM", "reason must be unbind or logout", null);
                        return;
                    }

                    this.getBluetoothManager().beginLifecycle(beginReason, (snapshot) -> BluetoothMethodHandler.replyBeginLifecycle(result, (LifecycleSnapshot) snapshot));
                    break;
                case "requestPermissions":
                    Function1 permissionCallback = this.permissionHandler;
                    if (permissionCallback != null) {
                        // The handler receives result and must answer it; this branch does not
                        // answer it.
                        permissionCallback.invoke(result);
                    } else {
                        // With no handler, nothing is requested; the reply is the current
                        // hasBluetoothPermission value.
                        result.success(this.getBluetoothManager().hasBluetoothPermission());
                    }

                    break;
                case "stopScan":
                    this.getBluetoothManager().stopScan();
                    result.success(null);
                    break;
                case "deleteFile":
                    Object fileNameValue = args != null ? args.get("fileName") : null;
                    String fileName = fileNameValue instanceof String ? (String) fileNameValue : null;
                    if (fileName == null) {
                        result.error("INVALID_PARAM", "Missing fileName", null);
                        return;
                    }

                    this.getBluetoothManager().deleteFile(fileName, (value) -> BluetoothMethodHandler.replyDeleteFile(result, (Boolean) value));
                    break;
                case "hasBoundDevice":
                    // Answered synchronously from the manager's stored binding.
                    result.success(this.getBluetoothManager().hasBoundSn());
                    break;
                default:
                    result.notImplemented();
            }
        } else {
            // Reached when the call carries no method name at all.
            result.notImplemented();
        }
    }

    /**
     * success is unboxed, so the listener must not pass null for it; fileName is checked with
     * getClass, while mp3Path and cosUrl may be null and are sent as null map values.
     */
    public static Unit sendUploadComplete(BluetoothMethodHandler handler, String fileName, boolean success, String mp3Path, String cosUrl) {
        fileName.getClass();
        MethodChannel methodChannel = handler.channel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("onUploadComplete", MapsKt.mapOf(TuplesKt.to("fileName", fileName), TuplesKt.to("success", success), TuplesKt.to("mp3Path", mp3Path), TuplesKt.to("cosUrl", cosUrl)));
        }

        return Unit.INSTANCE;
    }

    /**
     * Each reply helper returns Unit so it fits the Kotlin function type that the manager's
     * callbacks take.
     */
    public static Unit replyStartRecording(MethodChannel.Result result, boolean succeeded) {
        result.success(succeeded);
        return Unit.INSTANCE;
    }

    public static Unit replyRenameFile(MethodChannel.Result result, boolean succeeded) {
        result.success(succeeded);
        return Unit.INSTANCE;
    }

    /**
     * Sends the adapter state as a single enabled flag inside a map.
     */
    public static Unit sendBluetoothStateChanged(BluetoothMethodHandler handler, boolean enabled) {
        MethodChannel methodChannel = handler.channel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("onBluetoothStateChanged", MapsKt.mapOf(TuplesKt.to("enabled", enabled)));
        }

        return Unit.INSTANCE;
    }

    /**
     * refreshed decides only between the cache map and null; the cache is read when the callback
     * runs, not when the call arrived.
     */
    public static Unit replyAllDeviceInfo(MethodChannel.Result result, BluetoothMethodHandler handler, boolean refreshed) {
        if (refreshed) {
            result.success(handler.getBluetoothManager().getDeviceInfoCache().toMap());
        } else {
            result.success(null);
        }

        return Unit.INSTANCE;
    }

    /**
     * getClass throws NullPointerException before result is answered if storageSpace is null.
     */
    public static Unit replyStorageSpace(MethodChannel.Result result, String storageSpace) {
        storageSpace.getClass();
        result.success(storageSpace);
        return Unit.INSTANCE;
    }

    public static Unit replySetRecordMode(MethodChannel.Result result, boolean succeeded) {
        result.success(succeeded);
        return Unit.INSTANCE;
    }

    /**
     * Sends the four recording fields as one map; code and duration are primitive parameters, so
     * the listener must supply both.
     */
    public static Unit sendRecordingStateChanged(BluetoothMethodHandler handler, boolean isRecording, int code, String fileName, int duration) {
        MethodChannel methodChannel = handler.channel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("onRecordingStateChanged", MapsKt.mapOf(TuplesKt.to("isRecording", isRecording), TuplesKt.to("code", code), TuplesKt.to("fileName", fileName), TuplesKt.to("duration", duration)));
        }

        return Unit.INSTANCE;
    }

    /**
     * Both code and message must be non-null, or getClass throws before anything is sent.
     */
    public static Unit sendError(BluetoothMethodHandler handler, String code, String message) {
        code.getClass();
        message.getClass();
        MethodChannel methodChannel = handler.channel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("onError", MapsKt.mapOf(TuplesKt.to("code", code), TuplesKt.to("message", message)));
        }

        return Unit.INSTANCE;
    }

    /**
     * Same shape as replyAllDeviceInfo: success answers the device info cache map, and failure
     * answers null.
     */
    public static Unit replyFactoryBluetooth(MethodChannel.Result result, BluetoothMethodHandler handler, boolean succeeded) {
        if (succeeded) {
            result.success(handler.getBluetoothManager().getDeviceInfoCache().toMap());
        } else {
            result.success(null);
        }

        return Unit.INSTANCE;
    }

    /**
     * stage is sent as its getValue() result rather than as the enum, so Dart receives a plain
     * value.
     */
    public static Unit sendUploadFailed(BluetoothMethodHandler handler, String fileName, UploadStage stage, String error) {
        fileName.getClass();
        stage.getClass();
        error.getClass();
        MethodChannel methodChannel = handler.channel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("onUploadFailed", MapsKt.mapOf(TuplesKt.to("fileName", fileName), TuplesKt.to("stage", stage.getValue()), TuplesKt.to("error", error)));
        }

        return Unit.INSTANCE;
    }

    /**
     * CommandResultMapper flattens the snapshot; the begin and abort replies use the same mapping,
     * so Dart receives one shape for all three lifecycle calls.
     */
    public static Unit replyFinishLifecycle(MethodChannel.Result result, LifecycleSnapshot snapshot) {
        snapshot.getClass();
        result.success(CommandResultMapper.INSTANCE.lifecycleToMap(snapshot));
        return Unit.INSTANCE;
    }

    public static Unit replyResumeRecording(MethodChannel.Result result, boolean succeeded) {
        result.success(succeeded);
        return Unit.INSTANCE;
    }

    public static Unit replyFactoryReset(MethodChannel.Result result, boolean succeeded) {
        result.success(succeeded);
        return Unit.INSTANCE;
    }

    public static Unit replyConnect(MethodChannel.Result result, boolean succeeded) {
        result.success(succeeded);
        return Unit.INSTANCE;
    }

    /**
     * Uses remove(key, value), so the entry is dropped only while it still maps to this command's
     * id; if a newer command reused the same correlationId, its entry survives. For example, a
     * reply for id 7 while the map holds 9 leaves 9 in place.
     */
    public static Unit replySendCommand(String correlationId, MethodChannel.Result result, Ref.ObjectRef commandIdRef, BluetoothMethodHandler handler, CommandTransactionResult transaction) {
        transaction.getClass();
        if (correlationId != null) {
            Number storedId = (Long) commandIdRef.element;
            if (storedId != null) {
                long commandId = storedId.longValue();
                handler.pendingCommandIds.remove(correlationId, commandId);
            }
        }

        // The reply is always a success that carries the mapped transaction, whatever the
        // transaction's outcome.
        result.success(CommandResultMapper.INSTANCE.transactionToMap(transaction));
        return Unit.INSTANCE;
    }

    public static Unit replySendOtaFile(MethodChannel.Result result, boolean succeeded) {
        result.success(succeeded);
        return Unit.INSTANCE;
    }

    public static Unit replyUnbind(MethodChannel.Result result, boolean succeeded) {
        result.success(succeeded);
        return Unit.INSTANCE;
    }

    public static Unit replyRecordMode(MethodChannel.Result result, String mode) {
        result.success(mode);
        return Unit.INSTANCE;
    }

    /**
     * Sends progress and speed together in one map per update.
     */
    public static Unit sendOtaProgress(BluetoothMethodHandler handler, double progress, int speed) {
        MethodChannel methodChannel = handler.channel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("onOtaProgress", MapsKt.mapOf(TuplesKt.to("progress", progress), TuplesKt.to("speed", speed)));
        }

        return Unit.INSTANCE;
    }

    public static Unit replyEnableWiFiFastUpload(MethodChannel.Result result, boolean succeeded) {
        result.success(succeeded);
        return Unit.INSTANCE;
    }

    public static Unit replySyncRTC(MethodChannel.Result result, boolean succeeded) {
        result.success(succeeded);
        return Unit.INSTANCE;
    }

    /**
     * Compares only the first two bytes; any further payload in the response is not examined.
     */
    public static boolean isValidFrame(byte[] expected, byte[] response) {
        response.getClass();
        // The length check keeps response[1] in range for one-byte responses. expected[1] is always
        // in range because buildFrameMatcher creates this predicate only for commands of at least
        // two bytes.
        return response.length >= 2 && response[0] == (byte) 0xF8 && response[1] == expected[1];
    }

    /**
     * Logs before and after forwarding; the second log is written even when the channel is null
     * and nothing was sent.
     */
    public static Unit sendConnectionStateChanged(BluetoothMethodHandler handler, ConnectionState state, String deviceName, String sn) {
        state.getClass();
        AppLog.debug("BluetoothHandler", "🔔 收到 BluetoothManager 连接状态变化: status=" + state.getValue() + ", deviceName=" + deviceName + ", sn=" + sn);
        AppLog.debug("BluetoothHandler", "   准备通过 MethodChannel 发送到 Flutter 层...");
        MethodChannel methodChannel = handler.channel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("onConnectionStateChanged", MapsKt.mapOf(TuplesKt.to("status", state.getValue()), TuplesKt.to("deviceName", deviceName), TuplesKt.to("sn", sn)));
        }

        AppLog.debug("BluetoothHandler", "   ✅ MethodChannel.invokeMethod 已调用");
        return Unit.INSTANCE;
    }

    public static Unit replyAbortLifecycle(MethodChannel.Result result, LifecycleSnapshot snapshot) {
        snapshot.getClass();
        result.success(CommandResultMapper.INSTANCE.lifecycleToMap(snapshot));
        return Unit.INSTANCE;
    }

    /**
     * Turns each discovered device into a map; the list starts at the input size when it is a
     * collection, otherwise at a capacity of 10.
     */
    public static Unit sendDeviceDiscovered(BluetoothMethodHandler handler, List devices) {
        devices.getClass();
        MethodChannel methodChannel = handler.channel;
        if (methodChannel != null) {
            Iterable deviceItems = devices;
            Collection deviceMaps = new ArrayList(CollectionsKt.collectionSizeOrDefault(deviceItems, 10));
            for (DiscoveredDevice device : (Iterable<DiscoveredDevice>) deviceItems) {
                deviceMaps.add(device.toMap());
            }

            methodChannel.invokeMethod("onDeviceDiscovered", MapsKt.mapOf(TuplesKt.to("devices", deviceMaps)));
        }

        return Unit.INSTANCE;
    }

    /**
     * CommandResultMapper turns the unbind result into a map, and that map is answered as a
     * success.
     */
    public static Unit replyExecuteUnbind(MethodChannel.Result result, BluetoothUnbindResult unbindResult) {
        unbindResult.getClass();
        result.success(CommandResultMapper.INSTANCE.unbindResultToMap(unbindResult));
        return Unit.INSTANCE;
    }

    public static Unit replyFirmwareVersion(MethodChannel.Result result, String version) {
        version.getClass();
        result.success(version);
        return Unit.INSTANCE;
    }

    /**
     * The reply is a success map even when started is false, so Dart reads failure from the map
     * and not from an error.
     */
    public static Unit replyStartScan(MethodChannel.Result result, boolean started, String code, String message) {
        code.getClass();
        message.getClass();
        result.success(MapsKt.mapOf(TuplesKt.to("started", started), TuplesKt.to("code", code), TuplesKt.to("message", message)));
        return Unit.INSTANCE;
    }

    public static Unit replyTriggerOtaChip(MethodChannel.Result result, boolean succeeded) {
        result.success(succeeded);
        return Unit.INSTANCE;
    }

    /**
     * Converts the DeviceFile entries one by one, so an empty list answers an empty list.
     */
    public static Unit replyFileList(MethodChannel.Result result, List deviceFiles) {
        deviceFiles.getClass();
        Iterable files = deviceFiles;
        Collection fileMaps = new ArrayList(CollectionsKt.collectionSizeOrDefault(files, 10));
        for (DeviceFile file : (Iterable<DeviceFile>) files) {
            fileMaps.add(file.toMap());
        }

        result.success(fileMaps);
        return Unit.INSTANCE;
    }

    /**
     * The event is sent with null arguments; only its name carries meaning.
     */
    public static Unit sendDeviceInitialized(BluetoothMethodHandler handler) {
        MethodChannel methodChannel = handler.channel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("onDeviceInitialized", null);
        }

        return Unit.INSTANCE;
    }

    public static Unit replyDeleteFile(MethodChannel.Result result, boolean succeeded) {
        result.success(succeeded);
        return Unit.INSTANCE;
    }

    /**
     * The level is a primitive int, so a null from the manager throws when it is unboxed before
     * this runs.
     */
    public static Unit replyBatteryLevel(MethodChannel.Result result, int level) {
        result.success(level);
        return Unit.INSTANCE;
    }

    /**
     * filePath is not null-checked here, unlike in sendRecordingFileComplete, so a null path is
     * sent as a null value.
     */
    public static Unit sendHardwareLogComplete(BluetoothMethodHandler handler, String filePath) {
        MethodChannel methodChannel = handler.channel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("onHardwareLogComplete", MapsKt.mapOf(TuplesKt.to("filePath", filePath)));
        }

        return Unit.INSTANCE;
    }

    public static Unit replyStopRecording(MethodChannel.Result result, boolean succeeded) {
        result.success(succeeded);
        return Unit.INSTANCE;
    }

    public static Unit replyPauseRecording(MethodChannel.Result result, boolean succeeded) {
        result.success(succeeded);
        return Unit.INSTANCE;
    }

    public static Unit sendRecordingFileComplete(BluetoothMethodHandler handler, String filePath) {
        filePath.getClass();
        MethodChannel methodChannel = handler.channel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("onRecordingFileComplete", MapsKt.mapOf(TuplesKt.to("filePath", filePath)));
        }

        return Unit.INSTANCE;
    }

    public static Unit replyBindDevice(MethodChannel.Result result, boolean succeeded) {
        result.success(succeeded);
        return Unit.INSTANCE;
    }

    /**
     * The status map is forwarded unchanged after the null check.
     */
    public static Unit replyRecordingStatus(MethodChannel.Result result, Map status) {
        status.getClass();
        result.success(status);
        return Unit.INSTANCE;
    }

    /**
     * stage goes out as its value and progress as a double, alongside the file name and speed.
     */
    public static Unit sendUploadProgress(BluetoothMethodHandler handler, String fileName, UploadStage stage, double progress, int speed) {
        fileName.getClass();
        stage.getClass();
        MethodChannel methodChannel = handler.channel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("onUploadProgress", MapsKt.mapOf(TuplesKt.to("fileName", fileName), TuplesKt.to("stage", stage.getValue()), TuplesKt.to("progress", progress), TuplesKt.to("speed", speed)));
        }

        return Unit.INSTANCE;
    }

    /**
     * All four strings must be non-null; getClass throws before anything is sent otherwise.
     */
    public static Unit sendTranscodeComplete(BluetoothMethodHandler handler, String fileName, String mp3Path, String recordStartTime, String asrPath) {
        fileName.getClass();
        mp3Path.getClass();
        recordStartTime.getClass();
        asrPath.getClass();
        MethodChannel methodChannel = handler.channel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("onTranscodeComplete", MapsKt.mapOf(TuplesKt.to("fileName", fileName), TuplesKt.to("mp3Path", mp3Path), TuplesKt.to("recordStartTime", recordStartTime), TuplesKt.to("asrPath", asrPath)));
        }

        return Unit.INSTANCE;
    }

    public static Unit replyBindingResult(MethodChannel.Result result, boolean succeeded) {
        result.success(succeeded);
        return Unit.INSTANCE;
    }

    /**
     * Sent with null arguments, like sendDeviceInitialized.
     */
    public static Unit sendHardwareLogStorageFull(BluetoothMethodHandler handler) {
        MethodChannel methodChannel = handler.channel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("onHardwareLogStorageFull", null);
        }

        return Unit.INSTANCE;
    }

    /**
     * Answers with the same transaction map shape that sendCommand uses.
     */
    public static Unit replyStopRecordingForLogout(MethodChannel.Result result, CommandTransactionResult transaction) {
        transaction.getClass();
        result.success(CommandResultMapper.INSTANCE.transactionToMap(transaction));
        return Unit.INSTANCE;
    }

    /**
     * Runs once, from the lazy initializer, passing the handler's context to getInstance.
     */
    public static BluetoothManager2 createBluetoothManager(BluetoothMethodHandler handler) {
        return BluetoothManager2.Companion.getInstance(handler.context);
    }

    public static Unit replyBeginLifecycle(MethodChannel.Result result, LifecycleSnapshot snapshot) {
        snapshot.getClass();
        result.success(CommandResultMapper.INSTANCE.lifecycleToMap(snapshot));
        return Unit.INSTANCE;
    }

    /**
     * The three arguments are not sent; the payload is the manager's whole device info cache map,
     * read when the event fires.
     */
    public static Unit sendDeviceInfoUpdated(BluetoothMethodHandler handler, int batteryLevel, String firmwareVersion, String storageSpace) {
        MethodChannel methodChannel = handler.channel;
        if (methodChannel != null) {
            methodChannel.invokeMethod("onDeviceInfoUpdated", handler.getBluetoothManager().getDeviceInfoCache().toMap());
        }

        return Unit.INSTANCE;
    }

    /**
     * Has no members besides its constructors.
     */
    public static final class Companion {
        /**
         * Delegates to the no-argument constructor; the marker is not used.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
