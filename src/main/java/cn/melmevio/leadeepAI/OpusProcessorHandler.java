/*
 * Converts a recorded input file to MP3 through a native library, one job at a time, and reports
 * the outcome as a Pair of a success flag and an error message. A static initializer loads the two
 * native libraries once. convertSync claims the transcoding flag and creates a native processor.
 * It publishes the processor's handle in a volatile field so cancel() on another thread can stop
 * it, runs the generation, finds the produced file and moves it to the requested path. On each
 * return it releases the flag and, once a processor exists, destroys it.
 */
package cn.melmevio.leadeepAI;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.text.StringsKt;

import kotlin.Pair;

import app.badge.AppLog;

import kotlin.io.FilesKt;

public final class OpusProcessorHandler {

    public static final Companion companion = new Companion(null);
    /**
     * Set only by the static initializer; when false, convertSync refuses work and cancel skips
     * the native call.
     */
    public static boolean nativeLibLoaded;
    public final Context context;
    public final Handler mainHandler;
    /**
     * Volatile so a cancel() on another thread sees the handle convertSync stored; zero means no
     * native processor is live.
     */
    public volatile long nativeHandle;
    public final ExecutorService executor;
    /**
     * Guards the single native processor: claimed by compareAndSet in convertSync and cleared on
     * each of its return paths, including thrown ones.
     */
    public final AtomicBoolean transcoding;
    /**
     * Set to true by cancel().
     */
    public final AtomicBoolean cancelled;

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    public OpusProcessorHandler(Context context) {
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        // A single-thread executor runs submitted tasks one at a time in submission order.
        executor = Executors.newSingleThreadExecutor();
        transcoding = new AtomicBoolean(false);
        cancelled = new AtomicBoolean(false);
    }

    static {
        try {
            // Both libraries must load; if the first throws, the second is never attempted and
            // nativeLibLoaded stays false.
            System.loadLibrary("opus_processor");
            System.loadLibrary("opus_processor_jni");
            nativeLibLoaded = true;
            AppLog.info("OpusProcessorHandler", "✅ SO库加载成功");
        } catch (UnsatisfiedLinkError e) {
            nativeLibLoaded = false;
            AppLog.error("OpusProcessorHandler", "⚠️ SO库加载失败（可能是架构不支持）: " + e.getMessage());
        }
    }

    /**
     * The transcoding flag stays with the running conversion, which clears it when it ends, so a
     * waiting convertSync cannot claim the native processor while it is still in use.
     */
    public final void cancel() {
        AppLog.info("OpusProcessorHandler", "🛑 取消转码");
        cancelled.set(true);
        long handle = nativeHandle;
        // A zero handle means no processor exists yet, so only the cancelled flag is recorded.
        if (handle == 0 || !nativeLibLoaded) {
            return;
        }
        try {
            nativeCancelGenerate(handle);
            AppLog.info("OpusProcessorHandler", "✅ 已调用native取消方法");
        } catch (Exception e) {
            AppLog.error("OpusProcessorHandler", "调用native取消失败: " + e.getMessage());
        }
    }

