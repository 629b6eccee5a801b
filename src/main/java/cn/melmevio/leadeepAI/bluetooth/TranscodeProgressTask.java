package cn.melmevio.leadeepAI.bluetooth;

import bc.r_2;

import cc.v_2;

import app.badge.AppLog;

import app.bluetooth.UploadStage;

/**
 * Adds 0.01 each second while the file's transcode is still current. After ten steps the sum is
 * 0.09999999999999999, so it reports and reschedules once more; it then reaches about 0.11 and
 * stops without reporting.
 */
public final class TranscodeProgressTask implements Runnable {

    public final UploadManager uploadManager;
    public final UploadManager.UploadFile file;
    public final v_2 progress;

    public TranscodeProgressTask(UploadManager uploadManager, UploadManager.UploadFile file, v_2 progress) {
        this.uploadManager = uploadManager;
        this.file = file;
        this.progress = progress;
    }

    @Override
    public void run() {
        if (!uploadManager.isTranscodeCurrent(file)) {
            AppLog.warn("UploadManager", "⚠️ 停止过期转码进度: file=" + file.getPath());
            return;
        }
        progress.b += 0.01;
        if (progress.b > 0.1) return;

        r_2 errorCallback = uploadManager.getBluetoothManager().getStateHolder();
        if (errorCallback != null) {
            errorCallback.i(file.getPath(), UploadStage.TRANSCODE, progress.b, 0);
        }
        if (progress.b < 0.1) {
            uploadManager.getHandler().postDelayed(this, 1000);
        }
    }
}
