package cn.melmevio.leadeepAI.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.SparseArray;

import bc.l_2;
import bc.q_2;

import cc.m_2;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lc.x_2;

import logging.AppLog;

import pb.k0_2;
import pb.m0_2;

import app.bluetooth.CommandResult;
import app.bluetooth.CommandSender;
import app.bluetooth.CommandTransactionResult;
import app.bluetooth.ConnectionState;
import app.bluetooth.DeviceStatus;
import app.bluetooth.DrainCoordinator;
import app.bluetooth.FileManager;
import app.bluetooth.LifecycleSnapshot;
import app.bluetooth.Priority;
import app.bluetooth.RecordMode;
import app.bluetooth.Request;
import app.bluetooth.ResponseFactory;
import app.bluetooth.Task;
import app.bluetooth.TaskScheduler;
import app.bluetooth.TransferMode;
import protocol.UploadTokenManager;
import app.bluetooth.Uuids;

public final class BluetoothManager2 {

    public static final Companion Companion = new Companion(null);
    public static final long[] EMPTY_LONGS = {};
    private static final String TAG = "BluetoothManager";

    public DescriptorWriteRequest pendingWrite;
    public String boundDeviceName;
    public boolean busy;
    public q_2 statusListener;
    public Runnable descriptorRetryRunnable;
    public boolean manualDisconnect;
    public boolean servicesDiscovered;
    public boolean gattInitialized;
    public boolean gattInitFailed;
    public volatile boolean fileUploadReady;
    public double expectedBytes;
    public double receivedBytes;
    public BluetoothLeScanner scanner;
    public boolean destroyed;
    public BluetoothGatt gatt;
    public long lastDropLogTime;
    public int droppedPacketCount;
    public int droppedByteCount;
    public volatile boolean uploadActive;
    public BluetoothGattCharacteristic configCharacteristic;
    public boolean firstUploadPacketLogged;
    public boolean scanning;
    public volatile long uploadStatusVersion;
    public volatile boolean uploadFinished;
    public Runnable scanTimeoutRunnable;
    public volatile long scanGeneration;
    public l_2 connectCallback;
    public String boundDeviceSn;
    public ConnectionState connectionState;
    public UploadTokenManager uploadTokens;
    public volatile int uploadStatusCode;
    public final DeviceStatus deviceStatus;
    public final List discoveredDevices;
    public final Handler handler;
    public final ArrayDeque descriptorQueue;
    public volatile long lastPacketTime;
    public final CommandSender commandSender;
    public FileManager bondManager;
    public final TaskScheduler commandBuilder;
    public final Set enabledNotifyUuids;
    public final Set subscribedCharacteristics;
    public long nextUploadLogThreshold;
    public int lastUploadProgressStep;
    public RecordMode recordMode;
    public final SharedPreferences prefs;
    public final ScanCallbackHandler scanCallback;
    public final GattCallbackHandler gattCallback;
    public boolean modeSwitchPending;
    public TransferMode transferMode;

    public final boolean isDeviceNameValid(String str) {
        if (str == null || lc.b0_2.b0(str)) {
            return false;
        }
        String upperCase = lc.b0_2.Q0(str).toString().toUpperCase(Locale.ROOT);
        return x_2.H(upperCase, "", false, 2, null);
    }

    public final void sendCommandAsync(String str, String str2, String str3, boolean z, boolean z2, int i, int i2, l_2 callback) {
        if (!isConnected() || this.gatt == null) {
            AppLog.error(TAG, "");
            notifyFailure(callback);
            return;
        }
        BluetoothGattCharacteristic bluetoothGattCharacteristic = this.configCharacteristic;
        if (bluetoothGattCharacteristic == null) {
            AppLog.error(TAG, "");
            notifyFailure(callback);
        } else {
            long jAcquireToken = this.commandBuilder.acquireToken();
            new Thread(() -> {
                runSendCommand(this, str, jAcquireToken, callback, str2, str3, i, i2, z, z2, bluetoothGattCharacteristic);
            }).start();
        }
    }

    public final void queryStatus2(l_2 callback) {
        enqueueCommand(this, new byte[]{}, null, createCallback(0), null, value -> onQueryStatusResult(callback, (CommandResult) value), 10, null);
    }

    public final String getBoundDeviceName() {
        String name = this.boundDeviceName;
        if (name != null) {
            return name;
        }
        return this.boundDeviceName = this.prefs.getString("bound_bluetooth_device_name", null);
    }

