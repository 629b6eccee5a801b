/*
 * Uploads local files to a Tencent COS bucket with STS temporary credentials and reports progress,
 * success and failure through Kotlin function callbacks. One shared instance comes from the
 * Companion, and initialize must succeed before upload, which checks the file, resets the retry
 * counter and hands off to uploadFile. uploadFile starts an asynchronous TransferManager task
 * whose listeners either finish the upload or, for errors not judged credential-related, post
 * uploadFile again on the main looper. The fields uploadState, uploadTask, currentFilePath,
 * retryCount and retryRunnable describe a single current upload and are shared by the listeners
 * and cancelUpload.
 */
package app.upload;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.text.StringsKt;

import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import app.badge.AppLog;

/**
 * COS直传管理器 - 使用STS临时凭证直接上传
 *
 * 使用腾讯云COS SDK进行上传
 */
public final class CosUploadManager {

    /**
     * Holds getInstance, the double-checked accessor for the shared instance.
     */
    public static final Companion companion = new Companion();
    /**
     * Volatile so the unsynchronized first read in Companion.getInstance sees a fully constructed
     * manager.
     */
    public static volatile CosUploadManager instance;

    public final Context context;
    /**
     * The three credential strings stay empty until initialize stores the STS values.
     */
    public String secretId = "";
    public String secretKey = "";
    public String sessionToken = "";
    /**
     * Expiry in seconds since the epoch, as passed to initialize.
     */
    public long expireTime;
    public String bucket;
    public String region;
    /**
     * Built by initialize as bucket.cos.region.myqcloud.com and used by buildUrl as the public URL
     * host.
     */
    public String host;
    public CosXmlService cosService;
    public TransferManager transferManager;
    /**
     * Set only after every SDK object is built; upload refuses to start while it is false.
     */
    public boolean initialized;
    public UploadState uploadState = UploadState.IDLE;
    public COSXMLUploadTask uploadTask;
    /**
     * Path of the upload in progress, empty when none; cancelUpload only acts when its argument
     * equals this value.
     */
    public String currentFilePath = "";
    /**
     * Retries used for the current file; upload, success, final failure and cancel each reset it
     * to 0.
     */
    public int retryCount;
    public final int maxRetries = 10; // 非凭证错误时的最大重试次数
    public final long retryIntervalMs = 5000L; // 5 seconds
    /**
     * The pending retry posted on mainHandler, kept so success and cancelUpload can remove it
     * before it fires.
     */
    public Runnable retryRunnable;
    /**
     * Compared against timestamps in seconds by SessionCredentialProvider, so credentials are
     * refused once fewer than 300 s remain.
     */
    public final long credentialMargin = 300L; // 5 minutes
    /**
     * Retries are posted here, so they run on the main thread after the delay.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives localPath, the public URL and the SDK access URL after each success, in addition to
     * the per-call callback.
     */
    public Function3 successCallback;
    /**
     * Receives localPath and the failure text for every failed upload, including the early
     * failures in upload.
     */
    public Function2 failureCallback;
    /**
     * Receives localPath, a fraction from 0 to 1 and bytes per second, at most about twice a
     * second.
     */
    public Function3 progressCallback;

    // region ========== 上传进度追踪 ==========
    public long lastProgressTime;       // 上次进度回调时间戳(ms)
    public long lastProgressBytes;      // 上次进度回调时的已上传字节数
    // endregion

    public CosUploadManager(final Context context) {
        // The Companion passes the application context here, so the singleton holds no
        // shorter-lived context.
        this.context = context;
        bucket = "";
        region = "";
        host = "";
        currentFilePath = "";
    }

    // region ========== 凭证管理 ==========

