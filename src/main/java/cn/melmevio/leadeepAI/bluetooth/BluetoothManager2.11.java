package cn.melmevio.leadeepAI.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Handler;

import bc.a_2;
import bc.l_2;
import bc.p_2;
import bc.q_2;
import bc.r_2;

import cc.g_2;
import cc.m_2;

import app.bluetooth.CommandResult;
import app.bluetooth.ConnectionState;
import app.bluetooth.DeviceInfo;
import app.bluetooth.DeviceStatus;
import app.bluetooth.FileManager;
import app.bluetooth.NameHolder;
import app.bluetooth.TransferMode;
import app.bluetooth.Uuids;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import logging.AppLog;

import pb.h0_2;

public final class BluetoothManager2 {
    public static final long[] RETRY_DELAYS_MS = {0L, 400L, 1000L, 1800L};
    public DescriptorWriteRequest pendingWrite;
    public String cachedBoundDeviceName;
    public boolean busy;
    public Runnable timeoutTask;

    // ==================== 监听与回调 ====================
    public l_2 statusCallback;
    public Runnable timeoutTask2;
    public r_2 errorListener;
    public volatile long bytesWritten;
    public q_2 dataListener;
    public a_2 connectedListener;
    public l_2 bondCallback;
    public p_2 dataSink;
    public volatile a_2 activeCommand;
    public l_2 initDoneAction;
    public l_2 bindCallback;

    public volatile boolean primaryNotifyEnabled;
    public boolean hardwareLogActive;
    public FileOutputStream logStream;
    public String logFileName;
    public FileOutputStream uploadStream;
    public double expectedBytes;
    public double receivedBytes;
    public long lastActivity;
    public boolean scanRequested;
    public BluetoothGatt gatt;
    public double lastReceivedBytes;
    public BluetoothGattCharacteristic commandCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic dataChar;
    public BluetoothGattCharacteristic fileChar;
    public boolean uploadStarted;
    public BluetoothGattCharacteristic batteryCharacteristic;
    public volatile boolean dataReady;
    public BluetoothGattCharacteristic configCharacteristic;
    public boolean uploadCancelled;
    public FileOutputStream backupStream; // 音频流写入句柄

    // ==================== 录音状态 ====================
    public String fileName;
    public int currentDuration;

    public boolean manualDisconnect; // 标记是否主动断开
    public l_2 connectCallback2;
    public String boundDeviceSn;
    public final Context context;
    public DeviceInfo recordingState;
    public final DeviceStatus deviceStatus;
    public final NameHolder commandQueue;
    public final ConcurrentHashMap deviceCache;
    public final Handler mainHandler;
    public final ArrayDeque writeQueue;
    public volatile long sessionId;
    public FileManager bondManager;
    public final Set completedUuids;
    public final Set ignoredAddresses;
    public final Object lock;
    public long uploadChunkSize;
    public int lastChunkIndex; // -1 表示未开始
    public String streamFileName;
    public boolean transferPending;
    public TransferMode transferMode;

    public final void clearFileUploadState() {
        // All upload fields are reset in one step under lock, so no reader holding the same lock
        // sees a partly cleared state.
        synchronized (lock) {
            dataReady = false;
            uploadStream = null;
            uploadStarted = false;
            uploadCancelled = false;
            // 1048576 bytes is 1024 × 1024, one MiB.
            this.uploadChunkSize = 1048576L;
            lastChunkIndex = -1;
            this.expectedBytes = 0.0;
            this.receivedBytes = 0.0;
            this.lastActivity = 0L;
            this.lastReceivedBytes = 0.0;
            resetCounters();
            AppLog.debug("BluetoothManager", "🧹 清理文件上传状态");
        }
    }

    public final r_2 getErrorListener() {
        return this.errorListener;
    }

    public final void setStatusCallback(l_2 callback) {
        this.statusCallback = callback;
    }

