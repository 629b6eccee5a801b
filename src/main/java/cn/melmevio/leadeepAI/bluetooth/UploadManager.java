/*
 * Drives one upload at a time. startUpload sets current and takes either the Wi-Fi path
 * (openHotspot, then connectWifi) or the Bluetooth path (startBluetooth), and either Wi-Fi step
 * can drop back to Bluetooth through fallBackToBluetooth. When the end signal and all bytes are
 * in, finishTransfer closes the link, checks the .asr length and sets transcoding before the MP3
 * conversion starts. Every asynchronous callback first checks that its upload is still current or
 * still transcoding, so replies from an abandoned attempt do nothing. end is the single teardown:
 * it clears both fields, stops the link, deletes a partial file and sends the service its stop.
 */
package cn.melmevio.leadeepAI.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import app.badge.AppLog;
import app.bluetooth.CommandTransactionResult;
import app.bluetooth.DeviceFile;
import app.bluetooth.Task;
import app.bluetooth.UploadStage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Ref;

/**
 * Takes one recording off the recorder, over Bluetooth or over the recorder's Wi-Fi hotspot, writes
 * it as .asr under the app's files, transcodes it to .mp3 and reports each step through
 * BluetoothManager2's upload listeners. Everything runs on the main thread.
 *
 * The request is 04, the name's length and the name (UTF-8), like delete (05) and rename (06).
 * The recorder answers 04 01 (04 31) when it starts sending and 04 00 (04 30) when it refuses,
 * sends the bytes (Bluetooth notifications, or the data port 3005) and ends with 04 02 (04 32).
 */
public final class UploadManager {

    public static final Companion Companion = new Companion();
    /**
     * Volatile, so the unlocked first read in getInstance sees a fully built object.
     */
    public static volatile UploadManager instance;

    /** The recorder's hotspot passphrase. */
    public static final String HOTSPOT_PASSWORD = "12345678";

    public final Context context;
    public final Handler handler;
    /** (fileName, success, mp3Path, cosUrl): onUploadComplete. */
    public Function4 uploadCompleteListener;
    /** (fileName, stage, error): onUploadFailed. */
    public Function3 uploadFailedListener;
    /** (fileName, mp3Path, recordStartTime, asrPath): onTranscodeComplete. */
    public Function4 transcodeCompleteListener;
    /** The upload from startUpload until its end is reported. */
    public UploadFile current;
    /** The upload whose .asr is being transcoded; TranscodeProgressTask stops when it changes. */
    public UploadFile transcoding;

    public UploadManager(Context context) {
        this.context = context;
        // Bound to the main looper. Callbacks that arrive on other threads are posted through it,
        // as the Wi-Fi transfer-end listener does.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static final class Companion {
        /**
         * Double-checked lazy creation: the fast path returns without taking the lock, and the
         * second check inside the lock makes two racing callers share one manager. Only the
         * application context is stored, so the singleton never holds an activity.
         */
        public final UploadManager getInstance(Context context) {
            UploadManager existing = instance;
            if (existing != null) {
                return existing;
            }
            synchronized (this) {
                if (instance == null) {
                    instance = new UploadManager(context.getApplicationContext());
                }
                return instance;
            }
        }
    }

    /** One recording on its way; name is its name on the recorder, the fileName Dart knows. */
    public static final class UploadFile {
        public final String name;
        public final int size;
        public final File asrFile;
        public boolean wifi;
        /**
         * Set when the Wi-Fi end signal arrives. The transfer finishes only once this is set and
         * received has reached size, whichever of the two happens last.
         */
        public boolean endSeen;
        public FileOutputStream out;
        public long received;
        /**
         * Time of the last speed report. 0 means no report yet, which makes the speed of the first
         * report 0.
         */
        public long lastReportAt;
        public long lastReportBytes;
        /**
         * Starts at -1, so the first showProgress call always sends an update, even at 0 %.
         */
        public int lastPercent = -1;

        public UploadFile(DeviceFile file, File asrFile) {
            this.name = file.getName();
            this.size = file.getFileSize();
            this.asrFile = asrFile;
        }

        public final String getName() {
            return name;
        }
    }

    public final BluetoothManager2 getBluetoothManager() {
        return BluetoothManager2.Companion.getInstance(context);
    }

    public final Handler getHandler() {
        return handler;
    }

    public final void setUploadCompleteListener(Function4 listener) {
        this.uploadCompleteListener = listener;
    }

