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
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(output.toPath()));
        assertFalse(new File(folder.getRoot(), "rec.mp3").exists());
    }

    @Test
    public void aMissingInputFails() throws Exception {
        Pair<Boolean, String> result = handler.convertSync(new File(folder.getRoot(), "none.asr").getPath(),
                new File(folder.getRoot(), "none.mp3").getPath(), false);

        assertFalse(result.getFirst());
    }
}