    /**
     * 清除绑定信息
     */
    public final void clearBinding() {
        // The connection state is set last, after the bound address, names and device cache have
        // been cleared.
        clearPendingState();

        setBoundAddress(null);
        setBoundDeviceName(null);
        boundDeviceSn = null;
        cachedBoundDeviceName = null;

        // ✅ 清除设备信息缓存
        clearDeviceCache();

        setConnectionState(ConnectionState.NOT_BOUND);

        AppLog.debug("BluetoothManager", "🧹 清除绑定信息");
    }

    public final Map getRecordingStatus() {
        return h0_2.j(ob.l_2.a("isRecording", recordingState != DeviceInfo.IDLE),
                ob.l_2.a("code", recordingState.getCode()), ob.l_2.a("fileName", fileName),
                ob.l_2.a("duration", currentDuration));
    }

    public final void setDataListener(q_2 listener) {
        this.dataListener = listener;
    }

    public final void clearDeviceCache() {
        setCachedFirmwareVersion(null);
        setCachedBatteryLevel(0);
        setCachedStorageTotal(0);
        setCachedStorageUsed(0);
        AppLog.debug("BluetoothManager", "🧹 [缓存] 已清除设备信息缓存");
    }

    public final void queryStorageInfo(l_2 callback) {
        // With a cached value the callback is called at once and the command is still sent, so the
        // callback can be invoked twice. hasCache tells the response handler which case applies.
        boolean hasCache = deviceStatus.getStorageCacheTime() > 0;
        if (hasCache) {
            AppLog.debug("BluetoothManager", "📦 [缓存] 返回存储空间缓存: " + deviceStatus.getStorageCache());
            callback.a(deviceStatus.getStorageCache());
        }
        // 向设备请求最新的存储空间信息
        sendCommand$default(this, new byte[]{-24}, null, null, null,
                response -> onStorageInfoResponse(this, hasCache, callback, (CommandResult) response), 14, null);
    }

    public final void setConnectedListener(a_2 listener) {
        this.connectedListener = listener;
    }

    public final void clearCharacteristics() {
        commandCharacteristic = null;
        notifyCharacteristic = null;
        dataChar = null;
        fileChar = null;
        batteryCharacteristic = null;
        configCharacteristic = null;
    }

    /**
     * Does nothing without an open stream or for an empty chunk. A write failure is logged, and
     * the stream stays open for later chunks.
     */
    public final void writeAudioChunk(byte[] chunk) {
        FileOutputStream stream = this.backupStream;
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

    public final void setDataSink(p_2 sink) {
        this.dataSink = sink;
    }

    /**
     * Flush and close failures are ignored. logStream, hardwareLogActive and logFileName are reset
     * either way. The path is posted to the main thread only when a file name existed.
     */
    public final void closeHardwareLog() {
        try {
            OutputStream stream = this.logStream;
            if (stream != null) {
                stream.flush();
            }
            FileOutputStream stream2 = this.logStream;
            if (stream2 != null) {
                stream2.close();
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
        // The directory is a sibling of the files directory. For a files directory D/files, the
        // log is at D/app_flutter/hardware_log/<name>.
        File flutterDir = new File(baseDir.getParentFile(), "app_flutter");
        File dir = new File(flutterDir, "hardware_log");
        File file = new File(dir, fileName);
        String filePath = file.getAbsolutePath();
        AppLog.debug("BluetoothManager", "📋 硬件日志文件已保存: " + filePath);
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                BluetoothManager2.notifyErrorMessage(BluetoothManager2.this, filePath);
            }
        });
    }

