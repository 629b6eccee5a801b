/*
 * Simulates transcode progress by rescheduling itself on the upload manager's handler. Each run
 * adds 0.01 to the shared progress value, reports it to the upload progress listener under the
 * TRANSCODE stage, and reposts itself after 1000 ms while the value is below 0.1. The task stops
 * early once the file is no longer the current transcode.
 */
package cn.melmevio.leadeepAI.bluetooth;

import kotlin.jvm.functions.Function4;

import kotlin.jvm.internal.Ref;

import app.badge.AppLog;

import app.bluetooth.UploadStage;

public final class TranscodeProgressTask implements Runnable {

    public final UploadManager uploadManager;
    public final UploadManager.UploadFile file;
    public final Ref.DoubleRef progress;

    public TranscodeProgressTask(UploadManager uploadManager, UploadManager.UploadFile file, Ref.DoubleRef progress) {
        this.uploadManager = uploadManager;
        this.file = file;
        this.progress = progress;
    }

    @Override
    public void run() {
        // The stale check runs first, so a superseded task neither advances progress nor reposts.
        if (!uploadManager.isTranscodeCurrent(file)) {
            AppLog.warn("UploadManager", "⚠️ 停止过期转码进度: file=" + file.getName());
            return;
        }
        progress.element += 0.01;
        // Caps the simulated stage at about 10%; once the value passes 0.1, nothing more is
        // reported or scheduled.
        if (progress.element > 0.1) return;

        Function4 progressListener = uploadManager.getBluetoothManager().getUploadProgressListener();
        if (progressListener != null) {
            progressListener.invoke(file.getName(), UploadStage.TRANSCODE, progress.element, 0);
        }
        if (progress.element < 0.1) {
            uploadManager.getHandler().postDelayed(this, 1000);
        }
    }
}
