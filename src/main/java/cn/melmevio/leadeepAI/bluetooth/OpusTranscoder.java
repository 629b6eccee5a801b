/*
 * Converts a recorded audio file on a background thread and reports the result on the main thread,
 * as a single process-wide instance. Each transcodeAsync call asks BluetoothManager2 whether the
 * connected device is second generation and passes that flag to OpusProcessorHandler.convertSync.
 * It then posts (true, null) or (false, message) to the callback. The Bluetooth manager is
 * resolved lazily on first use.
 */
package cn.melmevio.leadeepAI.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function2;

import cn.melmevio.leadeepAI.OpusProcessorHandler;

import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.text.StringsKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;

import app.badge.AppLog;

public final class OpusTranscoder {

    public final Context context;

    /**
     * Deferred, so BluetoothManager2 is not fetched until the first transcode asks for it.
     */
    public final Lazy bluetoothManagerLazy;

    public final Handler mainHandler;

    public final OpusProcessorHandler opusProcessor;

    /**
     * volatile so the double-checked read in getInstance sees a fully built instance.
     */
    public static volatile OpusTranscoder instance;

    public static final OpusTranscoderProvider provider = new OpusTranscoderProvider(null);

    public final BluetoothManager2 getBluetoothManager() {
        return ((BluetoothManager2) (this.bluetoothManagerLazy.getValue()));
    }

    public final void transcodeAsync(String inputPath, String outputPath, Function2 callback) {
        // Every call starts its own thread, so several conversions can run at once.
        Thread worker = new Thread(() -> {
            try {
                AppLog.info("OpusTranscoder", "🎵 开始转码: " + inputPath + " -> " + outputPath);
                // 获取是否为二代设备
                String devType = (this.getBluetoothManager().findConnectedDevType());
                // Only this flag changes the conversion; devType is used just for the log line.
                boolean secondGen = this.getBluetoothManager().isConnectedSecondGen();
                String devTypeText = (StringsKt.isBlank(devType)) ? "<empty>" : devType;
                AppLog.info("OpusTranscoder", "🧪 设备代际判定: " + ((secondGen) ? "二代" : "一代") + " (devType=" + devTypeText + ", devTypeEmpty=" + StringsKt.isBlank(devType) + ")");
                Pair<Boolean, String> result = opusProcessor.convertSync(inputPath, outputPath, secondGen);

                final boolean success = result.getFirst();
                final String error = result.getSecond();
                // The callback always runs on the main looper, with a null error on success.
                mainHandler.post(() -> {
                    if (success) {
                        AppLog.info("OpusTranscoder", "✅ 转码成功: " + outputPath);
                        callback.invoke(true, null);
                    } else {
                        AppLog.error("OpusTranscoder", "❌ 转码失败: " + error);
                        callback.invoke(false, error);
                    }
                });

            } catch (Exception e) {
                AppLog.error("OpusTranscoder", "❌ 转码异常: " + e.getMessage());
                // Failures in the device lookup or the conversion both become a false result
                // carrying the exception message.
                mainHandler.post(() -> callback.invoke(false, "转码异常: " + e.getMessage()));
            }

        });
        worker.start();
    }

    public OpusTranscoder(Context context) {
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        opusProcessor = new OpusProcessorHandler(context);
        this.bluetoothManagerLazy = (LazyKt.lazy(() -> {
            return BluetoothManager2.Companion.getInstance(context);
        }));
    }

    public static final class OpusTranscoderProvider {

        /**
         * Double-checked locking creates the instance once. It stores the application context so
         * that no Activity is retained, and contexts passed on later calls are ignored.
         */
        public final OpusTranscoder getInstance(Context context) {
            OpusTranscoder currentInstance = OpusTranscoder.instance;
            if (currentInstance == null) {
                synchronized (this) {
                    currentInstance = OpusTranscoder.instance;
                    if (currentInstance == null) {
                        currentInstance = new OpusTranscoder(Objects.requireNonNull(context.getApplicationContext()));
                        OpusTranscoder.instance = currentInstance;
                    }
                }
            }

            return currentInstance;
        }

        public OpusTranscoderProvider() {
        }

        public OpusTranscoderProvider(DefaultConstructorMarker marker) {
            this();
        }
    }

    public OpusTranscoder(Context context, DefaultConstructorMarker marker) {
        this(context);
    }
}
