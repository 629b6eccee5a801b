/*
 * Tests OpusProcessorHandler.convertSync, which blocks and returns a pair of success flag and
 * error message. The result is written beside the input and then moved to the requested output
 * path. Only one conversion runs at a time: a new call cancels the running one, whose start shows
 * as a nonzero nativeHandle, and transcoding is false once all calls have finished.
 */
package cn.melmevio.leadeepAI;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import kotlin.Pair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OpusProcessorHandlerTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    public final OpusProcessorHandler handler = new OpusProcessorHandler(RuntimeEnvironment.getApplication());

    @Test
    public void convertsBesideTheInputAndMovesTheResultToTheOutputPath() throws Exception {
        File input = folder.newFile("rec.ASR");
        Files.write(input.toPath(), new byte[]{1, 2, 3, 4});
        File output = new File(folder.getRoot(), "out/rec.mp3");

        Pair<Boolean, String> result = handler.convertSync(input.getPath(), output.getPath(), true);

        assertEquals(new Pair<>(true, null), result);
        // The output holds the input's four bytes unchanged, under an out directory that did not
        // exist before the call.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(output.toPath()));
        // The intermediate rec.mp3 beside the input no longer exists once it has been moved.
        assertFalse(new File(folder.getRoot(), "rec.mp3").exists());
    }

    @Test
    public void aSecondConversionCancelsTheRunningOneAndThenRuns() throws Exception {
        File large = folder.newFile("large.asr");
        // 64 << 20 is 64 MiB of zeros, so the first conversion is still running when the second
        // call arrives.
        Files.write(large.toPath(), new byte[64 << 20]);
        Pair<?, ?>[] first = new Pair<?, ?>[1];
        Thread running = new Thread(() -> {
            try {
                first[0] = handler.convertSync(large.getPath(), new File(folder.getRoot(), "large-out.mp3").getPath(), false);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        running.start();
        // Spins until the native conversion has started, shown by a nonzero nativeHandle, or the
        // thread has already ended.
        while (handler.nativeHandle == 0 && running.isAlive()) {
            Thread.onSpinWait();
        }
        File small = folder.newFile("small.asr");
        Files.write(small.toPath(), new byte[]{5, 6});

        Pair<Boolean, String> second = handler.convertSync(small.getPath(), new File(folder.getRoot(), "small-out.mp3").getPath(), false);
        running.join();

        // The cancelled conversion reports failure with its error code in the message; the second
        // one then runs to success, and transcoding ends false.
        assertEquals(new Pair<>(false, "转码失败，错误码: 3"), first[0]);
        assertEquals(new Pair<>(true, null), second);
        assertFalse(handler.transcoding.get());
    }

    @Test
    public void aMissingInputFails() throws Exception {
        Pair<Boolean, String> result = handler.convertSync(new File(folder.getRoot(), "none.asr").getPath(),
                new File(folder.getRoot(), "none.mp3").getPath(), false);

        assertFalse(result.getFirst());
    }
}