    /**
     * 初始化COS SDK
     *
     * @param secretId  临时SecretId
     * @param secretKey 临时SecretKey
     * @param token     会话Token
     * @param expiresAt 过期时间(秒级时间戳)
     * @param bucket    COS Bucket名称
     * @param region    COS区域
     */
    public final boolean initialize(String secretId,
                                    String secretKey,
                                    String token,
                                    long expiresAt,
                                    String bucket,
                                    String region) {
        // Fields are stored before the SDK objects are built, so bucket, region and host reflect
        // the latest call even when it returns false.
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.sessionToken = token;
        this.expireTime = expiresAt;
        this.bucket = bucket;
        this.region = region;
        // For bucket "b" and region "r" the host becomes "b.cos.r.myqcloud.com".
        host = new StringBuilder()
                .append(bucket)
                .append(".cos.")
                .append(region)
                .append(".myqcloud.com")
                .toString();
        // Any exception while building the SDK objects is logged and reported as false, so callers
        // must check the result.
        try {
            // 使用STS临时凭证初始化COS SDK
            // COS SDK配置
            CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                    .setRegion(region)
                    .isHttps(true)
                    .builder();

            // QCloudCredentialProvider: 用 STS 临时凭证构造
            QCloudCredentialProvider credentialProvider = new SessionCredentialProvider(
                    expiresAt, this, secretId, secretKey, token);

            // 初始化 COS Service
            cosService = new CosXmlService(context, serviceConfig, credentialProvider);

            // 初始化 TransferManager（用于分片上传）
            TransferConfig transferConfig = new TransferConfig.Builder()
                    .setDivisionForUpload(2 * 1024 * 1024)  // 2MB以上使用分片上传
                    .setSliceSizeForUpload(1 * 1024 * 1024)  // 分片大小1MB
                    .build();
            transferManager = new TransferManager(cosService, transferConfig);

            // Set last so upload never sees initialized true before transferManager exists.
            initialized = true;
            AppLog.debug("CosUploadManager", "✅ COS SDK 初始化完成");
            AppLog.debug("CosUploadManager", "   Bucket: " + bucket);
            AppLog.debug("CosUploadManager", "   Region: " + region);
            return true;
        } catch (Exception e) {
            AppLog.error("CosUploadManager", "❌ COS SDK 初始化失败: " + e.getMessage());
            return false;
        }
    }

    // endregion

    // region ========== 上传方法 ==========