    public final void onDescriptorWrite2(BluetoothGatt ctx,
                                         BluetoothGattDescriptor descriptor,
                                         int status,
                                         long sourceGeneration) {

        // Callbacks from an earlier GATT or generation are dropped before pendingWrite, busy or
        // any timeout is touched, so a late reply cannot complete the current request.
        if (!isCurrentGatt(ctx, sourceGeneration)) {
            AppLog.warn("BluetoothManager",
                    "⏭️ 忽略旧 GATT/世代 CCCD 回调: "
                            + descriptor.getCharacteristic().getUuid()
                            + ", status=" + status);
            return;
        }

        // A callback is accepted only while a request is in flight and that request was issued for
        // the same generation as the callback.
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
        if (!m_2.a(descriptor.getUuid(), active.getDescriptor().getUuid()) ||
                !m_2.a(
                        descriptor.getCharacteristic().getUuid(),
                        active.getDescriptor().getCharacteristic().getUuid())) {

            // Reached when the descriptor or characteristic UUID differs from the in-flight
            // request. The request stays pending and its timeout keeps running.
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
        if (m_2.a(
                descriptor.getCharacteristic().getUuid(),
                Uuids.INSTANCE.getPrimaryNotifyUuid())) {
            // timeoutTask2 is cancelled for the primary notify characteristic even when the write
            // failed, because this runs before the status check.
            Runnable auth = timeoutTask2;
            if (auth != null) {
                mainHandler.removeCallbacks(auth);
            }
            timeoutTask2 = null;
        }
        // busy is cleared on both the failure path and the success path.
        busy = false;
        UUID uuid = descriptor.getCharacteristic().getUuid();

        // ==========================================
        // 4. 处理底层写入失败情况
        // ==========================================
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // pendingWrite and timeoutTask are still set when handleWriteFailure runs. Only the
            // success path clears them.
            handleWriteFailure(active, "onDescriptorWrite status=" + status);
            return;
        }

        // ==========================================
        // 5. 处理底层写入成功情况
        // ==========================================
        Runnable task = timeoutTask;
        if (task != null) {
            mainHandler.removeCallbacks(task);
        }
        timeoutTask = null;

        pendingWrite = null;

        // The UUID moves from the failed set to the completed set. A characteristic that failed
        // earlier and later succeeded is therefore counted once, as completed.
        ignoredAddresses.remove(uuid);
        completedUuids.add(uuid);

        if (m_2.a(uuid, Uuids.INSTANCE.getPrimaryNotifyUuid())) {
            primaryNotifyEnabled = true;
        }

        int attempts = active.getAttempts();
        AppLog.debug("BluetoothManager",
                "✅ [BLE][init#" + sourceGeneration + "] CCCD 写入成功: "
                        + uuid
                        + ", attempt=" + attempts);

        // Only an initialization write for the status notify characteristic schedules
        // forceCloseStaleGatt. It runs 500 ms later with the callback's GATT and generation.
        if (active.isInitializationWrite() &&
                m_2.a(uuid, Uuids.INSTANCE.getStatusNotifyUuid())) {
            mainHandler.postDelayed(() ->
                    forceCloseStaleGatt(this, ctx, sourceGeneration), 500L);
        }

        // finishInit runs after every matched successful write, not only after the last one.
        finishInit();
    }

