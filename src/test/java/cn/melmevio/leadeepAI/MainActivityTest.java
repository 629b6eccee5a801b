package cn.melmevio.leadeepAI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.flutter.host.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public final Driver driver = new Driver(new PrintStream(output, true));

    @Test
    public void startAttachesTheLogChannel() {
        driver.run("call com.leadeepai/logs getLogsDirectory");
        driver.run("call com.leadeepai/logs noSuchMethod");
        driver.run("call no/such/channel anyMethod");
        String[] lines = Arrays.stream(output.toString().split("\n")).filter(l -> l.startsWith("reply ")).toArray(String[]::new);
        String directory = lines[0].replaceFirst("^reply getLogsDirectory: success \"(.*)\"$", "$1");
        assertTrue(lines[0], new File(directory).isDirectory());
        assertEquals("reply noSuchMethod: notImplemented", lines[1]);
        assertEquals("reply anyMethod: notImplemented", lines[2]);
    }
}