    // 判断是否为凭证过期或权限问题，交给上层统一刷新凭证
    public final boolean isCredentialError(CosXmlClientException clientException,
                                           CosXmlServiceException serviceException,
                                           String extraText) {
        // -1 means no service exception, so only a real 401 or 403 response takes this early path.
        int statusCode = serviceException != null ? serviceException.getStatusCode() : -1;
        if (statusCode == 401 || statusCode == 403) {
            return true;
        }
        // listOfNotNull drops absent parts and the rest are joined with spaces, so one string
        // holds every message and error code.
        Iterable values = CollectionsKt.listOfNotNull(new String[]{
                clientException != null ? clientException.getMessage() : null,
                serviceException != null ? serviceException.getErrorCode() : null,
                serviceException != null ? serviceException.getErrorMessage() : null,
                serviceException != null ? serviceException.getMessage() : null,
                serviceException != null ? serviceException.toString() : null,
                extraText
        });
        String combined = CollectionsKt.joinToString(values, " ", "", "", -1, "...", null);
        // Matching is a case-insensitive substring test, so the broad "credential" marker catches
        // any text mentioning credentials, for example "Credentials expired".
        Iterable markers = CollectionsKt.listOf(new String[]{
                "ExpiredToken",
                "Request has expired",
                "RequestTimeTooSkewed",
                "SignatureDoesNotMatch",
                "InvalidAccessKeyId",
                "AccessDenied",
                "Forbidden",
                "credentials expired",
                "credential"
        });
        // The marker list is never empty, so the loop runs and returns true at the first marker
        // found in the combined text.
        if (!(markers instanceof Collection) || !((Collection) markers).isEmpty()) {
            Iterator iterator = markers.iterator();
            while (iterator.hasNext()) {
                if (StringsKt.contains(combined, (String) iterator.next(), true)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Shared by upload and every retry; it assumes transferManager is non-null, which upload
     * checks before the first call.
     */
    public final void uploadFile(final String localPath, final String cosPath, final Function3 callback) {
        File file = new File(localPath);
        String fileName = file.getName();
        long fileSize = file.length();
        StringBuilder sb = new StringBuilder();
        sb.append("\ud83d\udce4 开始上传: ");
        sb.append(fileName);
        sb.append(", 大小: ");
        sb.append(formatFileSize(fileSize));
        // With retryCount 3 the log suffix reads " (重试 3/10)"; on the first attempt it is empty.
        int currentRetry = retryCount;
        sb.append(currentRetry > 0 ? " (重试 " + currentRetry + "/" + maxRetries + ")" : "");
        AppLog.debug("CosUploadManager", sb.toString());
        AppLog.debug("CosUploadManager", "   COS路径: " + cosPath);
        uploadState = UploadState.UPLOADING;
        currentFilePath = localPath;
        // Resets the speed baseline so the first progress report measures from the start of this
        // attempt.
        lastProgressTime = System.currentTimeMillis();
        lastProgressBytes = 0L;

        // 开始上传
        uploadTask = transferManager.upload(bucket, cosPath, localPath, null);

        // 设置进度回调
        uploadTask.setCosXmlProgressListener(new CosXmlProgressListener() {
            @Override
            public void onProgress(long complete, long target) {
                // A fraction rather than a percent: 512 of 2048 bytes gives 0.25, and an unknown
                // total of 0 gives 0.0.
                double percentage = target > 0 ? (double) complete / target : 0.0;

                long nowMs = System.currentTimeMillis();
                long elapsedMs = nowMs - lastProgressTime;
                // Events within 500 ms of the last report are dropped; speed uses only bytes sent
                // since then, e.g. 600000 bytes over 750 ms gives 800000 bytes per second.
                if (elapsedMs > 500) {
                    long deltaBytes = complete - lastProgressBytes;
                    int bytesPerSecond = deltaBytes > 0 ? (int) ((deltaBytes * 1000) / elapsedMs) : 0;
                    lastProgressTime = nowMs;
                    lastProgressBytes = complete;

                    final Function3 callback = getProgressCallback();
                    if (callback != null) {
                        callback.invoke(localPath, percentage, bytesPerSecond);
                    }
                }
            }
        });

        uploadTask.setCosXmlResultListener(new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult cosXmlResult) {
                // publicUrl is built from host and path; accessUrl is whatever the SDK returned,
                // or empty.
                String publicUrl = buildUrl(cosPath);
                String accessUrl = cosXmlResult != null && cosXmlResult.accessUrl != null ? cosXmlResult.accessUrl : "";
                AppLog.debug("CosUploadManager", "\u2705 上传成功: " + publicUrl);
                // Clears all per-upload state and cancels any queued retry so the next upload
                // starts from zero.
                uploadState = UploadState.COMPLETED;
                uploadTask = null;
                currentFilePath = "";
                lastProgressTime = 0L;
                lastProgressBytes = 0L;
                retryCount = 0;
                Runnable runnable = retryRunnable;
                if (runnable != null) {
                    mainHandler.removeCallbacks(runnable);
                }
                retryRunnable = null;
                // The shared success callback runs first, then the per-call callback with (true,
                // url, null).
                Function3 resultCallback = getSuccessCallback();
                if (resultCallback != null) {
                    resultCallback.invoke(localPath, publicUrl, accessUrl);
                }
                callback.invoke(Boolean.TRUE, publicUrl, null);
            }

            @Override
            public void onFail(CosXmlRequest request,
                                CosXmlClientException clientException,
                                CosXmlServiceException serviceException) {
                // Takes the client message, else the service message, else a fixed default text.
                String message = clientException != null ? clientException.getMessage() : null;
                if (message == null) {
                    message = serviceException != null ? serviceException.getMessage() : null;
                    if (message == null) {
                        message = "\u672a\u77e5\u9519\u8bef";
                    }
                }
                // The chosen message is also passed as extra text, so it is searched for markers
                // along with the exception fields.
                boolean credentialError = isCredentialError(clientException, serviceException, message);
                AppLog.error("CosUploadManager", "\u274c 上传失败: " + message);
                // Only non-credential errors are retried; with maxRetries 10 the eleventh
                // consecutive failure, seen when retryCount is already 10, becomes final.
                if (!credentialError && retryCount < maxRetries) {
                    retryCount = retryCount + 1;
                    AppLog.debug("CosUploadManager",
                            "\u23F3 将在 " + (retryIntervalMs / 1000) + " 秒后进行第 " + retryCount + " 次重试");
                    // Re-enters uploadFile rather than upload, so retryCount keeps counting and
                    // the file check is not repeated.
                    retryRunnable = () -> uploadFile(localPath, cosPath, callback);
                    mainHandler.postDelayed(retryRunnable, retryIntervalMs);
                    return;
                }
                // Credential errors are never retried here; the caller must obtain fresh
                // credentials and call initialize again.
                if (credentialError) {
                    AppLog.error("CosUploadManager", "\ud83d\udc94 上传失败，COS凭证失效或无权限，交由Dart层重新获取凭证");
                } else {
                    AppLog.error("CosUploadManager", "\ud83d\udc94 上传失败，已达最大重试次数(" + maxRetries + "次)");
                }
                // Final failure clears the same state as success, so a later upload starts with
                // zero retries.
                uploadState = UploadState.FAILED;
                uploadTask = null;
                currentFilePath = "";
                lastProgressTime = 0L;
                lastProgressBytes = 0L;
                retryCount = 0;
                retryRunnable = null;
                // Credential failures and exhausted retries produce different texts so the caller
                // can tell them apart.
                String failureMessage = credentialError ? "COS凭证失效或无权限: " + message : "上传失败: " + message + "，已重试" + maxRetries + "次";
                Function2 failureCallback = getFailureCallback();
                if (failureCallback != null) {
                    failureCallback.invoke(localPath, failureMessage);
                }
                callback.invoke(Boolean.FALSE, null, failureMessage);
            }
        });
    }

    /**
     * 开始上传
     *
     * COS SDK: TransferManager.upload() 是异步操作，结果通过 listener 回调
     */
    public final void upload(String localPath, String cosPath, Function3 callback) {
        // Both early-failure paths report the same short reason to the shared failure callback and
        // the per-call callback, and neither is retried.
        if (!initialized || transferManager == null) {
            AppLog.error("CosUploadManager", "\u274c COS未初始化");
            Function2 failureCallback = this.failureCallback;
            if (failureCallback != null) {
                failureCallback.invoke(localPath, "COS未初始化");
            }
            callback.invoke(Boolean.FALSE, null, "COS未初始化");
            return;
        }
        if (!new File(localPath).exists()) {
            AppLog.error("CosUploadManager", "\u274c 文件不存在: " + localPath);
            Function2 failureCallback = this.failureCallback;
            if (failureCallback != null) {
                failureCallback.invoke(localPath, "文件不存在");
            }
            callback.invoke(Boolean.FALSE, null, "文件不存在");
            return;
        }
        // Resets the counter so a fresh upload gets the full number of retries.
        retryCount = 0;
        uploadFile(localPath, cosPath, callback);
    }

    public final String buildUrl(String cosPath) {
        String encodedPath = CollectionsKt.joinToString(
                StringsKt.split(cosPath, new String[]{"/"}, false, 0),
                "/",
                "",
                "",
                -1,
                "...",
                part -> encodeUrlComponent(part));
        return "https://" + host + "/" + encodedPath;
    }

    /**
     * Each setter replaces the previous callback; passing null stops those notifications.
     */
    public final void setSuccessCallback(Function3 cb) {
        successCallback = cb;
    }

    public final void setFailureCallback(Function2 cb) {
        failureCallback = cb;
    }

    public final void setProgressCallback(Function3 cb) {
        progressCallback = cb;
    }

    /**
     * 取消上传
     */
    public final boolean cancelUpload(String localPath) {
        // Returns false and changes nothing when localPath is not the upload in progress.
        if (!Objects.equals(currentFilePath, localPath)) {
            return false;
        }
        // Stops the SDK task, returns the state to IDLE and removes any queued retry so it cannot
        // restart the upload.
        if (uploadTask != null) {
            uploadTask.cancel();
        }
        uploadTask = null;
        currentFilePath = "";
        uploadState = UploadState.IDLE;
        retryCount = 0;
        if (retryRunnable != null) {
            mainHandler.removeCallbacks(retryRunnable);
        }
        retryRunnable = null;
        AppLog.debug("CosUploadManager", "\u26A0\uFE0F 上传已取消: " + localPath);
        return true;
    }
    // endregion

    // region ========== 辅助方法 ==========

    /**
     * URL编码路径片段
     */
    public static CharSequence encodeUrlComponent(String part) {
        return Uri.encode(part);
    }

    /**
     * 格式化文件大小
     */
    public final String formatFileSize(long size) {
        // Uses 1024-based steps with two decimals: 1536 gives "1.50 KB" and 3145728 gives "3.00
        // MB".
        if (size < 1024L) {
            return size + " B";
        }
        if (size < 1048576L) {
            return String.format("%.2f KB", size / 1024.0);
        }
        if (size < 1073741824L) {
            return String.format("%.2f MB", size / 1048576.0);
        }
        return String.format("%.2f GB", size / 1073741824.0);
    }

    /**
     * 获取进度回调
     */
    public final Function3 getProgressCallback() {
        // The listeners read callbacks through these getters at event time, so a callback set
        // mid-upload is used for later events.
        return progressCallback;
    }

    /**
     * 获取上传回调
     */
    public final Function3 getSuccessCallback() {
        return successCallback;
    }

    /**
     * 获取失败回调
     */
    public final Function2 getFailureCallback() {
        return failureCallback;
    }
    // endregion

    // region ========== 内部类 ==========

    public static final class Companion {
        public Companion() {
        }

        /**
         * Double-checked locking: only the first call creates the manager, and later calls ignore
         * their context argument.
         */
        public final CosUploadManager getInstance(Context context) {
            CosUploadManager existing = instance;
            if (existing != null) {
                return existing;
            }
            synchronized (this) {
                CosUploadManager manager = instance;
                if (manager == null) {
                    manager = new CosUploadManager(context.getApplicationContext());
                    instance = manager;
                }
                return manager;
            }
        }
    }
    // endregion
}