    public final boolean isCurrentDeviceNameValid() {
        return isDeviceNameValid(findDeviceNameByAddress());
    }

    public final void sendLifecycleCommand(l_2 callback) {
        long token = this.bondManager.nextToken(true);
        byte[] command = {2, 0};
        Request request = Request.copy(ResponseFactory.INSTANCE.createMatchedRequest(command, value -> isLifecycleAck((byte[]) value)), null, null, null, null, null, null, null,
                Priority.LIFECYCLE_CRITICAL, null, 383, null);
        this.bondManager.enqueueWithToken(token, command, request, value -> onLifecycleCommandResult(this, token, callback, (CommandTransactionResult) value));
    }

    public final String getBoundDeviceSn() {
        String sn = this.boundDeviceSn;
        if (sn != null) {
            return sn;
        }
        return this.boundDeviceSn = this.prefs.getString("bound_bluetooth_device_sn", null);
    }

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
            AppLog.debug(TAG, "" + this.deviceStatus.getStorageSummary());
        }
        if (this.deviceStatus.getFirmwareVersion().length() > 0) {
            AppLog.debug(TAG, "\ud83d\udce6 [\u7f13\u5b58] \u5df2\u52a0\u8f7d\u56fa\u4ef6\u7248\u672c\u7f13\u5b58: " + this.deviceStatus.getFirmwareVersion());
        }
    }

    public final void stopScan() {
        this.scanGeneration += 1L;
        BluetoothLeScanner leScanner = this.scanner;
        if (leScanner == null) {
            this.scanning = false;
            Runnable timeout = this.scanTimeoutRunnable;
            if (timeout != null) {
                this.handler.removeCallbacks(timeout);
            }
            this.scanTimeoutRunnable = null;
            AppLog.debug(TAG, "\u505c\u6b62\u626b\u63cf\uff08scanner\u4e3a\u7a7a\uff09");
            return;
        }
        if (!isBluetoothEnabled()) {
            this.scanning = false;
            Runnable timeout = this.scanTimeoutRunnable;
            if (timeout != null) {
                this.handler.removeCallbacks(timeout);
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
            this.handler.removeCallbacks(timeout);
        }
        this.scanTimeoutRunnable = null;
        AppLog.debug(TAG, "");
    }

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
            double totalStorage = getTotalStorage() / 1.073741824E9d;
            double totalStorage2 = getUsedStorage() / 1.073741824E9d;
            String format = String.format("", Arrays.copyOf(new Object[]{Double.valueOf(totalStorage2), Double.valueOf(totalStorage)}, 2));
            map.put("storageSpace", format);
        }
        AppLog.debug(TAG, "" + map);
        return map;
    }

    public final void logManufacturerData(String deviceName, SparseArray manufacturerData, byte[] selectedData) {
        AppLog.debug(TAG, "" + deviceName);
        AppLog.debug(TAG,
                "   selectedManufacturerData(len=" + (selectedData != null ? selectedData.length : 0) + ") ascii="
                + (selectedData != null ? toAsciiString(selectedData) : null) + " hex=" + (selectedData != null ? toHexString2(selectedData) : null));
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
                    pb.l_2.h(payload, combined, 2, 0, 0, 12, null);
                    String companyHex = Integer.toString(companyId, lc.a_2.a(16)).toUpperCase(Locale.ROOT);
                    AppLog.debug(TAG,
                            "" + index + "" + companyHex + " payloadLen=" + payload.length + " payloadAscii=" + toAsciiString(payload)
                            + " payloadHex=" + toHexString2(payload) + " combinedLen=" + combinedLength + " combinedAscii=" + toAsciiString(combined)
                            + " combinedHex=" + toHexString2(combined));
                }
            }
            return;
        }
        AppLog.debug(TAG, "   manufacturerSpecificData: empty");
    }

    public final void switchTransferMode(TransferMode mode, Long token, l_2 callback) {
        byte[] command = {10, mode.getCode()};
        AppLog.debug(TAG, "\ud83d\udd04 \u5207\u6362\u4f20\u8f93\u6a21\u5f0f\u5230: " + mode.getDisplayName());
        enqueueCommand(this, command, null, value -> isTransferModeResponse(mode, (byte[]) value), token,
                value -> onTransferModeSwitched(mode, this, token, callback, (CommandResult) value), 2, null);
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

    public final void logUploadProgress(int packetSize) {
        long received = (long) this.receivedBytes;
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
            int step = ic.e_2.h((int) (this.receivedBytes / expected * 100.0), 0, 100) / 5;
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

    public final void syncTime(l_2 callback) {
        int seconds = (int) (System.currentTimeMillis() / 1000);
        byte[] command = {};
        AppLog.debug(TAG, "" + seconds + " (" + new Date() + ")");
        Request request = ResponseFactory.createRequest(ResponseFactory.INSTANCE, command, null, 2, null);
        this.bondManager.enqueue(command, request, value -> onTimeSyncResult(callback, (CommandTransactionResult) value));
    }

    public final int getUsedStorage() {
        return this.prefs.getInt("device_used_storage", 0);
    }

    public final void updateUploadStatus(int code, String reason, boolean finished) {
        // Unknown codes are treated as 0
        if (code != 1 && code != 2) {
            code = 0;
        }
        this.uploadStatusCode = code;
        this.uploadFinished = finished || code == 0;
        this.uploadStatusVersion += 1L;
        String codeHex = Integer.toString(code, lc.a_2.a(16));
        AppLog.debug(TAG,
                "" + reason + ", code=0x"
                + lc.b0_2.k0(codeHex, 2, '0') + ", version=" + this.uploadStatusVersion);
    }

    public final void scheduleRun(long token, boolean flag, l_2 callback) {
        this.commandBuilder.scheduleRun(token, flag, callback);
    }

    public final String findDeviceNameByAddress() {
        BluetoothDevice bluetoothDevice2;
        String address;
        BluetoothGatt bluetoothGatt = this.gatt;
        if (bluetoothGatt != null && (bluetoothDevice2 = bluetoothGatt.getDevice()) != null && (address = bluetoothDevice2.getAddress()) != null) {
            Object found;
            Iterator it = this.discoveredDevices.iterator();
            while (true) {
                if (!it.hasNext()) {
                    found = null;
                    break;
                }
                Object next = it.next();
                if (m_2.a(((DiscoveredDevice) next).getAddress(), address)) {
                    found = next;
                    break;
                }
            }
            DiscoveredDevice discoveredDevice2 = (DiscoveredDevice) found;
            return discoveredDevice2 == null ? "" : discoveredDevice2.getDevType();
        }
        return "";
    }

    public final String toAsciiString(byte[] bArr) {
        StringBuilder sb = new StringBuilder(bArr.length);
        for (byte b : bArr) {
            int i = b & 255;
            sb.append(32 <= i && i < 127 ? (char) i : '.');
        }
        return sb.toString();
    }

    public final ConnectionState getConnectionState() {
        return this.connectionState;
    }

    // Completes GATT setup once discovery is done and no descriptor write is pending
    public final void checkGattInitComplete(BluetoothGatt bluetoothGatt, long gattGeneration) {
        if (isCurrentGatt(bluetoothGatt, gattGeneration) && this.servicesDiscovered && !this.gattInitialized && !this.gattInitFailed && !this.busy
                && this.pendingWrite == null && this.descriptorQueue.isEmpty() && this.descriptorRetryRunnable == null) {
            Collection missing = m0_2.e(k0_2.a(Uuids.INSTANCE.getNotifyUuids()), this.enabledNotifyUuids);
            if (!missing.isEmpty()) {
                failGattInit(bluetoothGatt, gattGeneration, "" + missing);
                return;
            }
            this.gattInitialized = true;
            cancelConnectTimeout();
            startPostInitTasks();
            setConnectionState(ConnectionState.CONNECTED);
            l_2 callback = this.connectCallback;
            if (callback != null) {
                callback.a(Boolean.TRUE);
            }
            this.connectCallback = null;
            AppLog.debug(TAG,
                    "" + gattGeneration + "] GATT \u521d\u59cb\u5316\u5b8c\u6210\uff1bfileUploadReady=" + this.fileUploadReady
                    + "" + this.subscribedCharacteristics);
            onGattInitialized();
        }
    }

    public final String toHexString2(byte[] bArr) {
        return pb.m_2.R(bArr, " ", null, null, 0, null, value -> formatHexByte((Byte) value), 30, null);
    }

    public final DeviceStatus getDeviceInfoCache() {
        return this.deviceStatus;
    }

    public final void requestDeviceStatus(boolean z, l_2 callback) {
        sendCommand(new byte[]{}, value -> onDeviceStatusResponse(callback, (Boolean) value));
    }

    public final void switchUploadChannel(String str, l_2 callback) {
        byte[] bArr;
        boolean z;
        if (!isConnected()) {
            AppLog.error(TAG, "");
            notifyFailure(callback);
            return;
        }
        if (m_2.a(str, "wifi")) {
            bArr = new byte[]{-26, 3};
            z = false;
        } else {
            if (!m_2.a(str, "main")) {
                AppLog.error(TAG, "" + str);
                notifyFailure(callback);
                return;
            }
            bArr = new byte[]{-26, 2};
            z = true;
        }
        byte[] bArr2 = bArr;
        boolean z2 = z;
        long jAcquireToken = this.commandBuilder.acquireToken();
        new Thread(() -> {
            runSwitchUploadChannel(str, bArr2, z2, this, jAcquireToken, callback);
        }).start();
    }

    public final String getDefaultVersion() {
        return "";
    }

    // Parses a 32-character hex string into 16 bytes; null when malformed
    public final byte[] hexStringToBytes16(String str) {
        String lowerCase = lc.b0_2.Q0(str).toString().toLowerCase(Locale.ROOT);
        if (lowerCase.length() != 32) {
            return null;
        }
        int length = lowerCase.length();
        for (int i = 0; i < length; i++) {
            char cCharAt = lowerCase.charAt(i);
            if (('0' > cCharAt || cCharAt >= ':') && ('a' > cCharAt || cCharAt >= 'g')) {
                return null;
            }
        }
        byte[] bArr = new byte[16];
        for (int i2 = 0; i2 < 16; i2++) {
            int i3 = i2 * 2;
            bArr[i2] = (byte) Integer.parseInt(lowerCase.substring(i3, i3 + 2), lc.a_2.a(16));
        }
        return bArr;
    }

    public final String getCachedSerial() {
        return deviceStatus.getSsid().length() > 0 ? deviceStatus.getSsid() : "";
    }

    public final void requestFirmwareInfo(l_2 callback) {
        enqueueCommand(this, new byte[]{2, 2}, null, createCallback(2), null, value -> onFirmwareInfoResult(this, callback, (CommandResult) value), 10, null);
    }

    public final void writeNotificationDescriptor(DescriptorWriteRequest descriptorWriteRequest) {
        BluetoothGatt bluetoothGatt = this.gatt;
        if (this.pendingWrite != descriptorWriteRequest) {
            AppLog.warn(TAG, "" + descriptorWriteRequest.getDescriptor().getCharacteristic().getUuid());
            return;
        }
        if (bluetoothGatt != null && isCurrentGatt(bluetoothGatt, descriptorWriteRequest.getGattGeneration())) {
            descriptorWriteRequest.setAttempts(descriptorWriteRequest.getAttempts() + 1);
            descriptorWriteRequest.getDescriptor().setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            this.busy = true;
            if (!bluetoothGatt.writeDescriptor(descriptorWriteRequest.getDescriptor())) {
                this.busy = false;
                handleWriteFailure(descriptorWriteRequest, "writeDescriptor \u8fd4\u56de false");
                return;
            }
            long gattGeneration = descriptorWriteRequest.getGattGeneration();
            UUID uuid = descriptorWriteRequest.getDescriptor().getCharacteristic().getUuid();
            int attempts = descriptorWriteRequest.getAttempts();
            AppLog.debug(TAG, "" + gattGeneration + "" + uuid + ", attempt=" + attempts + "/3");
            if (m_2.a(descriptorWriteRequest.getDescriptor().getCharacteristic().getUuid(), Uuids.INSTANCE.getFileUploadUuid())) {
                onNotificationEnabled(descriptorWriteRequest);
            }
            return;
        }
        AppLog.warn(TAG, "" + descriptorWriteRequest.getDescriptor().getCharacteristic().getUuid());
        this.pendingWrite = null;
        this.busy = false;
        finishInit();
    }

    public final List getScannedDevices() {
        return this.discoveredDevices;
    }

    public final void executeTask(Task task, l_2 callback) {
        new DrainCoordinator(this.bondManager, value -> onTaskStarted(this, (Task) value))
                .drain(task, callback, value -> onDrainSnapshot(this, (LifecycleSnapshot) value), value -> onDrainFinished(this, (LifecycleSnapshot) value));
    }

    public final void requestModeSwitch(l_2 callback) {
        enqueueCommand(this, new byte[]{-7, 1}, null, null, null, value -> onModeSwitchResult(callback, this, (CommandResult) value), 14, null);
    }
}