    /**
     * Returns false only when there is no GATT, the generation is stale, or a required step failed
     * and failConnect was called. True lets setup continue, including when an optional
     * characteristic is skipped.
     */
    public final boolean enableNotification(BluetoothGattCharacteristic ch, long generation, boolean isRequired, boolean isInitializationWrite) {
        BluetoothGatt currentGatt = gatt;
        if (currentGatt == null) {
            return false;
        }
        if (!isCurrentGatt(currentGatt, generation)) {
            return false;
        }
        // A missing characteristic fails the connection whenever it is required. The two later
        // failures fail it only when both isRequired and isInitializationWrite are set.
        if (ch == null) {
            if (isRequired) {
                failConnect(currentGatt, generation, "缺少必要通知 characteristic");
                return false;
            }
            AppLog.warn("BluetoothManager", "⚠️ [BLE][init#" + generation + "] 可选通知 characteristic 不存在，跳过");
            return true;
        }
        UUID uuid = ch.getUuid();
        if (!currentGatt.setCharacteristicNotification(ch, true)) {
            // UUIDs that could not be enabled are recorded here. A later successful CCCD write
            // removes them.
            ignoredAddresses.add(uuid);
            String msg = "setCharacteristicNotification 返回 false: " + uuid;
            if (isRequired && isInitializationWrite) {
                failConnect(currentGatt, generation, msg);
                return false;
            }
            AppLog.warn("BluetoothManager", "⚠️ [BLE][init#" + generation + "] " + msg);
            // 可选特征设置失败不影响init流程，返回 true 继续
            return true;
        }
        BluetoothGattDescriptor descriptor = ch.getDescriptor(Uuids.INSTANCE.getCccdUuid());
        if (descriptor == null) {
            ignoredAddresses.add(uuid);
            String msg = "缺少 CCCD: " + uuid;
            if (isRequired && isInitializationWrite) {
                failConnect(currentGatt, generation, msg);
                return false;
            }
            AppLog.warn("BluetoothManager", "⚠️ [BLE][init#" + generation + "] " + msg);
            return true;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // This only queues the write. The descriptor value was set just above, so the queued
        // object carries the enable value.
        writeQueue.addLast(new DescriptorWriteRequest(descriptor, generation, isInitializationWrite, isRequired, 0, 16, null));
        return true;
    }

    public final void setBindCallback(l_2 callback) {
        this.bindCallback = callback;
    }

    /**
     * Flush and close errors are ignored, and the handle is dropped regardless. streamFileName is
     * reset to an empty string. An empty name, notify set to false, or a zero-length file
     * suppresses the ready callback.
     */
    public final void closeStreamFile(boolean notify) {
        FileOutputStream stream = this.backupStream;
        if (stream == null) {
            return;
        }
        try {
            stream.flush();
            stream.close();
        } catch (Exception ignored) {
        }
        this.backupStream = null;
        String streamName = this.streamFileName;
        this.streamFileName = "";
        if (!notify || streamName.length() == 0) {
            return;
        }
        // The file is looked up as asr/<name> under the app's files directory.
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

    public final void handleDisconnect(final BluetoothGatt ctx) {
        // Only the current GATT is processed. A disconnect from a replaced GATT must not close or
        // null the active one.
        if (ctx != this.gatt) {
            AppLog.warn("BluetoothManager", "⏭️ 忽略旧 GATT 的断开处理");
            return;
        }
        cancelConnectTimeout();
        deviceStatus.setBatteryAcquiredFromAllInfo(false);
        logStep("gatt disconnected");
        ctx.close();
        this.gatt = null;
        clearCharacteristics();
        if (hardwareLogActive) {
            closeHardwareLog();
        }
        // The pending connect callback receives false once and is then cleared, so it is not
        // invoked again.
        l_2 callback = this.connectCallback2;
        if (callback != null) {
            AppLog.debug("BluetoothManager", "   ⚠️ 连接阶段断开，通知 Flutter 连接失败");
            callback.a(false);
            this.connectCallback2 = null;
        }
        // sessionId and bytesWritten are passed before resetGattState and rebuildUploader run.
        this.bondManager.onGattDisconnected(this.sessionId, this.bytesWritten);
        resetGattState("gatt disconnected", true);

        rebuildUploader();
        cancelPendingTasks();
        AppLog.debug("BluetoothManager", "🔌 handleDisconnect 处理断开连接:");
        AppLog.debug("BluetoothManager", "   • hasBoundDevice: " + hasDeviceName());
        AppLog.debug("BluetoothManager", "   • boundDeviceSn: " + getDeviceName());
        AppLog.debug("BluetoothManager", "   • boundDeviceName: " + getBoundDeviceName());
        AppLog.debug("BluetoothManager", "   • isManualDisconnect: " + manualDisconnect);
        AppLog.debug("BluetoothManager", "   • isBluetoothEnabled: " + isBluetoothEnabled());
        AppLog.debug("BluetoothManager", "   • _cachedBoundDeviceSn: " + boundDeviceSn);
        AppLog.debug("BluetoothManager", "   • _cachedBoundDeviceName: " + cachedBoundDeviceName);
        AppLog.debug("BluetoothManager", "   • batteryLevel: " + deviceStatus.getBatteryLevel() + "%");

        // With Bluetooth off, a bound device and a non-manual disconnect give
        // SYSTEM_BLUE_SWITCH_OFF. With Bluetooth on, the same condition gives DISCONNECTED and a
        // reconnect check after 2000 ms. Every other case gives NOT_BOUND, and the binding fields
        // are not cleared.
        if (!isBluetoothEnabled()) {
            AppLog.debug("BluetoothManager", "   ⚠️ 系统蓝牙已关闭，更新状态为 SYSTEM_BLUE_SWITCH_OFF");
            if (hasDeviceName() && !manualDisconnect) {
                setConnectionState(ConnectionState.SYSTEM_BLUE_SWITCH_OFF);
            } else {
                setConnectionState(ConnectionState.NOT_BOUND);
            }
        } else {
            boolean shouldReconnect = hasDeviceName() && !manualDisconnect;

            if (shouldReconnect) {
                setConnectionState(ConnectionState.DISCONNECTED);
                AppLog.debug("BluetoothManager", "   ✅ 状态更新为: DISCONNECTED（将自动重连）");

                this.mainHandler.postDelayed(
                        () -> reconnectIfNeeded(this), 2000L
                );

            } else {
                AppLog.warn("BluetoothManager", "   ⚠️ 状态更新为: NOT_BOUND");
                if (!hasDeviceName()) {
                    AppLog.error("BluetoothManager", "   ❌ hasBoundDevice=false，可能是绑定信息丢失！");
                }
                if (manualDisconnect) {
                    AppLog.debug("BluetoothManager", "   ℹ️  isManualDisconnect=true，用户主动断开");
                }
                setConnectionState(ConnectionState.NOT_BOUND);
            }
        }
    }

    public final void setActiveCommand(a_2 command) {
        this.activeCommand = command;
    }

    /**
     * The marker argument is ignored.
     */
    public BluetoothManager2(Context context, g_2 marker) {
        this(context);
    }

    // ==================== 单例实例 ====================
    public static final class Companion {
        public Companion(g_2 marker) {
            this();
        }

        public Companion() {
        }

        /**
         * The instance is checked again inside the lock, because another thread may have created
         * it between the first check and acquiring the lock. Only the application context is kept,
         * so the singleton holds no Activity context.
         */
        public final BluetoothManager2 getInstance(Context context) {
            BluetoothManager2 manager = BluetoothManager2.getInstance();
            if (manager != null) {
                return manager;
            }
            synchronized(this) {
                BluetoothManager2 currentManager = BluetoothManager2.getInstance();
                if (currentManager == null) {
                    Context appContext = Objects.requireNonNull(context.getApplicationContext());
                    currentManager = new BluetoothManager2(appContext, null);
                    BluetoothManager2.setInstance(currentManager);
                }
                return currentManager;
            }
        }

    }

    /**
     * attempts is mutable and included in equals and hashCode, so changing it alters both. An
     * instance stored in a hash-based collection must not have its attempts changed while there.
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
            if (!m_2.a(this.descriptor, otherDescriptorWriteRequest.descriptor)) {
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

        public DescriptorWriteRequest(BluetoothGattDescriptor descriptor, long gattGeneration, boolean isInitializationWrite, boolean isRequired, int attempts, int defaultsMask, g_2 marker) {
            // The 0x10 bit of defaultsMask replaces attempts with 0. enableNotification passes 16,
            // so 16 & 0x10 = 0x10 and every queued request starts at attempts 0, whatever value is
            // given.
            this(descriptor, gattGeneration, isInitializationWrite, isRequired, (defaultsMask & 0x10) != 0 ? 0 : attempts);
        }
    }
}