    public final Pair<Boolean, String> convertSync(String inputPath, String outputPath, boolean secondGen) throws InterruptedException {
        if (!nativeLibLoaded) {
            AppLog.error("OpusProcessorHandler", "❌ SO库不可用");
            return new Pair<>(false, "转码库不可用");
        }
        if (transcoding.get()) {
            AppLog.warn("OpusProcessorHandler", "⚠️ 发现异步转码正在进行，先取消...");
            // After cancelling, it waits 100 ms to give the native side time to stop and release
            // the flag before it is claimed below.
            cancel();
            Thread.sleep(100);
        }
        // compareAndSet makes the check and the claim one atomic step, so if another caller
        // claimed the flag after the check above, this call fails instead of sharing the
        // processor.
        if (!transcoding.compareAndSet(false, true)) {
            AppLog.error("OpusProcessorHandler", "❌ 另一个转码任务正在进行中");
            return new Pair<>(false, "另一个转码任务正在进行中");
        }
        File inputFile = new File(inputPath);
        if (!inputFile.exists()) {
            AppLog.error("OpusProcessorHandler", "❌ 输入文件不存在: " + inputPath);
            transcoding.set(false);
            return new Pair<>(false, "输入文件不存在");
        }
        long handle = 0;
        try {
            AppLog.debug("OpusProcessorHandler", "🎵 开始同步转码: " + inputPath + " -> " + outputPath);
            AppLog.debug("OpusProcessorHandler", "🎛️ 同步转码硬件代际: " + (secondGen ? "二代" : "一代"));
            // Example: secondGen true selects nativeCreateSec; either way the processor gets 16000
            // Hz, 2 channels and 16 bits per sample.
            handle = secondGen ? nativeCreateSec(16000, 2, 16) : nativeCreate(16000, 2, 16);
            // cancel() reaches the native side through the field.
            nativeHandle = handle;
            if (handle == 0) {
                AppLog.error("OpusProcessorHandler", "❌ 创建处理器失败");
                Pair<Boolean, String> outcome = new Pair<>(false, "创建处理器失败");
                transcoding.set(false);
                if (handle != 0) {
                    nativeDestroy(handle);
                }
                return outcome;
            }
            // Any nonzero return is a native error code and is passed back in the message.
            int result = nativeGenerateFile(handle, inputPath);
            if (result != 0) {
                AppLog.error("OpusProcessorHandler", "❌ 转码失败，错误码: " + result);
                Pair<Boolean, String> outcome = new Pair<>(false, "转码失败，错误码: " + result);
                transcoding.set(false);
                if (handle != 0) {
                    nativeHandle = 0;
                    nativeDestroy(handle);
                }
                return outcome;
            }
            // The native encoder writes its result beside the input, with the .asr extension swapped for .mp3
            String generatedMp3 = StringsKt.replace(inputPath, ".asr", ".mp3", false);
            // The first replace is case-sensitive, so an uppercase extension needs its own pass,
            // e.g. "/rec/a.ASR" is unchanged by the first call and becomes "/rec/a.mp3" here.
            String generatedMp3Fallback = StringsKt.replace(generatedMp3, ".ASR", ".mp3", false);
            File generatedFile = new File(generatedMp3Fallback);
            if (!generatedFile.exists()) {
                AppLog.error("OpusProcessorHandler", "❌ 输出文件不存在: " + generatedMp3Fallback);
                Pair<Boolean, String> outcome = new Pair<>(false, "输出文件不存在");
                transcoding.set(false);
                if (handle != 0) {
                    nativeHandle = 0;
                    nativeDestroy(handle);
                }
                return outcome;
            }
            // When the generated file already sits at the requested path nothing moves; otherwise
            // it is copied with overwrite on and an 8192-byte buffer, then the generated file is
            // deleted.
            if (!Intrinsics.areEqual(generatedMp3Fallback, outputPath)) {
                File outputFile = new File(outputPath);
                File parent = outputFile.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                FilesKt.copyTo(generatedFile, outputFile, true, 8192);
                generatedFile.delete();
            }
            AppLog.info("OpusProcessorHandler", "✅ 同步转码成功: " + outputPath);
            // A successful result carries a null message.
            Pair<Boolean, String> outcome = new Pair<>(true, null);
            transcoding.set(false);
            if (handle != 0) {
                nativeHandle = 0;
                nativeDestroy(handle);
            }
            return outcome;
        } catch (Exception e) {
            AppLog.error("OpusProcessorHandler", "❌ 转码异常: " + e.getMessage());
            Pair<Boolean, String> outcome = new Pair<>(false, "转码异常: " + e.getMessage());
            transcoding.set(false);
            if (handle != 0) {
                nativeHandle = 0;
                nativeDestroy(handle);
            }
            return outcome;
        } catch (Throwable th) {
            transcoding.set(false);
            if (handle != 0) {
                nativeHandle = 0;
                nativeDestroy(handle);
            }
            throw th;
        }
    }

    /**
     * Returns a native processor handle, with zero treated as creation failure by convertSync.
     */
    private final native long nativeCreate(int sampleRate, int channels, int bitsPerSample);

    private final native long nativeCreateSec(int sampleRate, int channels, int bitsPerSample);

    private final native int nativeGenerateFile(long handle, String inputPath);

    private final native void nativeCancelGenerate(long handle);

    private final native void nativeDestroy(long handle);
}