    public final void setUploadFailedListener(Function3 listener) {
        this.uploadFailedListener = listener;
    }

    public final void setTranscodeCompleteListener(Function4 listener) {
        this.transcodeCompleteListener = listener;
    }

    /** True from startUpload until the file is on the phone (transcoding no longer counts). */
    public final boolean isTransferring() {
        // During transcoding, current and transcoding are the same object, so this turns false as
        // soon as finishTransfer sets transcoding.
        return current != null && current != transcoding;
    }

    public final boolean isTranscodeCurrent(UploadFile file) {
        return file == transcoding;
    }

    public final void startUpload(DeviceFile file, boolean useFastUpload) {
        // Only one upload runs at a time. The refusal goes straight to the listener because fail
        // ignores any upload other than current, and the running upload is left untouched.
        if (current != null) {
            AppLog.warn("UploadManager", "⚠️ 已有上传进行中，拒绝: " + file.getName());
            Function3 failed = uploadFailedListener;
            if (failed != null) {
                failed.invoke(file.getName(), UploadStage.HARDWARE, "another upload is running");
            }
            return;
        }
        File dir = new File(context.getFilesDir(), "recordings");
        // The result of mkdirs is ignored. A directory that could not be made shows up later as
        // the FileOutputStream failure in open.
        dir.mkdirs();
        UploadFile upload = new UploadFile(file, new File(dir, file.getName()));
        // current is set before the service notice and the transport start, because every callback
        // they trigger compares its upload against it.
        current = upload;
        AppLog.info("UploadManager", "📤 开始上传: " + upload.name + ", size=" + upload.size + ", wifi=" + useFastUpload);
        notifyService("cn.melmevio.leadeepAI.START_UPLOAD", upload, 0.0);
        if (useFastUpload) {
            openHotspot(upload);
        } else {
            startBluetooth(upload);
        }
    }

    /** The recorder reported its hotspot during a Bluetooth transfer: the file starts over on Wi-Fi. */
    public final void switchToWifi() {
        UploadFile upload = current;
        // Nothing is switched when idle, when already on Wi-Fi or when the file is already being
        // transcoded.
        if (upload == null || upload.wifi || upload == transcoding) {
            return;
        }
        AppLog.info("UploadManager", "📶 切换到WiFi快传: " + upload.name);
        stopBluetooth(upload);
        upload.wifi = true;
        getBluetoothManager().wifiTransferActive = true;
        // connectWifi reopens the .asr through open, which truncates it and resets received, so
        // the bytes that came over Bluetooth are discarded and the file starts over.
        connectWifi(upload, getBluetoothManager().deviceStatus.getSsid());
    }

    /** An unbind or logout takes the recorder away, so the upload stops. */
    public final void stopForLifecycle(Task task) {
        AppLog.info("UploadManager", "🧹 " + task + " 停止上传");
        cancelUpload();
    }

    public final void cancelUpload() {
        UploadFile upload = current;
        if (upload == null) {
            return;
        }
        AppLog.info("UploadManager", "🛑 取消上传: " + upload.name);
        if (upload == transcoding) {
            // Only the transcoder needs its own cancel here; end stops the links and deletes a
            // partial file.
            OpusTranscoder.provider.getInstance(context).opusProcessor.cancel();
        }
        // end runs before the listener, so a listener that starts a new upload already finds
        // current null.
        end(upload);
        Function4 complete = uploadCompleteListener;
        if (complete != null) {
            // A cancel is reported as an unsuccessful completion with no paths, not through the
            // failure listener.
            complete.invoke(upload.name, false, null, null);
        }
    }

    public final byte[] buildRequest(UploadFile upload) {
        byte[] name = upload.name.getBytes(StandardCharsets.UTF_8);
        // Example: a name of 10 UTF-8 bytes gives a 12-byte frame: 04, then 0A, then the name. The
        // length is stored in a single byte.
        byte[] frame = new byte[name.length + 2];
        frame[0] = 4;
        frame[1] = (byte) name.length;
        System.arraycopy(name, 0, frame, 2, name.length);
        return frame;
    }

    public static boolean isStartReply(byte[] reply) {
        // All four reply codes count as a start reply, refusals included. Callers then test the
        // low nibble, which is 1 for both 01 and 31 and 0 for both 00 and 30.
        return reply != null && reply.length >= 2 && reply[0] == 4
                && (reply[1] == 0 || reply[1] == 1 || reply[1] == 0x30 || reply[1] == 0x31);
    }

