package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.qcloud.core.common.QCloudClientException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the COS SDK's upload task. It asks the credential provider first, then copies the
 * file into the bucket folder part by part, reporting the bytes copied after each part; the object
 * appears whole when the last part is in. The system property cos.sliceDelayMs (default 0) is the
 * time one part takes, as a network would. A cancelled task stops between parts and reports
 * nothing.
 */
public final class COSXMLUploadTask {
    public final TransferManager manager;
    public final CosXmlRequest request;
    public final String srcPath;
    public volatile CosXmlProgressListener progressListener;
    public CosXmlResultListener resultListener;
    public volatile boolean cancelled;

    public COSXMLUploadTask(TransferManager manager, String bucket, String cosPath, String srcPath) {
        this.manager = manager;
        this.request = new CosXmlRequest(bucket, cosPath);
        this.srcPath = srcPath;
    }

    public void setCosXmlProgressListener(CosXmlProgressListener listener) {
        progressListener = listener;
    }

    public synchronized void setCosXmlResultListener(CosXmlResultListener listener) {
        resultListener = listener;
        notifyAll();
    }

    public void cancel() {
        cancelled = true;
    }

    public void run() {
        CosXmlClientException clientException = null;
        CosXmlServiceException serviceException = null;
        File bucketDir = manager.service.bucketDir(request.bucket);
        File target = new File(bucketDir, request.cosPath);
        try {
            // The credentials returned are never examined, so expired or wrong ones still upload
            // here; COS itself refuses a request signed with them.
            manager.service.credentialProvider.getCredentials();
            if (!bucketDir.isDirectory()) {
                throw new CosXmlServiceException(404, "NoSuchBucket", "The specified bucket does not exist.");
            }
            copy(new File(srcPath), target);
        } catch (QCloudClientException e) {
            clientException = new CosXmlClientException(e.getMessage());
        } catch (CosXmlServiceException e) {
            serviceException = e;
        } catch (IOException | InterruptedException e) {
            clientException = new CosXmlClientException(e.toString());
        }
        if (cancelled) {
            return;
        }
        CosXmlResultListener listener;
        try {
            listener = awaitResultListener();
        } catch (InterruptedException e) {
            return;
        }
        if (clientException == null && serviceException == null) {
            CosXmlResult result = new CosXmlResult();
            // Here accessUrl is the file: URI of the stored copy; COS answers with the object's
            // HTTP(S) address on the bucket's domain.
            result.accessUrl = target.toURI().toString();
            listener.onSuccess(request, result);
        } else {
            listener.onFail(request, clientException, serviceException);
        }
    }

    public void copy(File source, File target) throws IOException, InterruptedException {
        long total = source.length();
        long partSize = total >= manager.config.divisionForUpload ? manager.config.sliceSizeForUpload : Math.max(total, 1);
        long delayMs = Long.getLong("cos.sliceDelayMs", 0);
        File part = new File(target.getPath() + ".part");
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[(int) partSize];
            long copied = 0;
            int read;
            while (!cancelled && (read = in.readNBytes(buffer, 0, buffer.length)) > 0) {
                Thread.sleep(delayMs);
                out.write(buffer, 0, read);
                copied += read;
                CosXmlProgressListener listener = progressListener;
                if (listener != null) {
                    listener.onProgress(copied, total);
                }
            }
        }
        if (cancelled) {
            part.delete();
        } else if (!part.renameTo(target)) {
            part.delete();
            throw new IOException("cannot store " + target);
        }
    }

    // The caller attaches the result listener after upload() returns, so the outcome waits for it.
    public synchronized CosXmlResultListener awaitResultListener() throws InterruptedException {
        while (resultListener == null) {
            wait();
        }
        return resultListener;
    }
}
