/*
 * Exercises CosUploadManager against a bucket that is a directory under filesDir. The singleton is
 * initialised with credentials and an absolute expiry, and each upload reports once, through its
 * callback, into the results queue. Progress, retries and cancellation are observed through the
 * manager's public fields. The cos.sliceDelayMs system property slows each slice so progress and
 * cancelling can be seen. tearDown clears that property and nulls the singleton so every test
 * starts from a fresh instance.
 */
package app.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CosUploadManagerTest {
    public final Context context = RuntimeEnvironment.getApplication();
    /**
     * The directory name matches the bucket passed to initialize; a test creates it with mkdirs
     * only when the upload should be accepted.
     */
    public final File bucket = new File(context.getFilesDir(), "cos/records-1250000000");
    public final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    public CosUploadManager manager;
    public File source;

    @Before
    public void setUp() throws Exception {
        manager = CosUploadManager.companion.getInstance(context);
        source = new File(context.getCacheDir(), "meeting.mp3");
        // 3 MiB plus 100 bytes from the fixed seed 7, so the content is the same on every run and
        // can be compared byte for byte with the stored copy.
        byte[] bytes = new byte[3 * 1024 * 1024 + 100];
        new Random(7).nextBytes(bytes);
        Files.write(source.toPath(), bytes);
    }

    @After
    public void tearDown() {
        System.clearProperty("cos.sliceDelayMs");
        CosUploadManager.instance = null;
    }

    /**
     * The expiry is absolute epoch seconds: now plus secondsLeft, so 3600 gives an hour of
     * validity and 200 gives just over three minutes.
     */
    public void initialize(long secondsLeft) {
        assertTrue(manager.initialize("id", "key", "token", System.currentTimeMillis() / 1000 + secondsLeft,
                "records-1250000000", "ap-guangzhou"));
    }

    public void upload(String cosPath) {
        manager.upload(source.getPath(), cosPath, (ok, url, error) -> {
            results.add(new Object[]{ok, url, error});
            return Unit.INSTANCE;
        });
    }

    /**
     * A retry counts as queued only while that exact Runnable is still posted on mainHandler; a
     * null Runnable means none was scheduled.
     */
    public boolean queued(Runnable retry) {
        return retry != null && manager.mainHandler.hasCallbacks(retry);
    }

    @Test
    public void uploadIsStoredInTheBucketWithProgress() throws Exception {
        System.setProperty("cos.sliceDelayMs", "300");
        bucket.mkdirs();
        initialize(3600);
        List<Double> fractions = new CopyOnWriteArrayList<>();
        manager.setProgressCallback((path, fraction, bytesPerSecond) -> {
            fractions.add((Double) fraction);
            assertTrue((Integer) bytesPerSecond > 0);
            return Unit.INSTANCE;
        });
        upload("2026/12/meeting notes.mp3");

        // The callback arrives off the test thread, so this waits up to 10 s; a null result would
        // mean no callback came at all.
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertEquals(Boolean.TRUE, result[0]);
        // The space in the object key is percent-encoded as %20 in the returned URL, while the
        // stored file keeps the raw name.
        assertEquals("https://records-1250000000.cos.ap-guangzhou.myqcloud.com/2026/12/meeting%20notes.mp3", result[1]);
        assertArrayEquals(Files.readAllBytes(source.toPath()),
                Files.readAllBytes(new File(bucket, "2026/12/meeting notes.mp3").toPath()));
        assertFalse(fractions.isEmpty());
        // The first progress fraction must lie strictly between 0 and 1, so at least one report is
        // made before the upload finishes.
        assertTrue(fractions.get(0) > 0 && fractions.get(0) < 1);
        assertEquals(UploadState.COMPLETED, manager.uploadState);
    }

    @Test
    public void credentialsExpiringWithinTheMarginAreRefusedWithoutRetry() throws Exception {
        bucket.mkdirs();
        // With 200 seconds left the credentials fall inside the manager's expiry margin, so the
        // upload is refused with a credentials error and no retry is queued.
        initialize(200);
        upload("a.mp3");

        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertEquals(Boolean.FALSE, result[0]);
        assertTrue((String) result[2], ((String) result[2]).startsWith("COS凭证失效或无权限: "));
        assertNull(manager.retryRunnable);
        assertEquals(UploadState.FAILED, manager.uploadState);
        assertFalse(new File(bucket, "a.mp3").exists());
    }

    @Test
    public void otherFailuresAreRetriedAndCancelStopsTheUpload() throws Exception {
        initialize(3600);
        upload("a.mp3");
        // The bucket does not exist yet: the service refuses, and a retry is queued 5 s later.
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, for up to 10 s, until the retry Runnable appears on the main handler.
        while (!queued(manager.retryRunnable) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(1, manager.retryCount);
        assertTrue(results.isEmpty());
        bucket.mkdirs();
        // Robolectric's main looper only runs posted work when advanced, so moving it 5 s forward
        // fires the queued retry, which now finds the bucket.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertEquals(Boolean.TRUE, result[0]);
        assertTrue(new File(bucket, "a.mp3").exists());

        System.setProperty("cos.sliceDelayMs", "300");
        upload("b.mp3");
        // A path other than the current upload's source cancels nothing and returns false.
        assertFalse(manager.cancelUpload("/other/file.mp3"));
        assertTrue(manager.cancelUpload(source.getPath()));
        // A cancelled upload never calls back, so two seconds with no result shows it stopped, and
        // the state returns to IDLE.
        assertNull(results.poll(2, TimeUnit.SECONDS));
        assertFalse(new File(bucket, "b.mp3").exists());
        assertEquals(UploadState.IDLE, manager.uploadState);
    }
}