    public final void startBluetooth(UploadFile upload) {
        BluetoothManager2 manager = getBluetoothManager();
        // open reports its own failure through fail, so there is nothing more to do here.
        if (!open(upload)) {
            return;
        }
        manager.clearFileUploadState();
        synchronized (manager.lock) {
            manager.uploadStream = upload.out;
            manager.expectedBytes = upload.size;
            manager.dataReady = true;
            manager.uploadActive = true;
        }
        // The completion leads to finishTransfer, which returns at once if this upload is no
        // longer current or is already transcoding.
        manager.setUploadCompletion(() -> {
            finishTransfer(upload);
            return Unit.INSTANCE;
        });
        manager.uploadName.setName(upload.name);
        // Bluetooth progress only moves the notification percentage. Speed reports to the upload
        // progress listener come only from the Wi-Fi path, in onWifiData.
        manager.transferProgressListener = (length, received) -> {
            upload.received = ((Number) received).longValue();
            showProgress(upload);
            return Unit.INSTANCE;
        };
        manager.sendPacket(buildRequest(upload), null, null, null, result -> {
            byte[] reply = ((CommandTransactionResult) result).getResponse();
            // A refusal or a missing reply fails the upload, unless it has ended or switched to
            // Wi-Fi in the meantime. Example: 04 31 passes because 0x31 & 0x0f is 1, while 04 30
            // gives 0 and fails.
            if (current == upload && !upload.wifi && !(isStartReply(reply) && (reply[1] & 0x0f) == 1)) {
                fail(upload, UploadStage.HARDWARE, "recorder refused the upload");
            }
            return Unit.INSTANCE;
        });
    }

    public final void stopBluetooth(UploadFile upload) {
        BluetoothManager2 manager = getBluetoothManager();
        // Detaches everything that startBluetooth attached to the manager, then closes the stream.
        // The .asr file itself is kept.
        manager.stopUploadReceiving("UploadManager " + upload.name);
        manager.setUploadCompletion(null);
        manager.transferProgressListener = null;
        manager.clearFileUploadState();
        close(upload);
    }

    /** Asks the recorder for its hotspot; its SSID arrives through the manager's SSID waiter. */
    public final void openHotspot(UploadFile upload) {
        BluetoothManager2 manager = getBluetoothManager();
        // wifi is set before the hotspot request, so that end and finishTransfer tear down the
        // Wi-Fi side if anything goes wrong meanwhile.
        upload.wifi = true;
        // Keeps the manager from closing the hotspot while the transfer runs.
        manager.wifiTransferActive = true;
        // Acts only while this upload is current, so an SSID that arrives after a cancel is
        // dropped.
        manager.ssidCallback = ssid -> {
            if (current == upload) {
                connectWifi(upload, (String) ssid);
            }
            return Unit.INSTANCE;
        };
        manager.sendWifiControl(true, null, opened -> {
            if (!(Boolean) opened && current == upload) {
                AppLog.warn("UploadManager", "⚠️ WiFi热点开启失败，改用蓝牙: " + upload.name);
                // The SSID callback is cleared first, so a late SSID can't start Wi-Fi again after
                // the fallback.
                manager.ssidCallback = null;
                fallBackToBluetooth(upload);
            }
            return Unit.INSTANCE;
        });
    }

    public final void connectWifi(UploadFile upload, String ssid) {
        WifiTransferManager wifi = WifiTransferManager.Companion.get(context);
        // Each chunk from the data channel goes to onWifiData, which appends it to the open .asr.
        wifi.setFileDataListener(bytes -> {
            onWifiData(upload, (byte[]) bytes);
            return Unit.INSTANCE;
        });
        // Called on the command reader thread.
        wifi.setTransferEndListener(reply -> {
            // Posted to the main thread because it changes upload state. The end signal finishes
            // the file only if every byte is already in; otherwise onWifiData finishes it when the
            // last bytes land.
            handler.post(() -> {
                upload.endSeen = true;
                if (upload.received >= upload.size) {
                    finishTransfer(upload);
                }
            });
            return Unit.INSTANCE;
        });
        wifi.setDisconnectListener(() -> {
            // A lost link is ignored once finishTransfer has set transcoding, since the file is
            // already complete.
            if (current == upload && upload != transcoding) {
                fail(upload, UploadStage.HARDWARE, "Wi-Fi connection lost");
            }
            return Unit.INSTANCE;
        });
        // Each nested step first checks current, so an upload cancelled while connecting stops at
        // the next callback. A failed Wi-Fi join or a failed TCP setup falls back to Bluetooth.
        wifi.connect(ssid, HOTSPOT_PASSWORD, connected -> {
            if (current != upload) {
                return Unit.INSTANCE;
            }
            if (!(Boolean) connected) {
                fallBackToBluetooth(upload);
                return Unit.INSTANCE;
            }
            wifi.connectTcpChannels(tcp -> {
                if (current != upload) {
                    return Unit.INSTANCE;
                }
                if (!(Boolean) tcp || !open(upload)) {
                    fallBackToBluetooth(upload);
                    return Unit.INSTANCE;
                }
                // Waits up to 15000 ms for a reply that passes isStartReply. The low nibble then
                // decides, as it does on Bluetooth. If ok is false, bytes is never read.
                wifi.sendCommandWithTimeout(buildRequest(upload), 15000L, reply -> isStartReply((byte[]) reply), (ok, reply) -> {
                    byte[] bytes = (byte[]) reply;
                    if (current == upload && !((Boolean) ok && (bytes[1] & 0x0f) == 1)) {
                        fail(upload, UploadStage.HARDWARE, "recorder refused the upload");
                    }
                    return Unit.INSTANCE;
                });
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    public final void fallBackToBluetooth(UploadFile upload) {
        stopWifi(upload);
        // stopWifi has already closed the stream. startBluetooth reopens the .asr from zero, so
        // any partial Wi-Fi data is discarded.
        upload.wifi = false;
        startBluetooth(upload);
    }

    public final void stopWifi(UploadFile upload) {
        BluetoothManager2 manager = getBluetoothManager();
        manager.ssidCallback = null;
        manager.wifiTransferActive = false;
        WifiTransferManager wifi = WifiTransferManager.Companion.get(context);
        wifi.setDisconnectListener(null);
        wifi.disconnect();
        // Asks the recorder to close its hotspot; the reply is ignored.
        manager.sendWifiControl(false, null, closed -> Unit.INSTANCE);
        close(upload);
    }

    public final void onWifiData(UploadFile upload, byte[] bytes) {
        // Chunks for an upload that is no longer current, or whose stream is closed, are dropped.
        if (current != upload || upload.out == null) {
            return;
        }
        try {
            upload.out.write(bytes);
        } catch (Exception e) {
            fail(upload, UploadStage.HARDWARE, "write failed: " + e.getMessage());
            return;
        }
        upload.received += bytes.length;
        long now = System.currentTimeMillis();
        // Speed is reported at most every 200 ms. Example: 300 ms after the last report with 60000
        // more bytes, the speed is 60000 / 0.3 = 200000 bytes per second.
        if (now - upload.lastReportAt > 200L) {
            double seconds = (now - upload.lastReportAt) / 1000.0;
            int speed = upload.lastReportAt == 0L ? 0 : (int) ((upload.received - upload.lastReportBytes) / seconds);
            upload.lastReportAt = now;
            upload.lastReportBytes = upload.received;
            Function4 progress = getBluetoothManager().getUploadProgressListener();
            if (progress != null) {
                progress.invoke(upload.name, UploadStage.HARDWARE, (double) upload.received / upload.size, speed);
            }
        }
        showProgress(upload);
        // Covers the case where the end signal arrived before the final bytes.
        if (upload.endSeen && upload.received >= upload.size) {
            finishTransfer(upload);
        }
    }

    /** The recorder sent its end signal: the .asr must hold the whole file before it is transcoded. */
    public final void finishTransfer(UploadFile upload) {
        // Keeps the method from running twice, for example when both the end listener and
        // onWifiData see the last byte, and ignores late completions.
        if (current != upload || upload == transcoding) {
            return;
        }
        if (upload.wifi) {
            stopWifi(upload);
        } else {
            stopBluetooth(upload);
        }
        long length = upload.asrFile.length();
        // The length is read after the stream was closed above. Example: 900 of 1000 bytes fails,
        // and end then deletes the file.
        if (length < upload.size) {
            fail(upload, UploadStage.HARDWARE, "incomplete file: " + length + "/" + upload.size);
            return;
        }
        AppLog.info("UploadManager", "✅ 文件接收完成: " + upload.asrFile + ", 开始转码");
        transcoding = upload;
        handler.postDelayed(new TranscodeProgressTask(this, upload, new Ref.DoubleRef()), 1000L);
        String asrPath = upload.asrFile.getPath();
        String name = upload.asrFile.getName();
        // Drops the last four characters, so rec01.asr gives the stem rec01 and an output path of
        // rec01.mp3 in the same folder.
        String stem = name.substring(0, name.length() - 4);
        String mp3Path = new File(upload.asrFile.getParentFile(), stem + ".mp3").getPath();
        OpusTranscoder.provider.getInstance(context).transcodeAsync(asrPath, mp3Path, (ok, error) -> {
            // A result for an upload that was cancelled or replaced while transcoding is dropped.
            if (transcoding != upload) {
                return Unit.INSTANCE;
            }
            if (!(Boolean) ok) {
                fail(upload, UploadStage.TRANSCODE, String.valueOf(error));
                return Unit.INSTANCE;
            }
            // end runs while transcoding still holds this upload, so it keeps the .asr and leaves
            // the links alone.
            end(upload);
            // The recorder names each recording by its start time.
            Function4 transcoded = transcodeCompleteListener;
            if (transcoded != null) {
                transcoded.invoke(upload.name, mp3Path, stem, asrPath);
            }
            Function4 complete = uploadCompleteListener;
            if (complete != null) {
                complete.invoke(upload.name, true, mp3Path, null);
            }
            return Unit.INSTANCE;
        });
    }

    public final void fail(UploadFile upload, UploadStage stage, String error) {
        // Only the current upload can fail, so a late error from an abandoned attempt is never
        // reported a second time.
        if (current != upload) {
            return;
        }
        AppLog.error("UploadManager", "❌ 上传失败: " + upload.name + ", " + stage + ", " + error);
        end(upload);
        Function3 failed = uploadFailedListener;
        if (failed != null) {
            failed.invoke(upload.name, stage, error);
        }
    }

    /** Stops whatever still runs for the upload; a file not fully received is deleted. */
    public final void end(UploadFile upload) {
        // Read before transcoding is cleared. It tells whether the .asr is complete and must be
        // kept.
        boolean received = upload == transcoding;
        current = null;
        transcoding = null;
        if (!received) {
            if (upload.wifi) {
                stopWifi(upload);
            } else {
                stopBluetooth(upload);
            }
            upload.asrFile.delete();
        }
        // The stop notice goes out on every end, whether success, failure or cancel.
        notifyService("cn.melmevio.leadeepAI.STOP_UPLOAD", upload, 1.0);
    }

    public final boolean open(UploadFile upload) {
        // Closing first lets open run again on a switch or fallback. FileOutputStream truncates
        // the file, so received starts again at 0.
        close(upload);
        try {
            upload.out = new FileOutputStream(upload.asrFile);
            upload.received = 0L;
            return true;
        } catch (Exception e) {
            fail(upload, UploadStage.HARDWARE, "cannot write " + upload.asrFile + ": " + e.getMessage());
            return false;
        }
    }

    public final void close(UploadFile upload) {
        FileOutputStream out = upload.out;
        upload.out = null;
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
                AppLog.warn("UploadManager", "⚠️ 关闭文件失败: " + e.getMessage());
            }
        }
    }

    public final void showProgress(UploadFile upload) {
        // Math.max keeps a zero size from dividing by zero. Example: 512 of 2048 bytes gives 25.
        // The service hears only changed percentages, so at most 101 updates per attempt.
        int percent = (int) (upload.received * 100L / Math.max(upload.size, 1));
        if (percent != upload.lastPercent) {
            upload.lastPercent = percent;
            notifyService("cn.melmevio.leadeepAI.UPDATE_PROGRESS", upload, percent / 100.0);
        }
    }

    /** Only the start may create the service; updates and the stop go to a running one. */
    public final void notifyService(String action, UploadFile upload, double progress) {
        // Only the start may use startForegroundService. For every other action, a stopped service
        // means there is nothing to update, so no intent is sent.
        boolean start = action.endsWith("START_UPLOAD");
        if (!start && !BluetoothUploadService.Companion.isRunning()) {
            return;
        }
        Intent intent = new Intent(context, BluetoothUploadService.class).setAction(action)
                .putExtra("file_name", upload.name).putExtra("progress", progress);
        try {
            if (start) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException e) {
            AppLog.warn("UploadManager", "⚠️ 上传通知服务不可用: " + e.getMessage());
        }
    }
}
